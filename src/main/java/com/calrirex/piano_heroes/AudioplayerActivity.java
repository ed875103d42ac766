package com.calrirex.piano_heroes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player screen the Audioplayer activities share: a grid of the playlist's track titles, the
 * wait dialog (3) and the track info dialog (2). A tapped track's file is looked up in the app's
 * music folder and its tags are read off the main thread; the results reach the main thread through
 * the four callbacks each activity creates.
 */
public abstract class AudioplayerActivity extends Activity {

	/**
	 * The app's playlist file, in its private files.
	 */
	static final String PLAYLIST_FILE = "playlist.json";

	/**
	 * The id of the app's playlist.
	 */
	static final String PLAYLIST_ID = "piano_heroes";

	private static final int COLUMNS = 2;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final TrackAdapter adapter = new TrackAdapter();

	/**
	 * The text dialog 2 shows.
	 */
	private String infoText = "";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				Playlist playlist = Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					adapter.setTracks(playlist.tracks);
				}
			}
		}
	};

	abstract PlaylistListener.LoadListener createLoadListener(AudioItem item);

	abstract TrackInfoListener createTrackInfoListener(AudioItem item);

	/**
	 * @return What runs when the track's file holds no tags.
	 */
	abstract Runnable createNoInfoRunnable(AudioItem item);

	/**
	 * @return What runs when the track's file cannot be loaded or its tags cannot be read.
	 */
	abstract Runnable createErrorRunnable();

	/**
	 * @return The activity's info fields, in the order dialog 2 shows them.
	 */
	abstract String[] getInfoLines();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audioplayer);
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		trackList.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		worker.shutdownNow();
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, a stub gets its tracks from the shipped arrays and is saved.
	 */
	private void expandPlaylist() {
		Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
		Intent intent = new Intent(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.class);
		intent.putExtra(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
		intent.putExtra(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
		intent.putExtra(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
		intent.putExtra(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		intent.putExtra(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1578023757_045178fc9c_5d9735b788_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	/**
	 * Shows the wait dialog and loads the track's file: a missing file is error -1, an unreadable
	 * one -3, and either then runs the error callback.
	 */
	void selectTrack(AudioItem item) {
		final PlaylistListener.LoadListener listener = createLoadListener(item);
		final Runnable onError = createErrorRunnable();
		final File file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), item.fileName);
		showDialog(3);
		worker.execute(() -> {
			int error = 0;
			if (!file.isFile()) {
				error = -1;
			} else {
				try {
					new FileInputStream(file).close();
				} catch (IOException e) {
					error = -3;
				}
			}
			final int errorCode = error;
			mainHandler.post(() -> {
				if (errorCode == 0) {
					listener.onLoaded(new LoadResult(file));
				} else {
					listener.onError(file.getPath(), errorCode);
					onError.run();
				}
			});
		});
	}

	/**
	 * Reads the loaded track's artist, album and genre tags, then hands them to the track info
	 * callback, or runs the no-info callback when the file has none, or the error callback when
	 * they cannot be read.
	 */
	void showTrackInfo(AudioItem item, final LoadResult result) {
		final TrackInfoListener listener = createTrackInfoListener(item);
		final Runnable noInfo = createNoInfoRunnable(item);
		final Runnable onError = createErrorRunnable();
		worker.execute(() -> {
			Runnable outcome;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(result.file.getPath());
				final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
						tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
						tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
				if (info.artist.isEmpty() && info.album.isEmpty() && info.genre.isEmpty()) {
					outcome = noInfo;
				} else {
					outcome = () -> listener.onTrackInfo(info);
				}
			} catch (RuntimeException e) {
				outcome = onError;
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					// nothing is left to free
				}
			}
			mainHandler.post(outcome);
		});
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}

	/**
	 * Closes the wait dialog if it still shows.
	 */
	void dismissWaitForAudioDialog() {
		removeDialog(3);
	}

	/**
	 * Puts the activity's info fields into the text of dialog 2.
	 */
	void populateTextView() {
		infoText = TextUtils.join("\n", getInfoLines());
	}

	/**
	 * Drops the dialog 2 built for earlier info, so the next one shows the current info.
	 */
	void notifyInfoChanged() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		} else if (id == 2) {
			return new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * One cell per track title; a tap selects the track.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		private final List<AudioItem> tracks = new ArrayList<>();

		void setTracks(List<AudioItem> newTracks) {
			tracks.clear();
			tracks.addAll(newTracks);
			notifyDataSetChanged();
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.itemView.setOnClickListener(view -> selectTrack(item));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(android.R.id.text1);
		}
	}
}

package com.calrirex.piano_heroes;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. PlaylistLoader reads and writes it as a JSON
 * file in the app's private files; PlaylistExpander gives a stub playlist its tracks.
 */
class Playlist {
	final String id;
	final String title;
	String creator;
	String info;
	String annotation;
	String image;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads a playlist from a file, or saves one to it. The state goes from PENDING to RUNNING to
	 * DONE or FAILED; CANCELLED may be set from another thread at any time and stops the work.
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;

		/**
		 * When the loaded file was last saved, in milliseconds since the epoch.
		 */
		long timestamp;

		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException and a read fault IOException;
		 * content that is not a playlist leaves the loader failed.
		 */
		void load(Context context, String fileName) throws IOException {
			if (!moveTo(LoaderState.RUNNING)) {
				return;
			}
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
				read.creator = json.optString("creator", null);
				read.info = json.optString("info", null);
				read.annotation = json.optString("annotation", null);
				read.image = json.optString("image", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("title", null), track.getString("fileName"),
							track.optString("description", null), track.optString("trackType", null)));
				}
				timestamp = context.getFileStreamPath(fileName).lastModified();
				playlist = read;
				moveTo(LoaderState.DONE);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * @return The playlist read by load, or the one given to be saved.
		 */
		Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist.
		 */
		void save(Context context, String fileName) throws IOException {
			moveTo(LoaderState.RUNNING);
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("title", item.title).put("fileName", item.fileName)
							.put("description", item.description).put("trackType", item.trackType));
				}
				JSONObject json = new JSONObject().put("id", playlist.id)
						.put("title", playlist.title).put("creator", playlist.creator).put("info", playlist.info)
						.put("annotation", playlist.annotation).put("image", playlist.image).put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				moveTo(LoaderState.DONE);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * Moves to the given state unless the loader was cancelled.
		 */
		private boolean moveTo(LoaderState next) {
			if (isCancelled()) {
				return false;
			}
			state = next;
			return true;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds the full playlist of a stub: same id, title and metadata, with tracks from parallel
	 * arrays. cancel may be called from another thread and stops the expansion.
	 */
	static class PlaylistExpander {
		String creator;
		String info;
		String annotation;
		String image;

		private final Playlist playlist;

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		/**
		 * Adds one track for each file; element i of each array describes track i.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return The expanded playlist, or null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			state = PlaylistLoader.LoaderState.DONE;
			return playlist;
		}

		void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}
}

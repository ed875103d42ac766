/*
 * Downloads one URI per intent into a target path, on the single worker thread of an
 * IntentService, and reports each stage as a local broadcast. onStartCommand runs on the main
 * thread for every start; it records cancel stamps in cancelTimes before the intent is queued, so
 * the worker can see a cancel while earlier intents are still waiting or running. onHandleIntent
 * checks the extras and any cancel, then calls download. download streams the body into a ".part"
 * file beside the target, checks for a cancel after each read and renames the file into place at
 * the end. Every outcome is broadcast through reply, which copies the request's extras, and the
 * partial file is removed afterwards.
 */
package com.calrirex.piano_heroes;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service downloading one file at a time over HTTP(S) into a given path (replacing the file
 * there), telling of each step by local broadcast; a cancel reaches both the queued and the
 * running downloads of its URI
 */
public class FileDownloader extends IntentService
{
    // BROADCAST ACTIONS

    static final String DOWNLOADING_ACTION = "com.calrirex.piano_heroes.FileDownloader.broadcast.DOWNLOADING";
    /**
     * sent with PROGRESS_BYTES_EXTRA and TOTAL_BYTES_EXTRA; the total is what getContentLength
     * returned, -1 when the server gave no usable length
     */
    static final String PROGRESS_ACTION = "com.calrirex.piano_heroes.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED_ACTION = "com.calrirex.piano_heroes.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED_ACTION = "com.calrirex.piano_heroes.FileDownloader.broadcast.CANCELLED";
    static final String ERROR_ACTION = "com.calrirex.piano_heroes.FileDownloader.broadcast.ERROR";

    // INTENT ACTIONS

    static final String ACTION_CANCEL = "com.calrirex.piano_heroes.FileDownloader.action.CANCEL";

    // EXTRAS

    static final String ACCEPT_HEADER_EXTRA = "com.calrirex.piano_heroes.extra.ACCEPT_HEADER";
    static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.calrirex.piano_heroes.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * on a download, a missing stamp reads as 0, so any recorded cancel for its URI stops it; on a
     * cancel, a missing stamp reads as the time the cancel arrives
     */
    static final String TIMESTAMP_EXTRA = "com.calrirex.piano_heroes.extra.TIMESTAMP";
    static final String AUDIO_CACHE_FILENAME_EXTRA = "com.calrirex.piano_heroes.extra.AUDIO_CACHE_FILENAME";
    static final String AUTOPLAY_EXTRA = "com.calrirex.piano_heroes.extra.AUTOPLAY";
    /**
     * a PendingIntent, copied into replies only when the request carries one
     */
    static final String AUTOPLAY_INTENT_EXTRA = "com.calrirex.piano_heroes.extra.AUTOPLAY_INTENT";
    static final String PROGRESS_BYTES_EXTRA = "com.calrirex.piano_heroes.extra.PROGRESS_BYTES";
    static final String TOTAL_BYTES_EXTRA = "com.calrirex.piano_heroes.extra.TOTAL_BYTES";
    static final String ERROR_MESSAGE_EXTRA = "com.calrirex.piano_heroes.extra.ERROR_MESSAGE";

    /**
     * a connect or read that runs past these limits throws an IOException, which ends in an ERROR
     * broadcast
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * with an unknown length, progress is told every this many bytes
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * latest cancel time by URI: downloads of the URI stamped no later than it are cancelled
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        // the name given to the IntentService worker thread
        super("FileDownloader");
    }

    /**
     * a cancel is recorded here, on the main thread, so it reaches downloads already queued or
     * running; it is then queued like any intent, to keep the service's stop order
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String key = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
            // with no stamp, the cancel reaches every download of the URI queued up to now
            long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
            if (key != null)
            {
                // the read, compare and put happen together, so the stored time never moves back:
                // a cancel stamped 100 that arrives after one stamped 200 leaves 200 in place
                synchronized (cancelTimes)
                {
                    Long latest = cancelTimes.get(key);
                    if (latest == null || latest < timestamp)
                        cancelTimes.put(key, timestamp);
                }
            }
        }
        // the base class queues the cancel like any other intent; onHandleIntent then skips it,
        // and the service stops only after the intents queued before it
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // cancels were handled in onStartCommand
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        // both extras are needed; without them nothing is opened or created and the receivers get
        // ERROR
        String from = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
        String to = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
        if (from == null || from.length() <= 0 || to == null || to.length() <= 0)
        {
            broadcast(reply(ERROR_ACTION, intent).putExtra(ERROR_MESSAGE_EXTRA, "no URI or path to download"));
            return;
        }
        // a missing stamp is 0, the oldest possible, so any recorded cancel covers it
        long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);
        // checked before any network work, so a cancel sent while this intent waited in the queue
        // costs no connection
        if (isCancelled(from, timestamp))
        {
            broadcast(reply(CANCELLED_ACTION, intent));
            return;
        }
        broadcast(reply(DOWNLOADING_ACTION, intent));
        File target = new File(to);
        // the body goes to a sibling file, so a failed or cancelled download never leaves a
        // half-written target, and the final rename stays in one folder
        File part = new File(to + ".part");
        try
        {
            // false means a cancel arrived during the transfer; the target is then left as it was
            if (download(intent, from, timestamp, target, part))
                broadcast(reply(DOWNLOADED_ACTION, intent));
            else
                broadcast(reply(CANCELLED_ACTION, intent));
        }
        catch (IOException | RuntimeException ex)
        {
            // some exceptions, such as certain timeouts, have no message, so the class name is
            // sent in its place
            String message = ex.getMessage();
            broadcast(reply(ERROR_ACTION, intent).putExtra(ERROR_MESSAGE_EXTRA,
                    (message != null && message.length() > 0) ? message : ex.getClass().getSimpleName()));
        }
        finally
        {
            // runs on every path; after a successful rename the partial file no longer exists and
            // the delete has nothing to remove
            part.delete();
        }
    }

    /**
     * download into the partial file, then rename it to the target; false when cancelled
     */
    private boolean download(Intent intent, String from, long timestamp, File target, File part) throws IOException
    {
        URLConnection opened = new URL(from).openConnection();
        // a non-HTTP scheme such as file: opens a different connection type, and this becomes an
        // ERROR before any request is sent; a malformed URI already throws MalformedURLException,
        // an IOException
        if (!(opened instanceof HttpURLConnection))
            throw new IOException("not an HTTP(S) URI: " + from);
        HttpURLConnection connection = (HttpURLConnection) opened;
        try
        {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // the header is sent only when it is non-empty; otherwise the platform default applies
            String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            // this call makes the request; any status outside 200..299, such as 404, fails before
            // the body is read
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            String type = connection.getContentType();
            // the type is checked before the partial file is created, so a refused page leaves no
            // file at all
            if (isUnacceptable(type, intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA)))
                throw new IOException("unacceptable content type " + type + ": " + from);
            // -1 when the length is unknown; that switches the progress check below to fixed byte
            // steps
            long total = connection.getContentLength();
            // the absolute form gives a relative path a parent folder; if mkdirs fails,
            // FileOutputStream throws and the result is ERROR
            File folder = target.getAbsoluteFile().getParentFile();
            if (folder != null)
                folder.mkdirs();
            // both streams close when the block ends, before the rename below reads the partial
            // file
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16 * 1024];
                long bytes = 0;
                // bytes written when the last PROGRESS broadcast was sent
                long told = 0;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // checked after every read, before the write; returning here lets
                    // onHandleIntent broadcast CANCELLED and delete the partial file
                    if (isCancelled(from, timestamp))
                        return false;
                    out.write(buffer, 0, count);
                    bytes += count;
                    // tell each new percent, or each step when the length is unknown
                    if ((total > 0) ? (bytes * 100 / total > told * 100 / total) : (bytes - told >= PROGRESS_STEP_BYTES))
                    {
                        // with a known total of 153600 and 16384-byte reads, the first read gives
                        // 16384*100/153600 = 10 against 0 and is reported, and the next gives 21
                        // against 10; with no total, a report goes out once 65536 more bytes have
                        // arrived since the last one
                        told = bytes;
                        broadcast(reply(PROGRESS_ACTION, intent)
                                .putExtra(PROGRESS_BYTES_EXTRA, bytes)
                                .putExtra(TOTAL_BYTES_EXTRA, total));
                    }
                }
                // a stream that ends before the announced length is an error, so a truncated file
                // is never renamed into place
                if (total > 0 && bytes < total)
                    throw new IOException("incomplete download, " + bytes + " of " + total + " bytes: " + from);
            }
            // a cancel that arrived during the last reads still keeps the old target
            if (isCancelled(from, timestamp))
                return false;
            // if the rename fails, for example because the target exists, the old target is
            // deleted and the rename tried once more
            if (!part.renameTo(target) && !(target.delete() && part.renameTo(target)))
                throw new IOException("unable to write " + target);
            return true;
        }
        finally
        {
            // runs on every path, including the early return on cancel
            connection.disconnect();
        }
    }

    /**
     * whether a download of a URI stamped at a time was cancelled: a cancel stamped at the same
     * time or later
     */
    private boolean isCancelled(String key, long timestamp)
    {
        // the concurrent map lets the worker read without the lock; with a cancel stamped 1000, a
        // download stamped 1000 is cancelled and one stamped 1001 is not
        Long cancelTime = cancelTimes.get(key);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * whether a Content-Type (parameters and case aside) is one of the unacceptable MIME types
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable)
    {
        // with no Content-Type or no list, every type is accepted
        if (contentType == null || unacceptable == null)
            return false;
        int parameters = contentType.indexOf(';');
        // "TEXT/HTML; charset=UTF-8" becomes "TEXT/HTML", which then matches "text/html" without
        // regard to case
        String type = ((parameters >= 0) ? contentType.substring(0, parameters) : contentType).trim();
        for (String refused : unacceptable)
        {
            if (refused != null && type.equalsIgnoreCase(refused.trim()))
                return true;
        }
        return false;
    }

    /**
     * a broadcast answering a download, echoing the extras its receivers read
     */
    private static Intent reply(String action, Intent request)
    {
        // a broadcast with the default category reaches only filters that list that category;
        // missing string extras are copied as null and a missing autoplay flag as false
        Intent reply = new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.FROM_URI_EXTRA, request.getStringExtra(AudioCacheService.FROM_URI_EXTRA))
                .putExtra(AudioCacheService.TO_PATH_EXTRA, request.getStringExtra(AudioCacheService.TO_PATH_EXTRA))
                .putExtra(AUDIO_CACHE_FILENAME_EXTRA, request.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA))
                .putExtra(AUTOPLAY_EXTRA, request.getBooleanExtra(AUTOPLAY_EXTRA, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
        if (autoplayIntent != null)
            reply.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
        return reply;
    }

    private void broadcast(Intent intent)
    {
        // local broadcasts reach only receivers registered in this process
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Tests AudioCacheService and the services it starts: a loopback HTTP server, a receiver for local
 * broadcasts and helpers that run started services one by one on the test thread. The server
 * returns SONG for every path, with a Content-Type chosen from the path. A single receiver records
 * the cache's and the downloader's broadcasts in the order they are delivered. Intents started
 * through the application are held by Robolectric until take pulls them. run handles one intent
 * synchronously and then idles the main looper, so broadcasts and posted results arrive only at
 * those points. tearDown clears static state, so each test starts with no receivers and no cache
 * maps.
 */
package com.calrirex.piano_heroes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * AudioCacheService driven through its intents and its LocalBinder, with the services it starts
 * run by the test and files served over loopback HTTP
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * prefix of the cache service's broadcast actions; received strips it
     */
    private static final String CACHE = "com.calrirex.piano_heroes.AudioCache.broadcast.";
    /**
     * prefix of FileDownloader's broadcast actions
     */
    private static final String DOWNLOADER = "com.calrirex.piano_heroes.FileDownloader.broadcast.";
    /**
     * 153600 bytes, larger than the downloader's 16384-byte buffer, so a download takes many reads
     * and sends progress
     */
    private static final byte[] SONG = new byte[150 * 1024];

    static
    {
        // 251 does not divide 16384, so a chunk written at a wrong offset no longer matches in the
        // byte-by-byte comparisons
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) (i % 251);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * the server handler runs on its own threads, so its list is synchronized
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<>());
    /**
     * started intents pulled from Robolectric that no take has claimed yet, kept in start order
     */
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    /**
     * a fresh id for each startCommand, as the system would give
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        // external storage is reported as mounted, for reading and writing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs at once on the calling thread; the results still pass
        // through the main looper, which is why tests call idle() afterwards
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // port 0 lets the system pick a free port; url reads it back
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // null when the request has no Accept header
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // ".html" paths get a plain refused type; "/shout" paths get the same type in upper
            // case with a parameter, to test the matching in isUnacceptable; every other path is
            // audio
            String type = path.endsWith(".html") ? "text/html" : path.startsWith("/shout") ? "TEXT/HTML; charset=UTF-8" : "audio/mpeg";
            exchange.getResponseHeaders().set("Content-Type", type);
            // a fixed length, so the downloader knows the total and checks for a short body
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SONG);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // PROGRESS is left out, so the recorded list holds only the milestone broadcasts
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
        {
            filter.addAction(CACHE + action);
            filter.addAction(DOWNLOADER + action);
        }
        // FileDownloader's replies carry the default category and match only a filter that lists
        // it
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // called while the main looper is idled, not while a broadcast is being sent
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        server.stop(0);
        // drops the singleton and the receiver registered on it, so the next test does not collect
        // this test's broadcasts
        resetStatic(LocalBroadcastManager.class, "mInstance");
        // cacheMaps is static and would otherwise carry maps into the next test
        resetStatic(AudioCacheService.class, "cacheMaps");
    }

    @Test
    public void downloadCachesTheFileInForegroundOnceAndThenFindsItInCache() throws Exception
    {
        AudioCacheService service = startService();
        String song = url("/song.mp3");
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI_EXTRA, song);
        // the service goes into the foreground while a download is queued
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(CacheItem.Status.QUEUED, service.getItem(song).status);
        // the service itself does no network work; the transfer happens only when the test runs
        // the queued downloader
        run(FileDownloader.class);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), received(CACHE));
        CacheItem item = service.getItem(song);
        assertTrue(item.available);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // the cached file sits directly in the service's cache folder
        assertEquals(new File(service.getCachePath()), new File(item.path).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        // the foreground state ends once nothing is left to download
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI_EXTRA, song);
        // a second request for a cached URI is answered at once, and no downloader is started
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), received(CACHE));
        assertNull(take(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndQueuedCancelEndWithoutFile() throws Exception
    {
        AudioCacheService service = startService();
        String page = url("/page.html");
        // the service's request refuses text/html, so the server's page ends in ERROR
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI_EXTRA, page);
        run(FileDownloader.class);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), received(CACHE));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isAvailable(page));
        // the refused download leaves no file at the cache path
        assertFalse(new File(service.getPath(page)).exists());

        String song = url("/song.mp3");
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI_EXTRA, song);
        // the cancel is sent after the download is queued but before it runs
        service.cancelDownload(song);
        Intent download = take(FileDownloader.class);
        Intent cancel = take(FileDownloader.class);
        // startCommand runs onStartCommand with the cancel, which records its stamp
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
        // the download intent is handled directly, after the cancel is recorded, as the worker
        // would handle it later
        downloader.onHandleIntent(download);
        // delivers the downloader's CANCELLED reply to the service
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(song).status);
        assertFalse(new File(service.getPath(song)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        AudioCacheService service = startService();
        String song = download(url("/song.mp3"));
        String path = service.getPath(song);
        broadcasts.clear();

        // the path is taken beforehand, because the deleted entry no longer has it
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.FROM_URI_EXTRA, song);
        // the file is deleted in an AsyncTask whose result is posted to the main looper
        idle();
        assertEquals(Arrays.asList("DELETED"), received(CACHE));
        // the DELETED broadcast carries the path of the removed file
        assertEquals(path, broadcasts.get(0).getStringExtra(AudioCacheService.TO_PATH_EXTRA));
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(song));
    }

    @Test
    public void savedCacheIsWrittenOnlyIfChangedAndLoadsInANewService() throws Exception
    {
        AudioCacheService service = startService();
        String song = download(url("/song.mp3"));
        broadcasts.clear();
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.FILENAME_EXTRA, "saved.cache");
        run(AudioCacheSaver.class);
        assertEquals(Arrays.asList("SAVED"), received(CACHE));
        assertTrue(app.getFileStreamPath("saved.cache").exists());
        Intent onlyIfChanged = new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.FILENAME_EXTRA, "saved.cache")
                .putExtra(AudioCacheService.ONLY_IF_CHANGED_EXTRA, true);
        // the only-if-changed save, with nothing changed since the last save, starts no saver
        controller.withIntent(onlyIfChanged).startCommand(0, ++startId);
        assertNull(take(AudioCacheSaver.class));
        String saved = describe(service.getItem(song));
        // the item's text is kept, so the loaded copy can be compared after the first service is
        // gone
        controller.destroy();

        // removing the in-memory map makes the new service read the file
        AudioCacheService.putCacheMap("saved.cache", null);
        AudioCacheService loaded = startService();
        broadcasts.clear();
        // switching to a file that is not in memory starts a loader for it
        loaded.switchToFile("saved.cache");
        run(AudioCacheLoader.class);
        assertEquals(Arrays.asList("LOADED"), received(CACHE));
        assertEquals(saved, describe(loaded.getItem(song)));
    }

    @Test
    public void mergedCacheFileJoinsTheCurrentMapAndIsDeleted() throws Exception
    {
        AudioCacheService service = startService();
        // a map written to a file that is not active, with room for 8 entries and no delete
        // listener
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPath("http://old/a.mp3", "/somewhere/a.mp3");
        old.setStatus("http://old/a.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeCacheFile(app, "old.cache", old);
        service.setStatus("http://new/b.mp3", CacheItem.Status.ERROR);

        // merging starts a loader, which adds the file's entries to the current map and then
        // deletes the file
        service.mergeCacheFile("old.cache");
        run(AudioCacheLoader.class);
        assertEquals(Arrays.asList("LOADED"), received(CACHE));
        assertEquals(describe(old.getItem("http://old/a.mp3")), describe(service.getItem("http://old/a.mp3")));
        // entries already in the current map stay as they were
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://new/b.mp3").status);
        assertFalse(app.getFileStreamPath("old.cache").exists());
        // with the file gone, merging again starts no loader
        service.mergeCacheFile("old.cache");
        assertNull(take(AudioCacheLoader.class));
    }

    @Test
    public void switchToFileKeepsAndSavesThePreviousMap() throws Exception
    {
        AudioCacheService service = startService();
        // the first switch loads a.cache, which does not exist yet, so its map starts empty
        service.switchToFile("a.cache");
        run(AudioCacheLoader.class);
        service.setStatus("http://a/song.mp3", CacheItem.Status.ERROR);

        service.switchToFile("b.cache");
        // switching away starts a saver for the map being left
        run(AudioCacheSaver.class);
        assertFalse(service.contains("http://a/song.mp3"));
        // the map left behind stays in the static map table under its file name
        assertTrue(AudioCacheService.getCacheMap("a.cache").contains("http://a/song.mp3"));
        assertEquals(CacheItem.Status.ERROR, AudioCacheLoader.readCacheFile(app, "a.cache").getStatus("http://a/song.mp3"));
        // the switch to b.cache also started a loader, which this test leaves unrun
        assertNotNull(take(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFileReachesItThroughTheUpdater() throws Exception
    {
        AudioCacheService service = startService();
        service.switchToFile("a.cache");
        run(AudioCacheLoader.class);
        String song = url("/song.mp3");
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI_EXTRA, song);
        // the switch happens while the download is still queued
        service.switchToFile("b.cache");
        broadcasts.clear();

        // the downloader's reply names a.cache, which is no longer active
        run(FileDownloader.class);
        // the updater writes the result into a.cache's file, not into the current map
        run(AudioCacheUpdater.class);
        assertEquals(Arrays.asList("DOWNLOADED"), received(CACHE));
        // the current map, for b.cache, never gains the entry
        assertFalse(service.contains(song));
        CacheItem item = AudioCacheLoader.readCacheFile(app, "a.cache").getItem(song);
        assertTrue(item.available);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(new File(item.path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapPastItsCapacityDeletesTheEvictedFile() throws Exception
    {
        AudioCacheService service = startService();
        File evicted = new File(app.getCacheDir(), "evicted.mp3");
        Files.write(evicted.toPath(), SONG);
        // a map with room for one entry, already holding a downloaded file
        AudioCacheMap small = new AudioCacheMap(1, null);
        small.setPath("http://old/evicted.mp3", evicted.getPath());
        small.setAvailable("http://old/evicted.mp3", true);
        AudioCacheService.putCacheMap("small.cache", small);
        service.switchToFile("small.cache");

        // the new entry pushes the old one out, and its file is deleted
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI_EXTRA, url("/song.mp3"));
        // delivers the delete result, broadcast as DELETED for the evicted URI
        idle();
        assertEquals(Arrays.asList("DELETED"), received(CACHE));
        assertEquals("http://old/evicted.mp3", broadcasts.get(0).getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        assertFalse(evicted.exists());
        assertFalse(service.contains("http://old/evicted.mp3"));
    }

    @Test
    public void leastRecentlyUsedEntryIsDroppedWithItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // room for two entries; the listener records each evicted key and whether its file was
        // deleted
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++)
        {
            files[i] = new File(app.getCacheDir(), i + ".mp3");
            Files.write(files[i].toPath(), SONG);
        }
        map.setPath("a", files[0].getPath());
        map.setPath("b", files[1].getPath());
        // reading "a" marks it as recently used, so "b" becomes the oldest entry
        map.isAvailable("a");
        // the third entry evicts "b", the least recently used, and deletes its file
        map.setPath("c", files[2].getPath());
        // the file deletion reports through the main looper
        idle();
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("a") && map.contains("c") && !map.contains("b"));
    }

    @Test
    public void refusedTypeIgnoresParametersAndCaseAndLeavesNothing() throws Exception
    {
        String shout = url("/shout.mp3");
        File to = new File(app.getCacheDir(), "shout.mp3");
        // stamp 0 with no cancel recorded, so only the content type can stop the download
        Intent request = request(shout, to, 0).putExtra(FileDownloader.ACCEPT_HEADER_EXTRA, "audio/*")
                .putStringArrayListExtra(FileDownloader.UNACCEPTABLE_MIME_TYPES_EXTRA, new ArrayList<>(Arrays.asList("text/html")));
        // handled directly, without onStartCommand, since no cancel is involved
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), received(DOWNLOADER));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        // the message quotes the type as the server sent it
        assertTrue(error.getStringExtra(FileDownloader.ERROR_MESSAGE_EXTRA).contains("TEXT/HTML"));
        assertEquals(shout, error.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        // the empty cache file name is copied back unchanged
        assertEquals("", error.getStringExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA));
        // the server got exactly one request, with the Accept header from the extra
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        // neither the target nor the partial file is left behind
        assertFalse(to.exists() || new File(to.getPath() + ".part").exists());
    }

    @Test
    public void cancelReachesOnlyDownloadsStampedNoLaterThanIt() throws Exception
    {
        String song = url("/song.mp3");
        File to = new File(app.getCacheDir(), "song.mp3");
        long now = System.currentTimeMillis();
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(AudioCacheService.FROM_URI_EXTRA, song)
                .putExtra(FileDownloader.TIMESTAMP_EXTRA, now);
        // records a cancel stamped now before any download is handled
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
        // stamped before the cancel, so it ends at once as CANCELLED and sends no DOWNLOADING
        downloader.onHandleIntent(request(song, to, now - 1));
        assertFalse(to.exists());
        // stamped after the cancel, so the download goes ahead
        downloader.onHandleIntent(request(song, to, now + 1));
        idle();
        assertEquals(Arrays.asList("CANCELLED", "DOWNLOADING", "DOWNLOADED"), received(DOWNLOADER));
        assertArrayEquals(SONG, Files.readAllBytes(to.toPath()));
    }

    private String url(String path)
    {
        // the server's port, chosen when it was created
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String uri, File to, long timestamp)
    {
        // a downloader request holding every extra the downloader reads, with an empty cache file
        // name
        return new Intent(app, FileDownloader.class).putExtra(AudioCacheService.FROM_URI_EXTRA, uri)
                .putExtra(AudioCacheService.TO_PATH_EXTRA, to.getPath())
                .putExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA, "")
                .putExtra(FileDownloader.TIMESTAMP_EXTRA, timestamp);
    }

    /**
     * create a cache service and bind to it
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService startService()
    {
        // the controller is kept so command and the save test can send it more intents
        controller = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        // the in-process binder gives the service object, which the tests call directly
        return ((LocalBinder<AudioCacheService>) binder).getService();
    }

    private void command(String action, String extra, String value)
    {
        // each command gets a new start id, as a real start would
        controller.withIntent(new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value))
                .startCommand(0, ++startId);
    }

    /**
     * download a URI into the cache through the service
     */
    private String download(String uri) throws Exception
    {
        // runs the first queued downloader, which need not be this URI's request if others were
        // left unrun
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.FROM_URI_EXTRA, uri);
        run(FileDownloader.class);
        return uri;
    }

    /**
     * take the oldest intent started for a class, keeping the others
     */
    private Intent take(Class<?> cls)
    {
        // moves every intent Robolectric holds into started, keeping start order
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent);
        for (Iterator<Intent> it = started.iterator(); it.hasNext(); )
        {
            Intent intent = it.next();
            // matched by component class name; intents of other classes stay for later calls
            if (cls.getName().equals(intent.getComponent().getClassName()))
            {
                it.remove();
                return intent;
            }
        }
        return null;
    }

    /**
     * run the oldest intent started for a service on this thread and deliver its broadcasts
     */
    private <T extends IntentService> void run(Class<T> cls) throws Exception
    {
        // fails the test when the service was never started
        Intent intent = take(cls);
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        ServiceController<T> service = Robolectric.buildService(cls, intent).create();
        // onHandleIntent is protected, so it is called by reflection, on this thread and before
        // destroy
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service.get(), intent);
        service.destroy();
        // delivers the broadcasts and posted results the service produced
        idle();
    }

    private static void idle()
    {
        // runs every task posted to the main looper, including broadcast deliveries
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * the last word of the actions received with a prefix
     */
    private List<String> received(String prefix)
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            // actions with other prefixes are skipped, so cache and downloader broadcasts can be
            // checked apart
            if (intent.getAction().startsWith(prefix))
                actions.add(intent.getAction().substring(prefix.length()));
        }
        return actions;
    }

    private static String describe(CacheItem item)
    {
        // the four fields of an item in one string, so items can be compared with assertEquals
        return item.path + " " + item.available + " " + item.status + " " + item.progress;
    }

    private static void resetStatic(Class<?> cls, String name) throws Exception
    {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // a static field is set with a null target; null clears it
        field.set(null, null);
    }
}

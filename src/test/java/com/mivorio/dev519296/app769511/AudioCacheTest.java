/*
 * Tests the audio cache end to end under Robolectric. A local HTTP server serves fixed bytes,
 * AppHost creates the services and runs their work, and a local-broadcast receiver records each
 * cache reply and each progress update. Replies are cut down to an action and a file name, so
 * whole sequences can be compared as lists. The static helpers write and read cache files directly
 * with AudioCacheMap, to set up state or to check what the service persisted. Each test begins
 * with the static cache registry reset, and tearDown stops the services, the stations and the
 * server.
 */
package com.mivorio.dev519296.app769511;

import static com.mivorio.dev519296.app769511.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache jobs, driven through the screen's binding and AudioCacheService's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name used in these tests.
     */
    static final String P = "com.mivorio.dev519296.app769511.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every served request sends these 50000 bytes of value 7, so their length is both the
     * Content-Length and the expected progress maximum.
     */
    final byte[] song = new byte[50000];
    /**
     * Each non-progress reply, recorded as "ACTION name", for example "SAVED audio_cache.dat".
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Filled in pairs at each PROGRESS broadcast: the notification's maximum, then its progress.
     * So bar.get(0) is the first maximum and bar.get(1) the first progress.
     */
    final List<Integer> bar = new ArrayList<>();
    AppHost host;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // The static field keeps its value between tests, so it is reset before each test to drop
        // entries an earlier test registered.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByFile", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(song, (byte) 7);
        host = new AppHost();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : "DOWNLOADING DOWNLOADED DELETED SAVED LOADED ERROR CANCELLED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches a filter only if each of its categories is in the filter, so replies
        // that carry CATEGORY_DEFAULT need this to get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...AudioCache.broadcast.SAVED"
                // becomes "SAVED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    // Progress is read from the download notification itself, not from the
                    // broadcast's extras.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    bar.add(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                    bar.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                } else {
                    // A reply about a uri is named by its last path segment, so base + "song.mp3"
                    // gives "song.mp3". Any other reply is named by its FILENAME extra.
                    String what = intent.getStringExtra(P + "extra.FROM_URI");
                    heard.add(action + " " + (what != null ? what.substring(what.lastIndexOf('/') + 1) : intent.getStringExtra(P + "extra.FILENAME")));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Services are ended before the server stops, while their connections can still close
        // normally.
        host.stop();
        server.stop(0);
    }

    /** song.mp3 and slow.mp3 (cancelled half way): audio; page: text/html; anything else: 404. */
    void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        // Only "page" is sent as text/html; every other path is sent as audio.
        exchange.getResponseHeaders().set("Content-Type", name.equals("page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The status follows the exact name, so any other path gets 404. The full song length is
        // declared even then.
        exchange.sendResponseHeaders(name.matches("page|song.mp3|slow.mp3") ? 200 : 404, song.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first half is flushed before the cancel, so for slow.mp3 the client is already
            // part way through the body when the cancel arrives.
            out.write(song, 0, song.length / 2);
            out.flush();
            if (name.equals("slow.mp3")) {
                // The cancel's onStartCommand runs on the main thread while the worker downloads.
                Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
                cancel.putExtra(P + "extra.FROM_URI", base + name);
                try {
                    // host.service returns the FileDownloader instance already created for the
                    // download, so the cancel reaches the service that is running it.
                    host.service(FileDownloader.class.getName()).onStartCommand(cancel, 0, 1000);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // The second half is still written after the cancel, so the download can only stop
            // because of the cancel.
            out.write(song, song.length / 2, song.length - song.length / 2);
        }
    }

    AudioCacheService cacheService() throws Exception {
        return host.service(AudioCacheService.class.getName());
    }

    /**
     * The uri may be null, as it is for SAVE_CACHE and LOAD_CACHE.
     */
    Intent intent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    void send(String action, String uri) {
        // startService only records the intent; settle delivers it and runs all the work that
        // follows.
        app.startService(intent(action, uri));
        host.settle();
    }

    /**
     * Writes a one-entry map, marked downloaded, straight into the app's private file, without
     * going through the service.
     */
    static void writeCache(String filename, String key, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.save(RuntimeEnvironment.getApplication(), filename, new CancelFlag());
    }

    /**
     * Loads a cache file into a new map, so a test can check what was actually written.
     */
    static AudioCacheMap readCache(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(RuntimeEnvironment.getApplication(), filename, new CancelFlag());
        return map;
    }

    @Test
    public void bindingLoadsCurrentFileAndMergesOwnFileOnce() throws Exception {
        // Two files exist before the screen binds. The test expects audio_cache.dat to become
        // current, Radio247801_cache.dat to be merged into it and deleted, and a "notfound_"
        // preference to record that the old file is gone.
        writeCache("audio_cache.dat", "http://a/1.mp3", "/music/1.mp3");
        writeCache("Radio247801_cache.dat", "http://a/2.mp3", "/music/2.mp3");
        host.launch(Radio247801.class);
        AudioCacheService service = cacheService();
        assertEquals("audio_cache.dat", service.currentFile);
        assertEquals("/music/1.mp3", service.getCacheItem("http://a/1.mp3").filePath);
        assertTrue(service.isCached("http://a/2.mp3"));
        assertFalse(app.getFileStreamPath("Radio247801_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio247801_cache.dat", false));
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("LOADED audio_cache.dat", "LOADED Radio247801_cache.dat")));
    }

    @Test
    public void downloadCachesServedBytesAndSaves() throws Exception {
        host.launch(Radio247801.class);
        // No Radio247801_cache.dat: the screen's binding records that it is not there.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio247801_cache.dat", false));
        heard.clear();
        send("DOWNLOAD", base + "song.mp3");
        AudioCacheService service = cacheService();
        CacheItem item = service.getCacheItem(base + "song.mp3");
        // Exact order expected: download start, download end, then the save of the current file.
        assertEquals(Arrays.asList("DOWNLOADING song.mp3", "DOWNLOADED song.mp3", "SAVED audio_cache.dat"), heard);
        // The notification's maximum is expected to match the Content-Length the server declared.
        assertEquals(song.length, (int) bar.get(0));
        assertTrue(bar.get(1) > 0 && bar.get(1) <= song.length);
        assertTrue(item.isLocal);
        assertEquals(DOWNLOADED, item.status);
        // Compares the bytes on disk with the bytes served, byte for byte.
        assertArrayEquals(song, Files.readAllBytes(new File(item.filePath).toPath()));
        assertTrue(readCache("audio_cache.dat").isCached(base + "song.mp3"));
        // The private download counter is expected to fall back to zero once the download has
        // ended.
        assertEquals(0, (int) ReflectionHelpers.getField(service, "activeDownloads"));
        // Asked again, the cached file is reported at once and nothing is left counted or in the foreground.
        send("DOWNLOAD", base + "song.mp3");
        assertEquals(0, (int) ReflectionHelpers.getField(service, "activeDownloads"));
        // Checked after the second request, which is answered from the cache.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeMissingFileAndCancelEndTheDownload() throws Exception {
        host.launch(Radio247801.class);
        // Three ways a download ends: "page" has a non-audio type, "gone.mp3" returns 404, and
        // "slow.mp3" is cancelled half way through its body.
        send("DOWNLOAD", base + "page");
        send("DOWNLOAD", base + "gone.mp3");
        send("DOWNLOAD", base + "slow.mp3");
        AudioCacheService service = cacheService();
        assertEquals(ERROR, service.getCacheItem(base + "page").status);
        assertEquals(ERROR, service.getCacheItem(base + "gone.mp3").status);
        assertEquals(CANCELLED, service.getCacheItem(base + "slow.mp3").status);
        // A cancelled download is expected to leave no partial file at its path.
        assertFalse(new File(service.getCacheItem(base + "slow.mp3").filePath).exists());
        assertEquals(0, (int) ReflectionHelpers.getField(service, "activeDownloads"));
        assertFalse(heard.toString(), heard.contains("DOWNLOADED slow.mp3"));
    }

    @Test
    public void downloadFinishedAfterFileSwitchGoesToItsOwnFile() throws Exception {
        // Built without the screen, so old_cache.dat can be made current first; settle runs the
        // work that follows.
        AudioCacheService service = cacheService();
        service.setCurrentFile("old_cache.dat", false);
        host.settle();
        // Called directly instead of through send, so no settle runs. Both downloads stay pending
        // until launch settles, which happens after the binding has switched files.
        service.onStartCommand(intent("DOWNLOAD", base + "song.mp3"), 0, 1);
        service.onStartCommand(intent("DOWNLOAD", base + "gone.mp3"), 0, 2);
        // The screen binds before the download ends and makes audio_cache.dat current.
        host.launch(Radio247801.class);
        assertEquals("audio_cache.dat", service.currentFile);
        // The finished download is expected to be saved into the file that was current when it
        // started, not into the new current map.
        AudioCacheMap old = readCache("old_cache.dat");
        assertTrue(old.isCached(base + "song.mp3"));
        assertEquals(DOWNLOADED, old.getStatus(base + "song.mp3"));
        assertFalse(service.hasItem(base + "song.mp3"));
        assertTrue(heard.toString(), heard.contains("DOWNLOADED song.mp3"));
        // gone.mp3 failed after the switch: it is counted down all the same.
        assertFalse(service.isDownloading(base + "gone.mp3"));
        assertEquals(0, (int) ReflectionHelpers.getField(service, "activeDownloads"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        // A real file in the public Music folder, so the delete has something to remove.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        writeCache("audio_cache.dat", "http://a/kept.mp3", file.getPath());
        host.launch(Radio247801.class);
        AudioCacheService service = cacheService();
        // This entry points at a path that does not exist, so its delete has no file to remove.
        service.cache.setPath("http://a/lost.mp3", "/nowhere/lost.mp3");
        service.setDownloaded("http://a/lost.mp3", true);
        heard.clear();
        send("DELETE", "http://a/kept.mp3");
        send("DELETE", "http://a/lost.mp3");
        assertFalse(file.exists());
        for (String key : new String[] {"http://a/kept.mp3", "http://a/lost.mp3"}) {
            assertFalse(service.isCached(key));
            assertEquals(READY, service.getCacheItem(key).status);
        }
        // Only the delete that removed a real file is expected to broadcast DELETED.
        assertEquals(Arrays.asList("DELETED kept.mp3"), heard);
        // The service ends before a delete reports back.
        Files.write(file.toPath(), song);
        service.setDownloaded("http://a/kept.mp3", true);
        // Keeps a reference to this map so it can still be checked after onDestroy.
        AudioCacheMap map = service.cache;
        // Called directly, then the service is destroyed before settle runs the work the delete
        // started.
        assertTrue(service.deleteCachedFile("http://a/kept.mp3"));
        service.onDestroy();
        host.settle();
        assertFalse(file.exists());
        assertFalse(map.isCached("http://a/kept.mp3"));
    }

    /**
     * Runs the service's work for the request; as it opens the file named by hooked, a CANCEL and
     * the service's teardown run first, as they do on the main thread. Returns the replies.
     */
    List<String> cancelDuring(Class<? extends IntentService> type, String hooked, Intent request) {
        IntentService service = Robolectric.buildIntentService(type).create().get();
        // Sends a CANCEL named after the service class, then tears the service down, all on the
        // calling thread.
        Runnable cancel = () -> {
            service.onStartCommand(new Intent(P + type.getSimpleName() + ".action.CANCEL", null, app, type), 0, 2);
            service.onDestroy();
        };
        // Swaps the service's base context so its file opens go through this wrapper. "input"
        // cancels on openFileInput, "output" on openFileOutput, and any other value never cancels.
        ReflectionHelpers.setField(service, "mBase", new ContextWrapper(service.getBaseContext()) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                if (hooked.equals("input")) cancel.run();
                return super.openFileInput(name);
            }

            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                if (hooked.equals("output")) cancel.run();
                return super.openFileOutput(name, mode);
            }
        });
        List<String> replies = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String a : "SAVED CANCELLED ERROR".split(" ")) {
            filter.addAction(P + type.getSimpleName() + ".broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Called on the test thread, so the cancel runs inside the service's own file open rather
        // than alongside it.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
        // LocalBroadcastManager delivers through the main looper, so it is idled before the
        // receiver is removed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return replies;
    }

    @Test
    public void cancelDuringASaveOrAnUpdateIsReportedCancelled() throws Exception {
        writeCache("audio_cache.dat", "http://a/1.mp3", "/music/1.mp3");
        // The file's bytes before any cancelled work, kept to compare against later.
        byte[] old = Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath());
        // Registers a map under the file name the saver and updater intents use.
        AudioCacheService.registerCache("audio_cache.dat", readCache("audio_cache.dat"));
        List<String> cancelled = Arrays.asList("CANCELLED");
        // The saver is cancelled as it opens its output file.
        assertEquals(cancelled, cancelDuring(AudioCacheSaver.class, "output",
                new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheSaver.EXTRA_FILENAME, "audio_cache.dat")));
        Intent update = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, app, AudioCacheUpdater.class)
                .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "audio_cache.dat")
                .putExtra(AudioCacheUpdater.EXTRA_KEY, "http://a/2.mp3").putExtra(AudioCacheUpdater.EXTRA_PATH, "/music/2.mp3");
        // Cancelled while loading: nothing is written.
        assertEquals(cancelled, cancelDuring(AudioCacheUpdater.class, "input", update));
        // The file must be byte for byte the same as before the cancelled update.
        assertArrayEquals(old, Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()));
        // The same update, cancelled as it opens its output file instead.
        assertEquals(cancelled, cancelDuring(AudioCacheUpdater.class, "output", update));
    }

    @Test
    public void saveAndLoadIntents() throws Exception {
        host.launch(Radio247801.class);
        AudioCacheService service = cacheService();
        service.cache.setPath("http://a/1.mp3", "/music/1.mp3");
        service.setDownloaded("http://a/1.mp3", true);
        heard.clear();
        send("SAVE_CACHE", null);
        assertEquals(Arrays.asList("SAVED audio_cache.dat"), heard);
        assertTrue(readCache("audio_cache.dat").isCached("http://a/1.mp3"));
        // Nothing has changed since the save, so ONLY_IF_CHANGED is expected to send no reply and
        // heard stays at one entry.
        app.startService(intent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(1, heard.size());
        AudioCacheMap before = service.cache;
        send("LOAD_CACHE", null);
        assertEquals(Arrays.asList("SAVED audio_cache.dat", "LOADED audio_cache.dat"), heard);
        // LOAD_CACHE is expected to replace the map object, not refill the old one.
        assertNotSame(before, service.cache);
        assertEquals("/music/1.mp3", service.getCachePath("http://a/1.mp3"));
    }

    @Test
    public void mergeKeepsDownloadedEntries() {
        AudioCacheMap mine = new AudioCacheMap(), other = new AudioCacheMap();
        // Both maps have "a" downloaded; the merge is expected to keep mine's path.
        mine.setPath("a", "/mine/a");
        mine.setDownloaded("a", true);
        other.setPath("a", "/other/a");
        other.setDownloaded("a", true);
        // In mine, "b" is only ERROR, so the merge is expected to take other's downloaded entry
        // for it.
        mine.setStatus("b", ERROR);
        other.setPath("b", "/other/b");
        other.setDownloaded("b", true);
        other.setStatus("c", QUEUED);
        mine.mergeFrom(other);
        assertEquals("/mine/a", mine.getPath("a"));
        assertTrue(mine.isCached("b"));
        assertEquals("/other/b", mine.getPath("b"));
        // Changing other's "c" after the merge must not change mine's.
        other.setStatus("c", ERROR);
        assertEquals(QUEUED, mine.getStatus("c"));//a copy, not the other map's item
    }

    @Test
    public void statusChangesAreToldToTheListener() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap();
        map.statusListener = (key, status) -> told.add(key + " " + status);
        map.setStatus("a", QUEUED);
        // Setting the same status a second time is expected to tell the listener nothing.
        map.setStatus("a", QUEUED);
        map.setDownloaded("a", true);
        // Downloaded false is expected to report READY, which gives three calls in all.
        map.setDownloaded("a", false);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADED", "a READY"), told);
    }

    @Test
    public void saveThenLoadRoundTripAndCancelDuringSave() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // A key with a non-ASCII letter and a space tests that keys survive text encoding.
        map.setPath("http://a/é 1.mp3", "/music/1.mp3");
        map.setDownloaded("http://a/é 1.mp3", true);
        map.setStatus("b", ERROR);
        // Progress is expected to round-trip as well as status.
        map.setProgress("b", 40);
        map.save(app, "round.dat", new CancelFlag());
        AudioCacheMap back = readCache("round.dat");
        assertEquals("/music/1.mp3", back.getPath("http://a/é 1.mp3"));
        assertTrue(back.isCached("http://a/é 1.mp3"));
        assertEquals(ERROR, back.getStatus("b"));
        assertEquals(40, back.getItem("b").progress);
        // A save cancelled after its first entry returns normally and leaves the old file as it was.
        byte[] old = Files.readAllBytes(app.getFileStreamPath("round.dat").toPath());
        map.setStatus("c", QUEUED);
        map.save(app, "round.dat", new CancelFlag() {
            int asked;
            @Override
            public boolean isCancelled() {
                // Answers false on the first call and true from the second: asked 1 gives false,
                // asked 2 gives true.
                return ++asked > 1;
            }
        });
        assertArrayEquals(old, Files.readAllBytes(app.getFileStreamPath("round.dat").toPath()));
    }
}

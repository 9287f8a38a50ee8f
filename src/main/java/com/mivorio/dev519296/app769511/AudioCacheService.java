/*
 * Keeps the in-memory audio cache map for one current cache file, and drives separate loader,
 * saver, updater and file-downloader services by starting them with intents and hearing their
 * replies as local broadcasts. Requests come in through onStartCommand actions or through the
 * AudioCacheControl methods reached via the binder. Four receivers, registered in onCreate and
 * unregistered in onDestroy, turn each reply into status changes and re-broadcasts under this
 * service's own actions. savingFile and loadingFile stop the same file being saved or loaded twice
 * at once. pendingDownloads and activeDownloads keep the service in the foreground while downloads
 * run, and when the count reaches zero the cache is saved if lastChangeTime is newer than
 * lastSaveTime.
 */
package com.mivorio.dev519296.app769511;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one AudioCacheMap is active at a time, in the cache field. Other maps live only in the
 * static registry under their file names until setCurrentFile or a merge adopts them.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    public AudioCacheService() {
    }

    /**
     * Static, so it is shared by every instance of this service and by any code that calls
     * getCache. It stays null until the first registration with a non-empty name, and until then
     * getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> cachesByFile = null;

    /**
     * A null cache removes the name's entry instead of storing null, so registerCache("a", null)
     * drops "a". A null or empty filename is ignored, even before the map is created.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cachesByFile == null) {
                cachesByFile = new ConcurrentHashMap<>();//make thread-safe
            }
            if (cachesByFile != null) {
                if (cache != null) {
                    cachesByFile.put(filename, cache);
                } else {
                    cachesByFile.remove(filename);
                }
            }
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the file name into the private preferences file
     * named "AudioCacheService". apply() returns at once and writes to disk in the background. A
     * null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String looking_for_filename) {
        if ((looking_for_filename != null) && (! looking_for_filename.isEmpty())) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + looking_for_filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts a save only when a status change or load happened after the start of the last
     * confirmed save. startSaver then also skips the save if currentFile is empty or a save of
     * that name is already running.
     */
    private void saveCurrentCache() {
        if (this.hasUnsavedChanges()) {
            //the saver registers the cache map under the current filename so AudioCacheSaver can find it
            startSaver(currentFile, cache);
        }
    }

    /**
     * Being a set, a key added both by startDownload and by the DOWNLOADING broadcast is stored
     * once. Resetting to null when the set empties lets isDownloading answer false without
     * allocating.
     */
    private Set<String> pendingDownloads = null; //keys of downloads in progress, null when there are none

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        return ((filename != null) && (filename.length() > 0) && (cachesByFile != null))
                ? cachesByFile.get(filename) : null;
    }

    /**
     * Set to the current time by cacheStatusListener and after each successful load or merge, then
     * compared with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime = 0;//used to keep track of whether saving is needed

    /**
     * lastSaveTime is the start time of the last save whose SAVED reply arrived, so changes made
     * while that save ran still count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 and a save started at 1200 whose SAVED reply then arrives give
        // 1000 > 1200, false, so nothing is unsaved. A further change at 1300 during that save
        // gives 1300 > 1200, true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used for saver errors, loader errors and download errors that carry no message. FILE is sent
     * empty, so listeners cannot tell which file failed.
     */
    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The delete paths pass the cache key (a URI) as filename, so FILE can hold a URI rather than
     * a cache file name.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the error broadcasts, the name travels under the FILENAME extra, not FILE.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both saver and loader cancellations under the same action, so a listener cannot
     * tell them apart by action alone.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished for the current cache file and for those whose other cache
     * file the updater has saved.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the delete listener and by the deleteCachedFile callback once a cached file was
     * removed from disk.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev519296.app769511.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance, so every client works
        // on the same cache and counters.
        return new ServiceBinder<>(this);
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        // broadcastManager is fetched first because the receiver registrations below need it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. Its id "audio_cache" must match
        // the one given in getNotificationBuilder, or the foreground notification has no channel
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel stays quiet: hidden on the lock screen, no badge, no lights, no
            // vibration, low importance.
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // The field initializer has normally created a map already. It is replaced only when it is
        // null or is the shared EMPTY_MAP instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_MAP)) {
            this.cache = new AudioCacheMap(deleteListener);
        }

        // Attached here, not in the initializer, because cacheStatusListener is declared after
        // cache and is still null when cache's initializer runs.
        this.cache.statusListener = cacheStatusListener;

        //register receivers if necessary
        if (downloaderReceiver == null) {
            // The null checks skip a registration whose receiver is still set. onDestroy nulls
            // each receiver after unregistering it, so a new instance registers again.
            IntentFilter filter = new IntentFilter("com.mivorio.dev519296.app769511.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev519296.app769511.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev519296.app769511.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev519296.app769511.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev519296.app769511.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Save replies are matched against savingFile, so savingFile is reset to "" when the
            // receiver is registered.
            IntentFilter filter = new IntentFilter("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";//reset to ensure no save-operations halted
            }
        }

        if (loaderReceiver == null) {
            // FILE_NOT_FOUND is heard as well as the usual three outcomes because merge-and-delete
            // loads report a missing file that way.
            IntentFilter filter = new IntentFilter("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";//reset to ensure no loads halted
            }
        }

        if (updaterReceiver == null) {
            // The updater reports on downloads for other cache files, whose counts must still go
            // down here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply reaches a half-torn-down service. The SAVED
     * reply to the final save started below is therefore not observed by this instance.
     */
    @Override
    public void onDestroy() {

        //tear down other objects/listeners, if applicable
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is nulled below, because the save uses currentFile and cache.
        this.saveCurrentCache();

        // The map may stay in the static registry after startSaver registered it, so its listeners
        // are cleared to stop it calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Skips the save when the name equals savingFile, so a second request for a file being saved
     * is dropped rather than queued. A different name replaces savingFile, and replies for the
     * earlier name then no longer match.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (! filename.equals(savingFile))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // The saver is started with only FILENAME, so the map must already be in the registry
            // under that name before the service starts.
            this.registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev519296.app769511.extra.FILENAME", filename);

            savingFile = filename;//set this before starting service because saving may occur in same thread and finish before code below executes
            // The start time, not the reply time, later becomes lastSaveTime, so a change made
            // while the save runs still counts as unsaved.
            savingStartTime = System.currentTimeMillis();

            // On API 26 and later this calls startForegroundService, and the started service must
            // then call startForeground promptly. Below 26 it is a plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Used when a finished download was started for a cache file other than currentFile. That
     * file's map is not loaded, so the updater service records the result in it. It does nothing
     * unless all three strings are non-empty.
     */
    private void startUpdater(String audioCacheFilename, String key, String path, Intent downloaderIntent) {
        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)
                && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0)) {
            //pass the downloader extras along and let the updater handle it
            Intent updaterIntent = new Intent("com.mivorio.dev519296.app769511.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            if (downloaderIntent != null) {
                // All extras of the downloader broadcast are copied first, so the three puts below
                // override any same-named keys it carried.
                updaterIntent.putExtras(downloaderIntent.getExtras());
            }

            updaterIntent.putExtra("com.mivorio.dev519296.app769511.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("com.mivorio.dev519296.app769511.extra.KEY", key);
            updaterIntent.putExtra("com.mivorio.dev519296.app769511.extra.PATH", path);

            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Saves the current map under the given name, which can differ from currentFile.
     */
    void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Only one load is tracked. Starting a different file replaces loadingFile, so CANCELLED and
     * ERROR replies for the earlier file no longer match and are ignored.
     */
    void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)
                && (! filename.equals(loadingFile))) {
            //queue up loading
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev519296.app769511.extra.FILENAME", filename);

            loadingFile = filename;//set this before starting service

            startService(intent);

            // A pending deferred load of this same file is now covered by the load just started.
            if (filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";//no longer needs to be loaded later
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action string selects one branch, and an unknown action does nothing.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev519296.app769511.AudioCache.action.START")) {
            //nothing to do
        } else if (action.equals("com.mivorio.dev519296.app769511.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");
            //if no filename was specified, default to saving current file
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }

            //save cache to local storage
            if ((! intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.ONLY_IF_CHANGED", false))
                || this.hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev519296.app769511.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");
            //if no filename was specified, default to loading current file
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }

            loadFile(filename);
        } else if (action.equals("com.mivorio.dev519296.app769511.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else if (action.equals("com.mivorio.dev519296.app769511.AudioCache.action.DOWNLOAD")) {
            // The return value of startDownload is dropped. Callers of this action learn the
            // outcome only from the status and ALREADY_IN_CACHE broadcasts.
            String fromUri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev519296.app769511.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FROM_URI");

            // The result is dropped here as well. Deletion results arrive as DELETED or ERROR
            // broadcasts.
            deleteCachedFile(fromUri);
        }

        // The system will not recreate the service with a null intent after killing it, so
        // onStartCommand only ever sees real requests.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Name of the cache file the active map belongs to. startDownload attaches it to each download
     * so the download receiver can tell later whether a reply is for the current file.
     */
    String currentFile = "";
    private long lastSaveTime = 0;//used to keep track of whether saving is needed

    /**
     * Null until onCreate sets it to "". The comparisons use equals on the other string, so null
     * and "" both mean no save is running.
     */
    private String savingFile;//if not empty, saving is still being performed
    private long savingStartTime;//when the save of savingFile started

    private AudioCacheLoaderReceiver loaderReceiver;

    private String loadingFile;//if not empty, loading is still being performed
    private String queuedLoadFile = "";//if not empty, the file that should be loaded after current operations (saving and loading) are completed

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created once and reused, so values set on it, such as progress, carry over into later
     * builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each terminal reply for the file in savingFile clears savingFile and starts any deferred
     * load. Replies for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Records the save's start, not now, as the hasUnsavedChanges comment above
                    // explains.
                    lastSaveTime = savingStartTime;

                    //broadcast that save has occurred
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev519296.app769511.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);

                    // Cleared before the deferred load so a later save of the same name can start.
                    savingFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        loadFile(queuedLoadFile);
                        // loadFile clears queuedLoadFile only when it actually starts a load. This
                        // reset also covers the case where it skipped the file because that file
                        // was already loading.
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Re-sent as this service's CANCELLED with the file name, which is the same
                    // action used for loader cancellations.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // The saver error is reduced to a generic error with an empty FILE, so the
                    // failing name is not passed on.
                    broadcastError();
                    savingFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Replies flagged MERGE_AND_DELETE concern another file whose entries are folded into the
     * current map. Other LOADED replies are accepted only for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaded_filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");

                boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    // A file is never merged into itself. A merge reply for currentFile falls
                    // through to nothing, since the else-if below is not reached.
                    if ((loaded_filename != null) && (loaded_filename.length() > 0)
                            && (! loaded_filename.equals(currentFile))) {
                        // Relies on the loader having registered the loaded map under
                        // loaded_filename. If nothing is registered there, the merge branch is
                        // skipped and no LOADED broadcast is sent.
                        AudioCacheMap other_cache = getCache(loaded_filename);//retrieve cache object from map
                        if (other_cache != null) {
                            //if there's an existing cache object already in the registry, merge it into current cache
                            if (other_cache != null) {
                                other_cache.deleteListener = deleteListener;
                                other_cache.statusListener = cacheStatusListener;
                                // Direction of the merge: the current map's entries go into the
                                // loaded map, and the loaded map then becomes current.
                                if ((other_cache != cache) && (cache != null)) {
                                    other_cache.mergeFrom(cache);
                                }

                                cache = other_cache;

                                // Registered under currentFile so a later save of currentFile
                                // finds the merged map in the registry.
                                registerCache(currentFile, cache);//register the merged cache under the current file
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged source file is deleted in the
                            // background.
                            File loading_file = getFileStreamPath(loaded_filename);

                            final String loading_file_path = loading_file.getAbsolutePath();

                            if (loading_file.exists()) {
                                FileDeleteTask delete_task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        //don't care if failed or succeeded, just carry on
                                    }
                                });
                                delete_task.execute(loading_file_path);
                            }

                            // Records the merged-away file as gone. The same flag is written when
                            // a merge load reports FILE_NOT_FOUND.
                            markNotFound(AudioCacheService.this, loaded_filename);

                            registerCache(loaded_filename, null);//clear out cache file entry, since we don't need it and it'd take up memory
                            lastChangeTime = System.currentTimeMillis();//make sure merged data gets saved
                            broadcastLoaded(loaded_filename);
                        }
                    }
                } else if ((loaded_filename != null) && (loaded_filename.length() > 0) && (loaded_filename.equals(currentFile))) {
                    //load results in loaded_filename file, set it now
                    setCurrentFile(loaded_filename, true);

                    // setCurrentFile just above adopts the map the loader registered under this
                    // name and merges the previous map's entries into it. If none was registered,
                    // it creates an empty map and starts a load, unless this name is still in
                    // loadingFile.
                    if (loaded_filename.equals(queuedLoadFile)) {
                        queuedLoadFile = "";//since loading succeeded, we don't need to re-load later
                    }

                    // The merged result may differ from the saved file, so it is marked for the
                    // next conditional save.
                    lastChangeTime = System.currentTimeMillis();//mark cache as changed so it gets saved

                    //broadcast that loading was successful
                    broadcastLoaded(loaded_filename);

                    loadingFile = "";//allow new loads
                }
            } else if ("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the file in loadingFile is acknowledged. A cancellation for a file that was
                // replaced by a newer load is ignored.
                String cancelled_filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");
                if ((cancelled_filename != null) && cancelled_filename.equals(loadingFile)) {
                    broadcastCancelled(cancelled_filename);

                    loadingFile = "";//allow new loads
                }
            } else if ("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String nofile_filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");

                // In merge mode a missing file is not an error, because the current map stays as
                // it is, so loadingFile and listeners are left alone.
                boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    //remember that there is no such file to merge
                    markNotFound(AudioCacheService.this, nofile_filename);
                } else if ((nofile_filename != null) && nofile_filename.equals(loadingFile)) {
                    // A missing file in a normal load is reported as a generic error with an empty
                    // FILE.
                    broadcastError();

                    loadingFile = "";//allow new loads
                }
            } else if ("com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String error_filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FILENAME");
                // The flag decides the branch. A failed merge changes nothing, while a failed
                // normal load of loadingFile is reported and frees the slot.
                boolean merge_and_delete = intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    //cache is currently for currentFile, nothing to do
                } else if ((error_filename != null) && (error_filename.equals(loadingFile))) {
                    broadcastError();

                    loadingFile = "";//allow new loads
                }
            }
        }
    };

    /**
     * A download broadcast is relevant when its AUDIO_CACHE_FILENAME equals currentFile or the
     * current map holds its key. DOWNLOADED broadcasts for other cache files also go to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();//DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR
            String related_audiocache_filename = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.AUDIO_CACHE_FILENAME");

            // False when currentFile changed after the download started, or when no file name was
            // attached.
            boolean for_current_audiocache = (related_audiocache_filename != null) && related_audiocache_filename.equals(currentFile);

            if ("com.mivorio.dev519296.app769511.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FROM_URI");

                // Relevant downloads are marked DOWNLOADING and added to pendingDownloads, which
                // startDownload also did, so the set does not grow.
                if ((from_uri != null) && (from_uri.length() > 0)
                    && (for_current_audiocache || cache.contains(from_uri))
                    ) {
                    String fileName = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.TO_PATH");

                    cache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADING);

                    addPendingDownload(from_uri);

                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.DOWNLOADING");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", from_uri);
                    broadcast_intent.putExtra("com.mivorio.dev519296.app769511.extra.TO_PATH", fileName);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }
            }

            // Terminal success: mark downloaded, fire autoplay, clear pending, broadcast, then
            // count down.
            if ("com.mivorio.dev519296.app769511.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FROM_URI");

                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (for_current_audiocache || cache.contains(from_uri)) {
                        String fileName = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.TO_PATH");

                        cache.setDownloaded(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // A PendingIntent cancelled by its creator throws CanceledException
                            // when sent, and the autoplay is then skipped silently.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the removal below, because after it
                        // isDownloading would answer false and the count would not go down.
                        boolean reduce_download_count = for_current_audiocache || isDownloading(from_uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);//should only remove single download from set
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, fileName);
                        if (reduce_download_count) {
                            // Example: with two downloads running the count is 2. The first
                            // DOWNLOADED takes it to 1 and the service stays in the foreground.
                            // The second takes it to 0, saves the cache and leaves the foreground.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;//shouldn't happen but be paranoid just in case something went haywire

                                saveCurrentCache();

                                // Passing true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map holds the key, so both the current map and
                    // the other cache file record the download. A null related name makes
                    // startUpdater do nothing.
                    if (! for_current_audiocache) {
                        //update the related audio cache file through the updater service
                        String fileName = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.TO_PATH");
                        startUpdater(related_audiocache_filename, from_uri, fileName, intent);
                    }
                }
            }

            // Progress only updates the notification. Relevant downloads are filtered by the same
            // test as the other actions.
            if ("com.mivorio.dev519296.app769511.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FROM_URI");

                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (for_current_audiocache || cache.contains(from_uri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev519296.app769511.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev519296.app769511.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            //get file name without directories/paths
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                path = path.substring(i + 1);
                            }
                        }

                        // The byte counts are cast to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as the foreground notification, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                    //don't record this in cache object
                }
            }

            if ("com.mivorio.dev519296.app769511.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FROM_URI");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    // The status is set only for relevant downloads, while the count-down test
                    // below also covers other counted ones.
                    if (for_current_audiocache || cache.contains(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // Unlike DOWNLOADED, pendingDownloads is cleared only for downloads that
                    // were counted, including those started for a cache file that is no longer
                    // current.
                    boolean reduce_download_count = for_current_audiocache || isDownloading(from_uri);

                    if (reduce_download_count) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);//should only remove single download from set
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The same count-down as for DOWNLOADED: at zero the cache is saved and
                        // the service leaves the foreground.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;//shouldn't happen but be paranoid just in case something went haywire

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev519296.app769511.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.FROM_URI");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    // The ERROR status is recorded before the broadcast, so a listener that reads
                    // the item sees the new state.
                    if (for_current_audiocache || cache.contains(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.CacheStatus.ERROR);

                        String error_message = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.ERROR_MESSAGE");
                        if ((error_message != null) && (error_message.length() > 0)) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.ERROR");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The message travels under the ERROR_MESSAGE extra and the key under
                            // FILE, as broadcastErrorMessage sends them.
                            broadcast_intent.putExtra("com.mivorio.dev519296.app769511.extra.ERROR_MESSAGE", error_message);
                            broadcast_intent.putExtra("com.mivorio.dev519296.app769511.extra.FILE", from_uri);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        } else {
                            // Without a message, the error goes out with an empty FILE, so the
                            // failing URI is lost.
                            broadcastError();
                        }
                    }
                    // Counted downloads started for a cache file that is no longer current are
                    // counted down too.
                    boolean reduce_download_count = for_current_audiocache || isDownloading(from_uri);

                    if (reduce_download_count) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);//should only remove single download from set
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;//shouldn't happen but be paranoid just in case something went haywire

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles updater replies for downloads made for other cache files. These replies do not touch
     * the current map, and only keys still in pendingDownloads are counted down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();//SAVED, CANCELLED, ERROR
            if ("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The download URI arrives under the KEY extra and the stored path under PATH,
                // which startUpdater set.
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.KEY");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the removal below for the same reason as in the download
                    // receiver.
                    boolean reduce_download_count = isDownloading(from_uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);//should only remove single download from set
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Sent even when the key was no longer pending, so listeners still learn that
                    // the file exists.
                    broadcastDownloaded(from_uri, fileName);

                    if (reduce_download_count) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;//shouldn't happen but be paranoid just in case something went haywire

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.KEY");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    // Updater cancellations and errors do only bookkeeping and send no broadcast.
                    if (isDownloading(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);//should only remove single download from set
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;//shouldn't happen but be paranoid just in case something went haywire

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.KEY");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (isDownloading(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);//should only remove single download from set
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;//shouldn't happen but be paranoid just in case something went haywire

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Passed to every map this service creates or adopts. A successful removal of a file is
     * reported as DELETED, and a failure as an error message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filepath, boolean success) {
            if (success) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * deleteListener is declared above, so it is already set when this initializer runs. onCreate
     * may still replace this map.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Receives every status change after cacheStatusListener has broadcast it, when it is
     * non-null.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * saveOld only controls whether the old map's entries are merged into a map already
     * registered, and no save is started here. With saveOld false, the old map is dropped from
     * this service.
     */
    void setCurrentFile(String filename, boolean saveOld) {
        AudioCacheMap other_cache = getCache(filename);//retrieve cache object from map

        if (other_cache == null) {
            //if there's no existing cache object in the registry, create a new one
            cache = new AudioCacheMap(deleteListener);
            // A new map needs the status listener too, or its changes would neither mark the cache
            // as unsaved nor be broadcast.
            cache.statusListener = cacheStatusListener;

            this.registerCache(filename, cache);//register again under new filename

            // The loader's LOADED reply arrives later, after currentFile is set below, so the
            // loader receiver accepts it as a normal load.
            this.loadFile(filename);//try to load associated data
        } else {
            //if there's an existing cache object already in the registry, load it now
            other_cache.deleteListener = deleteListener;
            other_cache.statusListener = cacheStatusListener;

            // Merging a map into itself is avoided by the identity check.
            if (saveOld && (other_cache != cache) && (cache != null)) {
                //in case there were some downloads that we want to preserve when switching file
                other_cache.mergeFrom(cache);
            }

            cache = other_cache;
        }
        currentFile = filename;
    }//end of setCurrentFile method

    /**
     * Returns "" when no map exists, as after onDestroy.
     */
    public String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Also false for a null key or when nothing is pending.
     */
    boolean isDownloading(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Raised only in startDownload when a download is queued, and lowered by the terminal events
     * of counted downloads. It is clamped at zero, and reaching zero saves the cache and leaves
     * the foreground.
     */
    private int activeDownloads = 0;

    /**
     * Creates the set on first use. pendingDownloads is null whenever no download is pending.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Shared by startForeground and the progress updates. Progress set by one download stays on
     * the builder, and startDownload resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or now queued, and
     * false when nothing was queued. activeDownloads rises and startForeground runs only when a
     * download is queued, since only a queued download has a terminal event that lowers it.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending key returns true without counting it again or restarting the
        // download.
        if (this.isDownloading(fromUri)) {
            return true;//already downloading
        }

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (! overwrite) {//don't try to restore from cache if overwrite requested
                // A recorded entry is trusted only if its file still exists. If the file is gone,
                // the download proceeds as if nothing was cached.
                if (cache.isCached(fromUri)) {
                    String path = cache.getPath(fromUri);

                    File file = new File(path);
                    if (file.exists()) {

                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev519296.app769511.extra.TO_PATH", path);


                        broadcastManager.sendBroadcast(intent);

                        return true;//already got it
                    }
                }
            }

            // Without external storage nothing is queued and false is returned, so the count and
            // foreground state stay unchanged.
            if (ExternalStorage.isAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // The mkdirs result is ignored. It creates the cache directory when it does not
                // exist yet.
                new File(cache.getDirectory()).mkdirs();
                String filename = cache.getDownloadPath(fromUri);//derive name from cache key

                //this is where the FileDownloader service should store the resource
                cache.setPath(fromUri, filename);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev519296.app769511.extra.TO_PATH", cache.getPath(fromUri));//full path for FileDownloader

                intent.putExtra("com.mivorio.dev519296.app769511.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY", autoplay);

                // Lets FileDownloaderReceiver match replies to the cache file that was current
                // when the download started.
                intent.putExtra("com.mivorio.dev519296.app769511.extra.AUDIO_CACHE_FILENAME", currentFile);

                intent.putExtra("com.mivorio.dev519296.app769511.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.mivorio.dev519296.app769511.extra.OVERWRITE", false);

                // The downloader is given text/html as a MIME type it must not accept.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev519296.app769511.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Counted before startForeground and startService, so a terminal reply cannot
                // lower the count below its real value.
                ++activeDownloads;//count active downloads

                // Each queued download re-posts the foreground notification with empty text.
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Added after the start as well. The DOWNLOADING broadcast adds the key again
                // without effect.
                this.addPendingDownload(fromUri);

                return true;
            }//end if storage is available
        }

        return false;//nothing queued
    }//end of startDownload

    /**
     * No overwrite and no autoplay, so a key already cached on disk returns true without
     * downloading.
     */
    public boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true for any cached key once storage is available, even when the path is empty or
     * the deletion is still running in the background. It returns false for bad arguments, missing
     * storage or an uncached key.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (! ExternalStorage.isAvailable()) {
                return false;
            }
            //check if item is in cache
            if (cache.isCached(fromUri)) {
                //delete asynchronously
                final String path = cache.getPath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The callback keeps this map: onDestroy nulls cache before a late result.
                        final AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setDownloaded(fromUri, false);//this should cause state to be set to READY, but be explicit just in case
                                    map.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }//end of onResult method
                        });
                        // The result arrives later through the callback above. The return value
                        // only says that the request was accepted.
                        task.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);//this should cause state to be set to READY, but be explicit just in case
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            } else {
                return false;//this item was not cached
            }
        } else {
            return false;
        }
    }

    /**
     * This and the next two setters do nothing when no map exists, as after onDestroy.
     */
    public void setProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    public void setDownloaded(String fromUri, boolean on) {
        if (cache != null) {
            cache.setDownloaded(fromUri, on);
        }
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public boolean hasItem(String key) {
        // Reports whether the map holds an entry for the key, which isCached below may answer
        // differently.
        return (cache != null) && cache.contains(key);
    }

    public boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    public CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() rather than null when no map exists.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Attached to every active map. Each change marks the cache as unsaved, is broadcast as
     * STATUS_CHANGE with the status name and the key under FILE, and is then forwarded to
     * statusListener.
     */
    private AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            //mark cache as changed so it gets saved later
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.mivorio.dev519296.app769511.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("com.mivorio.dev519296.app769511.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev519296.app769511.extra.FILE", key);

            broadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
}

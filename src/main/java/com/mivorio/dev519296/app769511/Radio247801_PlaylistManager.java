/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. A cancel intent is handled in
 * onStartCommand on the main thread, so it can reach a job that is already running: it sets
 * volatile flags and cancels the active loader or expander. Each status change is also written to
 * private SharedPreferences, which lets the static isLoading, isSaving and isExpanding checks work
 * without a service instance. The loaded or expanded playlist is kept in a static field, so expand
 * and save act on whatever load, expand or setCurrentPlaylist stored last.
 */
package com.mivorio.dev519296.app769511;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * operations in a service on a separate handler thread.
 */
public class Radio247801_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name is built from getActionPrefix, so matching intents must be
     * built with the same prefix.
     */
    private static final String ACTION_LOAD = Radio247801_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = Radio247801_PlaylistManager.getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = Radio247801_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Radio247801_PlaylistManager.getActionPrefix() + "action.SAVE";

    /**
     * Name of the preference file that holds the persisted status, read by getStatus and written
     * by setStatus.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.mivorio.dev519296.app769511.Radio247801.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = Radio247801_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio247801_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = Radio247801_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio247801_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Radio247801_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev519296.app769511.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev519296.app769511.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev519296.app769511.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev519296.app769511.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev519296.app769511.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev519296.app769511.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev519296.app769511.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev519296.app769511.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev519296.app769511.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; it is read when error and not-loaded broadcasts
     * add their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a service instance; onHandleIntent replaces it after each successful
     * load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the current load or save job so onStartCommand and onDestroy can mark it cancelled
     * from another thread.
     */
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;

    public Radio247801_PlaylistManager() {
        super("Radio247801_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247801_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so these intents never
        // report STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is missing, unreadable, stale, cancelled or
     * failed; the reason is recorded through setStatus. The age is measured from the start of the
     * load. For example, with a 86,400,000 ms limit, a playlist stamped 1,000 ms before start is
     * FRESH, while one stamped 90,000,000 ms before is STALE. A timestamp later than start gives a
     * negative age, which also counts as stale when a limit is set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        PlaylistStatus failStatus = null;
        Playlist playlist = null;
        playlistLoader = new Playlist.Storage();
        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && playlistLoader.state != Playlist.Storage.State.FAILED) {
                    long age = start - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        // No maximum age given, or the playlist is recent enough
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to the audio service; the caller then
                        // stores it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both exceptions end up here so the failure status is written in one place.
            if (failStatus != null) {
                setStatus(failStatus);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio247801_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to private app storage and broadcasts BROADCAST_PLAYLIST_SAVED on
     * success. The success path returns early. A null playlist, a null or empty filename, or any
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.state = Playlist.Storage.State.RUNNING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE overwrites an existing file.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistLoader.write(out);
                    playlistLoader.state = Playlist.Storage.State.FINISHED;
                } catch (IOException e) {
                    playlistLoader.state = Playlist.Storage.State.FAILED;
                    // The write failure is marked on the job, then rethrown to the outer catch,
                    // which leads to the ERROR_SAVING path.
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            // The inner finally closes the stream even when flush throws.
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio247801_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Handle the case where we could not save the data but needed to
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes with commit(), which is synchronous, so getStatus in another component sees the new
     * value before any broadcast sent right after.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(STATUS_PREFERENCE_KEY, status.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio247801_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Radio247801_PlaylistManager.currentPlaylist;
    }

    /**
     * EXPANDING counts as loading because an expansion can end by loading resources and replacing
     * the playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving too, since an expansion may be followed by a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any context, even
     * when the service is not running. It returns UNKNOWN when no status has been written yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
            final String statusName = prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            return PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can complete. Otherwise a pending or
        // running load is marked cancelled so its state does not stay RUNNING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // If not finished and not saving, indicate cleanup so we don't get stuck in other states
                if (playlistLoader.state == Playlist.Storage.State.PENDING
                        || playlistLoader.state == Playlist.Storage.State.RUNNING) {
                    playlistLoader.state = Playlist.Storage.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            // If not finished, cancel so we don't get stuck in other states
            if (playlistExpander.state == Playlist.Expander.State.PENDING
                    || playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    // File empty or null
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the load finishes, so a completed load that was
                // cancelled meanwhile is reported as CANCELLED_LOADING instead of being published.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio247801_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio247801_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is FRESH's alternative from loadPlaylist, such as STALE
                        // or NOT_FOUND, telling listeners why nothing loaded.
                        broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Cancelled while loading/expanding
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expansion or
                // setCurrentPlaylist left here; with none, it fails at once.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The four array ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, not empty, so it still enables saving; savePlaylist
                // then rejects the null name and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    // Cancelled while loading/expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Complete the playlist object before expanding
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;
                                playlistExpander.folder = playlist.folder;

                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // A cancel that arrives during expand() is caught here even though the earlier
                // check passed.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio247801_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save or
                            // expand uses it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Radio247801_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, so the service does not
                            // move to the next queued intent until the file is written.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and handles a null playlist or filename as
                // an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this can
        // interrupt the job the worker is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any unfinished expander.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Plays playlist items through one MediaPlayer at a time, takes commands as started intents and
 * reports state, track, position and error changes by local broadcast. playAt releases the old
 * player and prepares the new one asynchronously; onPrepared starts it, onCompletion advances and
 * failures go through fail() to reset. A PLAY for a playlist the service does not hold fires the
 * caller's load PendingIntent and parks the index. The static take() later installs the reloaded
 * copy and posts the play to the main thread.
 */
package com.mivorio.dev519296.app769511;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a playlist with MediaPlayer. Bound by the screen for queries and started with
 * the action intents for commands; every change is reported through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playAt until onPrepared starts the player; a PLAY of the paused track
     * resumes it instead of preparing again.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.mivorio.dev519296.app769511.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev519296.app769511.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev519296.app769511.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev519296.app769511.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev519296.app769511.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev519296.app769511.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev519296.app769511.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev519296.app769511.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev519296.app769511.extra.PLAYLIST_LOAD_INTENT";

    /** The created service, so the playlist manager can hand it a reloaded playlist. */
    private static AudioService instance;

    /**
     * Each start intent can set this through its extra, and it is sent with every STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** The item last given to the player; it stays current when the playlist is replaced. */
    private AudioItem item;
    private boolean userInitiated;
    /** A PLAY request waiting for the playlist manager to reload playlist pendingPlaylistId. */
    private String pendingPlaylistId;
    /**
     * Track index for the pending request, read only when take() accepts the playlist named by
     * pendingPlaylistId.
     */
    private int pendingIndex;
    /**
     * Main-looper handler that take() uses to move the pending play off the playlist manager's
     * thread.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
        // Published so the static take() can reach the running service; onDestroy clears it, after
        // which take() ignores reloaded playlists.
        instance = this;
    }

    @Override
    public void onDestroy() {
        reset();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A start intent without the extra leaves the previous player type in place.
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            reset();
        } else if ((ACTION_PREVIOUS.equals(action)) && (this.playlist != null)) {
            playAt(this.playlist.previous());
        } else if ((ACTION_NEXT.equals(action)) && (this.playlist != null)) {
            playAt(this.playlist.advance(Playlist.AdvanceType.MANUAL));
        }
        // START only binds/starts the service.
        return START_NOT_STICKY;
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The current state is copied in at once because setState writes playerState only on a change.
     */
    public void setPlaylist(Playlist p) {
        this.playlist = p;
        if (p != null) {
            p.playerState = this.state;
        }
    }

    /**
     * The item handed to the player wins over the playlist's current index. That index can point
     * elsewhere in a replacement playlist that lacks the playing track.
     */
    public AudioItem getCurrentItem() {
        if (this.item != null) {
            return this.item;
        }
        return (this.playlist != null) ? this.playlist.currentItem() : null;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isStarted() {
        return this.state != PlaybackState.Stopped;
    }

    /** Playing an item that comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return (isPlaying()) && (this.item != null) && (!this.item.isAsset());
    }

    /** The current item's title, its uri when it has no title, "" without an item. */
    public String getNowPlayingText() {
        AudioItem current = getCurrentItem();
        if (current == null) {
            return "";
        }
        if ((current.title != null) && (current.title.length() > 0)) {
            return current.title;
        }
        return (current.uri != null) ? current.uri : "";
    }

    /** Playback position in ms, -1 without a player. */
    public int getPosition() {
        return (this.player != null) ? this.player.getCurrentPosition() : -1;
    }

    public Playlist.Order getDefaultOrder() {
        // The preference holds an Order name and defaults to SEQUENTIAL; a stored string that is
        // no Order name makes valueOf throw IllegalArgumentException.
        String mode = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("DEFAULT_PLAY_MODE", Playlist.Order.SEQUENTIAL.name());
        return Playlist.Order.valueOf(mode);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    /** Stops and releases the player; the state goes back to Stopped. */
    public void reset() {
        // The player is released before the state changes, and then a position of 0 is broadcast.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastPosition(0);
    }

    public static void onPlaylistLoaded(Playlist p) {
        take(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        take(p);
    }

    /**
     * Gives the running service the new copy of the playlist it plays (or waits for), keeping the
     * track it is on. Called on the playlist manager's worker thread, so a waiting play request is
     * posted to the main thread.
     */
    private static void take(Playlist p) {
        // Read once into a final local so the checks below and the posted Runnable use the same
        // service even if instance changes meanwhile.
        final AudioService service = instance;
        if ((service == null) || (p == null)) {
            return;
        }
        // A playlist is accepted when its id answers the waiting PLAY, or when matches() relates
        // it to the one being played; anything else is ignored.
        boolean pending = (p.id != null) && (p.id.equals(service.pendingPlaylistId));
        if ((!pending) && (!p.matches(service.playlist))) {
            return;
        }
        AudioItem current = service.getCurrentItem();
        if (current != null) {
            // Keeps the playing track current. For example, current uri " song.mp3/" and item 3
            // "SONG.mp3" both normalize to "song.mp3" ignoring case, so index 3 becomes current.
            // With no match the index is left alone.
            for (int i = 0; i < p.size(); i++) {
                if (AudioItem.sameTrack(current, p.itemAt(i))) {
                    p.setCurrentIndex(i);
                    break;
                }
            }
        }
        service.setPlaylist(p);
        if (pending) {
            // Cleared before posting, so a second delivery of the same id acts as an ordinary
            // replacement and queues no extra play.
            service.pendingPlaylistId = null;
            final int index = service.pendingIndex;
            // take() runs on the manager's worker thread, so playAt, which builds the MediaPlayer
            // and broadcasts, is posted to the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playAt(index);
                }
            });
        }
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        // A playlist without a current index starts at its first track.
        if (index == -1) {
            index = 0;
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The reload path needs both extras and a playlist that is absent or has another id;
        // otherwise the index plays from the playlist held now.
        if ((playlistId != null) && (loadIntent != null)
                && ((this.playlist == null) || (!playlistId.equals(this.playlist.id)))) {
            // The playlist is not here: have the manager reload it, take() then plays the track.
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            try {
                // If the PendingIntent was cancelled, the pending id is cleared so no later take()
                // starts playback; the request returns either way.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                this.pendingPlaylistId = null;
            }
            return;
        }
        AudioItem next = (this.playlist != null) ? this.playlist.itemAt(index) : null;
        // Resuming the paused track restarts the existing player where it stopped. Any other case,
        // including the same index after a stop, is prepared from the start.
        if ((this.state == PlaybackState.Paused) && (next != null) && (AudioItem.sameTrack(next, this.item))) {
            this.player.start();
            setState(PlaybackState.Playing);
            broadcastPosition(this.player.getCurrentPosition());
        } else {
            playAt(index);
        }
    }

    /** Starts preparing the playlist's item at index; an index without an item (-1) stops. */
    private void playAt(int index) {
        AudioItem next = (this.playlist != null) ? this.playlist.itemAt(index) : null;
        if (next == null) {
            reset();
            return;
        }
        // The old player is released first so its listeners stop firing. Index, item and Preparing
        // are then set before TRACK_CHANGED, so receivers find the new track in place.
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.item = next;
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.mivorio.dev519296.app769511.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.mivorio.dev519296.app769511.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev519296.app769511.extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        // Listeners are attached before prepareAsync so that onPrepared and onError reach this
        // service.
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (next.isAsset()) {
                // Asset uris are relative to the playlist folder; for example, folder "music" and
                // uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + next.uri);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                this.player.setDataSource(this, Uri.parse(next.uri));
            }
            // Returns at once; onPrepared or onError follows later.
            this.player.prepareAsync();
        } catch (Exception e) {
            // A failure to open or set the source, such as an unknown asset path, goes through
            // fail() like a player error.
            fail();
        }
    }

    private void pause() {
        // Only a playing player is paused; a PAUSE while Preparing or Stopped does nothing.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(this.player.getCurrentPosition());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition(mp.getCurrentPosition());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance honours repeat and shuffle; -1 means playback ends here.
        playAt((this.playlist != null) ? this.playlist.advance(Playlist.AdvanceType.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    private void fail() {
        // The message is formatted before reset, so receivers get Stopped first and then ERROR
        // with the failed uri.
        String message = getString(R.string.error_reading_file, this.item.uri);
        reset();
        broadcast(new Intent("com.mivorio.dev519296.app769511.broadcast.ERROR")
                .putExtra("com.mivorio.dev519296.app769511.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState newState) {
        if (this.state == newState) {
            return;
        }
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        broadcast(new Intent("com.mivorio.dev519296.app769511.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev519296.app769511.extra.STATE", newState.name())
                .putExtra("com.mivorio.dev519296.app769511.extra.PLAYER_TYPE", this.playerType));
    }

    private void broadcastPosition(int ms) {
        broadcast(new Intent("com.mivorio.dev519296.app769511.broadcast.POSITION_CHANGED")
                .putExtra("com.mivorio.dev519296.app769511.extra.SEEK_POSITION", ms));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories as an IntentFilter does, so a receiver's filter
        // must include CATEGORY_DEFAULT to get these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService.
 * onCreate either asks Radio247801_PlaylistManager to load a saved copy or builds a default
 * playlist, and the manager's local broadcasts, handled by PlaylistManagerReceiver, hand the
 * result to applyPlaylist and refreshList. refreshList attaches the list to the adapter, starts a
 * PlaylistCacheTask to reconcile cache status, restores the scroll position and runs any pending
 * auto-play. The playlist, audioService and audioCacheService fields are shared by every callback,
 * and the service's playlist counts as this one whenever Playlist.matches holds. onStart binds
 * both services and registers the receivers, and onStop saves the playlist, cancels the cache
 * task, unbinds and unregisters in the reverse order.
 */
package com.mivorio.dev519296.app769511;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio247801 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one cache is shared by every instance in the process: isFeatureEnabled fills it
     * on first use and then returns the stored value.
     */
    private static MivorioActivity.FlagCache sharedState = new MivorioActivity.FlagCache();
    /**
     * Set only by applyThemeColors when it gets a real colour hint, then painted onto the
     * music_controls layout.
     */
    private int backgroundColor;

    /**
     * Background pass that brings each playlist row's cache status in line with the files on disk
     * and, when the audio service is bound, with the player's current state. refreshList creates a
     * new instance every time, sets owner and executes it; onStop cancels the one currently held
     * in cacheTask.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute(), because doInBackground and onPostExecute dereference
         * it with no null check.
         */
        Radio247801 owner;

        /**
         * Left empty on purpose: when the task is cancelled AsyncTask calls this instead of
         * onPostExecute, so a cancelled pass never refreshes the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // The adapter is refreshed only when the pass finished uncancelled and reported at
            // least one status change; recyclerView is checked because the pass can outlive the
            // view setup.
            if ((!isCancelled()) && (modified) && (this.owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache status of every playlist item in line with the files on disk and the player state.
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean contentModified = false;

            // Without a loaded playlist or a bound cache service the pass changes nothing and
            // returns false, so onPostExecute does no refresh.
            if ((this.owner.playlist != null) && (this.owner.audioCacheService != null))
            {
                // Storage counts as readable when mounted read-write or read-only; when it is not,
                // every cached file is treated as missing by the checks below.
                String externalStorage = Environment.getExternalStorageState();
                boolean readable = (Environment.MEDIA_MOUNTED.equals(externalStorage))
                        || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorage));

                // Writable storage is needed only to re-queue downloads for QUEUED entries; the
                // file checks use the readable flag instead.
                boolean writeable = ExternalStorage.isAvailable();

                // With the audio service bound, cache status is also matched against what is
                // playing; the else branch further down only reconciles files.
                if (this.owner.audioService != null)
                {
                    // When the service holds a different playlist, an empty item stands in as the
                    // current track, so no row in this list can be treated as the one playing.
                    boolean isSamePlaylist = this.owner.playlist
                            .matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist)
                    {
                        currentItem = this.owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int listSize = this.owner.playlist.size();
                    // The loop checks isCancelled on every step so onStop can cut a long list
                    // short; whatever was changed so far stays changed.
                    for (int i = 0; (i < listSize) && (!isCancelled()); i++)
                    {
                        AudioItem item = this.owner.playlist.itemAt(i);
                        if (item != null)
                        {
                            boolean isSameTrack = false;

                            String uri = item.uri;
                            // Tracks are the same when their normalized URIs match ignoring case,
                            // so for example two URIs that differ only in letter case count as one
                            // track.
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null))
                            {
                                isSameTrack = (AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri)));
                            }
                            // Only rows that already have a cache entry are reconciled here; rows
                            // with none are left to the playing-state block further down.
                            if (this.owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                CacheItem.CacheStatus status;
                                // A local item keeps its entry, but if its file cannot be found
                                // (or storage is unreadable) it is flagged as not downloaded.
                                if (cacheItem.isLocal)
                                {
                                    boolean fileExists = (readable) && (cacheFileExists(this.owner, cacheItem.filePath));
                                    if (!fileExists)
                                    {
                                        this.owner.audioCacheService.setDownloaded(uri, false);
                                        contentModified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry is confirmed when the file still exists
                                    // and reset to NONE when it does not; either way the pass
                                    // reports a change, so the list redraws.
                                    if ((readable) && (cacheFileExists(this.owner, cacheItem.filePath)))
                                    {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    contentModified = true;
                                }
                                // The status is read from the cacheItem fetched before the updates
                                // above.
                                status = cacheItem.status;
                                // A QUEUED entry is handed back to the download queue only when
                                // storage is writable and the item is playable and not a live
                                // stream.
                                if ((writeable) && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if ((item.isPlayable()) && (!item.source.isLive())) {
                                        this.owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track, or that belongs to a list the
                                    // service is not playing, is set to STOPPED so only the real
                                    // track shows as active.
                                    if ((!isSamePlaylist) || (!isSameTrack))
                                    {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        contentModified = true;
                                    }
                                }
                            }
                            // The service's current track takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if ((isSamePlaylist) && (isSameTrack))
                            {
                                if (this.owner.audioService.isPlaying())
                                {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (this.owner.audioService.isPaused()) {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        // Neither playing nor paused: the row's status is left
                                        // alone and, through this continue, the pass does not
                                        // count it as a change.
                                        continue;
                                    }
                                }
                                contentModified = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service yet, so only file presence is reconciled, with the same
                    // rules as the local and DOWNLOADED cases above.
                    int listSize = this.owner.playlist.size();
                    for (int j = 0; (j < listSize) && (!isCancelled()); j++)
                    {
                        AudioItem item = this.owner.playlist.itemAt(j);
                        if (item != null)
                        {
                            String playlistItemUri = item.uri;
                            if (this.owner.audioCacheService.hasItem(playlistItemUri))
                            {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(playlistItemUri);
                                if (cacheItem.isLocal)
                                {
                                    boolean fileExists = (readable) && (cacheFileExists(this.owner, cacheItem.filePath));
                                    if (!fileExists)
                                    {
                                        this.owner.audioCacheService.setDownloaded(playlistItemUri, false);
                                        contentModified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if ((readable) && (cacheFileExists(this.owner, cacheItem.filePath)))
                                    {
                                        this.owner.audioCacheService.setDownloaded(playlistItemUri, true);
                                    }
                                    else
                                    {
                                        this.owner.audioCacheService.setStatus(playlistItemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    contentModified = true;
                                }
                            }
                        }
                    }
                }
            }
            return contentModified;
        }

        /**
         * False for a null or empty path or an unbound cache service; otherwise the stored path is
         * resolved through getCachePath and checked on disk.
         */
        private boolean cacheFileExists(Radio247801 activity, String path) {
            return (activity.audioCacheService != null)
                    && (path != null) && (path.length() > 0)
                    && (new File(activity.audioCacheService.getCachePath(path))).exists();
        }
    }

    /**
     * Builds the share text for one item as the listening_to string around a description. With a
     * title the description is the title plus a bracket of whichever of album, artist and year are
     * present, then the URI when the item allows it; without a title it is the bare URI. Example:
     * title Song, no album, artist Band, year 1999 gives Song (Band, 1999).
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The bracket is only added when at least one of album, artist or year is non-empty,
            // and commas go only between the parts that are present.
            if ((hasAlbum) || (hasArtist) || (hasYear))
            {
                title = title + " (";
                if (hasAlbum)
                {
                    title = title + album;
                    if (hasArtist) {
                        title = title + ", " + artist;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                }
                else
                {
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear) {
                            title = title + year;
                        }
                    }
                }
                title = title + ")";
            }
            // isUriVisible decides whether the URI is appended, separated from the title text by
            // one space.
            if (item.isUriVisible())
            {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }
            description = title;
        }
        else {
            // No usable title: a non-empty URI becomes the description; a null item or blank URI
            // leaves it empty, and the empty string is still passed into listening_to.
            String itemUri = item != null ? item.uri : null;
            if ((itemUri != null) && (itemUri.length() > 0)) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist matches
     * it. The broadcast receiver, the play and pause buttons and the now-playing display all check
     * it first.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Before API 23 (Android M) the system setting needs no grant, so this is always true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // True unless the device reports no phone radio; a missing manager counts as present.
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies a shuffle order to the local playlist and to the service's playlist when one exists,
     * stores its name under PLAYLIST_MODE and shows the message if one is given; the options menu
     * passes null, so it changes the order without a toast.
     */
    private void setPlaylistMode(Playlist.Order order, String toastMessage)
    {
        if (this.playlist != null) {
            this.playlist.shuffle = order;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffle = order;
        }
        // commit writes synchronously, so the stored value is in place before the method returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev519296.app769511.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());

                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode: the service, the local playlist and the
     * REPEAT_MODE preference all receive the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev519296.app769511.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The local playlist's order wins; before a playlist exists the service's default is used, and
     * with neither the order is SEQUENTIAL.
     */
    private Playlist.Order getPlaylistOrder()
    {
        if (this.playlist != null) {
            return this.playlist.shuffle;
        }
        if (this.audioService != null) {
            return this.audioService.getDefaultOrder();
        }
        return Playlist.Order.SEQUENTIAL;
    }

    /**
     * True only for a non-null value that differs from lastBad7Html; null always gives false.
     * onPrepareDialog uses it to decide whether a live item's stream info is fetched.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean newBadHtml = false;
        if (html != null) {
            newBadHtml = !html.equals(this.lastBad7Html);
        }
        return newBadHtml;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the first fully visible row in this activity's own preferences so refreshList can
     * scroll back to it, plus the playlist's player state and current index when a playlist
     * exists. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible (for example a very short screen).
            // It is stored as 0 so the restore always gets a valid position.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always returns radio_event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to Radio247801_playlist.json afterwards. The new playlist uses the same path, expand mode,
     * order and owner as the default one built in onCreate, with repeat OFF. The answer arrives as
     * a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247801_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio247801/radio_playlist_769511_519296_247801";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        // The playlist goes to the manager through its static setCurrentPlaylist rather than in
        // the intent, so it is stored before startService below.
        Radio247801_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource ids tell the manager which string arrays hold the files, titles,
        // descriptions and track types.
        intent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247801_track_files);
        intent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247801_track_titles);
        intent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247801_track_descriptions);
        intent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247801_track_types);
        intent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.FILENAME", "Radio247801_playlist.json");
        intent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Writes the current playlist to Radio247801_playlist.json through the manager, using the same
     * static handoff as expandPlaylist. Called after a load and from onStop.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.action.SAVE", null, this, Radio247801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.FILENAME", "Radio247801_playlist.json");
        Radio247801_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Without a menu item yet, the animation is remembered and started once the menu exists.
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Clears refreshPending as well, so a menu created later does not start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshPending = false;
    }

    /**
     * Puts this.playlist on screen and then starts follow-up work. The first call creates the
     * adapter and later calls only swap its playlist. Each call starts a new cache pass, scrolls
     * to the saved row and, once both playlist and service are ready, handles auto-play.
     */
    private void refreshList()
    {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist);

            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // A new task each time, since an AsyncTask instance can only be executed once; owner is
        // set before execute as the task requires.
        this.cacheTask = new PlaylistCacheTask();
        this.cacheTask.owner = this;
        this.cacheTask.execute();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when saveListPosition has never run.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // If the playlist or the service is still missing, the auto-play fields are left as they
        // are so onServiceConnected can act on them.
        if ((this.playlist != null) && (this.audioService != null)) {
            // An explicit AutoPlayTrack from the launching intent wins over plain auto-play.
            // Example: extra 4 with the service stopped plays row 4, then both fields reset so it
            // happens only once.
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService
                        .getPlaylist());
                // Playback is only started when the service is stopped, or paused on some other
                // list; a list already playing or paused here is not interrupted.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.matches(this.audioService
                        .getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Remembers which sound type and row the user picked, then asks for permission to change
     * system settings. On OK the system write-settings screen for this package opens with request
     * code 50, and onActivityResult carries on to the storage step from there.
     */
    private void requestWriteSettingsPermission(int requestType, int track)
    {
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Anything but the positive button drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev519296.app769511"));
                        Radio247801.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio247801.this.pendingRequestType = -1;
                        Radio247801.this.pendingRequestTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio247801.this.pendingRequestType = -1;
                Radio247801.this.pendingRequestTrack = -1;
            }
        }
        );
    }

    /**
     * Last step before setting a sound: with storage permission already granted it sets the sound
     * straight away; otherwise it asks for the permission, first explaining why if the system says
     * a rationale should be shown. Types 1, 2 and 3 are ringtone, notification and alarm, and the
     * type doubles as the request code so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermissionAndSet(int type, int track)
    {
        this.pendingRequestType = type;
        this.pendingRequestTrack = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Anything but PERMISSION_GRANTED means storage still has to be requested.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending type as the request code, which is the
                                // same value requestStoragePermissionAndSet was called with.
                                ActivityCompat.requestPermissions(Radio247801.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio247801.this.pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio247801.this.pendingRequestType = -1;
                                Radio247801.this.pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio247801.this.pendingRequestType = -1;
                        Radio247801.this.pendingRequestTrack = -1;
                    }
                }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else
        {
            switch (type) {
                case 1:
                    setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(track, RingtoneManager.TYPE_ALARM);
            }

            // The request is finished here, so the pending fields go back to -1, the no-request
            // value.
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR is checked for a failed expand
     * so the spinner can stop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Worked out before this.playlist is replaced: true when the service is bound and
                // either has no playlist or its playlist matches the list being replaced, so the
                // service only follows the new list if it was on this one.
                boolean samePlaylist = (Radio247801.this.audioService != null)
                        && ((Radio247801.this.audioService.getPlaylist() == null)
                        || (Radio247801.this.audioService.getPlaylist().matches(Radio247801.this.playlist)));

                // Whatever the file held, a loaded playlist starts with repeat OFF and the order
                // this screen is currently using.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order playOrder = Radio247801.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio247801_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Radio247801.this.playlist = loadedPlaylist;
                    Radio247801.this.playlist.repeatMode = repeatMode;
                    Radio247801.this.playlist.shuffle = playOrder;
                    // applyPlaylist runs before refreshList so the service's current track is
                    // carried into the new list before the adapter shows it.
                    Radio247801.this.applyPlaylist(Radio247801.this.playlist);
                    Radio247801.this.refreshList();
                    // Only the load path saves here; the expand path asked the manager to save
                    // after expanding.
                    Radio247801.this.savePlaylist();
                    if (samePlaylist)
                    {
                        Radio247801.this.audioService.setPlaylist(Radio247801.this.playlist);
                        Radio247801.this.audioService.playerType = 3;
                    }
                    Radio247801.this.updateNowPlayingUi();
                    // If the service is paused on this list, the time display starts blinking just
                    // as it does after a Paused broadcast.
                    if ((Radio247801.this.audioService != null)
                            && (Radio247801.this.isPlayingThisPlaylist())
                            && (Radio247801.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                        Radio247801.this.startBlinker();
                    }
                }
            }
            else if ("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Radio247801.this.expandPlaylist();
            }
            else if ("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean samePlaylist = (Radio247801.this.audioService != null)
                        && ((Radio247801.this.audioService.getPlaylist() == null)
                        || (Radio247801.this.audioService.getPlaylist().matches(Radio247801.this.playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order playOrder = Radio247801.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio247801_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Radio247801.this.playlist = loadedPlaylist;
                    Radio247801.this.playlist.repeatMode = repeatMode;
                    Radio247801.this.playlist.shuffle = playOrder;
                    Radio247801.this.applyPlaylist(Radio247801.this.playlist);
                    Radio247801.this.refreshList();
                    if (samePlaylist)
                    {
                        Radio247801.this.audioService.setPlaylist(Radio247801.this.playlist);
                        Radio247801.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                Radio247801.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                if ("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.ERROR"
                        .equals(action))
                {
                    String statusText = intent
                            .getStringExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.STATUS");
                    if (statusText != null)
                    {
                        // valueOf throws IllegalArgumentException for a status name it does not
                        // know; only ERROR_EXPANDING changes the UI, by stopping the spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status)
                        {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio247801.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev519296.app769511.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev519296.app769511.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the player controls in step with AudioService broadcasts. Every broadcast is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Radio247801.this.isPlayingThisPlaylist())
            {
                return;
            }
            int seekPosition;
            if ("com.mivorio.dev519296.app769511.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateText = intent
                        .getStringExtra("com.mivorio.dev519296.app769511.extra.STATE");

                // valueOf throws when the STATE extra is missing or holds an unknown name.
                // Preparing and Playing show the pause button, Stopped and Paused show play, and
                // only Paused leaves the time display blinking.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    case Preparing:
                        if (Radio247801.this.audioService != null) {
                            Radio247801.this.setTrackTitle(Radio247801.this.audioService.getNowPlayingText());
                        }
                        Radio247801.this.updatePlayPauseButtons(true);
                        Radio247801.this.stopBlinker();
                        if (Radio247801.this.seekBar != null) {
                            Radio247801.this.seekBar.setProgress(0);
                        }
                        Radio247801.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio247801.this.resetProgress();
                        Radio247801.this.updatePlayPauseButtons(false);
                        Radio247801.this.stopBlinker();
                        // The title is cleared on stop, except when it already reads no_track.
                        if ((Radio247801.this.statusText != null) &&
                                (!Radio247801.this.statusText.equals(Radio247801.this.getString(R.string.no_track))))
                        {
                            Radio247801.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio247801.this.updateNowPlayingUi();
                        Radio247801.this.updatePlayPauseButtons(true);
                        Radio247801.this.stopBlinker();
                        break;
                    case Paused:
                        Radio247801.this.updatePlayPauseButtons(false);
                        Radio247801.this.startBlinker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play-state icons follow;
                // recyclerView is set in onCreate and not null-checked here.
                RecyclerView.Adapter adapter = Radio247801.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.mivorio.dev519296.app769511.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (Radio247801.this.seekBar != null)
                    {
                        // The position defaults to 0 when the extra is missing, and TimeFormat
                        // turns it into the time label.
                        seekPosition = intent
                                .getIntExtra("com.mivorio.dev519296.app769511.extra.SEEK_POSITION", 0);

                        Radio247801.this.seekBar.setProgress(seekPosition);
                        Radio247801.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekPosition = intent
                                .getIntExtra("com.mivorio.dev519296.app769511.extra.SEEK_POSITION", 0);
                        Radio247801.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else
                {
                    if ("com.mivorio.dev519296.app769511.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action)) {
                        String nowPlayingText = intent
                                .getStringExtra("com.mivorio.dev519296.app769511.extra.NOW_PLAYING_TEXT");

                        // An empty text shows no_track. A non-empty text that arrives while the
                        // service is stopped, and the title is not already no_track, is blanked
                        // instead, so a stopped player shows no stale track name.
                        if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                            if ((Radio247801.this.audioService != null) &&
                                    (Radio247801.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                    (Radio247801.this.statusText != null) &&
                                    (!Radio247801.this.statusText.equals(Radio247801.this.getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = Radio247801.this.getString(R.string.no_track);
                        }
                        Radio247801.this.setTrackTitle(nowPlayingText);
                    }
                    else {
                        // TRACK_CHANGED falls through with no action; for ERROR the message
                        // becomes the title when present.
                        if (!"com.mivorio.dev519296.app769511.broadcast.TRACK_CHANGED"
                                .equals(action)
                                && "com.mivorio.dev519296.app769511.broadcast.ERROR"
                                .equals(action)) {
                            String errMsg = intent
                                    .getStringExtra("com.mivorio.dev519296.app769511.extra.ERROR_MESSAGE");

                            if (errMsg != null) {
                                Radio247801.this.setTrackTitle(errMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only when refreshNeeded is true and reset to null otherwise, so
     * the spinner methods check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner should run once the menu item exists; saved and restored as
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; true whenever a saved playlist exists.
     */
    private boolean refreshNeeded;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether a saved playlist exists; onStop saves only when it is true and onRestart refreshes
     * ads only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * These fields back the track-info dialog (id 2). onSaveInstanceState writes them all and
     * onCreate reads them back, so an open dialog survives rotation with its text and scroll
     * position.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; saved as
     * GettingTrackInfo, and when restored it makes onCreate treat the track info as showing.
     */
    AudioItem pendingItem;

    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask infoTask;
    /**
     * Compared by isNewBadHtml and kept across recreation under the key LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * Last title passed to setTrackTitle, even when the view was missing; the receivers compare it
     * with no_track and it is saved under StatusText.
     */
    private String statusText;

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own object when
     * the two match, so both then share one index and state.
     */
    private Playlist playlist;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True only on a fresh launch, meaning no saved state and not opened from the notification; it
     * makes the first track start once everything is ready.
     */
    private boolean autoPlayPending;
    /**
     * Row to play on launch, taken from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * shareAllowed gates the Share context entry and its handler; showShare decides whether the
     * options menu keeps its share item.
     */
    private boolean shareAllowed = true;
    private boolean showShare = true;

    /**
     * The three sound flags gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * serviceBound is set in onServiceConnected; serviceBindRequested stops onStart and
     * playTrackAt from binding twice while a bind is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheControl cacheControl;
    private Radio247801.PlaylistCacheTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on every blink run to alternate the time label between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Index of this class in activity_000_classes, found in onCreate; -1 when absent. The share
     * fallback uses it to pick a label.
     */
    int activityIndex = -1;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;
    /**
     * Sound type (1 to 3) and row of a set-as-sound request waiting on permission; -1 means
     * nothing is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton stopButton;

    /**
     * One Toast is reused so each new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Replaced by applyToolbarColor, which onCreate calls; the starting value stays only when the
     * theme attribute does not resolve.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private boolean retained;

    /**
     * Shows the pause button only when playback is running and the service is on this playlist; in
     * every other case the play button shows. The buttons are looked up lazily because the cached
     * references may be null after inflation changes.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = (isPlaying) && (isPlayingThisPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the new playlist to the service, carrying over the track the service is currently on.
    private void applyPlaylist(Playlist newPlaylist)
    {
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The ten-field comparison below decides whether the local list still equals the
                // service's list; it is skipped when both are the same object.
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                int index = 0;
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.areEqual(servicePlaylist.name, current.name) || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.path, current.path) || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffle, current.shuffle) || !ObjectUtils.areEqual(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.areEqual(servicePlaylist.source, current.source)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items) || !ObjectUtils.areEqual(servicePlaylist.ownerClass, current.ownerClass)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                // When they differ, the new list only gets the service's current track if the
                // service's list matches it; otherwise the method returns and the service keeps
                // its own playlist.
                if (!unchanged)
                {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.currentIndex();
                    found: {
                        // The service's index is trusted when it points at the item the service
                        // reports as current; otherwise the item is looked for in the new list,
                        // first with equals and then by URI ignoring case.
                        if ((trackIndex == -1) || (!AudioItem.sameTrack(servicePlaylist.itemAt(trackIndex), this.audioService.getCurrentItem())))
                        {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                search: {
                                    if ((newPlaylist.items != null) && (currentItem != null)) {
                                        int size = newPlaylist.items.size();
                                        for (trackIndex = 0; trackIndex < size; trackIndex++) {
                                            if (currentItem.equals(newPlaylist.items.get(trackIndex))) {
                                                break search;
                                            }
                                        }
                                    }
                                    trackIndex = -1;
                                }
                                if (trackIndex == -1)
                                {
                                    String uri = currentItem.uri;
                                    if ((newPlaylist.items != null) && (uri != null)) {
                                        int size = newPlaylist.items.size();
                                        // Example: the service plays a URI ending in /A while the
                                        // new list holds the same URI ending in /a at index 2;
                                        // equals finds nothing, this loop finds index 2 and breaks
                                        // out of found.
                                        for (; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                trackIndex = index;
                                                break found;
                                            }
                                        }
                                        trackIndex = -1;
                                    } else {
                                        trackIndex = -1;
                                    }
                                }
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }
                    }
                    // An index that is -1 or out of range is not applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so rows and saved state show the
                // right play state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over with no comparison.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (this.titleView == null) {
            this.titleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, and the callers here only pass the three supported types.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type. It needs
     * mounted, writable storage (read-only fails) and a valid row, it refuses live streams, and it
     * refuses ringtones on devices without telephony; each failure shows its own toast.
     */
    private void setItemAsSound(int itemIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.itemAt(itemIndex);
                }
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev519296.app769511.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("com.mivorio.dev519296.app769511.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

                        intent.putExtra("com.mivorio.dev519296.app769511.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String type_name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { type_name });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The running flag stops a second postDelayed, so repeated Paused events do not stack blink
     * tasks on the handler.
     */
    private void startBlinker() {
        if (this.progressBlinker != null) {
            Blinker blinker = this.progressBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkTask, blinker.intervalMs);
                blinker.running = true;
            }
        }
    }

    /**
     * The time label is made visible again so it does not stay hidden if blinking stopped on an
     * invisible phase. Nothing happens while the label is not yet found.
     */
    private void stopBlinker() {
        if ((this.progressBlinker != null) && (this.currentTimeView != null))
        {
            Blinker blinker = this.progressBlinker;
            blinker.handler.removeCallbacks(blinker.blinkTask);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the seek bar to 0, if it can be found, and the time label to 0:00, the same values used
     * for a Preparing broadcast.
     */
    private void resetProgress()
    {
        if (this.seekBar == null) {
            this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Plays one row: sets the local index, takes the item from the adapter's playlist and, with
     * the service bound, hands the service this playlist and starts its play action for that
     * index. Nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrackAt(int listIndex)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }
        // recyclerView is set in onCreate; the adapter may be null before the first refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            Playlist adapterPlaylist = adapter.playlist;
            if (adapterPlaylist != null) {
                item = adapterPlaylist.itemAt(listIndex);
            }
        }
        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);

            this.audioService.playerType = 3;

            this.audioService.setUserInitiated(false);

            Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.mivorio.dev519296.app769511.extra.TRACK_INDEX", listIndex);

            startService(intent);

            // Dropping the cached title view makes updateNowPlayingUi read the now-playing text
            // again, since it only sets the title while titleView is null.
            titleView = null;
            if (!this.serviceBound)
            {
                // When not bound, the bind is requested with the play intent, and
                // onServiceConnected then refreshes the display.
                this.serviceBindRequested = true;
                // serviceBindRequested stops onStart from binding a second time.
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Refreshes the title, time label and buttons from the service, but only while it plays this
     * playlist. A position of -1 shows 0:00, and while playing the progress updater is scheduled
     * one second ahead to keep the time moving.
     */
    private void updateNowPlayingUi()
    {
        if ((this.audioService != null) && (isPlayingThisPlaylist()))
        {
            if (this.audioService.isStarted())
            {
                if (titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormat.format(position);
                }
                setCurrentTimeText(timeText);
                if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Final step of a track-info fetch, called by the task's listener. It clears the fetch state
     * at once, then on the main handler removes the progress dialog, fills the info fields, resets
     * the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio247801.this.removeDialog(3);
                    Radio247801.this.applyTrackInfoText(item, info);
                    Radio247801.this.trackInfoScrollY = 0;

                    Radio247801.this.trackInfoShowing = true;

                    Radio247801.this.showDialog(2);
                    Radio247801.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears every field the info dialog shows and its scroll position.
     */
    void resetTrackInfo() {
        this.trackInfoTitle = null;
        this.trackInfoArtist = null;
        this.trackInfoAlbum = null;
        this.trackInfoYear = null;
        this.trackInfoShoutcast = null;
        this.trackInfoDescription = null;
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoState() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * The two arrays are paired by position, so an id and its text must stay at the same index in
     * both.
     */
    void refreshTrackInfoViews() {
        if (this.trackInfoView != null) {
            int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
            String[] texts = { this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription };
            for (int i = 0; i < ids.length; i++) {
                TextView textView = (TextView) this.trackInfoView.findViewById(ids[i]);
                if (textView != null) {
                    textView.setText(texts[i]);
                }
            }
        }
    }

    /**
     * Fills the info fields from an item and optional stream info. With real stream info the title
     * gains the song title after a blank line, and the extra section lists online status
     * (streamStatus non-zero means online), listeners against capacity, peak and maximum
     * listeners, and bitrate, one per line. Artist, album and year are set empty, so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfoText(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The empty StreamInfo is compared by reference, the same object the live branch of
        // onPrepareDialog passes when it skips fetching.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.listenerCapacity)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the time label between visible and invisible; startBlinker and stopBlinker
     * schedule and remove it.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Radio247801.this.currentTimeView != null) {
                if (Radio247801.this.blinkOn) {
                    Radio247801.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio247801.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio247801.this.blinkOn = !Radio247801.this.blinkOn;
            }
        }
    }
    );
    /**
     * Pulls the position from the service about once a second and shows it on the seek bar and
     * time label. It re-posts itself only while the service reports playing, so it stops on its
     * own after pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio247801.this.audioService != null)
            {
                if (Radio247801.this.seekBar != null)
                {
                    int position = Radio247801.this.audioService.getPosition();
                    if (position != -1)
                    {
                        Radio247801.this.seekBar.setProgress(position);

                        Radio247801.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        Radio247801.this.seekBar.setProgress(position);

                        Radio247801.this.setCurrentTimeText("0:00");
                    }
                    if (Radio247801.this.audioService.isPlaying()) {
                        Radio247801.this.seekBar.postDelayed(Radio247801.this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    int position = Radio247801.this.audioService.getPosition();
                    if (position != -1) {
                        Radio247801.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Radio247801.this.setCurrentTimeText("0:00");
                    }
                    if (Radio247801.this.audioService.isPlaying()) {
                        Radio247801.this.currentTimeView.postDelayed(Radio247801.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    }
    ;
    /**
     * onServiceConnected takes the service object from the binder, refreshes the display and
     * blinks if the service is paused on this list. It then makes service and screen share one
     * playlist: a non-empty matching service list replaces the local one, otherwise the local list
     * goes to the service. Last it runs pending auto-play, which here starts whatever state the
     * service is in, unlike the check in refreshList.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio247801.this.audioService = (AudioService) ((ServiceBinder) service).ref.get();

            Radio247801.this.serviceBound = true;
            Radio247801.this.updateNowPlayingUi();
            if ((Radio247801.this.audioService != null) &&
                    (Radio247801.this.isPlayingThisPlaylist()) &&
                    (Radio247801.this.audioService.getState() == AudioService.PlaybackState.Paused))
            {
                Radio247801.this.startBlinker();
            }
            if ((Radio247801.this.playlist != null) && (Radio247801.this.audioService != null))
            {
                Playlist servicePlaylist = Radio247801.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Taking the service's own object means index and state changes made by the
                    // service show in the rows.
                    if (Radio247801.this.playlist.matches(servicePlaylist))
                    {
                        Radio247801.this.playlist = servicePlaylist;
                        Radio247801.this.audioService.playerType = 3;
                        Radio247801.this.audioService.setUserInitiated(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio247801.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Radio247801.this.audioService.setPlaylist(Radio247801.this.playlist);

                    Radio247801.this.audioService.playerType = 3;

                    Radio247801.this.audioService.setUserInitiated(false);
                }
                if (Radio247801.this.autoPlayTrack >= 0)
                {
                    Radio247801.this.playTrackAt(Radio247801.this.autoPlayTrack);
                    Radio247801.this.autoPlayTrack = -1;
                    Radio247801.this.autoPlayPending = false;
                }
                else if (Radio247801.this.autoPlayPending)
                {
                    Radio247801.this.playTrackAt(0);
                    Radio247801.this.autoPlayPending = false;
                }
            }
        }

        // Called when the service's process goes away, not on unbind; the audioService reference
        // is kept.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio247801.this.serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared audio_cache.dat, then loads this screen's own cache
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio247801.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).ref.get();

            Radio247801.this.cacheBound = true;
            AudioCacheService cacheService = Radio247801.this.audioCacheService;

            String theCacheFilename = "audio_cache.dat";
            if (theCacheFilename.length() > 0)
            {
                if (cacheService.cache != null)
                {
                    // When another cache file is active, its data is registered and saved before
                    // switching, so switching files loses no entries; with no file set, the switch
                    // just marks the new one.
                    if (!theCacheFilename.equals(cacheService.currentFile))
                    {
                        if ((cacheService.currentFile == null) || (cacheService.currentFile.length() <= 0))
                        {
                            cacheService.setCurrentFile(theCacheFilename, true);
                        }
                        else
                        {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.setCurrentFile(theCacheFilename, false);
                        }
                    }
                }
                else
                {
                    cacheService.setCurrentFile(theCacheFilename, false);
                }
            }
            cacheService = Radio247801.this.audioCacheService;

            theCacheFilename = "Radio247801_cache.dat";
            boolean cacheFileUnavailable = false;
            if (theCacheFilename.length() > 0)
            {
                if (theCacheFilename.length() > 0)
                {
                    SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                    if (prefs != null) {
                        // The key is notfound_ plus the file name, here
                        // notfound_Radio247801_cache.dat; when it is true the loader is not
                        // started again.
                        cacheFileUnavailable = prefs.getBoolean(new StringBuilder("notfound_").append(theCacheFilename).toString(), false);
                    }
                }
                // MERGE_AND_DELETE asks AudioCacheLoader to fold this file into the active cache
                // and remove it; the loader is skipped when the file is already the active one.
                if ((!cacheFileUnavailable) && (!theCacheFilename.equals(cacheService.currentFile)))
                {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);

                    intent.putExtra("com.mivorio.dev519296.app769511.extra.FILENAME", theCacheFilename);

                    intent.putExtra("com.mivorio.dev519296.app769511.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio247801.this.cacheBound = false;
            Radio247801.this.cacheControl = null;
        }
    };

    /**
     * Applies the toolbar colour to the player controls. -1 means take it from the toolbar_theme
     * attribute; any other value is used as given. toolbarTextColor blends the theme value with
     * that colour, while the play, pause and stop icons and the title and time text are all tinted
     * with toolbarColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeAttr = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ScreenUtils.colorOf(ScreenUtils.themeValue(this, themeAttr));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }
        this.toolbarTextColor = this.toolbarColor;

        int navAttr = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (navAttr != 0) {
            this.toolbarTextColor = ScreenUtils.blendColor(ScreenUtils.themeValue(this, navAttr), this.toolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(this.toolbarColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(this.toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A colour hint of -1 leaves the control background unchanged, while the second value always
     * goes to applyToolbarColor.
     */
    @Override
    protected final void applyThemeColors(int colorHint, int colors)
    {
        if (colorHint != -1)
        {
            this.backgroundColor = colorHint;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyToolbarColor(colors);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio247801_activity_title);
    }

    // Evaluated once and shared by all instances.
    @Override
    protected final boolean isFeatureEnabled()
    {
        MivorioActivity.FlagCache cache = sharedState;
        if (!cache.loaded) {
            // The stored value depends only on whether AppChecks.check returns non-null for this
            // activity.
            cache.value = !"none".equals("none") || AppChecks.check((Activity) this) != null;
            cache.loaded = true;
        }
        return cache.value;
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void setupAds()
    {
        super.setupAds();
        findViewById(R.id.contentAdLayout);
        AdManager.prepare();
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(int itemIndex)
    {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        eventName();
        getString(R.string.Radio247801_activity_title);
    }

    /**
     * Each entry encodes the action in its group id and the row in its item id, which
     * onContextItemSelected decodes: 6 track info (only for a non-null item), 1 ringtone (also
     * needs telephony), 2 notification, 3 alarm, 4 share. An invalid row gets no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(itemIndex)))
        {
            AudioItem item = this.playlist.itemAt(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone); }
            if (this.notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound); }
            if (this.alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound); }
            if (this.shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used to open the write-settings screen. The grant is read again on
        // return, because the system screen's result code does not report it; if granted, the
        // request moves on to the storage permission, otherwise it is dropped.
        if (requestCode == 50)
        {
            boolean allowed = canWriteSettings();
            if (allowed)
            {
                if ((this.pendingRequestType != -1) && (this.pendingRequestTrack != -1))
                {
                    requestStoragePermissionAndSet(this.pendingRequestType, this.pendingRequestTrack);
                }
            }
            else
            {
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the service the local playlist and starts it at the current index. Prev and next
     * go to the service only when it plays this playlist; otherwise they just move the local index
     * and redraw. The shuffle indicator toggles between the two orders, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);

                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.playAction(), null, this, this.audioService.getClass());

                    int listIndex = this.playlist != null ? this.playlist.currentIndex() : 0;

                    intent.putExtra("com.mivorio.dev519296.app769511.extra.TRACK_INDEX", listIndex);

                    intent.putExtra("com.mivorio.dev519296.app769511.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    eventName();
                    getString(R.string.Radio247801_activity_title);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.prevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.nextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.Order currentOrder = getPlaylistOrder();
                if (currentOrder == Playlist.Order.SEQUENTIAL) {
                    setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row and the group id the action, as set by onCreateItemContextMenu.
     * -1 goes to the superclass. Group 6 opens track info through the last branch. Groups 1 to 3
     * need write-settings and then storage permission before setting a sound, and group 4 shares
     * the row's description.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                // Breaking to groups leaves the whole switch and ends at the final return true; a
                // plain break inside the inner switch instead reaches the lines after it, which
                // also return true.
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed)
                        {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed)
                        {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed)
                        {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, itemIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemIndex);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed)
                        {
                            if (this.playlist != null)
                            {
                                AudioItem shareItem = this.playlist.itemAt(itemIndex);
                                if (shareItem != null)
                                {
                                    String text = getTrackDescription(shareItem);
                                    // When the description is empty, the share text falls back to
                                    // the label chosen by activityIndex.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, NowPlayingLabels.getLabel(this, this.activityIndex))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null)
                                {
                                    AudioItem downloadAndPlayItem = this.playlist.itemAt(itemIndex);
                                    if ((downloadAndPlayItem != null) && (downloadAndPlayItem.isPlayable()) && (!downloadAndPlayItem.source.isLive()))
                                    {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes, since intents with the same code and
                                        // target would otherwise replace each other.
                                        int requestCode = RequestCodes.next();

                                        Playlist currentPlaylist = this.playlist;
                                        String title = downloadAndPlayItem.title;

                                        Intent playIntent = new Intent("com.mivorio.dev519296.app769511.audio.action.PLAY", null, this, AudioService.class);

                                        playIntent.putExtra("com.mivorio.dev519296.app769511.extra.TRACK_INDEX", itemIndex);

                                        playIntent.putExtra("com.mivorio.dev519296.app769511.extra.PLAYER_TYPE", 3);

                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev519296.app769511.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev519296.app769511.extra.PLAYLIST_MANAGER_PREFIX", Radio247801_PlaylistManager.getActionPrefix());

                                        if ((title != null) && (!title.isEmpty())) {
                                            playIntent.putExtra("com.mivorio.dev519296.app769511.extra.TITLE", title);
                                        }
                                        Intent playlistIntent = Radio247801_PlaylistManager.createLoadIntent(this, "Radio247801_playlist.json");
                                        // The load intent goes inside the play intent so
                                        // AudioService can reload this playlist from its file
                                        // before playing.
                                        playIntent.putExtra("com.mivorio.dev519296.app769511.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null)
                                        {
                                            // With the cache service bound, the download starts
                                            // directly; otherwise the same request goes by intent
                                            // with the auto-play PendingIntent attached.
                                            if (this.audioCacheService != null)
                                            {
                                                this.audioCacheService.startDownload(downloadAndPlayItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev519296.app769511.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            downloadIntent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", downloadAndPlayItem.uri);

                                            downloadIntent.putExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY", true);

                                            downloadIntent.putExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY_INTENT", pendingIntent);

                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null, so the toast
                                        // tells the user the audio service could not be started.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null)
                                {
                                    AudioItem downloadItem = this.playlist.itemAt(itemIndex);
                                    // Downloads are only queued for playable, non-live items,
                                    // through the bound service or by intent.
                                    if ((downloadItem != null) && (downloadItem.isPlayable()) && (!downloadItem.source.isLive()))
                                    {
                                        if (this.audioCacheService != null)
                                        {
                                            this.audioCacheService.queueDownload(downloadItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev519296.app769511.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", downloadItem.uri);

                                        downloadIntent.putExtra("com.mivorio.dev519296.app769511.extra.AUTOPLAY", false);

                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if ((this.playlist != null) && (this.audioCacheService != null))
                                {
                                    AudioItem cancelItem = this.playlist.itemAt(itemIndex);
                                    if (cancelItem != null)
                                    {
                                        AudioCacheService cacheService = this.audioCacheService;
                                        String uri = cancelItem.uri;
                                        if ((cacheService.cache != null) && (uri != null) && (uri.length() > 0))
                                        {
                                            CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                                            // Only a download that is QUEUED or DOWNLOADING can be
                                            // cancelled; the request carries the URI, a timestamp
                                            // and the active cache file name.
                                            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
                                            {
                                                Intent cancelIntent = new Intent("com.mivorio.dev519296.app769511.FileDownloader.action.CANCEL",
                                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", uri);
                                                cancelIntent.putExtra("com.mivorio.dev519296.app769511.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra("com.mivorio.dev519296.app769511.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                                cacheService.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrackAt(itemIndex);
                                break;
                            case 16:
                                // Pause and stop from the menu only act when the service is on
                                // this playlist and the row is switchable.
                                if ((this.audioService != null) && (this.playlist != null)
                                        && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isSwitchable(itemIndex)))
                                {
                                    this.audioService.playerType = 3;

                                    this.audioService.setUserInitiated(false);

                                    Intent pauseIntent = new Intent(this.audioService.pauseAction(), null, this, this.audioService.getClass());

                                    startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if ((this.audioService != null) && (this.playlist != null)
                                        && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isSwitchable(itemIndex)))
                                {
                                    this.audioService.playerType = 3;

                                    this.audioService.setUserInitiated(false);

                                    Intent stopIntent = new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass());

                                    startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            case 18:
                                if ((this.audioService != null) && (this.playlist != null))
                                {
                                    boolean listUpdated = false;
                                    // The row's saved progress goes back to 0; if the service is
                                    // on this list and the row is switchable, the player is also
                                    // reset. Rows are redrawn only when something changed.
                                    if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isSwitchable(itemIndex)))
                                    {
                                        this.audioService.playerType = 3;

                                        this.audioService.setUserInitiated(false);
                                        this.audioService.reset();

                                        if (this.audioCacheService != null)
                                        {
                                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemIndex), 0);
                                        }
                                        listUpdated = true;
                                    }
                                    else if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemIndex), 0);

                                        listUpdated = true;
                                    }
                                    if (listUpdated)
                                    {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (this.playlist != null)
                                {
                                    AudioItem deleteItem = this.playlist.itemAt(itemIndex);
                                    if (deleteItem != null)
                                    {
                                        if (this.audioCacheService != null)
                                        {
                                            // Deletes the cached file for the row through the
                                            // bound service or, when unbound, by a DELETE intent.
                                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev519296.app769511.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                        deleteIntent.putExtra("com.mivorio.dev519296.app769511.extra.FROM_URI", deleteItem.uri);

                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        eventName();
                        getString(R.string.Radio247801_activity_title);
                        return true;
                }
            }
            else if (this.playlist != null)
            {
                AudioItem trackItem = this.playlist.itemAt(itemIndex);
                if (trackItem != null)
                {
                    // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
                    // starts the matching fetch.
                    trackItem.source.isLive();
                    this.pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: action bar, inflated controls, click listeners and list, then
     * the activity index and restored state, launch extras, and finally loading or building the
     * playlist, volume stream, display rotation and toolbar colour.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setTitle(R.string.Radio247801_activity_title);
        }
        // The radio controls layout is inflated into the stub, and if inflation gives no view the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id set in the controls' own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = ((ImageButton)findViewById(R.id.stop));
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The index is the position whose entry, prefixed with getPackageName() and a dot, equals
        // this class's full name; it stays -1 when no entry matches.
        if (this.activityIndex == -1)
        {
            int activityIndex = -1;
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);

            String myActivityClass = getClass().getName();
            String prefix = getPackageName() + ".";
            int i = 0;
            for (int n = activityClasses.length; i < n; i++) {
                if (myActivityClass.equals(prefix + activityClasses[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
            this.activityIndex = activityIndex;
        }

        boolean showingTrackInfo = false;

        // Restores the track-info dialog, refresh flags and title saved by onSaveInstanceState; a
        // restored pending item also counts as showing track info.
        if (state != null)
        {
            this.trackInfoShowing = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.trackInfoShowing;

            this.lastBad7Html = state.getString("LastBad7Html");

            this.pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = state.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = state.getBoolean("NeedRefreshAction");

            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        boolean reloadingActivity = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            reloadingActivity = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = ((state == null) && (!reloadingActivity));
        // With no load already running, an existing saved playlist is loaded asynchronously (the
        // answer comes as a LOADED or NOT_LOADED broadcast), and otherwise a default playlist is
        // built in memory and shown at once.
        if (!Radio247801_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.exists(this);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;

                // one day, or no cached copy when track info is being shown
                long maxAge = (this.trackInfoShowing) || (showingTrackInfo) ? 0L : 86400000L;

                // The manager gets the file name and the maximum age allowed for its cached copy.
                Intent loadIntent = new Intent("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.action.LOAD", null, this, Radio247801_PlaylistManager.class);

                loadIntent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.FILENAME", "Radio247801_playlist.json");

                loadIntent.putExtra("com.mivorio.dev519296.app769511.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // Uses the same path, expand mode, order, repeat mode and owner as expandPlaylist,
                // but the list is shown without asking the manager to expand it.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Radio247801/radio_playlist_769511_519296_247801";
                playlistBuilder = playlistBuilder.setContext(this);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playOrder = getPlaylistOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClass = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A load is already running, so the broadcast will deliver the result; a fresh start
            // only recomputes the refresh flags and shows the spinner if an expand is under way.
            if (state == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.exists(this));
            }
            if (Radio247801_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.prepare();

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colour from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing it by OK or cancel clears trackInfoShowing. Id 3 is the
     * progress dialog shown during a fetch; cancelling it cancels the task, clears the pending
     * item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio247801.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio247801.this.trackInfoShowing = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio247801.this.infoTask != null)
                        {
                            Radio247801.this.infoTask.cancel(true);
                            Radio247801.this.infoTask = null;
                            Radio247801.this.pendingItem = null;

                            Radio247801.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item only when showShare is set. The refresh item is kept only when
     * refreshNeeded is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Share always sits in the action bar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them after the order changes.
     * The repeat items act only when a playlist exists. Refresh saves the list position and then
     * expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.Order newOrder;
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                newOrder = Playlist.Order.SHUFFLE;
                setPlaylistMode(newOrder, null);
                break;
            case R.id.shuffle_mode_off:
                newOrder = Playlist.Order.SEQUENTIAL;
                setPlaylistMode(newOrder, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.stopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();
                eventName();
                getString(R.string.Radio247801_activity_title);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // While the service is started, share text comes from its now-playing text unless
                // that is no_track, with the URI added when visible; otherwise the local current
                // item's description is used, and an empty result falls back to the label for
                // activityIndex.
                if ((this.audioService != null) && (this.audioService.isStarted()))
                {
                    String trackText = this.audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) && (!trackText.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, new Object[]{ trackText });
                    }
                    AudioItem anItem = this.audioService.getCurrentItem();
                    if ((anItem != null) && (anItem.isUriVisible()))
                    {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + anItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.currentIndex() != -1))
                {
                    shareText = getTrackDescription(this.playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{NowPlayingLabels.getLabel(this, this.activityIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so the list reopens at the same row.
        saveListPosition();
        this.retainedInstance = false;
    }

    /**
     * For id 2 the saved fields are copied into the dialog, and each section's heading, line and
     * text show only when that field is non-empty; the description's scroll position is restored
     * after layout with a post. For id 3 the fetch that matches the pending item is started, and
     * with no pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if ((this.trackInfoShowing) && (this.trackInfoView != null))
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String trackInfoTitle = (this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    titleText.setText(trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);

                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);

                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);

                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);

                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);

                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio247801.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live item is only queried when its URI differs from lastBad7Html;
                    // otherwise the dialog opens with the empty stream info.
                    if (isNewBadHtml(item.uri))
                    {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new InfoTask.OnInfoEndListener()
                        {
                            @Override
                            public void onInfoEnd(StreamInfo info)
                            {
                                Radio247801.this.showTrackInfo(item, info);
                            }
                        });
                        this.infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                InfoTask.OnInfoEndListener listener = new InfoTask.OnInfoEndListener()
                {
                    @Override
                    public void onInfoEnd(StreamInfo info) {
                        Radio247801.this.showTrackInfo(item, info);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set:
                        // folder music and URI a.mp3 give music/a.mp3, and an empty or missing
                        // folder leaves a.mp3.
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    Radio247801.this.removeDialog(3);
                                    String message = Radio247801.this.getString(R.string.error_reading_file, new Object[] { item.uri });
                                    Toast.makeText(Radio247801.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoTask trackTask = new TrackInfoTask(listener);
                this.infoTask = trackTask;
                trackTask.execute(new String[] { item.uri });
                return;
            }
            if (this.handler != null)
            {
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        Radio247801.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed to requestPermissions, so 1, 2 and 3 map to
     * ringtone, notification and alarm; the pending request is cleared afterwards whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and counts as denied.
                // Request code 3 maps to the alarm sound type.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Ads are refreshed on restart only when a saved playlist exists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only marks that a configuration change kept this instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
     * so a rotation keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if ((this.trackInfoShowing) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);

        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);

        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);

        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);

        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshPending);

        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service unless bound or already requested, binds the
     * cache service, and registers the three local receivers with the DEFAULT category, then
     * refreshes the display, which stays unchanged until the service is bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound)
        {
            if (!this.serviceBindRequested)
            {
                this.serviceBindRequested = true;

                Intent intent = new Intent("com.mivorio.dev519296.app769511.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.mivorio.dev519296.app769511.extra.PLAYER_TYPE", 3);

                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev519296.app769511.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev519296.app769511.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev519296.app769511.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioFilter.addAction("com.mivorio.dev519296.app769511.broadcast.POSITION_CHANGED");

            audioFilter.addAction("com.mivorio.dev519296.app769511.broadcast.TRACK_CHANGED");

            audioFilter.addAction("com.mivorio.dev519296.app769511.broadcast.ERROR");

            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev519296.app769511.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev519296.app769511.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistFilter.addAction("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistFilter.addAction("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistFilter.addAction("com.mivorio.dev519296.app769511.Radio247801.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart and saves: the playlist is written when a saved copy exists and no save is
     * already running, the cache pass is cancelled, both services are unbound and the receivers
     * unregistered. Cached views and the spinner are reset so they are looked up fresh next time.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ((this.playlistExpandable) &&
                (!Radio247801_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound)
        {
            unbindService(this.audioConnection);

            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);

            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);

            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}

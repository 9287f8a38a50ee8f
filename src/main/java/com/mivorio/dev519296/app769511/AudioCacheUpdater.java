/*
 * Marks one entry of an audio cache file as downloaded. It loads the file into a new
 * AudioCacheMap, records the entry's path, downloaded flag and DOWNLOADED status under the given
 * key, and writes the file back. Work runs on the IntentService worker thread, one request at a
 * time. Each load and save gets a new CancelFlag stored in pendingTask, so a CANCEL start or
 * onDestroy on the main thread can interrupt it. Results go out as local CANCELLED, SAVED or ERROR
 * broadcasts carrying the request's extras, and foreground and channel handling match
 * AudioCacheSaver.
 */
package com.mivorio.dev519296.app769511;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * This is the only action onHandleIntent does work for, and it needs all three extras below to
     * be non-empty.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev519296.app769511.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev519296.app769511.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev519296.app769511.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev519296.app769511.extra.PATH";

    private static String channelId = "audio_cache";
    private static int notificationId  = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    private boolean isForeground;
    /**
     * Cancel handle for the current load or save; it is set on the worker thread and cancelled
     * from the main thread, hence volatile.
     */
    private volatile CancelableTask pendingTask;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }
    
    @Override
    public void onDestroy()
    {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }

        if (this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                boolean sucess = true;
                String key, path;

                // Make sure the parms are valid
                if (filename == null || filename.length() <= 0) {
                    sucess = false;
                }
                else if ((key = intent.getStringExtra(EXTRA_KEY)) == null || key.length() <= 0) {
                    sucess = false;
                }
                else if ((path = intent.getStringExtra(EXTRA_PATH)) == null || path.length() <= 0) {
                    sucess = false;
                }
                else {
                    // Load the existing audio_cache file; a missing file leaves the map empty
                    boolean proceed = false;
                    AudioCacheMap map = new AudioCacheMap();
                    // The worker keeps its own reference: onDestroy on the main thread nulls the
                    // field.
                    CancelableTask task = this.pendingTask = new CancelFlag();
                    try {
                        map.load(this, filename, task);
                        // A cancelled load stops here with no save; sucess is set to true only so
                        // the final check does not send an ERROR after the CANCELLED broadcast.
                        if (task.isCancelled()) {
                            //Send broadcast saying it was cancelled
                            broadcastCancelled(intent);
                            this.pendingTask = null;
                            sucess = true;
                        } else {
                            this.pendingTask = null;
                            proceed = true;
                        }
                    } catch (FileNotFoundException ignored) {
                        proceed = true;
                    } catch (IOException e) {
                        e.printStackTrace();

                        //Send broadcast saying there was an error
                        broadcastError(intent);
                        // The ERROR broadcast was just sent, so sucess is set to true to stop the
                        // end check from sending a second one.
                        this.pendingTask = null;
                        sucess = true;
                    }

                    // This is reached only after a completed load or a missing file; cancels and
                    // other load errors have already been reported.
                    if (proceed) {
                        // Record the file's path
                        map.setPath(key, path);

                        // Set mp3 file as downloaded
                        map.setDownloaded(key, true);

                        // Set status as downloaded
                        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        if (filename == null || filename.length() <= 0) {
                            sucess = false;
                        } else {
                            // Save updated audio_cache file
                            task = this.pendingTask = new CancelFlag();
                            try {
                                map.save(this, filename, task);
                                // On a cancelled save sucess keeps its initial true, so only
                                // CANCELLED is sent.
                                if (task.isCancelled()) {
                                    //Send broadcast saying it was cancelled
                                    broadcastCancelled(intent);
                                } else {
                                    this.pendingTask = null;

                                    sucess = true;

                                    //Send broadcast saying success
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        broadcastIntent.putExtras(intent.getExtras());
                                    this.broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed write leads to the ERROR broadcast below.
                                sucess = false;
                            }
                        }
                    }
                }

                if (!sucess) {
                    //Send broadcast saying there was an error
                    broadcastError(intent);
                }
            }
            else if ("com.mivorio.dev519296.app769511.AudioCacheUpdater.action.CANCEL".equals(action)) {}
        }

        // The notification posted in onStartCommand is removed once this request is finished.
        if (this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // On Android O and later a started service must enter the foreground soon, so this
            // happens on every start, before the work is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                this.isForeground = true;
                startForeground(AudioCacheUpdater.notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL sets the flag of whichever load or save is current and stops the service;
            // onHandleIntent has no work for this action.
            if (action != null && action.equals("com.mivorio.dev519296.app769511.AudioCacheUpdater.action.CANCEL")) {
                if (this.pendingTask != null)
                    this.pendingTask.cancel();
                this.stopForeground(true);
                this.isForeground = false;
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends CANCELLED with a copy of the request's extras so receivers can match it to their own
     * request.
     */
    private void broadcastCancelled(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with the request's extras; it is used for bad parameters, failed loads and
     * failed saves.
     */
    private void broadcastError(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev519296.app769511.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}

/*
 * Saves one in-memory audio cache map to its file on a background worker and reports the outcome
 * with local broadcasts. On Android O and later, onStartCommand runs on the main thread for each
 * start and first moves the service to the foreground with a low-importance notification on the
 * channel made in onCreate. A CANCEL action sets the cancel flag of the current task.
 * onHandleIntent looks up the map by the intent's filename extra, saves it with the shared
 * pendingTask so a cancel can reach the save, and sends CANCELLED, SAVED or ERROR. onDestroy
 * cancels any task still running and removes the notification.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
    /**
     * Intent extra naming the cache file; the same string is the key passed to
     * AudioCacheService.getCache.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev519296.app769511.extra.FILENAME";

    private static String channelId = "audio_cache";
    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post and
     * clear the same notification entry.
     */
    private static int notificationId  = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    private boolean isForeground;
    /**
     * Cancel handle for the save in progress; it is written on the worker thread and read on the
     * main thread by onStartCommand and onDestroy, which is why it is volatile.
     */
    private volatile CancelableTask pendingTask;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        // Cancelling here lets a save still running on the worker thread see the flag after the
        // service is being torn down.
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean result = true;

        // Look up the cache map for this file
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A missing map or an empty filename skips the save and leads to the ERROR broadcast
        // below.
        if (map == null || filename == null || filename.length() <= 0) {
            result = false;
        }
        else {
            // Save the cache map to its file
            // The worker keeps its own reference: onDestroy on the main thread nulls the field.
            CancelableTask task = this.pendingTask = new CancelFlag();
            try {
                map.save(this, filename, task);
                // The flag is checked after save returns to choose between the CANCELLED and SAVED
                // broadcasts.
                if (task.isCancelled()) {
                    // Send broadcast saying cancelled
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // All extras of the request, filename included, are copied so receivers can
                    // tell which file the result belongs to.
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    // Send broadcast saying successful
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                // A cancelled save also counts as a result here, so no ERROR broadcast follows the
                // CANCELLED one.
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }

        if (!result) {
            // Send broadcast saying there was an error
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev519296.app769511.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }

        // The notification was posted in onStartCommand and is removed once this request finishes.
        if (this.isForeground) {
            this.stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // On Android O and later a started service must call startForeground soon, so it is
            // done here before the request is handled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                this.isForeground = true;
                startForeground(AudioCacheSaver.notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL only sets the flag of the save in progress and stops the service; the intent
            // still goes to super, which queues it like any other start.
            if (action != null && action.equals("com.mivorio.dev519296.app769511.AudioCacheSaver.action.CANCEL")) {
                if (this.pendingTask != null)
                    this.pendingTask.cancel();
                this.stopForeground(true);
                this.isForeground = false;
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

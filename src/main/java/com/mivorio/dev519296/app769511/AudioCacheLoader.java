package com.mivorio.dev519296.app769511;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file into a new AudioCacheMap on the worker thread and registers it with
 * AudioCacheService under the file name. It reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * through local broadcasts that carry the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String EXTRA_FILENAME = "com.mivorio.dev519296.app769511.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    private volatile CancelableTask pendingTask;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String reply;

        if ((filename == null) || (filename.length() <= 0)) {
            reply = "com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.ERROR";
        } else {
            AudioCacheMap map = new AudioCacheMap();
            // The worker keeps its own reference: onDestroy on the main thread nulls the field.
            CancelableTask task = this.pendingTask = new CancelFlag();
            try {
                map.load(this, filename, task);
                // load returns normally when cancelled, so the flag decides.
                if (task.isCancelled()) {
                    reply = "com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    reply = "com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                reply = "com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                reply = "com.mivorio.dev519296.app769511.AudioCacheLoader.broadcast.ERROR";
            }
            this.pendingTask = null;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(reply);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}

package com.mivorio.dev519296.app769511;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info fetches. The listener hears the result on the main thread; a cancelled
 * task does not call it.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamInfo>
{
    public interface OnInfoEndListener
    {
        void onInfoEnd(StreamInfo info);
    }

    private final OnInfoEndListener listener;

    protected InfoTask(OnInfoEndListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo result)
    {
        this.listener.onInfoEnd(result);
    }

    /** Title and bitrate (kbps) of the retriever's data source, status 1. */
    static StreamInfo metadata(MediaMetadataRetriever retriever)
    {
        StreamInfo info = new StreamInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        info.streamStatus = 1;
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}

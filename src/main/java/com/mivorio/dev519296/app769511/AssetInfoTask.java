/*
 * Reads title and bitrate from a single bundled asset with a MediaMetadataRetriever. It passes the
 * result to the InfoTask base, and any RuntimeException from the retriever gives an empty
 * StreamInfo.
 */
package com.mivorio.dev519296.app769511;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A bundled asset's own title and bitrate; closes the descriptor. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(OnInfoEndListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select this asset's slice of the descriptor's file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return metadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // The finally block runs on both paths, so the retriever is released and the
            // descriptor closed every time.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already unusable
            }
        }
    }
}

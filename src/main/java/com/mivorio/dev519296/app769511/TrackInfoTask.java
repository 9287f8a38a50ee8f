/*
 * Reads one uri's metadata in the background with MediaMetadataRetriever and builds the result
 * with InfoTask's metadata helper. Any RuntimeException gives the shared empty StreamInfo, and
 * release runs in finally either way.
 */
package com.mivorio.dev519296.app769511;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** A file's own title and bitrate, from an http(s) uri, a file: uri or a path. */
public class TrackInfoTask extends InfoTask<String>
{
    public TrackInfoTask(OnInfoEndListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(uris[0]);
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.getPath());
            }
            return metadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }
}

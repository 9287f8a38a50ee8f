/*
 * Callback that is handed one TrackInfo on each onTrackInfo call.
 */
package com.mivorio.dev519296.app769511;

public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo track);
}

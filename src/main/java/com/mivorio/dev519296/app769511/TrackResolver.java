/*
 * Declares only the Listener for resolved StreamInfo and status changes.
 */
package com.mivorio.dev519296.app769511;

public interface TrackResolver
{
    interface Listener
    {
        void onResolved(StreamInfo bestTrack);

        void onStatusChanged(String status, int statusCode);
    }
}

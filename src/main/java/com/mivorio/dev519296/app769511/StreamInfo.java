package com.mivorio.dev519296.app769511;

/**
 * A live stream's statistics from its server's 7.html, or a file's own title and bitrate.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int streamStatus, currentListeners, listenerCapacity, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    StreamInfo(String songTitle)
    {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public String getSongTitle()
    {
        return this.songTitle;
    }

    /** The one shared instance meaning "no stream data" (callers compare by reference). */
    public static StreamInfo empty()
    {
        return EMPTY;
    }
}

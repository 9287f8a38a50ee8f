package com.mivorio.dev519296.app769511;

/**
 * One audio cache entry. isLocal is the downloaded flag: the audio is in the file at filePath.
 */
public class CacheItem {
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean isLocal;
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;//percent

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.isLocal = this.isLocal;
        item.filePath = this.filePath;
        item.status = this.status;
        item.progress = this.progress;
        return item;
    }
}

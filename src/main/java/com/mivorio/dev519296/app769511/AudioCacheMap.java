package com.mivorio.dev519296.app769511;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by audio uri. Every method is synchronized, since the service, the playlist
 * task and the loader, saver and updater services use maps from different threads. Setters create
 * the entry when it is missing.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String filepath, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

    public AudioCacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;//held for callers; this map deletes no files itself

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * File format (DataOutputStream): int count, then per entry key, isLocal, filePath, status
     * name and progress. Returns normally, leaving the entries read so far, once the task is
     * cancelled.
     */
    public void load(Context context, String filename, CancelableTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (task.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.isLocal = in.readBoolean();
                item.filePath = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    this.items.put(key, item);
                }
            }
        }
    }

    /**
     * The data is built in memory first, so a cancelled save leaves the old file untouched.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.isLocal);
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * The live entry, or a fresh empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status listener is told only when the status actually changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) && item.isLocal;
    }

    /**
     * Downloaded sets status DOWNLOADED; not downloaded sets status READY.
     */
    public synchronized void setDownloaded(String key, boolean on) {
        obtain(key).isLocal = on;
        setStatus(key, on ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY);
    }

    /**
     * The entry's file path ("" when it has none). Anything that is not a key is taken as a path
     * already, as PlaylistCacheTask resolves stored paths, and comes back as it is.
     */
    public synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            return key;
        }
        return (item.filePath != null) ? item.filePath : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The key's last path segment (query and fragment dropped, unsafe characters replaced, at most
     * 64 characters from its end), prefixed with the key's hash so different keys stay apart.
     */
    public String getDownloadPath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Copies in other's entries this map lacks, and other's downloaded entries over this map's
     * entries that are not downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = this.items.get(entry.getKey());
                if ((mine == null) || ((! mine.isLocal) && entry.getValue().isLocal)) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}

package com.mivorio.dev519296.app769511;

import android.os.Environment;

public final class ExternalStorage {
    /**
     * True when external storage is mounted read-write.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

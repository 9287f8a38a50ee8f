package com.mivorio.dev519296.app769511;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as "m:ss". Minutes are not wrapped into hours, so 3600000 gives
     * "60:00".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

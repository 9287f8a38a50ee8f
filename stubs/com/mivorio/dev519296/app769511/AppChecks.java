package com.mivorio.dev519296.app769511;

import android.app.Activity;

/**
 * Stand-in for the app-store purchase check. It always answers unpaid (null); nothing passes it.
 */
public final class AppChecks
{
    private AppChecks() {
    }

    static Object check(Activity activity) {
        return null;
    }
}

package com.mivorio.dev519296.app769511;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class NowPlayingLabels
{
    private NowPlayingLabels() {
    }

    /**
     * The label of the activity at activityIndex of activity_000_classes; the application label
     * for an invalid index or an unknown activity.
     */
    public static String getLabel(Context context, int activityIndex)
    {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classes.length)) {
            try {
                String className = context.getPackageName() + "." + classes[activityIndex];
                return pm.getActivityInfo(new ComponentName(context, className), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}

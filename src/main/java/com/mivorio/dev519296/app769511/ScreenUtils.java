package com.mivorio.dev519296.app769511;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ScreenUtils
{
    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Screen width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource id the theme attribute points at, 0 when absent. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The foreground colour (android:colorForeground) of the style resId, 0 when unset. */
    static int themeValue(Context context, int resId) {
        TypedArray a = context.obtainStyledAttributes(resId, new int[]{android.R.attr.colorForeground});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The colour made opaque. */
    static int colorOf(int value) {
        return value | 0xFF000000;
    }

    /** An opaque 50/50 mix of the two colours. */
    static int blendColor(int value, int color) {
        int r = (((value >> 16) & 0xFF) + ((color >> 16) & 0xFF)) / 2;
        int g = (((value >> 8) & 0xFF) + ((color >> 8) & 0xFF)) / 2;
        int b = ((value & 0xFF) + (color & 0xFF)) / 2;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}

/*
 * Robolectric tests of two views no screen uses yet: a grid layout manager that sets its span
 * count from its own laid-out width and the screen's size, and two scrim layouts that consume the
 * system window insets and paint their foreground colour over those edges. The helper places
 * several grids in one activity so they share the screen configuration from @Config, and it reads
 * their span counts only after the main looper has run layout.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's controls that no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {

    /** Span counts of grids (default 3) of the given pixel widths, once laid out. */
    private static int[] spanCounts(int... widths) {
        // One activity holds every grid, so all of them are measured against the same screen
        // qualifiers.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        RecyclerView[] views = new RecyclerView[widths.length];
        for (int i = 0; i < widths.length; i++) {
            views[i] = new RecyclerView(activity);
            views[i].setLayoutManager(new ColumnGridLayoutManager(activity, 3));
            // Only the width varies between grids; the fixed 100 px height keeps them comparable.
            root.addView(views[i], new FrameLayout.LayoutParams(widths[i], 100));
        }
        activity.setContentView(root);
        // Attached before layout: the width is not known yet, so the default holds until layout.
        assertEquals(3, ((ColumnGridLayoutManager) views[0].getLayoutManager()).getSpanCount());
        // Idling the main looper runs the pending layout pass, which is when each grid learns its
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        int[] counts = new int[widths.length];
        for (int i = 0; i < widths.length; i++) {
            counts[i] = ((ColumnGridLayoutManager) views[i].getLayoutManager()).getSpanCount();
        }
        return counts;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void gridOnLargeScreenPicksColumnsNearestAThirdOfTheScreen() {
        // 1200 px screen: columns near 400 px. 900 px gives 3 (the comment's example), 2400 gives 6.
        assertArrayEquals(new int[] {3, 6}, spanCounts(900, 2400));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-normal-mdpi")
    public void gridOnSmallScreenKeepsTheDefault() {
        // On a 320dp screen even a 1280 px grid keeps the default of 3 columns.
        assertEquals(3, spanCounts(1280)[0]);
    }

    @Test
    public void scrimLayoutsDrawOverTheirInsetsAndConsumeThem() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The foreground is opaque red, so a painted scrim pixel reads back as exactly 0xFFFF0000
        // and an untouched one as 0.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs)}) {
            // The insets are left 5, top 20, right 0 and bottom 10 px.
            WindowInsets rest = layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 20, 0, 10)).build());
            assertEquals(Insets.NONE, rest.getSystemWindowInsets());
            // A ViewGroup skips its own drawing unless this flag is cleared, and without that
            // drawing the scrim would never appear.
            assertFalse(layout.willNotDraw());

            layout.layout(0, 0, 100, 200);
            Bitmap picture = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            // On a 100 x 200 view the samples fall in the top band (y 10 < 20), the bottom band (y
            // 195 >= 190), the left band (x 2 < 5), the middle, and the right edge, whose inset is
            // 0.
            layout.draw(new Canvas(picture));
            // Scrim over the top, bottom and left insets; nothing inside them or on the right (0).
            assertArrayEquals(new int[] {0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0, 0}, new int[] {picture.getPixel(50, 10),
                    picture.getPixel(50, 195), picture.getPixel(2, 100), picture.getPixel(50, 100), picture.getPixel(98, 100)});
        }
    }
}

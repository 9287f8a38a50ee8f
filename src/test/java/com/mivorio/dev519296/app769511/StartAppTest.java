/*
 * Launches Radio247801 with the live stations running and draws the window, with native graphics,
 * into target/screen.png. It prints the window's visible texts and expects "Station One" among
 * them. startStations is shared with the screen tests, and collectTexts walks the view tree.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs Radio247801 as a phone would, with the stations on this machine, draws the
 * window to target/screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /** Starts the station stand-in for each live station of the bundled playlist. */
    static void startStations(AppHost host) throws Exception {
        // Files and types are parallel arrays, and only entries typed "live" get a station. The
        // song uses the entry's 1-based position, so the entry at index 1 gets "Song 2, live". Of
        // the other two arguments, the info dialog test reads back 128 as the bitrate and 50 as
        // the max listeners.
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio247801_track_files);
        String[] types = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio247801_track_types);
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("live")) {
                host.station(files[i], "Song " + (i + 1) + ", live", 128, 100);
            }
        }
    }

    static void collectTexts(View view, List<String> texts) {
        // Any view that is not VISIBLE is skipped together with its whole subtree, even when its
        // children are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are kept, gathered depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        startStations(host);
        try {
            Radio247801 activity = host.launch(Radio247801.class).get();
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the window's laid-out size. createBitmap throws if either side is
            // zero.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<>();
            collectTexts(window, texts);
            System.out.println(String.join(System.lineSeparator(), texts));
            assertTrue(texts.contains("Station One"));
        } finally {
            // The host stops in finally, so the stations end even when an assertion fails.
            host.stop();
        }
    }
}

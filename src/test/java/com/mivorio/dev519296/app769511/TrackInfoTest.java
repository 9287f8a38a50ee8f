/*
 * Covers the track info flow: long-press a row, choose Track info, see a progress dialog while the
 * info is fetched, then read the info dialog. Cases cover a live station with statistics, the
 * bundled asset, and a station whose statistics can't be had. Others cover cancelling the progress
 * dialog and recreating the screen mid-fetch. StreamInfoTask's parsing is checked against a local
 * HttpServer whose reply body each case sets. The host is created with the test instance and
 * stopped after each test. Each test launches the screen itself, so it can decide first which
 * stations run.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Track info: long-press a row, choose Track info, read the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private Radio247801 activity;

    /**
     * A field initializer may throw checked exceptions only if each constructor declares them.
     * This constructor declares them for new AppHost().
     */
    public TrackInfoTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        this.host.stop();
    }

    /** Long-presses row index and picks Track info from its context menu. */
    private void chooseTrackInfo(int index) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition looks rows up by adapter position rather than by
        // laid-out child. The first menu entry must be Track info before it is clicked.
        list.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    /** The info dialog of row index, after OK on the last one. */
    private Dialog infoDialog(int index) {
        Dialog last = ShadowDialog.getLatestDialog();
        if (last instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) last).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Android prepares a managed dialog on every show; Robolectric only when it creates it.
            this.activity.removeDialog(2);
        }
        chooseTrackInfo(index);
        // The progress dialog must already be showing before the host settles. After settling, the
        // latest dialog is the info dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        this.host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so assertNull means that section of the dialog is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsStationStatisticsAssetTitleOrTitleAlone() throws Exception {
        // Only the first station runs; the second one's 7.html can't be had.
        String station = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio247801_track_files)[0];
        // The station is started with 128 and 50, which the statistics must show as the bitrate
        // and the max listeners.
        this.host.station(station, "Song A, live", 128, 50);
        String nl = System.getProperty("line.separator");
        this.activity = this.host.launch(Radio247801.class).get();

        Dialog live = infoDialog(0);
        // The title is the station name, a blank line, then the current song, joined with the
        // platform line separator.
        assertEquals("Station One" + nl + nl + "Song A, live", text(live, R.id.title_text));
        String stats = text(live, R.id.shoutcast_text);
        // Listener and peak counts may be any number; status, max listeners and bitrate are fixed.
        assertTrue(stats, stats.matches("Status: online" + nl + "Listeners: \\d+ of 50" + nl
                + "Peak listeners: \\d+" + nl + "Max listeners: 50" + nl + "Bitrate: 128 kbps"));
        assertNull(text(live, R.id.artist_text));

        Dialog asset = infoDialog(2);
        // The asset's title is followed by a blank line and its second text.
        assertEquals("Welcome" + nl + nl + "Welcome to the radio", text(asset, R.id.title_text));

        Dialog offline = infoDialog(1);
        // The unreachable station shows its name alone and its description, with the statistics
        // hidden.
        assertEquals("Station Two", text(offline, R.id.title_text));
        assertNull(text(offline, R.id.shoutcast_text));
        assertEquals("Quiet music for the evening", text(offline, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        this.activity = this.host.launch(Radio247801.class).get();
        chooseTrackInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is captured before cancelling, because the check reads its state afterwards.
        InfoTask<?> task = this.activity.infoTask;
        progress.cancel();
        this.host.settle();
        assertTrue(task.isCancelled());
        // Cancelling opens no further dialog and closes the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotatingWhileAnAssetsInfoIsFetchedKeepsTheScreen() throws Exception {
        ActivityController<Radio247801> controller = this.host.launch(Radio247801.class);
        this.activity = controller.get();
        chooseTrackInfo(2);
        // The new screen reloads its playlist in the background, so the fetch restarts without one.
        this.activity = controller.recreate().get();
        // Dialog 3 is shown on the new activity; once settled, no pending item is left.
        this.activity.showDialog(3);
        this.host.settle();
        assertNull(this.activity.pendingItem);
    }

    /** The rules of 7.html, read through StreamInfoTask from a server on the stream's host and port. */
    @Test
    public void sevenHtmlParsing() throws Exception {
        String[] body = new String[1];
        // Port 0 takes any free port. The one-element array lets each case change the body the
        // handler sends.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = (body[0] != null ? body[0] : "Not Found").getBytes(StandardCharsets.UTF_8);
            // Only a request for /7.html with a body set gets 200. Anything else gets 404 "Not
            // Found", so a parsed result shows the task asked for /7.html on the stream's host and
            // port.
            boolean found = body[0] != null && exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            StreamInfo[] result = new StreamInfo[1];

            // The fields map as 3 current listeners, 1 status, 7 peak, 100 max (also the capacity)
            // and 96 bitrate. Everything after the sixth comma, commas included, is the song
            // title.
            body[0] = "<html><body>3,1,7,100,2,96,Artist - Song, Part 2</body></html>";
            new StreamInfoTask(info -> result[0] = info).execute(url);
            this.host.settle();
            StreamInfo info = result[0];
            assertEquals("Artist - Song, Part 2", info.getSongTitle());
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.streamStatus);
            assertEquals(7, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(100, info.listenerCapacity);
            assertEquals(96, info.bitrate);

            for (String bad : new String[] { "<html><body>3,1,7,100,2,96</body></html>",
                    "<html><body>3,x,7,100,2,96,Song</body></html>", null }) {
                body[0] = bad;
                result[0] = null;
                new StreamInfoTask(i -> result[0] = i).execute(url);
                this.host.settle();
                // assertSame requires the one shared empty instance, not just an equal one.
                assertSame(String.valueOf(bad), StreamInfo.empty(), result[0]);
            }
        } finally {
            // stop(0) closes the server at once, even after a failure.
            server.stop(0);
        }
    }
}

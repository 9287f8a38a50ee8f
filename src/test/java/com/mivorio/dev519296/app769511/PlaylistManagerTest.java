/*
 * Tests of Radio247801_PlaylistManager's load, expand, save and cancel jobs, as the Radio247801
 * screen starts them or as a test hands them over directly. setUp registers a local receiver for
 * the manager's five broadcasts. The receiver records each one in events as the action's last
 * segment, plus ":status" when a status extra is present. The tests then check which broadcasts
 * arrived and, where it matters, in what order. writeSaved puts a saved file of a chosen age on
 * disk to steer load-or-expand, and cancelDuring runs a job by hand with a CANCEL queued behind
 * it. Like PlaybackTest, each test starts with no current playlist and a new AppHost.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The playlist manager's jobs, as Radio247801 starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix is shared by the manager's action and broadcast names, as in PREFIX +
     * "action.LOAD" and PREFIX + "broadcast.ERROR".
     */
    private static final String PREFIX = Radio247801_PlaylistManager.getActionPrefix();
    private static final String FILE = "Radio247801_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        Radio247801_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent matches a filter only when the filter lists all of the intent's categories.
        // Listing the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Radio247801_PlaylistManager.EXTRA_STATUS);
                // The cut of PREFIX.length() + 10 drops the prefix and "broadcast." (10
                // characters). For example, ERROR with status CANCELLED_LOADING is recorded as
                // "ERROR:CANCELLED_LOADING".
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        this.host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        this.host.stop();
    }

    private List<String> texts(Radio247801 activity) {
        List<String> texts = new ArrayList<>();
        StartAppTest.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Saves a one-station playlist as the app would, written ageMs ago. */
    private void writeSaved(long ageMs) throws Exception {
        Playlist.Expander e = new Playlist.Expander("radio_playlist_769511_519296_247801", "Radio");
        // A single saved station, distinct from the bundled "Station One" and "Station Two", so
        // the tests can tell a loaded file from a fresh expansion by the texts.
        Playlist p = e.expand(new String[] { "http://localhost:18247/station1" }, new String[] { "Saved Station" }, null, new String[] { "live" }).build();
        // Mode 0 opens the file privately and overwrites any earlier copy.
        try (DataOutputStream out = new DataOutputStream(this.app.openFileOutput(FILE, 0))) {
            new Playlist.Storage(p).write(out);
        }
        File f = new File(this.app.getFilesDir(), FILE);
        JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // Backdating the stored timestamp ages the file: 60,000 ms (one minute) still counts as
        // fresh, while 172,800,000 ms (two days) counts as stale.
        o.put("timestamp", o.getLong("timestamp") - ageMs);
        Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Hands the manager a job and a CANCEL together, as when CANCEL arrives while the job runs. */
    private void cancelDuring(Intent job) {
        // A separate manager instance runs the job, so the intercepted intent is handled only
        // here.
        Radio247801_PlaylistManager m = Robolectric.buildService(Radio247801_PlaylistManager.class).create().get();
        m.onStartCommand(job, 0, 1);
        // Both start commands (ids 1 and 2) are queued before the worker looper, read by
        // reflection, is idled. The CANCEL is therefore already pending when the job runs.
        m.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, this.app, Radio247801_PlaylistManager.class), 0, 2);
        shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        m.onDestroy();
        // Idling the main looper delivers the local broadcasts the job sent, so events is complete
        // when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchExpandsAndSaves() throws Exception {
        Radio247801 activity = this.host.launch(Radio247801.class).get();
        // With no saved file, the first broadcast reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", this.events.get(0));
        // Only membership is checked here, not the order of expand and save.
        assertTrue(this.events.containsAll(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
        assertTrue(texts(activity).containsAll(List.of("Station One", "Station Two", "Welcome")));
        Playlist.Storage saved = new Playlist.Storage();
        saved.load(this.app, FILE);
        // The saved file holds all three bundled rows.
        assertEquals(3, new Playlist(saved, this.app).size());
    }

    @Test
    public void nextLaunchShowsFreshFile() throws Exception {
        writeSaved(60_000L);
        List<String> texts = texts(this.host.launch(Radio247801.class).get());
        assertEquals("PLAYLIST_LOADED", this.events.get(0));
        assertTrue(texts.contains("Saved Station") && !texts.contains("Station Two"));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        writeSaved(2 * 86_400_000L);
        List<String> texts = texts(this.host.launch(Radio247801.class).get());
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED"), this.events.subList(0, 2));
        assertTrue(texts.contains("Station Two") && !texts.contains("Saved Station"));
    }

    @Test
    public void refreshExpandsWithSpinner() throws Exception {
        Radio247801 activity = this.host.launch(Radio247801.class).get();
        this.events.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The menu item is read by reflection. It carries a spinner action view only while the
        // expansion runs.
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertNotNull(refresh.getActionView());
        this.host.settle();
        assertEquals("PLAYLIST_EXPANDED", this.events.get(0));
        assertNull(refresh.getActionView());
    }

    @Test
    public void stopSavesPlaylist() throws Exception {
        ActivityController<Radio247801> controller = this.host.launch(Radio247801.class);
        File f = new File(this.app.getFilesDir(), FILE);
        // The file is deleted and events cleared, so the file's return and a lone PLAYLIST_SAVED
        // show that stopping the screen saved it.
        assertTrue(f.delete());
        this.events.clear();
        controller.pause().stop();
        this.host.settle();
        assertEquals(List.of("PLAYLIST_SAVED"), this.events);
        assertTrue(f.exists());
    }

    @Test
    public void cancelWhileLoadingOrExpanding() throws Exception {
        writeSaved(0L);
        // The activity is only created, so the manager's load job is started but not yet run, and
        // the next line takes its intent.
        ActivityController<Radio247801> controller = Robolectric.buildActivity(Radio247801.class).create();
        cancelDuring(shadowOf(this.app).getNextStartedService());
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), this.events);
        // A cancelled load leaves no current playlist.
        assertNull(Radio247801_PlaylistManager.getCurrentPlaylist());

        // The screen then completes its lifecycle and settles before the expand job started by
        // refresh is intercepted the same way.
        controller.start().resume().visible();
        this.host.settle();
        this.events.clear();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        cancelDuring(shadowOf(this.app).getNextStartedService());
        assertEquals("ERROR:CANCELLED_EXPANDING", this.events.get(0));
        // The cancelled expansion never reports success.
        assertFalse(this.events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void emptyNameOrCorruptFileReportsErrorLoading() throws Exception {
        // An empty file name yields ERROR_LOADING as an ERROR broadcast, with no NOT_LOADED.
        this.app.startService(new Intent(PREFIX + "action.LOAD", null, this.app, Radio247801_PlaylistManager.class)
                .putExtra(Radio247801_PlaylistManager.EXTRA_FILENAME, ""));
        this.host.settle();
        assertEquals(List.of("ERROR:ERROR_LOADING"), this.events);

        this.events.clear();
        // A truncated JSON file fails to parse, is reported as NOT_LOADED with ERROR_LOADING, and
        // is then replaced by an expansion.
        Files.write(new File(this.app.getFilesDir(), FILE).toPath(), "{\"id\": \"radio".getBytes(StandardCharsets.UTF_8));
        Radio247801 activity = this.host.launch(Radio247801.class).get();
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED"), this.events.subList(0, 2));
        assertTrue(texts(activity).contains("Station Two"));
    }

    @Test
    public void reloadedPlaylistKeepsPlayingTrack() throws Exception {
        Radio247801 activity = this.host.launch(Radio247801.class).get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        this.host.settle();
        Playlist before = Radio247801_PlaylistManager.getCurrentPlaylist();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The playing service takes the expanded playlist itself, before the screen hears of it.
        Radio247801_PlaylistManager m = Robolectric.buildService(Radio247801_PlaylistManager.class).create().get();
        // Running the refresh job by hand, before settle(), shows that the playing service already
        // holds the expanded playlist before the screen receives any broadcast.
        m.onStartCommand(shadowOf(this.app).getNextStartedService(), 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        m.onDestroy();
        Playlist taken = this.host.<AudioService>service(AudioService.class.getName()).getPlaylist();
        assertEquals(3, taken.size());
        assertEquals(2, taken.currentIndex());
        // Settling then delivers the broadcasts, so the screen's current playlist becomes the new
        // object, still at row 2.
        this.host.settle();
        Playlist after = Radio247801_PlaylistManager.getCurrentPlaylist();
        assertTrue(after != before);
        assertEquals(2, after.currentIndex());
        List<String> texts = texts(activity);
        // The text right after the last "Welcome" label starts with the playing marker, so the
        // marked row survived the reload.
        assertTrue(texts.get(texts.lastIndexOf("Welcome") + 1).startsWith("\u25b6"));
    }
}

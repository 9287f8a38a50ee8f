/*
 * Robolectric tests of AudioService as the Radio247801 screen drives it, through list rows,
 * buttons, the options menu, and action intents sent straight to the service. Each test clears the
 * manager's static current playlist and builds a new AppHost, which launches the screen, looks up
 * the running service, and advances time. The host is stopped after every test. Every helper that
 * acts on the UI or the service calls settle() afterwards, so the assertions that follow read the
 * state after the action. The tests cover the play, pause and stop states, the time display,
 * end-of-track rules, errors, a rebuilt screen, a playlist handed over on reload, and actions sent
 * in states where they do nothing.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** AudioService plays the playlist (row 2 is the bundled "Welcome", ~2.9 s). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;
    private static final AudioService.PlaybackState PAUSED = AudioService.PlaybackState.Paused;
    private static final AudioService.PlaybackState STOPPED = AudioService.PlaybackState.Stopped;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and so outlives a test. Clearing it keeps one test's
        // playlist from reaching the next.
        Radio247801_PlaylistManager.setCurrentPlaylist(null);
        this.host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        this.host.stop();
    }

    private AudioService service() throws Exception {
        return this.host.service(AudioService.class.getName());
    }

    private void tap(Radio247801 a, int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        this.host.settle();
    }

    private void click(Radio247801 a, int id) {
        a.findViewById(id).performClick();
        this.host.settle();
    }

    private void menu(Radio247801 a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        this.host.settle();
    }

    private void send(String action) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The intent names AudioService explicitly and carries no data, so only its action decides
        // what the service does.
        app.startService(new Intent(action, null, app, AudioService.class));
        this.host.settle();
    }

    private static String text(Radio247801 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Play and pause are exclusive: exactly one is VISIBLE and the other is GONE.
     */
    private static void assertShowsPlaying(Radio247801 a, boolean playing) {
        assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndTimeCountsUp() throws Exception {
        Radio247801 a = this.host.launch(Radio247801.class).get();
        tap(a, 2);
        assertEquals(PLAYING, service().getState());
        assertEquals("Welcome", text(a, R.id.track_title));
        assertShowsPlaying(a, true);
        assertEquals("0:00", text(a, R.id.time_current));
        // Advancing 1100 ms rather than 1000 moves the clock safely past the one-second mark, so
        // the display reads "0:01".
        this.host.advance(Duration.ofMillis(1100));
        assertEquals("0:01", text(a, R.id.time_current));
    }

    @Test
    public void playPauseStopButtonsAndMenuStop() throws Exception {
        Radio247801 a = this.host.launch(Radio247801.class).get();
        tap(a, 2);
        this.host.advance(Duration.ofMillis(1100));
        click(a, R.id.pause);
        assertEquals(PAUSED, service().getState());
        assertShowsPlaying(a, false);
        View time = a.findViewById(R.id.time_current);
        // While paused, the current time blinks. Two readings 500 ms apart must differ in
        // visibility.
        this.host.advance(Duration.ofMillis(500));
        int blink = time.getVisibility();
        this.host.advance(Duration.ofMillis(500));
        assertNotEquals(blink, time.getVisibility());
        click(a, R.id.play);
        assertEquals(PLAYING, service().getState());
        // Resuming continues from the paused position, which is at least the 1000 ms already
        // played, rather than restarting at 0.
        assertTrue(service().getPosition() >= 1000);
        assertShowsPlaying(a, true);
        click(a, R.id.stop);
        assertEquals(STOPPED, service().getState());
        assertEquals("0:00", text(a, R.id.time_current));
        // Stopping leaves the time visible even if the blink had just hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertShowsPlaying(a, false);
        tap(a, 2);
        // The options menu's stop reaches the same state as the stop button.
        menu(a, R.id.stop);
        assertEquals(STOPPED, service().getState());
    }

    @Test
    public void endedTrackAdvancesAsRepeatAndShuffleSay() throws Exception {
        // Starting the stations makes the streaming rows 0 and 1 playable, so ending Welcome can
        // lead to them.
        StartAppTest.startStations(this.host);
        Radio247801 a = this.host.launch(Radio247801.class).get();
        AudioService s = service();
        tap(a, 2);
        menu(a, R.id.repeat_mode_single);
        // Three seconds outlast the roughly 2.9 s track, so it ends once. Under single repeat it
        // restarts, and its position is back under 1000 ms.
        this.host.advance(Duration.ofSeconds(3));
        assertEquals("Welcome", s.getNowPlayingText());
        assertTrue(s.isPlaying() && s.getPosition() < 1000);
        menu(a, R.id.repeat_mode_all);
        // Under repeat all, the end of the last row (2) wraps to row 0, which is a stream.
        this.host.advance(Duration.ofSeconds(3));
        assertEquals(0, s.getPlaylist().currentIndex());
        assertTrue(s.isStreaming());
        tap(a, 2);
        menu(a, R.id.repeat_mode_off);
        menu(a, R.id.shuffle_mode_on);
        // With repeat off and shuffle on, the next track is another row, so its index is 0 or 1
        // and it streams.
        this.host.advance(Duration.ofSeconds(3));
        assertTrue(s.getPlaylist().currentIndex() < 2 && s.isStreaming());
    }

    @Test
    public void unplayableTrackShowsTheErrorMessage() throws Exception {
        // No stations run: the autoplayed track 0 cannot be played.
        Radio247801 a = this.host.launch(Radio247801.class).get();
        // 100 ms is enough for the autoplayed stream to fail, leaving the service STOPPED.
        this.host.advance(Duration.ofMillis(100));
        assertEquals(STOPPED, service().getState());
        // The title shows the formatted error with the failing row's address.
        assertEquals(a.getString(R.string.error_reading_file, "http://localhost:18247/station1"), text(a, R.id.track_title));
        assertShowsPlaying(a, false);
    }

    @Test
    public void rebuiltScreenShowsThePlayingTrack() throws Exception {
        ActivityController<Radio247801> c = this.host.launch(Radio247801.class);
        tap(c.get(), 2);
        this.host.advance(Duration.ofMillis(1100));
        // recreate() replaces the activity. The new instance has to take the track, time and
        // playing state from the running service.
        c.recreate();
        this.host.settle();
        Radio247801 a = c.get();
        assertEquals("Welcome", text(a, R.id.track_title));
        assertEquals("0:01", text(a, R.id.time_current));
        assertShowsPlaying(a, true);
        // The rebuilt screen keeps ticking: one more second gives "0:02".
        this.host.advance(Duration.ofMillis(1000));
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void reloadedPlaylistGoesToTheServiceThatPlaysIt() throws Exception {
        ActivityController<Radio247801> c = this.host.launch(Radio247801.class);
        tap(c.get(), 2);
        AudioService s = service();
        Playlist old = s.getPlaylist();
        menu(c.get(), R.id.refresh);
        // Refresh gives the service a new Playlist object, the same one the manager now holds,
        // still at row 2 and playing.
        assertNotSame(old, s.getPlaylist());
        assertSame(Radio247801_PlaylistManager.getCurrentPlaylist(), s.getPlaylist());
        assertEquals(2, s.getPlaylist().currentIndex());
        assertEquals(PLAYING, s.getPlaylist().playerState);
        // A new service asked to play a playlist it does not hold has the manager reload it.
        c.pause().stop();
        this.host.settle();
        // Stopping the old host and building a new one leaves no running service and no screen.
        // The saved file comes from stopping the screen just above.
        this.host.stop();
        this.host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        // The load intent is wrapped in a PendingIntent, so the new service can start the
        // manager's load itself when its own playlist id differs.
        Intent load = Radio247801_PlaylistManager.createLoadIntent(app, "Radio247801_playlist.json");
        app.startService(new Intent(service().playAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev519296.app769511.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev519296.app769511.extra.PLAYLIST_ID", old.id)
                .putExtra("com.mivorio.dev519296.app769511.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        this.host.settle();
        // The reloaded playlist carries the old id, and row 2 plays again.
        assertEquals(old.id, service().getPlaylist().id);
        assertEquals("Welcome", service().getNowPlayingText());
        assertEquals(PLAYING, service().getState());
    }

    @Test
    public void actionsActOnlyInTheirStatesAndTheListEnds() throws Exception {
        Radio247801 a = this.host.launch(Radio247801.class).get();
        AudioService s = service();
        // Stop and pause are ignored while stopped. The state stays STOPPED and the position is
        // -1.
        send(s.stopAction());
        send(s.pauseAction());
        assertEquals(STOPPED, s.getState());
        assertEquals(-1, s.getPosition());
        tap(a, 2);
        // Repeating pause or stop is ignored: the second one changes nothing.
        send(s.pauseAction());
        send(s.pauseAction());
        assertEquals(PAUSED, s.getState());
        send(s.stopAction());
        send(s.stopAction());
        assertEquals(STOPPED, s.getState());
        // The last track ends with repeat off: playback stops, no error.
        tap(a, 2);
        this.host.advance(Duration.ofSeconds(3));
        assertEquals(STOPPED, s.getState());
        // When playback ends at the last row, the title is cleared and the index stays at 2.
        assertEquals("", text(a, R.id.track_title));
        assertEquals(2, s.getPlaylist().currentIndex());
        // Next past the end wraps to the first track; previous at the first stays there.
        send(s.nextAction());
        assertEquals(0, s.getPlaylist().currentIndex());
        send(s.prevAction());
        assertEquals(0, s.getPlaylist().currentIndex());
    }
}

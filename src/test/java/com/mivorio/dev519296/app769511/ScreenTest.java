/*
 * Drives the Radio247801 screen under Robolectric as a user would: it taps and long-presses rows,
 * picks menu and dialog entries, and checks views, share intents, toasts, stored preferences and
 * the audio service. Before each test a new AppHost starts the live stations and then launches the
 * screen. After each test the host is stopped, so no test sees another's service or streams.
 * Helpers find the toolbar, list rows and texts, open a row's context menu and read the next share
 * intent. Each action is followed by host.settle() before its effects are checked.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The radio screen driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;
    /**
     * The controller is kept so tests can recreate the activity, as a rotation would.
     */
    private ActivityController<Radio247801> controller;
    private Radio247801 activity;

    @Before
    public void launch() throws Exception {
        this.host = new AppHost();
        // The stations start before launch, so the screen opens with the streams up.
        StartAppTest.startStations(this.host);
        this.controller = this.host.launch(Radio247801.class);
        this.activity = this.controller.get();
    }

    @After
    public void stop() throws Exception {
        this.host.stop();
    }

    private Toolbar actionBar() {
        // The support library's action bar view is a Toolbar, whose menu the tests drive directly.
        return this.activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    private View row(int index) {
        // getChildAt indexes laid-out children, not adapter positions. This is enough here because
        // all three rows are laid out.
        return ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Long-presses a row and returns its context menu's dialog and entries. */
    private android.app.AlertDialog contextMenu(int index, List<String> entries) {
        // The long press must report itself handled. The menu is then the latest dialog, a
        // framework AlertDialog, and its adapter entries are copied into entries in order.
        assertTrue(row(index).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        return menu;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String status() {
        // The status is the track_title text, found from the window's root so it works wherever
        // the view sits.
        return text(this.activity.getWindow().getDecorView(), R.id.track_title);
    }

    private String sharedText() {
        // Each call takes the next started intent and checks that it is a plain-text ACTION_SEND
        // before returning its text, so one call reads exactly one share.
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleListAndControlsTintedFromTheme() {
        // Checks the title, the first row's title, and that the list shows three rows.
        assertEquals("Radio 247801", actionBar().getTitle());
        assertEquals("Station One", text(row(0), R.id.playlist_item_title));
        assertEquals(3, ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildCount());
        int tint = this.activity.getResources().getColor(R.color.controls_tint);
        // The play button is tinted with controls_tint in SRC_IN mode, and the status text uses
        // the same color.
        assertEquals(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN), ((ImageView) this.activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(tint, ((TextView) this.activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void tapPlaysRowAndLongPressOffersTrackInfoAndShare() throws Exception {
        // Tapping row 2 and settling must leave the service playing the Welcome item, with its
        // title as the status.
        row(2).performClick();
        this.host.settle();
        AudioService service = this.host.service(AudioService.class.getName());
        assertTrue(service.isPlaying() && service.getCurrentItem().title.equals("Welcome"));
        assertEquals("Welcome", status());

        List<String> entries = new ArrayList<>();
        android.app.AlertDialog menu = contextMenu(1, entries);
        // Row 1's menu has exactly two entries. Entry 1, Share, sends text that starts with that
        // row's station name.
        assertEquals(Arrays.asList("Track info", "Share"), entries);
        shadowOf(menu).clickOnItem(1);
        assertTrue(sharedText().startsWith("Listening to Station Two"));
    }

    @Test
    public void trackInfoDialogKeepsItsTextsOnRotationAndClosesWithOk() {
        // Entry 0 opens Track info. Its title starts with the station's name and ends with the
        // song startStations gave the second entry, "Song " + (1 + 1) + ", live".
        shadowOf(contextMenu(1, new ArrayList<>())).clickOnItem(0);
        this.host.settle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String title = text(info, R.id.title_text);
        assertTrue(title, title.startsWith("Station Two") && title.endsWith("Song 2, live"));
        // Stopping blanks the status text; a new screen would show no_track instead.
        actionBar().getMenu().performIdentifierAction(R.id.stop, 0);
        this.host.settle();
        assertEquals("", status());

        // Recreation keeps the emptied status. The track info dialog, shown again by id, must keep
        // the title read before.
        this.activity = this.controller.recreate().get();
        this.host.settle();
        // Android reopens the managed dialog from the saved state; Robolectric's activity does not.
        this.activity.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(title, text(again.getWindow().getDecorView(), R.id.title_text));
        assertEquals("", status());

        ((AlertDialog) again).getButton(Dialog.BUTTON_POSITIVE).performClick();
        this.host.settle();
        assertFalse(again.isShowing());
        assertFalse(ReflectionHelpers.<Boolean>getField(this.activity, "trackInfoShowing"));
    }

    @Test
    public void optionsShareTheTrackAndGoToCurrentTrackToasts() {
        actionBar().getMenu().performIdentifierAction(R.id.share, 0);
        // With nothing playing, Share uses the first station: its name plus its stream URL.
        assertEquals("Listening to Station One http://localhost:18247/station1", sharedText());
        actionBar().getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        // Going to the current track with nothing playing only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatStoreTheirModeAndApplyIt() throws Exception {
        // Both menu choices are stored as enum names in the activity's own preferences file and
        // also applied to the service's playlist.
        actionBar().getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        actionBar().getMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
        SharedPreferences prefs = this.activity.getSharedPreferences("com.mivorio.dev519296.app769511.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        Playlist playlist = this.host.<AudioService>service(AudioService.class.getName()).getPlaylist();
        assertEquals(Playlist.Order.SHUFFLE, playlist.shuffle);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // The indicators step on from the playlist's mode.
        View shuffle = new View(this.activity), repeat = new View(this.activity);
        shuffle.setId(R.id.indicator_shuffle);
        repeat.setId(R.id.indicator_repeat);
        // The shuffle indicator toggles SHUFFLE to SEQUENTIAL.
        this.activity.onClick(shuffle);
        assertEquals(Playlist.Order.SEQUENTIAL, playlist.shuffle);
        List<String> toasts = new ArrayList<>();
        // Repeat cycles from ALL_TRACKS to OFF, ONE_TRACK and back to ALL_TRACKS. Each click pairs
        // its toast with the mode it left.
        for (int i = 0; i < 3; i++) {
            this.activity.onClick(repeat);
            toasts.add(ShadowToast.getTextOfLatestToast() + " " + playlist.repeatMode);
        }
        assertEquals(Arrays.asList("Repeat is off OFF", "Repeating the current song ONE_TRACK", "Repeating all songs ALL_TRACKS"), toasts);
        // A refreshed playlist keeps the chosen order.
        this.activity.onClick(shuffle);
        actionBar().getMenu().performIdentifierAction(R.id.refresh, 0);
        this.host.settle();
        Playlist refreshed = Radio247801_PlaylistManager.getCurrentPlaylist();
        assertTrue(refreshed != playlist);
        assertEquals(Playlist.Order.SHUFFLE, refreshed.shuffle);
    }

    @Test
    public void settingsShowTheDefaultPlayModeAndStoreTheChoice() {
        Menu menu = actionBar().getMenu();
        // Settings is the menu's last entry, found by position because the test names no id for
        // it.
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0); // Settings
        this.host.settle();
        RecyclerView list = this.activity.findViewById(android.support.v7.preference.R.id.recycler_view);
        assertEquals("Default play mode", text(list.getChildAt(0), android.R.id.title));
        // Before any choice, the default play mode reads Sequential.
        assertEquals("Sequential", text(list.getChildAt(0), android.R.id.summary));

        list.getChildAt(0).performClick();
        this.host.settle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the second choice stores "SHUFFLE" in the default preferences and updates the
        // summary in place.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        this.host.settle();
        assertEquals("SHUFFLE", PreferenceManager.getDefaultSharedPreferences(this.activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Shuffle", text(list.getChildAt(0), android.R.id.summary));
    }

    @Test
    public void refreshShowsTheSpinnerUntilThePlaylistIsExpanded() {
        // The refresh item has no action view at rest. It shows a ProgressBar while the refresh
        // runs and loses it once settled.
        assertNull(actionBar().getMenu().findItem(R.id.refresh).getActionView());
        actionBar().getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(actionBar().getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        this.host.settle();
        assertNull(actionBar().getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void confirmDialogShowsMessageAndEachButtonReachesItsListener() {
        // The notification entry is offered once allowed; changing system settings is denied.
        ReflectionHelpers.setField(this.activity, "notificationAllowed", true);
        // Write-settings access is set to errored, so choosing the notification entry must ask for
        // permission first.
        shadowOf((AppOpsManager) this.activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The menu and confirm dialog are reopened for each button. The entry is found by its
        // text, not by a fixed position.
        for (int button : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE}) {
            List<String> entries = new ArrayList<>();
            shadowOf(contextMenu(2, entries)).clickOnItem(entries.indexOf("Set as notification sound"));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Setting a sound needs permission to change system settings.",
                    text(confirm.getWindow().getDecorView(), android.R.id.message));
            confirm.getButton(button).performClick();
            this.host.settle();
            // OK opens the system screen for request 50; Cancel drops the pending request.
            ShadowActivity.IntentForResult started = shadowOf(this.activity).getNextStartedActivityForResult();
            if (button == Dialog.BUTTON_POSITIVE) {
                assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS 50", started.intent.getAction() + " " + started.requestCode);
            } else {
                // Cancel resets pendingRequestType to -1 and starts nothing for a result.
                assertEquals(-1, (int) ReflectionHelpers.<Integer>getField(this.activity, "pendingRequestType"));
                assertNull(started);
            }
        }
    }
}

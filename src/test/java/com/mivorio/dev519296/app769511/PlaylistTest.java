/*
 * Checks the Playlist rules in three parts: how the index moves under each order and repeat mode,
 * when playlists and items count as equal or as the same track, and whether a playlist written by
 * Playlist.Storage and read back keeps every field. A shared helper builds the same three items
 * each time, two live URLs and one asset, and then sets order and repeat, so each test starts from
 * one known list. Robolectric supplies the Application that storage needs for its file.
 */
package com.mivorio.dev519296.app769511;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the manager's jobs and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Expander takes parallel arrays of paths, titles, descriptions and source kinds. Only the
     * first item gets a description, "d1", which the equality test relies on.
     */
    private static Playlist playlist(String id, Playlist.Order order, Playlist.RepeatMode repeat) {
        Playlist p = new Playlist.Expander(id, "Radio").expand(new String[] { "http://a/1", "http://a/2", "welcome.wav" },
                new String[] { "One", "Two", "Welcome" }, new String[] { "d1" }, new String[] { "live", "live", "asset" }).build();
        // Order and repeat are set after build(), so callers may pass null for both and still get
        // items equal to any other call's.
        p.shuffle = order;
        p.repeatMode = repeat;
        return p;
    }

    @Test
    public void advanceHonoursShuffleAndRepeat() {
        Playlist p = playlist("p", Playlist.Order.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A fresh playlist's first automatic step lands on 0.
        assertEquals(0, p.advance(Playlist.AdvanceType.AUTOMATIC));
        p.setCurrentIndex(2);
        // From the last index with repeat OFF, an automatic step returns -1 and leaves the current
        // index at 2.
        assertEquals(-1, p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.currentIndex());
        // A manual step wraps from 2 to 0 even with repeat OFF. previous() at 0 then stays at 0.
        assertEquals(0, p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.previous());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS both ends wrap: previous() from 0 gives 2, and an automatic step from 2
        // gives 0.
        assertEquals(2, p.previous());
        assertEquals(0, p.advance(Playlist.AdvanceType.AUTOMATIC));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 0 on an automatic step, but a manual step still moves on to 1.
        assertEquals(0, p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, p.advance(Playlist.AdvanceType.MANUAL));

        p.shuffle = Playlist.Order.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        Set<Integer> seen = new HashSet<>();
        // Shuffle with repeat OFF must give a valid index other than the current one on each of 60
        // steps, so it never ends with -1 here. All three indices must turn up.
        for (int i = 0; i < 60; i++) {
            int before = p.currentIndex();
            int next = p.advance(Playlist.AdvanceType.AUTOMATIC);
            assertTrue(p.isValidIndex(next) && next != before);
            seen.add(next);
        }
        assertEquals(3, seen.size());
    }

    @Test
    public void matchesAndEquality() {
        Playlist a = playlist("p", Playlist.Order.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // The same id matches whatever the order and repeat mode; a different id or null does not.
        assertTrue(a.matches(playlist("p", Playlist.Order.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(a.matches(playlist("q", Playlist.Order.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        assertFalse(a.matches(null));
        assertTrue(ObjectUtils.areEqual(a.items, playlist("p", null, null).items));
        // areEqual is false when exactly one side is null, whichever side that is.
        assertFalse(ObjectUtils.areEqual(null, "x") || ObjectUtils.areEqual("x", null));

        AudioItem one = a.itemAt(0);
        AudioItem same = new AudioItem("http://a/1", "One", "d1", AudioItem.Source.LIVE);
        // Items built from the same URL, title, description and source are equal and hash alike.
        // Changing artist breaks equality.
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        same.artist = "Someone";
        assertNotEquals(one, same);
        // sameTrack ignores case and a trailing slash in the URL, and ignores the other fields.
        // Two empty items are never the same track.
        assertTrue(AudioItem.sameTrack(one, new AudioItem("HTTP://A/1/", null, null, null)));
        assertFalse(AudioItem.sameTrack(one, a.itemAt(1)));
        assertFalse(AudioItem.sameTrack(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void saveThenLoadGivesEqualPlaylist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The playlist is built with a context, a path, modes and an owner class, so the round
        // trip covers fields the helper leaves unset.
        Playlist.Builder b = new Playlist.Builder(app);
        b.path = "Radio247801/radio_playlist_769511_519296_247801";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.playOrder = Playlist.Order.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        b.ownerClass = Radio247801.class.getName();
        Playlist p = b.setContext(app).build();
        // Items come from the helper. One item gets a year, and the author holds quotes and a
        // non-ASCII letter, so escaping in the file is exercised.
        p.items = playlist("x", null, null).items;
        p.items.get(1).year = "2024";
        p.author = "Ann \"A\" \u00e9";
        p.setCurrentIndex(1);

        // The start time is taken before the write, so the stored timestamp must fall between it
        // and the check.
        long start = System.currentTimeMillis();
        // Mode 0 writes a private file in the app's files folder, where load() finds it by the
        // same name.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("t.json", 0))) {
            new Playlist.Storage(p).write(out);
        }
        Playlist.Storage s = new Playlist.Storage();
        s.load(app, "t.json");
        assertEquals(Playlist.Storage.State.FINISHED, s.state);
        assertTrue(s.timestamp >= start && s.timestamp <= System.currentTimeMillis());
        // Each persisted field is compared in the same order. assertArrayEquals uses equals per
        // element, so the items list is compared item by item, including the year.
        Playlist q = new Playlist(s, app);
        Object[] expected = { p.id, p.name, p.title, p.author, p.description, p.imageUrl, p.link, p.path, p.folder, p.source,
            p.ownerClass, p.items, p.shuffle, p.repeatMode, p.expandMode, p.currentIndex() };
        Object[] actual = { q.id, q.name, q.title, q.author, q.description, q.imageUrl, q.link, q.path, q.folder, q.source,
            q.ownerClass, q.items, q.shuffle, q.repeatMode, q.expandMode, q.currentIndex() };
        assertArrayEquals(expected, actual);
    }
}

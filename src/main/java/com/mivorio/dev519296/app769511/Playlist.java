/*
 * Holds a playlist's descriptive fields, its items and a current index, and moves that index for
 * previous, next and shuffled playback according to the repeat mode. Three nested helpers create
 * instances: Builder makes an item-less descriptor from a "folder/id" path, Expander turns
 * parallel string arrays of track data into items, and Storage reads and writes a whole playlist
 * as one JSON object in the app's files. A Storage load must reach FINISHED before the
 * Playlist(Storage, Context) constructor copies its result. The Random used for shuffling is
 * shared by all instances and created on first use by ensureInitialized.
 */
package com.mivorio.dev519296.app769511;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current position, play order and repeat mode.
 */
public class Playlist {

    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Null until ensureInitialized runs, which advance calls before every shuffled pick.
     */
    private static Random random;

    public String id, name, title, author, description, imageUrl, link, path, folder, source, ownerClass;
    public List<AudioItem> items = new ArrayList<>();
    public Order shuffle;
    public RepeatMode repeatMode;
    public ExpandMode expandMode;
    /**
     * Only this default is set in this class; the adapter shows it on the current row.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no item chosen yet; setCurrentIndex stores any value unchecked, so itemAt and
     * currentItem return null for an out-of-range index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist read by a finished {@link Storage#load}. */
    public Playlist(Storage storage, Context context) {
        // storage.playlist is set only by a load that reached FINISHED or by Storage(Playlist); if
        // it is null this line throws a NullPointerException. The context is not used.
        Playlist p = storage.playlist;
        this.id = p.id;
        this.name = p.name;
        this.title = p.title;
        this.author = p.author;
        this.description = p.description;
        this.imageUrl = p.imageUrl;
        this.link = p.link;
        this.path = p.path;
        this.folder = p.folder;
        this.source = p.source;
        this.ownerClass = p.ownerClass;
        // The items list is the same object as the source playlist's, so a change through one
        // shows in the other. playerState is not copied and stays Stopped.
        this.items = p.items;
        this.shuffle = p.shuffle;
        this.repeatMode = p.repeatMode;
        this.expandMode = p.expandMode;
        this.currentIndex = p.currentIndex;
    }

    /** Same playlist (by id); null never matches. */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null match, since areEqual treats two nulls as equal.
        return (other != null) && ObjectUtils.areEqual(this.id, other.id);
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < this.items.size());
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? this.items.get(i) : null;
    }

    public int currentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int i) {
        this.currentIndex = i;
    }

    public AudioItem currentItem() {
        return itemAt(this.currentIndex);
    }

    public String getItemUri(int i) {
        AudioItem item = itemAt(i);
        return (item != null) ? item.uri : null;
    }

    /** The player can act on item i: it is the current one. */
    public boolean isSwitchable(int i) {
        // Any other index, even a valid one, is not switchable; while currentIndex is -1 no valid
        // index is.
        return i == this.currentIndex;
    }

    /** Moves back one; before the first wraps to the last with ALL_TRACKS, else stays at 0. */
    public int previous() {
        int size = this.items.size();
        if (this.currentIndex > 0) {
            this.currentIndex--;
        } else {
            // Example with 4 items at index 0: ALL_TRACKS gives 3, any other mode keeps 0. Index
            // -1 also takes this branch, and with no items ALL_TRACKS sets -1.
            this.currentIndex = (this.repeatMode == RepeatMode.ALL_TRACKS) ? size - 1 : 0;
        }
        return this.currentIndex;
    }

    /**
     * Moves to the next item (a random other one when shuffling) and returns its index. Past the
     * end it wraps to 0, unless the advance is automatic with repeat OFF: then -1 is returned and
     * the index is kept. An automatic advance with ONE_TRACK stays on the same item.
     */
    public int advance(AdvanceType type) {
        int size = this.items.size();
        if (size == 0) {
            return -1;
        }
        int next;
        // A playlist with no current item starts at 0 in every mode, even when shuffling or on an
        // automatic advance with ONE_TRACK.
        if (this.currentIndex < 0) {
            next = 0;
        } else if ((type == AdvanceType.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK)) {
            next = this.currentIndex;
        } else if ((this.shuffle == Order.SHUFFLE) && (size > 1)) {
            ensureInitialized();
            // Stepping 1 plus 0 to size-2 places ahead never lands on the current item: size 5 at
            // index 3 gives nextInt(4) of 0..3, so next is 4, 0, 1 or 2. This branch never returns
            // -1, so repeat OFF does not stop shuffled play; a single item falls to the sequential
            // branch.
            next = (this.currentIndex + 1 + random.nextInt(size - 1)) % size;
        } else {
            next = this.currentIndex + 1;
            if (next >= size) {
                // Example, 3 items at index 2: MANUAL goes to 0 in any mode; AUTOMATIC goes to 0
                // only with ALL_TRACKS and otherwise returns -1 with the index left at 2.
                if ((type == AdvanceType.AUTOMATIC) && (this.repeatMode != RepeatMode.ALL_TRACKS)) {
                    return -1;
                }
                next = 0;
            }
        }
        this.currentIndex = next;
        return next;
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** The activity has a bundled track list: an array resource "<simple name>_track_files". */
    public static boolean exists(Context activity) {
        // getIdentifier returns 0 when no resource has that name; an activity class MainScreen
        // needs an array named MainScreen_track_files.
        return activity.getResources().getIdentifier(activity.getClass().getSimpleName() + "_track_files",
                "array", activity.getPackageName()) != 0;
    }

    /**
     * Builds a playlist descriptor without items from a path "folder/id".
     */
    public static class Builder {
        /**
         * Must be set before build, since build calls lastIndexOf on it.
         */
        public String path;
        public ExpandMode expandMode;
        public Order playOrder;
        public RepeatMode repeatMode;
        public String ownerClass;

        /**
         * The context is ignored; callers set the public fields before build.
         */
        public Builder(Context context) {
        }

        /** The descriptor needs nothing from the context; kept for the callers' chaining. */
        public Builder setContext(Context context) {
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // Example: "shows/news/latest" splits at the last slash into folder "shows/news" and
            // id "latest"; a path without a slash gives the whole path as id and a null folder.
            // name and title start as the id, and the item list stays empty.
            int slash = this.path.lastIndexOf('/');
            p.id = this.path.substring(slash + 1);
            p.folder = (slash >= 0) ? this.path.substring(0, slash) : null;
            p.name = p.id;
            p.title = p.id;
            p.path = this.path;
            p.shuffle = this.playOrder;
            p.repeatMode = this.repeatMode;
            p.expandMode = this.expandMode;
            p.ownerClass = this.ownerClass;
            return p;
        }
    }

    /**
     * Reads or writes a playlist as JSON text (with the time it was written).
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so a state written by another thread is seen by the checks inside load; Storage
         * itself never sets CANCELLED.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, set by write and read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the file from the app files dir. A missing file throws FileNotFoundException, a
         * malformed one an IOException. Returns early, leaving no playlist, when cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // Replaces whatever state was there before, CANCELLED included.
            this.state = State.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is buffered before parsing; a missing file throws
                // FileNotFoundException, an IOException, which the last catch marks FAILED and
                // rethrows.
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Cancellation is seen only here and before each item; the early return leaves the
                // state CANCELLED and the playlist and timestamp unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = string(o, "id");
                p.name = string(o, "name");
                p.title = string(o, "title");
                p.author = string(o, "author");
                p.description = string(o, "description");
                p.imageUrl = string(o, "imageUrl");
                p.link = string(o, "link");
                p.path = string(o, "path");
                p.folder = string(o, "folder");
                p.source = string(o, "source");
                p.ownerClass = string(o, "ownerClass");
                // A name that is not one of the enum's constants makes valueOf throw
                // IllegalArgumentException, reported as a bad file.
                p.shuffle = o.isNull("shuffle") ? null : Order.valueOf(o.getString("shuffle"));
                p.repeatMode = o.isNull("repeatMode") ? null : RepeatMode.valueOf(o.getString("repeatMode"));
                p.expandMode = o.isNull("expandMode") ? null : ExpandMode.valueOf(o.getString("expandMode"));
                // currentIndex, items and timestamp are required, and a missing one throws
                // JSONException; the string fields may be absent and read as null.
                p.currentIndex = o.getInt("currentIndex");
                JSONArray a = o.getJSONArray("items");
                for (int i = 0; i < a.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject j = a.getJSONObject(i);
                    // Each item needs a source naming an AudioItem.Source constant; album, artist
                    // and year are optional.
                    AudioItem item = new AudioItem(string(j, "uri"), string(j, "title"), string(j, "description"),
                            AudioItem.Source.valueOf(j.getString("source")));
                    item.album = string(j, "album");
                    item.artist = string(j, "artist");
                    item.year = string(j, "year");
                    p.items.add(item);
                }
                // The playlist is replaced only after every item is read, so a failure part way
                // keeps the earlier one.
                this.timestamp = o.getLong("timestamp");
                this.playlist = p;
                this.state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                this.state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                this.state = State.FAILED;
                throw e;
            }
        }

        /** Writes the playlist as UTF-8 JSON text, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = this.playlist;
            // Set before encoding, so the timestamp changes even when the write then fails.
            this.timestamp = System.currentTimeMillis();
            try {
                JSONArray a = new JSONArray();
                // Needs a playlist, which the no-argument constructor leaves null until a load,
                // and a non-null source on every item.
                for (AudioItem item : p.items) {
                    a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("description", item.description).put("source", item.source.name()));
                }
                // A null value leaves its key out; reading gives null back.
                JSONObject o = new JSONObject().put("timestamp", this.timestamp)
                        .put("id", p.id).put("name", p.name).put("title", p.title).put("author", p.author)
                        .put("description", p.description).put("imageUrl", p.imageUrl).put("link", p.link)
                        .put("path", p.path).put("folder", p.folder).put("source", p.source)
                        .put("ownerClass", p.ownerClass).put("shuffle", name(p.shuffle))
                        .put("repeatMode", name(p.repeatMode)).put("expandMode", name(p.expandMode))
                        .put("currentIndex", p.currentIndex).put("items", a);
                // Raw UTF-8 bytes with no length prefix, matching load, which decodes the whole
                // file as UTF-8 text.
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String string(JSONObject o, String key) throws JSONException {
            // A missing key and a JSON null both give null, so fields that write left out come
            // back as null.
            return o.isNull(key) ? null : o.getString(key);
        }

        private static String name(Enum<?> e) {
            // Turns a null enum into null, which put leaves out; load reads the missing key back
            // as null.
            return (e != null) ? e.name() : null;
        }
    }

    /**
     * Builds a playlist from the bundled track arrays.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String author, description, imageUrl, link, folder;
        /**
         * Only cancel sets CANCELLED; volatile so the loop in expand sees a cancel made on another
         * thread.
         */
        public volatile State state = State.PENDING;
        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /** One item per file; the other arrays are read by index (a missing entry is null / REMOTE). */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call adds nothing and leaves the state CANCELLED.
            if (isCancelled()) {
                return this;
            }
            this.state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // After a cancel mid-loop the items added so far stay, and build still returns
                // them.
                if (isCancelled()) {
                    return this;
                }
                // Example: 3 files with 2 titles give the third item a null title; a null
                // trackTypes array passes null to fromType for every item.
                this.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(trackTypes, i))));
            }
            this.state = State.FINISHED;
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = this.id;
            p.name = this.id;
            p.title = this.title;
            p.author = this.author;
            p.description = this.description;
            p.imageUrl = this.imageUrl;
            p.link = this.link;
            p.folder = this.folder;
            // A new list on each build, so a later expand on this object does not change playlists
            // already built. Play order, repeat mode, expand mode, path, source and ownerClass
            // stay null, and the current index stays -1.
            p.items = new ArrayList<>(this.items);
            return p;
        }

        private static String entry(String[] values, int i) {
            // A null array or an index past its end gives null.
            return ((values != null) && (i < values.length)) ? values[i] : null;
        }
    }
}

package net.mivorio.dev459376.app948098;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current position and the repeat and shuffle rules.
 * <ul>
 * <li>{@code AudioItem getItem(int)}: null out of range, including -1. {@code int getCurrentIndex()}:
 * -1 when there is none. {@code setCurrentIndex(int)}: an index out of range sets -1.
 * {@code getCurrentItem()}: the item at the current index or null.</li>
 * <li>{@code boolean isPlayable(int)}: the index is the current one and its item has an address,
 * that is, the position the player plays. {@code isValidIndex(int)}: in range.</li>
 * <li>{@code int advance(AdvanceReason)} moves to the next item and returns the new current index.
 * With {@code COMPLETED} and {@link RepeatMode#ONE_TRACK} the index stays. Otherwise it takes the
 * next item in play order: list order for {@link ShuffleMode#SEQUENTIAL}, a shuffled order that
 * visits every item once for {@link ShuffleMode#SHUFFLE}. Past the last item
 * {@link RepeatMode#ALL_TRACKS} starts again from the first (SHUFFLE: a new order), the other modes
 * give -1. From -1 it goes to the first item in play order.</li>
 * <li>{@code int previous()} moves to the item before in play order and returns the new current
 * index. Before the first item ALL_TRACKS goes to the last, the other modes stay on the first.
 * From -1 it goes to the last item in play order.</li>
 * <li>Both return -1 for an empty list. {@code matches(Playlist)}: same id, false for null.</li>
 * </ul>
 */
public class Playlist {

    /** Suffix of the file a screen saves its playlist in: the screen's class name + suffix. */
    private static final String FILE_SUFFIX = "_playlist.json";

    public enum AdvanceMode {
        /** The list moves only when advance or previous is called. */
        MANUAL
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    public String id;
    public String name;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** Folder that asset items are relative to. */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /** First part of the id, contained in the class names of the screens that own the list. */
    public String ownerName = "";
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    /** When the items were built, in milliseconds. */
    public long timestamp;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private int currentIndex = -1;
    /** Play order for SHUFFLE; rebuilt when missing or when the list size changes. */
    private int[] order;
    private final Random random = new Random();

    private Playlist() {
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        try {
            read(store.json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setId(String id) {
        this.id = id;
        folder = id;
        int slash = id != null ? id.indexOf('/') : -1;
        ownerName = slash > 0 ? id.substring(0, slash) : (id != null ? id : "");
    }

    /**
     * Whether the calling screen has saved its playlist file.
     */
    public static boolean hasSaved(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + FILE_SUFFIX).exists();
    }

    /**
     * Checks the state shared by all playlists. Playlists share none, so there is nothing to check.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String pathAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return index == currentIndex && item != null && item.uri != null && item.uri.length() > 0;
    }

    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return currentIndex = -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playOrder = getPlayOrder();
        int pos = positionOf(playOrder, currentIndex) + 1;
        if (pos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return currentIndex = -1;
            }
            if (playOrder != null) {
                order = newOrder(-1);
                playOrder = order;
            }
            pos = 0;
        }
        return currentIndex = playOrder != null ? playOrder[pos] : pos;
    }

    public int previous() {
        int n = items.size();
        if (n == 0) {
            return currentIndex = -1;
        }
        int[] playOrder = getPlayOrder();
        int pos = isValidIndex(currentIndex) ? positionOf(playOrder, currentIndex) : n;
        if (pos > 0) {
            pos--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            pos = n - 1;
        }
        return currentIndex = playOrder != null ? playOrder[pos] : pos;
    }

    /**
     * The shuffled order, or null when the list plays in its own order.
     */
    private int[] getPlayOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            order = newOrder(currentIndex);
        }
        return order;
    }

    /**
     * A random order of all indexes; a valid first index leads it, so the rest follow it.
     */
    private int[] newOrder(int first) {
        int n = items.size();
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = result[i];
            result[i] = result[j];
            result[j] = t;
        }
        if (isValidIndex(first)) {
            int k = positionOf(result, first);
            result[k] = result[0];
            result[0] = first;
        }
        return result;
    }

    /**
     * Position of an index in the play order; -1 when the index is not valid.
     */
    private int positionOf(int[] playOrder, int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (playOrder == null) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("description", description);
        json.put("link", link);
        json.put("ownerClassName", ownerClassName);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("advanceMode", advanceMode.name());
        json.put("timestamp", timestamp);
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject o = new JSONObject();
            o.put("uri", item.uri);
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            o.put("pubDate", item.pubDate);
            o.put("kind", item.kind != null ? item.kind.name() : null);
            o.put("duration", item.duration);
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Throws JSONException for a missing part and IllegalArgumentException for an unknown mode or
     * kind name.
     */
    private void read(JSONObject json) throws JSONException {
        setId(json.getString("id"));
        name = json.optString("name", null);
        author = json.optString("author", null);
        imageUrl = json.optString("imageUrl", null);
        description = json.optString("description", null);
        link = json.optString("link", null);
        ownerClassName = json.optString("ownerClassName", null);
        repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
        timestamp = json.getLong("timestamp");
        JSONArray array = json.getJSONArray("items");
        items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = o.getString("uri");
            item.title = o.optString("title", null);
            item.description = o.optString("description", null);
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            item.pubDate = o.optString("pubDate", null);
            item.kind = AudioItem.AudioKind.valueOf(o.getString("kind"));
            item.duration = o.optInt("duration");
            items.add(item);
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Builds a playlist from items made by the caller. The id and folder are the path.
     */
    public static class PlaylistBuilder {
        public enum BuildState {
            STARTED,
            CANCELLED,
            FINISHED
        }

        public String path;
        public BuildState state;
        /** May stay null: the playlist is then empty. */
        public List<AudioItem> items;
        public long timestamp;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        public PlaylistBuilder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.setId(path);
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            playlist.timestamp = timestamp;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = className;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's files folder. The timestamp is the
     * playlist's, so a saved file keeps the age of its items. A load of a file that is not a
     * playlist ends FAILED without an exception; a missing file throws FileNotFoundException.
     */
    public static class PlaylistStore {
        public enum StoreState {
            IDLE,
            LOADING,
            SAVING,
            ABORTED,
            FAILED
        }

        public volatile StoreState status = StoreState.IDLE;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return status == StoreState.ABORTED;
        }

        public void load(Context context, String filename) throws IOException {
            status = StoreState.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[8192];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    if (status == StoreState.ABORTED) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            }
            try {
                JSONObject loaded = new JSONObject(text.toString());
                new Playlist().read(loaded);
                json = loaded;
                timestamp = loaded.getLong("timestamp");
                status = StoreState.IDLE;
            } catch (JSONException | IllegalArgumentException e) {
                status = StoreState.FAILED;
            }
        }

        /**
         * Writes a temporary file first, so an interrupted save leaves the old file whole.
         */
        public void save(Context context, String filename) throws IOException {
            status = StoreState.SAVING;
            byte[] data;
            try {
                data = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File file = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            status = StoreState.IDLE;
        }
    }

    /**
     * Builds a playlist's items from the four parallel arrays of a screen's resources.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            IDLE,
            EXPANDING,
            SAVING,
            CANCELLED,
            FINISHED
        }

        public volatile ExpanderState status = ExpanderState.IDLE;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            status = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return status == ExpanderState.CANCELLED;
        }

        /**
         * Arrays of unequal length give no items. A type that is not an AudioKind name throws
         * IllegalArgumentException.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            status = ExpanderState.EXPANDING;
            items.clear();
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.kind = AudioItem.AudioKind.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            status = ExpanderState.FINISHED;
            return this;
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.setId(id);
            playlist.name = name;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = timestamp;
            return playlist;
        }
    }
}

package material.manele.manele.dutacristian;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen with the current position and the play modes. Rows keep the order of
 * the resource arrays; SHUFFLE only changes the order next() and previous() move in.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is the user pressing next, AUTOMATIC a track that played to its end.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public enum SourceType {
        AUTOMATIC
    }

    /**
     * Bumped by prepareCompare. A compare key taken in an older generation is taken again, so
     * changes made to the public item fields since then are seen.
     */
    private static volatile int compareGeneration;

    public String id;
    public String name;
    public String description;
    public String author;
    public String coverImage;
    public String language;
    public String owner;
    /**
     * Assets folder of the asset tracks: "track.wav" is read from folder + "/track.wav".
     */
    public String folder;
    public SourceType type;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * Shuffled play order, order[k] being the k-th row to play; null until the first shuffle.
     */
    private int[] order;
    private int currentIndex = -1;
    private List<String> compareKey;
    private int compareKeyGeneration;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when any entry is a playlist file (type PLAYLIST, or a file ending in .m3u) that the
     * playlist manager must expand into its tracks.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        for (String type : res.getStringArray(typesRes)) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        for (String file : res.getStringArray(filesRes)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        String path = Uri.parse(file).getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".m3u");
    }

    static void prepareCompare() {
        compareGeneration++;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback should stop. A track
     * that ended (AUTOMATIC) is repeated with ONE_TRACK, is followed by the first with
     * ALL_TRACKS and by nothing with OFF once the last has played. The user's next (MANUAL)
     * always moves on, from the last back to the first.
     */
    int next(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves back one track, from the first to the last, and returns its index.
     */
    int previous() {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Draws a new play order. The current track comes first, so the others all follow it.
     */
    void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        int[] shuffled = new int[indices.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = indices.get(i);
        }
        order = shuffled;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && items.size() == other.items.size() && Arrays.equals(order, other.order);
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Same id and the same tracks in the same rows, as they stood at the last prepareCompare.
     */
    boolean isSameAs(Playlist other) {
        return isSamePlaylist(other) && getCompareKey().equals(other.getCompareKey());
    }

    private List<String> getCompareKey() {
        int generation = compareGeneration;
        if (compareKey == null || compareKeyGeneration != generation) {
            List<String> key = new ArrayList<>();
            for (AudioItem item : items) {
                key.add(item.type + "\n" + item.uri + "\n" + item.title + "\n" + item.description);
            }
            compareKey = key;
            compareKeyGeneration = generation;
        }
        return compareKey;
    }

    /**
     * Position of a row in the play order; -1 for no row.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        int[] playOrder = getPlayOrder();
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

    private int indexAt(int position) {
        int[] playOrder = getPlayOrder();
        return playOrder == null ? position : playOrder[position];
    }

    /**
     * The shuffled order while SHUFFLE is on (drawn when first needed), else null for the rows'
     * own order.
     */
    private int[] getPlayOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Builds a playlist from the resource arrays of a screen. expand() replaces each playlist
     * file entry with the tracks it lists; loadFromResources takes the entries as they are.
     */
    public static class PlaylistExpander {

        private enum ExpanderState {
            IDLE,
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The playlist's id and its assets folder.
         */
        public String path;
        public SourceType type = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String owner;
        public String description;
        public String author;
        public String coverImage;
        public String language;

        private final Context context;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.IDLE;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this.context = context;
            this.name = null;
        }

        /**
         * For the playlist manager, which knows only the playlist's id (its path) and name. Asset
         * playlist files are read through the application.
         */
        public PlaylistExpander(String id, String name) {
            this.context = ActivityThread.currentApplication();
            this.path = id;
            this.name = name;
        }

        PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                           int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, each playlist file replaced by its tracks. A playlist file that cannot
         * be read fails the expansion: build() then gives null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(ExpanderState.STARTED);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                if (trackType == AudioItem.TrackType.PLAYLIST || isPlaylistFile(files[i])) {
                    try {
                        readPlaylistFile(files[i], descriptions[i]);
                    } catch (IOException e) {
                        // A cancel cuts the download off with an IOException of its own.
                        if (!isCancelled()) {
                            e.printStackTrace();
                        }
                        setState(ExpanderState.FAILED);
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            setState(ExpanderState.DONE);
            return this;
        }

        /**
         * Reads an .m3u from the assets folder, or over HTTP for a web address. "#EXTINF:len,Title"
         * titles the entry after it; other '#' lines and blank lines are skipped. Relative entries
         * of a remote file resolve against its address; those of an asset file stay assets of the
         * same folder.
         */
        private void readPlaylistFile(String file, String description) throws IOException {
            URL base = null;
            InputStream in;
            if (file.regionMatches(true, 0, "http://", 0, 7) || file.regionMatches(true, 0, "https://", 0, 8)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(file).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                connection = conn;
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                // After any redirect, entries are relative to where the file was found.
                base = conn.getURL();
                in = conn.getInputStream();
            } else {
                in = context.getAssets().open(path != null && !"".equals(path) ? path + "/" + file : file);
            }

            setState(ExpanderState.RUNNING);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String uri = base != null ? new URL(base, line).toString() : line;
                        if (title == null || title.isEmpty()) {
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, AudioItem.TrackType.AUDIO));
                        title = null;
                    }
                }
            } finally {
                HttpURLConnection conn = connection;
                connection = null;
                if (conn != null) {
                    conn.disconnect();
                }
            }
            setState(ExpanderState.STARTED);
        }

        /**
         * The playlist of the entries added so far; null when the expansion failed. With SHUFFLE
         * a play order is drawn at once.
         */
        Playlist build() {
            if (state == ExpanderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = path;
            playlist.folder = path;
            playlist.name = name;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.owner = owner;
            playlist.description = description;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.language = language;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Stops the expansion at the next entry or line; a download under way is cut off.
         */
        void cancel() {
            state = ExpanderState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Expanding, between playlist files.
         */
        boolean isStarted() {
            return state == ExpanderState.STARTED;
        }

        /**
         * Reading a playlist file.
         */
        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        private synchronized void setState(ExpanderState next) {
            if (state != ExpanderState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir: a header with the time it was
     * written, then the playlist and its tracks.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject playlistJson;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its header; createPlaylist then builds the playlist from it. A
         * missing file throws FileNotFoundException, a broken one IOException.
         */
        void readFile(Context context, String filename) throws IOException {
            setState(LoaderState.STARTED);
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                setState(LoaderState.RUNNING);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(text);
                timestamp = root.getJSONObject("header").getLong("timestamp");
                playlistJson = root.getJSONObject("playlist");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Broken playlist file " + filename, e);
            }
            setState(LoaderState.DONE);
        }

        Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray jsonItems = playlistJson.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    AudioItem item = new AudioItem(getText(jsonItem, "uri"), getText(jsonItem, "title"),
                            getText(jsonItem, "description"), AudioItem.TrackType.valueOf(jsonItem.getString("type")));
                    item.artist = getText(jsonItem, "artist");
                    item.album = getText(jsonItem, "album");
                    item.year = getText(jsonItem, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = getText(playlistJson, "id");
                loaded.name = getText(playlistJson, "name");
                loaded.description = getText(playlistJson, "description");
                loaded.author = getText(playlistJson, "author");
                loaded.coverImage = getText(playlistJson, "coverImage");
                loaded.language = getText(playlistJson, "language");
                loaded.owner = getText(playlistJson, "owner");
                loaded.folder = getText(playlistJson, "folder");
                String text = getText(playlistJson, "type");
                loaded.type = text != null ? SourceType.valueOf(text) : null;
                text = getText(playlistJson, "shuffleMode");
                loaded.shuffleMode = text != null ? ShuffleMode.valueOf(text) : null;
                text = getText(playlistJson, "repeatMode");
                loaded.repeatMode = text != null ? RepeatMode.valueOf(text) : null;
                JSONArray jsonOrder = playlistJson.optJSONArray("order");
                if (jsonOrder != null) {
                    loaded.order = new int[jsonOrder.length()];
                    for (int i = 0; i < loaded.order.length; i++) {
                        loaded.order[i] = jsonOrder.getInt(i);
                    }
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Broken playlist in file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void writeFile(Context context, String filename) throws IOException {
            setState(LoaderState.STARTED);
            try {
                JSONObject jsonPlaylist = new JSONObject();
                jsonPlaylist.put("id", playlist.id);
                jsonPlaylist.put("name", playlist.name);
                jsonPlaylist.put("description", playlist.description);
                jsonPlaylist.put("author", playlist.author);
                jsonPlaylist.put("coverImage", playlist.coverImage);
                jsonPlaylist.put("language", playlist.language);
                jsonPlaylist.put("owner", playlist.owner);
                jsonPlaylist.put("folder", playlist.folder);
                jsonPlaylist.put("type", playlist.type != null ? playlist.type.name() : null);
                jsonPlaylist.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
                jsonPlaylist.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("type", item.type.name());
                    jsonItems.put(jsonItem);
                }
                jsonPlaylist.put("items", jsonItems);
                if (playlist.order != null) {
                    JSONArray jsonOrder = new JSONArray();
                    for (int index : playlist.order) {
                        jsonOrder.put(index);
                    }
                    jsonPlaylist.put("order", jsonOrder);
                }

                long now = System.currentTimeMillis();
                JSONObject header = new JSONObject();
                header.put("timestamp", now);
                JSONObject root = new JSONObject();
                root.put("header", header);
                root.put("playlist", jsonPlaylist);

                setState(LoaderState.RUNNING);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        /**
         * A missing key or a JSON null is null (org.json's optString would give "").
         */
        private static String getText(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Opening the file.
         */
        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        /**
         * Reading or writing the file's contents.
         */
        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * A CANCELLED set by the manager (it writes the field directly) stays.
         */
        private synchronized void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }
}

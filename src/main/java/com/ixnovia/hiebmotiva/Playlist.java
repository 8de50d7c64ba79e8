/*
 * Holds a playlist's tracks and current index, and moves through them in list or shuffled order
 * under a repeat mode. Builder makes one from resource arrays, and Expander builds the same on a
 * worker thread, fetching m3u and pls entries. PlaylistFile reads the JSON that toJson produces,
 * which the constructor turns back into a playlist, and writes it with a timestamp. currentIndex
 * is -1 when no track is current. When shuffling, next and previous map positions through
 * shuffleOrder, which is rebuilt whenever its size no longer matches items.
 */
package com.ixnovia.hiebmotiva;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist: its tracks, the current track, and the order and repeat modes it is played in.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateType { AUTOMATIC }

    /**
     * Why the player moves on: a user's next always moves, a finished track follows the repeat
     * mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    /**
     * Null when the JSON has no source key.
     */
    public Builder.Source source;
    public String folder;
    public String basePath;
    public String defaultTitle = "";
    public String defaultDescription = "";
    public String defaultTrackType = "asset";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateType updateType;
    public String ownerClassName;
    /**
     * Changing the number of items makes the next move rebuild shuffleOrder, led by the current
     * track.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of the indices 0 to size minus 1; null until the first shuffle, and used only
     * under SHUFFLE.
     */
    public List<Integer> shuffleOrder;
    /**
     * Not saved by toJson, so a playlist read back starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * setCurrentIndex stores any value unchecked; the getters and isCurrent treat an out-of-range
     * value as no track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a PlaylistFile has read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a PlaylistFile whose read reached DONE, since it reads file.json directly.
        JSONObject json = file.json;
        // A null fallback keeps absent keys null; toJson drops null values, because JSONObject.put
        // with null removes the key, so they round-trip as null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        if (json.has("source")) {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            source = Builder.Source.valueOf(json.optString("source"));
        }
        if (json.has("updateType")) {
            updateType = UpdateType.valueOf(json.optString("updateType"));
        }
        folder = json.optString("folder", null);
        basePath = json.optString("basePath", null);
        // These take "" when their key is absent, so a missing defaultTrackType reads as "" and
        // not "asset".
        defaultTitle = json.optString("defaultTitle");
        defaultDescription = json.optString("defaultDescription");
        defaultTrackType = json.optString("defaultTrackType");
        ownerClassName = json.optString("ownerClassName", null);
        JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            // Absent item keys read as "", and each item must carry a source name.
            AudioItem item = new AudioItem(jsonItem.optString("uri"), jsonItem.optString("title"),
                    jsonItem.optString("description"),
                    AudioItem.Source.valueOf(jsonItem.optString("source")));
            item.artist = jsonItem.optString("artist");
            item.album = jsonItem.optString("album");
            item.year = jsonItem.optString("year");
            items.add(item);
        }
        // Checked after the items are loaded, since isValidIndex depends on their count; a saved
        // index beyond the list reads as -1.
        currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Shuffle and repeat modes, shuffleOrder and playerState are not written, so a reloaded
        // playlist is SEQUENTIAL with repeat OFF.
        json.put("id", id).put("name", name).put("title", title)
                .put("source", (source != null) ? source.name() : null)
                .put("updateType", (updateType != null) ? updateType.name() : null)
                .put("folder", folder).put("basePath", basePath).put("defaultTitle", defaultTitle)
                .put("defaultDescription", defaultDescription)
                .put("defaultTrackType", defaultTrackType).put("ownerClassName", ownerClassName)
                .put("currentIndex", currentIndex);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("source", item.source.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", jsonItems);
        return json;
    }

    /**
     * Expanding may fetch remote playlists, so it needs a connected network.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when no ConnectivityManager is available or when no network is active.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Playlists are shared with the service and the manager's worker thread; they are compared
     * and handed over on the main thread only.
     */
    public static void checkState() {
        // Throws when called from any thread but the main one, including the worker that expands
        // playlists.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // False for -1 or for any index outside the list.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Two playlists are the same list when their ids match, whatever their current state.
     */
    public boolean isSame(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random order of the tracks, led by the current track so play goes on from it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Passing an Integer removes that track's value; remove with an int would remove by
            // position instead.
            order.remove(Integer.valueOf(currentIndex));
            // With 4 tracks, current 2 and shuffled order [3, 2, 0, 1], the result is [2, 3, 0,
            // 1].
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index. A finished track is played
     * again under ONE_TRACK; after the last track play wraps to the first under ALL_TRACKS or
     * for a manual next, and otherwise stops: -1 is returned and the current track stays.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Repeat of one track applies only to a finished track; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, orderPosition gives -1, so play starts at position 0, the first
        // track in play order.
        int position = orderPosition(currentIndex) + 1;
        if (position >= size()) {
            // With 3 tracks in list order and current 2, position 3 is past the end. A finished
            // track under OFF stops here; under ALL_TRACKS, or on a manual next, play wraps to 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // isShuffled was already called through orderPosition, so the order is current and
        // position is within it.
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last, and returns its
     * index; -1 for an empty list.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // With no current track, the position is -2, so play moves to the last track in play
        // order.
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Rebuilding on a size change keeps a stale order from pointing past the list or leaving
        // out tracks.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * The place of a track in play order; -1 for no track.
     */
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // Looks up the track in the shuffle order, a linear search.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Callers keep position within 0 to size minus 1.
     */
    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private static String entry(String[] entries, int index) {
        // A missing array, an array too short or a null entry all give "", which makeItem replaces
        // with the default.
        return (entries != null && index < entries.length && entries[index] != null) ? entries[index] : "";
    }

    /**
     * Builds a playlist from the tracks named in the resources.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String assetPath;
        public Source source = Source.RESOURCES;
        public UpdateType updateType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        String id;
        String title;
        String defaultTitle = "";
        String defaultDescription = "";
        String defaultTrackType = "asset";
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        /**
         * One track per file; an empty title, description or type takes the default.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the number of tracks; the other arrays may be null or shorter.
            for (int index = 0; index < files.length; index++) {
                items.add(makeItem(files[index], entry(titles, index), entry(descriptions, index),
                        entry(types, index)));
            }
            return this;
        }

        AudioItem makeItem(String file, String title, String description, String type) {
            // An empty title becomes defaultTitle, and the same holds for the description and the
            // type.
            return new AudioItem(file, title.isEmpty() ? defaultTitle : title,
                    description.isEmpty() ? defaultDescription : description,
                    AudioItem.Source.of(type.isEmpty() ? defaultTrackType : type, file));
        }

        /**
         * The playlist's id is its assets folder unless an id was given.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // With no id given, the asset folder serves as id, name and title alike.
            playlist.id = (id != null) ? id : assetPath;
            playlist.name = playlist.id;
            playlist.title = (title != null) ? title : assetPath;
            playlist.source = source;
            playlist.folder = assetPath;
            playlist.basePath = assetPath;
            playlist.defaultTitle = defaultTitle;
            playlist.defaultDescription = defaultDescription;
            playlist.defaultTrackType = defaultTrackType;
            playlist.updateType = updateType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Items are copied into the playlist's own list, so later builder changes don't reach
            // it.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Expands the resource entries into tracks on the manager's worker thread. An entry of type
     * m3u or pls is a remote playlist: it is fetched and replaced by the tracks it lists.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Case-insensitive match for numbered pls lines: "Title2=Song" gives Title, 2 and Song.
         * NumberOfEntries and Length lines don't match.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        /**
         * Read across threads, hence volatile; cancel and setState share a lock so that a cancel
         * is never overwritten.
         */
        public volatile State state = State.PENDING;
        public String basePath;
        public String defaultTitle = "";
        public String defaultDescription = "";
        public String defaultTrackType = "asset";
        private final String id;
        private final String title;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private synchronized void setState(State newState) {
            // Once CANCELLED, neither RUNNING nor DONE can replace it.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * A cancel stops the expansion between entries; the builder then holds what was done.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(State.RUNNING);
            // Builder's constructor does nothing with its context, so null is passed.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.title = title;
            builder.assetPath = basePath;
            builder.defaultTitle = defaultTitle;
            builder.defaultDescription = defaultDescription;
            builder.defaultTrackType = defaultTrackType;
            // The cancel is checked only between entries, so a remote fetch already under way runs
            // to its end.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                String type = entry(types, index);
                // Type is compared ignoring case; the m3u flag then picks the parser.
                if ("m3u".equalsIgnoreCase(type) || "pls".equalsIgnoreCase(type)) {
                    builder.items.addAll(fetchRemotePlaylist(builder, files[index],
                            "m3u".equalsIgnoreCase(type)));
                } else {
                    builder.items.add(builder.makeItem(files[index], entry(titles, index),
                            entry(descriptions, index), type));
                }
            }
            setState(State.DONE);
            return builder;
        }

        /**
         * The tracks an m3u or pls playlist lists, relative URIs taken against its own; those
         * read so far when it can't be fetched whole.
         */
        private List<AudioItem> fetchRemotePlaylist(Builder builder, String playlistUri, boolean m3u) {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // TreeMaps order pls entries by their number as an integer, so File10 comes after
            // File2.
            Map<Integer, String> plsFiles = new TreeMap<Integer, String>();
            Map<Integer, String> plsTitles = new TreeMap<Integer, String>();
            try {
                URL base = new URL(playlistUri);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                // Both timeouts are 15 seconds, so a stalled server holds up expansion at most
                // that long per wait.
                connection.setReadTimeout(15000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String extinfTitle = "";
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        Matcher plsEntry = PLS_ENTRY.matcher(line);
                        // In pls mode, lines that aren't File or Title entries, such as the
                        // header, are skipped.
                        if (!m3u && plsEntry.matches()) {
                            (plsEntry.group(1).equalsIgnoreCase("File") ? plsFiles : plsTitles)
                                    .put(Integer.valueOf(plsEntry.group(2)), plsEntry.group(3));
                        } else if (m3u && line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // For "#EXTINF:123,Artist - Song" the title is "Artist - Song"; it
                            // applies to the next URI line and is then reset.
                            extinfTitle = (comma >= 0) ? line.substring(comma + 1).trim() : "";
                        } else if (m3u && !line.isEmpty() && !line.startsWith("#")) {
                            // A relative line such as song.mp3 resolves against the playlist's own
                            // URL, and a title left empty gets the default.
                            tracks.add(builder.makeItem(new URL(base, line).toString(), extinfTitle, "", "web"));
                            extinfTitle = "";
                        }
                    }
                    // Only numbers with a File entry become tracks; a Title with no matching File
                    // is dropped, and a File with no Title gets the default title.
                    for (Map.Entry<Integer, String> file : plsFiles.entrySet()) {
                        String plsTitle = plsTitles.get(file.getKey());
                        tracks.add(builder.makeItem(new URL(base, file.getValue()).toString(),
                                (plsTitle != null) ? plsTitle : "", "", "web"));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // The fetch failing logs it and keeps what was read. Pls tracks are added only
                // after the whole file is read, so a pls failure yields none.
                Log.w(TAG, "Unable to fetch playlist " + playlistUri, e);
            }
            return tracks;
        }
    }

    /**
     * The playlist as JSON text in an app file, with the time it was written.
     */
    public static class PlaylistFile {
        public enum State { READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * Null until read starts; write never changes it.
         */
        public volatile State state;
        public long timestamp;
        /**
         * Set only by a successful read, and read by the Playlist constructor.
         */
        JSONObject json;
        /**
         * Set only by the second constructor, which write needs.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing; text that is not a playlist
         * leaves the state at ERROR.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.READING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // The cancel is checked before each line; a cancelled read returns below with the
                // state still CANCELLED and json unchanged.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // getLong throws when timestamp is absent or not a number, so such a file ends at
                // ERROR even if the rest is valid JSON.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Set before the JSON is built, so it changes even when toJson fails.
                timestamp = System.currentTimeMillis();
                // The timestamp goes in as an extra key, which the Playlist constructor ignores.
                // out is neither flushed nor closed here, so the caller owns it.
                out.write(playlist.toJson().put("timestamp", timestamp).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            }
        }
    }
}

package com.lanrimex.lagurockbaratoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, playback modes and descriptive metadata.
 * PlaylistBuilder makes one from the screens' resource arrays, PlaylistLoader reads and writes
 * one as JSON in the app's private files.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Held by a loader while it reads or writes a playlist file; see sync(). */
    private static final Object FILE_LOCK = new Object();

    public String id, name, title, author, description, genre, website, image, category, coverArt, copyright;
    /** Asset sub-folder of the tracks, may be null. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int currentIndex = -1;
    public int currentPosition;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffleMode is SHUFFLE: the list's indexes in a random order. */
    private final List<Integer> order = new ArrayList<>();

    public int size() {
        return items.size();
    }

    /** Same id: two versions of one playlist. */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isEqualTo(Playlist other) {
        return isSameAs(other) && hasSameOrder(other);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int step = 0; step < items.size(); step++) {
            if (!getItem(playIndex(step)).matches(other.getItem(other.playIndex(step)))) {
                return false;
            }
        }
        return true;
    }

    /** Gives the tracks a random play order; the list keeps its order and its current track. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /** The list index of the track at a step of the play order. */
    private int playIndex(int step) {
        return isShuffled() ? order.get(step) : step;
    }

    /** The step of the play order at which the track at index plays; -1 for none. */
    private int playStep(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size();
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            if (location != null && location.equals(items.get(i).location)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track in the play order, from the first (or from none) to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int step = playStep(currentIndex);
            currentIndex = playIndex(step > 0 ? step - 1 : items.size() - 1);
        }
    }

    /**
     * Moves to the next track in the play order. A manual step wraps from the last track to the first. When a track
     * ended, ONE_TRACK keeps it, ALL_TRACKS wraps and OFF stops at the last track.
     * @return true when there is a track to play
     */
    public boolean next(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int step = playStep(currentIndex);
        if (step + 1 < items.size()) {
            currentIndex = playIndex(step + 1);
        } else if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        } else {
            currentIndex = playIndex(0);
        }
        return true;
    }

    /**
     * Waits until a loader that is writing (or reading) a playlist file has finished. A manager
     * saves a playlist on its worker thread right after handing it out; a caller that is about to
     * change that playlist calls this first, so the file gets the playlist as it was handed out.
     */
    public static void sync() {
        synchronized (FILE_LOCK) {
            // nothing to do: holding the lock once means no write is running
        }
    }

    /** True when the track types array holds a PLAYLIST entry, which a PlaylistBuilder expands. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a playlist from arrays of files, titles, descriptions and track type names. Each
     * PLAYLIST entry (an M3U file at an http address) is fetched and replaced by its tracks.
     * cancel() may be called from any thread; it takes effect between entries and M3U lines.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MS = 15000;

        public String id, name, title, author, description, genre, website, image, category, coverArt, copyright;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** The screens set id and name on the builder afterwards. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(typeNames[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the tracks of the M3U at address: "#EXTINF:-1,Title" names the next line's track. */
        private void expand(String address, String description) throws IOException {
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String trackTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String location = new URL(base, line).toString();
                        items.add(new AudioItem(location, trackTitle != null ? trackTitle : line, description,
                                AudioItem.TrackType.URL));
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** @return the playlist, or null when the build was cancelled or an entry could not be fetched */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.author = author;
            p.description = description;
            p.genre = genre;
            p.website = website;
            p.image = image;
            p.category = category;
            p.coverArt = coverArt;
            p.copyright = copyright;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.items.addAll(items);
            p.currentIndex = p.isValidIndex(currentIndex) ? currentIndex : -1;
            p.currentPosition = currentPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. The file
     * records when it was written (timestamp). Setting action to CANCEL stops a read between tracks.
     */
    public static class PlaylistLoader {
        public enum PlaylistFileAction { LOAD, SAVE, CANCEL }

        public volatile PlaylistFileAction action;
        /** Time the file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistLoader() {
            action = PlaylistFileAction.LOAD;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            action = PlaylistFileAction.SAVE;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return action == PlaylistFileAction.CANCEL;
        }

        /** The file was read but held no valid playlist. */
        public boolean isFailed() {
            return failed;
        }

        /** @throws java.io.FileNotFoundException when the file does not exist */
        public void load(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                synchronized (FILE_LOCK) {
                    String text;
                    try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            bytes.write(buffer, 0, n);
                        }
                        text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                    }
                    read(new JSONObject(text));
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
        }

        private void read(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.genre = json.optString("genre", null);
            p.website = json.optString("website", null);
            p.image = json.optString("image", null);
            p.category = json.optString("category", null);
            p.coverArt = json.optString("coverArt", null);
            p.copyright = json.optString("copyright", null);
            p.folder = json.optString("folder", null);
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.State.valueOf(json.getString("playerState"));
            p.currentIndex = json.getInt("currentIndex");
            p.currentPosition = json.getInt("currentPosition");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                if (isCancelled()) {
                    return;
                }
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("location", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            for (int i = 0; order != null && i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            timestamp = json.getLong("timestamp");
            playlist = p;
        }

        public void save(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                synchronized (FILE_LOCK) {
                    byte[] bytes = write(playlist).toString().getBytes(StandardCharsets.UTF_8);
                    try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
                        out.write(bytes);
                    }
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        private JSONObject write(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            timestamp = System.currentTimeMillis();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("author", p.author);
            json.put("description", p.description);
            json.put("genre", p.genre);
            json.put("website", p.website);
            json.put("image", p.image);
            json.put("category", p.category);
            json.put("coverArt", p.coverArt);
            json.put("copyright", p.copyright);
            json.put("folder", p.folder);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            json.put("currentPosition", p.currentPosition);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("location", item.location);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                array.put(o);
            }
            json.put("items", array);
            json.put("order", new JSONArray(p.order));
            return json;
        }

        /** The playlist read by load(), or null when it was cancelled or failed. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }
    }
}

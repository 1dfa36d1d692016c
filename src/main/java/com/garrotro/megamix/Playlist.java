package com.garrotro.megamix;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and plays, with the current index and the play order. The items are
 * fixed once the list is built; the screens and the audio service move the current index and
 * change order, repeatMode and playbackState.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a list came from; the screens build theirs from the track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why advance is called: a next button, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The application context, kept by PlaylistBuilder(Context) and isExpandable, so that the
     * manager's expansion on its worker thread can open M3U lists in the assets.
     */
    private static Context appContext;

    public String id;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    public String category;
    public int version;
    public String ownerName;
    /** Asset tracks are opened under this folder of the assets; empty means the assets root. */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The shuffled play order, made by shuffle(); used only while order is SHUFFLE. */
    private int[] shuffled;

    Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when an entry of the arrays is an M3U list, which the manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        appContext = context.getApplicationContext();
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.StreamType.fromTrackType(at(types, i)) == AudioItem.StreamType.M3U) return true;
        }
        return false;
    }

    /**
     * Called before a service playlist is compared with a new one. The items are fixed once built
     * and setCurrentIndex keeps the index in range, so there is nothing left to check.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when the index is not valid. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.uri : null;
    }

    /** The first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    /** The first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** -1 when the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /**
     * Moves to the next track of the play order and returns true when there is one to play. After
     * TRACK_ENDED, ONE_TRACK stays on the same track, and OFF at the end of the order returns
     * false and leaves the current index as it is; otherwise the end wraps to the start.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        int position = positionOf(currentIndex) - 1;
        if (position < 0) position = items.size() - 1;
        currentIndex = trackAt(position);
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) newOrder[i] = i;
        Random random = new Random();
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        shuffled = newOrder;
    }

    /** The track played at position of the play order. */
    private int trackAt(int position) {
        if (order != PlaylistOrder.SHUFFLE) return position;
        if (shuffled == null) shuffle();
        return shuffled[position];
    }

    /** The position of a track in the play order, -1 for none. */
    private int positionOf(int index) {
        if (order != PlaylistOrder.SHUFFLE) return index;
        if (shuffled == null) shuffle();
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == index) return i;
        }
        return -1;
    }

    /** The same list: same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same tracks and the same current index. */
    public boolean matches(Playlist other) {
        if (other == this) return true;
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** Both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        if (other == null || other.size() != size()) return false;
        for (int position = 0; position < items.size(); position++) {
            if (!items.get(trackAt(position)).matches(other.items.get(other.trackAt(position)))) return false;
        }
        return true;
    }

    /** The entry i of a resource array, "" past its end. */
    private static String at(String[] array, int i) {
        return (i < array.length) ? array[i] : "";
    }

    /** Reads a whole UTF-8 stream and closes it. */
    private static String readText(InputStream in) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
            return text.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Builds a Playlist from the track arrays. The manager's expansion runs on its worker thread
     * while cancel() may come from the main thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String genre;
        public String author;
        public String artwork;
        public String category;
        public int version;
        public String ownerName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean adding, building, cancelled, unreadable;

        /** The screen's builder; the title is the activity's title. */
        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
            if (context instanceof Activity) title = String.valueOf(((Activity) context).getTitle());
        }

        /** The manager's builder, for the list with this id and title. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the arrays, as they are: nothing is expanded. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            adding = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.StreamType.fromTrackType(at(types, i))));
            }
            adding = false;
            return this;
        }

        /** Adds the tracks, each M3U entry replaced by the tracks it lists. cancel() stops it between entries. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            adding = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem entry = new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.StreamType.fromTrackType(at(types, i)));
                if (entry.stream == AudioItem.StreamType.M3U)
                    addM3u(entry);
                else
                    items.add(entry);
            }
            adding = false;
            return this;
        }

        /**
         * Reads an M3U list, over HTTP for a web link and from the assets otherwise, and adds a
         * track for each uri line, resolved against the list's URL. "#EXTINF:seconds,title" names
         * the next track (the entry's title when it has none), and a length of -1 marks it as a
         * live stream; other "#" lines are comments. A list that cannot be read makes build() fail.
         */
        private void addM3u(AudioItem entry) {
            try {
                String text;
                if (entry.isWebLink()) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try {
                        text = readText(connection.getInputStream());
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    text = readText(appContext.getAssets().open(entry.uri));
                }

                String entryTitle = null;
                boolean live = false;
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8).trim().startsWith("-");
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = entry.isWebLink() ? new URL(new URL(entry.uri), line).toString() : line;
                        items.add(new AudioItem(uri, TextUtils.isEmpty(entryTitle) ? entry.title : entryTitle,
                                entry.description, live ? AudioItem.StreamType.LIVE : AudioItem.StreamType.AUDIO));
                        entryTitle = null;
                        live = false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                unreadable = true;
            }
        }

        /** The playlist with the added tracks and the builder's fields; null once cancelled or when an M3U list could not be read. */
        public Playlist build() {
            building = true;
            try {
                if (cancelled || unreadable) return null;
                Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.genre = genre;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.version = version;
                playlist.ownerName = ownerName;
                playlist.source = source;
                playlist.order = order;
                playlist.repeatMode = repeatMode;
                return playlist;
            } finally {
                building = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isAdding() {
            return adding;
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, in the app's private files, and reads
     * it back: open reads the file and its timestamp, readPlaylist makes the Playlist. The manager
     * runs it on its worker thread and may set state to CANCELLED from the main thread.
     */
    public static class PlaylistStore {
        public enum State { IDLE, LOADING, SAVING, DONE, CANCELLED, ERROR }

        public volatile State state = State.IDLE;
        /** When the opened or saved file was written, in System.currentTimeMillis() time. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        /** A cancel, once set, is kept. */
        private void setState(State newState) {
            if (state != State.CANCELLED) state = newState;
        }

        /** Reads the file and its timestamp. A missing file throws FileNotFoundException. */
        public void open(Context context, String name) throws IOException {
            setState(State.LOADING);
            try {
                String text = readText(context.openFileInput(name));
                if (isCancelled()) return;
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(State.ERROR);
                throw new IOException(e.toString());
            } catch (IOException e) {
                setState(State.ERROR);
                throw e;
            }
        }

        /** Makes the Playlist from the file read by open; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) return null;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.StreamType.fromTrackType(track.optString("type", null)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.genre = json.optString("genre", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.version = json.optInt("version");
                loaded.ownerName = json.optString("ownerName", null);
                loaded.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
                loaded.order = PlaylistOrder.valueOf(json.optString("order", PlaylistOrder.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.setCurrentIndex(json.optInt("currentIndex"));
                setState(State.DONE);
                return loaded;
            } catch (JSONException e) {
                setState(State.ERROR);
                throw new IOException(e.toString());
            }
        }

        /** Writes the playlist given to the constructor to the private file name. */
        public void save(Context context, String name) throws IOException {
            setState(State.SAVING);
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.get(i);
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.stream.trackType);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("genre", playlist.genre);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                out.put("version", playlist.version);
                out.put("ownerName", playlist.ownerName);
                out.put("source", playlist.source.name());
                out.put("order", playlist.order.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                out.put("tracks", tracks);

                OutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.ERROR);
                throw new IOException(e.toString());
            }
        }
    }
}

/*
 * Holds an album's metadata and track list, with two helpers that fill one in. PlaylistLoader
 * writes a playlist to the app's private files as {"timestamp": ms, "playlist": {id, title,
 * description, artist, artwork, tracks: [{title, description, path, type}]}} and reads that shape
 * back. PlaylistExpander builds a playlist from parallel string arrays. Both keep a volatile
 * LoaderState, so a cancel from another thread is seen at the checkpoints between reads or between
 * tracks, and each leaves partial work out of its result.
 */
package com.draderen.farrukoofflinealbums;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artist;
    public String artwork;
    /**
     * Starts empty; build() of PlaylistExpander replaces it with the expander's own list.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist, with the time of saving, as JSON in the app's private files, and loads it
     * back. Setting state to CANCELLED from another thread stops a running load.
     */
    public static class PlaylistLoader {
        /**
         * PlaylistExpander uses the same states.
         */
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public so another thread can set CANCELLED; load checks for it before starting, after
         * each read and before publishing its result.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor or replaced only by a fully parsed load; save reads it, so it
         * must be set before save is called.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is not a saved playlist leaves
         * the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load does nothing, and its playlist and timestamp stay as
            // they were.
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                // openFileInput reads from the app's private files; a missing file throws
                // FileNotFoundException, an IOException, so the catch below sets FAILED and
                // rethrows it.
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked after every read of up to 4096 chars; returning inside the try
                        // still closes the reader in the finally.
                        if (state == LoaderState.CANCELLED) return;
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) return;
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp, playlist, id and tracks are required and throw JSONException when
                // absent, which sets FAILED; the other fields fall back to null.
                long savedAt = json.getLong("timestamp");
                JSONObject item = json.getJSONObject("playlist");
                Playlist read = new Playlist(item.getString("id"), item.optString("title", null));
                read.description = item.optString("description", null);
                read.artist = item.optString("artist", null);
                read.artwork = item.optString("artwork", null);
                JSONArray tracks = item.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("path", null),
                            track.optString("type", null)));
                }
                // A cancel that arrives while parsing discards the parsed playlist.
                if (state == LoaderState.CANCELLED) return;
                // The fields change only after everything has parsed, so a failed or cancelled
                // load keeps the previous playlist and timestamp.
                this.timestamp = savedAt;
                this.playlist = read;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for CANCELLED first.
            state = LoaderState.RUNNING;
            try {
                JSONObject item = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out of
                // the file and load's null fallback brings them back as null.
                item.put("id", playlist.id);
                item.put("title", playlist.title);
                item.put("description", playlist.description);
                item.put("artist", playlist.artist);
                item.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem audioItem : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", audioItem.title);
                    track.put("description", audioItem.description);
                    track.put("path", audioItem.path);
                    track.put("type", audioItem.type);
                    tracks.put(track);
                }
                item.put("tracks", tracks);
                // The same instant is written to the file and kept in timestamp, so both agree
                // after a save.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", item);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // timestamp and FINISHED are set only after the stream has closed without error.
                this.timestamp = now;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers handle one exception type for every save failure.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by load, or the one given to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from string arrays, one track per entry. cancel() from another thread
     * stops a running expand.
     */
    public static class PlaylistExpander {
        /**
         * Only cancel() sets CANCELLED from outside; the other states are set by expand.
         */
        private final String id;
        private final String title;
        public String description;
        public String artist;
        public String artwork;
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends one track per entry of files, taking the same index of the other arrays.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // After a cancel, expand adds nothing and returns at once.
            if (state == PlaylistLoader.LoaderState.CANCELLED) return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            // The loop runs over files.length, so titles, descriptions and trackTypes must be at
            // least as long as files.
            for (int i = 0; i < files.length; i++) {
                // A cancel part way through keeps the tracks already appended, and the state stays
                // CANCELLED rather than FINISHED.
                if (state == PlaylistLoader.LoaderState.CANCELLED) return this;
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            // The expander's list itself is assigned, not a copy, so later expand calls also
            // change the built playlist's tracks.
            playlist.tracks = tracks;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}

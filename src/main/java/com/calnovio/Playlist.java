/*
 * Holds a playlist's metadata and ordered tracks, plus two helpers. PlaylistLoader saves a
 * playlist to a private file and reads it back, tracking progress in a state field that stays
 * CANCELLED once set; open reads only the leading write time. PlaylistExpander builds tracks from
 * parallel arrays, and build copies its fields and tracks into a new Playlist.
 */
package com.calnovio;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public String id;
    public String title;
    public String description, genre, author, copyright, artwork, category, basePath, fileSuffix, defaultType,
            streamLocation, artist, album;
    /**
     * The list reference is final but its contents can change; AudioService reads tracks by index.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // File: the write time (long), then every field of the playlist and of its tracks, each a presence flag and writeUTF.
    static class PlaylistLoader {
        enum LoadState { IDLE, OPENING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can poll the is methods while a read or write runs.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch, taken at the last write or read from the file header.
         */
        long timestamp;
        private Playlist playlist;
        private String filename;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Remembers filename for a later read. Only the first eight bytes are read, which gives
         * the timestamp without parsing the playlist; a shorter file throws EOFException and
         * leaves the state FAILED.
         */
        void open(Context context, String filename) throws IOException {
            setState(LoadState.OPENING);
            this.filename = filename;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            setState(LoadState.DONE);
        }

        Playlist read(Context context) throws IOException {
            setState(LoadState.READING);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the title, matching the order write uses.
                Playlist result = new Playlist(readString(in), readString(in));
                result.description = readString(in);
                result.genre = readString(in);
                result.author = readString(in);
                result.copyright = readString(in);
                result.artwork = readString(in);
                result.category = readString(in);
                result.basePath = readString(in);
                result.fileSuffix = readString(in);
                result.defaultType = readString(in);
                result.streamLocation = readString(in);
                result.artist = readString(in);
                result.album = readString(in);
                // A count is followed by four strings per track, in constructor order; a count of
                // zero or less adds no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    result.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Replaces any playlist given to the constructor, so a later write saves what was
                // read.
                playlist = result;
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            setState(LoadState.DONE);
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or from an earlier read.
         */
        void write(Context context, String filename) throws IOException {
            setState(LoadState.WRITING);
            this.filename = filename;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // The timestamp is taken before writing, so it marks when this write started.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // This order must match the order in read; any field may be null.
                String[] fields = { playlist.id, playlist.title, playlist.description, playlist.genre, playlist.author,
                        playlist.copyright, playlist.artwork, playlist.category, playlist.basePath, playlist.fileSuffix,
                        playlist.defaultType, playlist.streamLocation, playlist.artist, playlist.album };
                for (String field : fields) {
                    writeString(out, field);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.title);
                    writeString(out, track.location);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            setState(LoadState.DONE);
        }

        boolean isOpening() {
            return state == LoadState.OPENING;
        }

        boolean isReading() {
            return state == LoadState.READING;
        }

        boolean isWriting() {
            return state == LoadState.WRITING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private void setState(LoadState value) {
            // CANCELLED is final: later transitions are ignored, so a cancelled loader keeps
            // reporting isCancelled.
            if (state != LoadState.CANCELLED) {
                state = value;
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Example: null is stored as a single false byte and read back as null; "ab" is stored
            // as true, a two-byte length of 2 and then the two bytes.
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * writeUTF throws UTFDataFormatException for strings longer than 65535 encoded bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Gathers playlist fields and tracks so build can produce a Playlist.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String description, genre, author, copyright, artwork, category, basePath, fileSuffix, defaultType,
                streamLocation, artist, album;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are parallel: entry i of each forms one track, so the other three must be at
         * least as long as files. A cancel from another thread stops the loop before the next
         * track, and tracks already added stay. Returns this so build can be chained.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // running is cleared whether the loop completed or was cancelled, while started stays
            // true.
            running = false;
            return this;
        }

        Playlist build() {
            Playlist result = new Playlist(id, title);
            result.description = description;
            result.genre = genre;
            result.author = author;
            result.copyright = copyright;
            result.artwork = artwork;
            result.category = category;
            result.basePath = basePath;
            result.fileSuffix = fileSuffix;
            result.defaultType = defaultType;
            result.streamLocation = streamLocation;
            result.artist = artist;
            result.album = album;
            // The track list is copied, but the AudioItem objects are shared with this expander.
            result.tracks.addAll(tracks);
            return result;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}

/*
 * Tests each playlist service by invoking its methods through reflection on the concrete class,
 * with a null target for static ones. setUp registers a local receiver for the five broadcast
 * actions under the service's prefix and records each broadcast as its action suffix plus any
 * STATUS extra. handle clears that record, runs onHandleIntent on the test thread, idles the main
 * looper so the broadcasts arrive, and returns a copy. The current playlist is static state of the
 * service, read and written with getCurrentPlaylist and setCurrentPlaylist between steps.
 */
package com.calnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// The same scenarios run against each of the four playlist services.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every service, while actions and broadcasts use the
     * per-service prefix.
     */
    private static final String EXTRA = "com.calnovio.PlaylistManager.extra.";

    /**
     * Each row pairs the service's class name with the prefix of its actions and broadcasts.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1616461708_0e36d0b936_PlaylistManager", "com.calnovio.Audioplayer_1616461708_0e36d0b936.PlaylistManager." },
                { "Audioplayer_1616462177_075c97eb12_PlaylistManager", "com.calnovio.Audioplayer_1616462177_075c97eb12.PlaylistManager." },
                { "Audioplayer_1616464111_acfe84d308_PlaylistManager", "com.calnovio.Audioplayer_1616464111_acfe84d308.PlaylistManager." },
                { "Audioplayer_1616464582_d4b22f1ba6_PlaylistManager", "com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager." } });
    }

    private final String name;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper runs; handle clears it before each intent.
     */
    private final List<String> received = new ArrayList<String>();
    private Class<?> type;
    private Service service;

    public PlaylistManagerTest(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    @Before
    public void setUp() throws Exception {
        type = Class.forName("com.calnovio." + name);
        service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts outside these five actions are not recorded, so a stray one cannot fail a
        // list comparison.
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // E.g. the ERROR broadcast with STATUS CANCELLED_LOADING is recorded as "ERROR
                // CANCELLED_LOADING"; without a status, only the suffix is kept.
                received.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * Takes the first declared method with this name, whatever its parameter types, and makes it
     * accessible; a name with no method throws NoSuchMethodException.
     */
    private Object call(String method, Object target, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private List<String> handle(Intent intent) throws Exception {
        received.clear();
        call("onHandleIntent", service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<String>(received);
    }

    private Intent load(String filename) throws Exception {
        // Uses the service's own static factory, so the action and extras match what the service
        // expects; the filename may be null.
        return (Intent) call("createLoadIntent", null, app, filename);
    }

    private Intent expand(String filename) {
        // Always the four arrays of the 1616462177_075c97eb12 screen, whichever service is tested;
        // SAVE_AFTER_EXPANDING makes the service also write the result to the given filename.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1616462177_075c97eb12_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1616462177_075c97eb12_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1616462177_075c97eb12_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1616462177_075c97eb12_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist", null);
    }

    // Every property set, so that the file and the expansion must carry whichever the service copies.
    private Playlist expandAndSave(String filename) throws Exception {
        Playlist source = new Playlist("p1", "Playlist 1");
        // Each public String field still null gets its own name plus "!", e.g. a field x would
        // hold "x!", so every value is distinct and traceable.
        for (Field f : Playlist.class.getFields()) {
            if (f.getType() == String.class && f.get(source) == null) {
                f.set(source, f.getName() + "!");
            }
        }
        call("setCurrentPlaylist", null, source);
        // Playback of the source puts it in AudioService's static playlist; the expand test then
        // checks that expansion replaced it.
        AudioService.play(app, source, 0, "", null);
        // An expand with saving must broadcast exactly EXPANDED, then SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand(filename)));
        return source;
    }

    /**
     * Flattens a playlist to strings, each public String field as name=value and then each track
     * as title|location|description|type, so two instances compare by value.
     */
    private static List<String> describe(Playlist playlist) throws Exception {
        List<String> result = new ArrayList<String>();
        for (Field f : Playlist.class.getFields()) {
            if (f.getType() == String.class) {
                result.add(f.getName() + "=" + f.get(playlist));
            }
        }
        for (AudioItem t : playlist.tracks) {
            result.add(t.title + "|" + t.location + "|" + t.description + "|" + t.type);
        }
        return result;
    }

    @Test
    public void loadReportsMissingFileAndMissingName() throws Exception {
        // A missing file is reported as not loaded with NOT_FOUND, while a null filename is
        // reported as an error with ERROR_LOADING.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load("missing.playlist")));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(load(null)));
    }

    @Test
    public void expandSavesAndLoadGivesTheSamePlaylist() throws Exception {
        Playlist source = expandAndSave("saved.playlist");
        Playlist expanded = current();
        // Expansion installs the new playlist both as the service's current one and in
        // AudioService's static field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.audioplayer_1616462177_075c97eb12_files);
        String[] titles = res.getStringArray(R.array.audioplayer_1616462177_075c97eb12_titles);
        String[] descriptions = res.getStringArray(R.array.audioplayer_1616462177_075c97eb12_descriptions);
        String[] types = res.getStringArray(R.array.audioplayer_1616462177_075c97eb12_track_types);
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem t = expanded.tracks.get(i);
            assertEquals(Arrays.asList(titles[i], files[i], descriptions[i], types[i]),
                    Arrays.asList(t.title, t.location, t.description, t.type));
        }
        // id, title and the four properties each service copies; the others stay null.
        int copied = 0;
        for (Field f : Playlist.class.getFields()) {
            if (f.getType() == String.class && f.get(expanded) != null) {
                assertEquals(f.getName(), f.get(source), f.get(expanded));
                copied++;
            }
        }
        // Six fields: id, title and the four properties; a service copying more or fewer fails
        // here.
        assertEquals(6, copied);

        // With nothing current, the load has to rebuild the playlist from the saved file alone.
        call("setCurrentPlaylist", null, (Playlist) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load("saved.playlist")));
        assertEquals(describe(expanded), describe(current()));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        expandAndSave("old.playlist");
        // The file was just written, so it is well within the 60000 ms limit.
        Intent fresh = load("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(fresh));
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old.playlist"), "rw")) {
            // Overwriting the leading long with 1 makes the stored write time far more than 60000
            // ms before now.
            file.writeLong(1L); // the write time leads the file
        }
        Intent stale = load("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(stale));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Playlist before = new Playlist("p2", "Playlist 2");
        call("setCurrentPlaylist", null, before);
        // CANCEL goes through onStartCommand rather than onHandleIntent, and both intents handled
        // after it report cancellation; the current playlist stays the same and no file is saved.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(load("missing.playlist")));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(expand("cancelled.playlist")));
        assertSame(before, current());
        assertFalse(app.getFileStreamPath("cancelled.playlist").exists());
    }
}

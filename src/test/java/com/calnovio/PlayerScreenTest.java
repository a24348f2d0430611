/*
 * Drives each generated player screen through Robolectric. setUp registers a cache file named from
 * the screen id, creates the cache and audio services by hand, and routes binds of the cache
 * service to that instance. It then opens the screen and runs the screen's playlist service twice:
 * the first LOAD finds no file, and the EXPAND that follows saves the playlist. No service starts
 * on its own; the tests take started intents from the shadow application with next and feed them
 * to onStartCommand or onHandleIntent. They then idle the main looper so broadcasts and view
 * updates land before any assertion.
 */
package com.calnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// The same scenarios run on each of the three player screens, opened with no saved playlist.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Each id names a generated activity com.calnovio.Audioplayer_<id>, its
     * Audioplayer_<id>_PlaylistManager service and its audioplayer_<id>_* resource arrays; the
     * "{0}" pattern labels each run with its id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "1616462177_075c97eb12" }, { "1616464111_acfe84d308" }, { "1616464582_d4b22f1ba6" } });
    }

    /**
     * Used to build class names, the cache file name and resource array names, so one test body
     * serves all three screens.
     */
    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cacheService;
    private AudioService audioService;
    private PlayerActivity screen;
    private RecyclerView list;
    /**
     * Track locations from the screen's files array; the tests expect entry i to play when row i
     * is tapped.
     */
    private String[] files;

    public PlayerScreenTest(String id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        // Every data source gets an empty MediaInfo, so the shadow player accepts whatever
        // location the audio service sets, both entries of the files array and cached paths.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // Registered before the cache service is created, under a file name unique to the screen,
        // e.g. "audioplayer_<id>.cache".
        AudioCacheService.registerCache("audioplayer_" + id + ".cache", null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(app, AudioCacheService.class);
        // Any bindService for this intent gets the binder of the cacheService created above, so
        // the screen and the test act on the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cacheService.onBind(bind));
        files = array("files");
        open(); // LOAD finds no file
        runPlaylistManager(); // EXPAND of the screen's arrays, saved
    }

    @Test
    public void listsTracksPlaysTappedOneGoesOnAndStopsOnSecondTap() throws Exception {
        String[] titles = array("titles");
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(i, android.R.id.text1));
        }
        // The tap queues an AudioService start; assertPlaying takes that intent, runs it, and
        // checks that files[0] plays.
        row(0).performClick();
        assertPlaying(files[0]);
        // Ending track 0 makes the service move on to files[1] with no new start intent.
        shadowOf(audioService.player).invokeCompletionListener();
        idle();
        assertTrue(audioService.player.isPlaying());
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(audioService.player).getDataSource());
        // Tapping the playing row again queues a start that, once handled, releases the player,
        // leaving the field null.
        row(1).performClick();
        audioService.onStartCommand(next(AudioService.class), 0, 2);
        assertNull(audioService.player);

        // A new activity's playlist service now finds the file saved in setUp, so row 2 showing
        // titles[2] shows the list was restored from disk.
        open(); // LOAD of the saved playlist
        assertEquals(titles[2], text(2, android.R.id.text1));
    }

    @Test
    public void toastsWhyATrackCannotBeResolvedOnlyWhenItCannot() {
        // The rows show these same AudioItem objects, so changing location here changes what the
        // next tap resolves.
        AudioItem item = screen.getCurrentPlaylist().tracks.get(0);
        // An empty location and, below, a path to no file each give their own toast, with the
        // title or the location filled in.
        item.location = "";
        row(0).performClick();
        assertEquals(app.getString(R.string.track_has_no_location, item.title), ShadowToast.getTextOfLatestToast());
        item.location = "no/such/file.mp3";
        row(0).performClick();
        assertEquals(app.getString(R.string.invalid_track_location, item.location), ShadowToast.getTextOfLatestToast());
        // Neither bad tap queued an AudioService start.
        assertNull(next(AudioService.class));
        row(1).performClick();
        // The valid tap adds no toast, so the count stays at the two from the bad locations.
        assertEquals(2, ShadowToast.shownToastCount());
        assertPlaying(files[1]);
    }

    @Test
    public void showsTheTagsTheLookupReadsOrToastsThatItFailed() throws Exception {
        // Tags are keyed by path; the exception is keyed by DataSource, so reading files[1]
        // throws.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
        // The lookup is expected to toast unable_to_get_track_info for files[1] instead of opening
        // the info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException());
        lookUp(0);
        assertEquals(trackInfo(0, "Artist A", "Album B", "Genre C"), dialogMessage());
        lookUp(1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // files[2] has no tags registered, so artist, album and genre are expected as empty
        // strings.
        lookUp(2);
        assertEquals(trackInfo(2, "", "", ""), dialogMessage());

        // No time limit is left pending to show the dialog again.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Advancing the clock one minute runs every delayed task; the same dialog still being
        // latest shows none reopened it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadsATrackShowsItsStatusPlaysTheFileAndDeletesIt() throws Exception {
        // Indexed by row; rows are downloaded in the order 1, then 0.
        File[] cached = new File[2];
        for (int i = 1; i >= 0; i--) {
            // Menu item 1 asks for a download: the screen starts the cache service with a DOWNLOAD
            // intent carrying the track URI.
            chooseAction(i, 1);
            Intent download = next(AudioCacheService.class);
            assertEquals("com.calnovio.AudioCache.action.DOWNLOAD", download.getAction());
            assertEquals(files[i], download.getStringExtra("com.calnovio.extra.FROM_URI"));
            cacheService.onStartCommand(download, 0, 1);
            idle();
            // Once the service has handled the request, the row's second line reads Queued.
            assertEquals("Queued", text(i, android.R.id.text2));

            // What FileDownloader broadcasts once the bytes are in.
            cached[i] = new File(cacheService.getItemPath(files[i]));
            Files.write(cached[i].toPath(), new byte[] { 1, 2, 3 });
            Intent downloaded = new Intent("com.calnovio.FileDownloader.broadcast.DOWNLOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.calnovio.extra.FROM_URI", files[i])
                    .putExtra("com.calnovio.extra.TO_PATH", cached[i].getPath());
            // The screen picks up this local broadcast and changes the row's status to Downloaded.
            LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
            idle();
            assertEquals("Downloaded", text(i, android.R.id.text2));
        }
        File file = cached[0];
        // A second download of row 0 goes through the service again; the row must still read
        // Downloaded afterwards.
        chooseAction(0, 1); // already in the cache: the service sets it READY
        cacheService.onStartCommand(next(AudioCacheService.class), 0, 2);
        idle();
        assertEquals("Downloaded", text(0, android.R.id.text2));
        // Playback of a cached track uses the cached path, not the files entry.
        row(0).performClick();
        assertPlaying(file.getPath());
        shadowOf(audioService.player).invokeCompletionListener(); // the next track plays its cached file too
        idle();
        assertEquals(DataSource.toDataSource(cached[1].getPath()), shadowOf(audioService.player).getDataSource());

        // Menu item 2 deletes the cached file.
        chooseAction(0, 2);
        cacheService.onStartCommand(next(AudioCacheService.class), 0, 3);
        // Polls until the file is gone and the status is cleared; if that takes more than about 5
        // seconds, the asserts below fail.
        await(() -> !file.exists() && text(0, android.R.id.text2).isEmpty());
        assertFalse(file.exists());
        assertEquals("", text(0, android.R.id.text2));
    }

    /**
     * The activity class is found by name and cast to PlayerActivity, the type every screen
     * shares; the playlist service it queued is run before returning.
     */
    private void open() throws Exception {
        screen = (PlayerActivity) Robolectric.buildActivity(
                Class.forName("com.calnovio.Audioplayer_" + id).asSubclass(Activity.class)).setup().get();
        list = screen.findViewById(R.id.tracks);
        runPlaylistManager();
    }

    /**
     * The IntentService body runs synchronously on the test thread: next finds the intent the
     * screen queued for this service class, and onHandleIntent is invoked on a fresh instance by
     * reflection.
     */
    private void runPlaylistManager() throws Exception {
        Class<? extends Service> type =
                Class.forName("com.calnovio.Audioplayer_" + id + "_PlaylistManager").asSubclass(Service.class);
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(type).create().get(), next(type));
        // Delivers the broadcasts the service sent, so the screen shows the result before the
        // caller continues.
        idle();
    }

    /**
     * Takes the next AudioService start intent, hands it to the service, and checks both the data
     * source and that playback runs.
     */
    private void assertPlaying(String location) {
        audioService.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertEquals(DataSource.toDataSource(location), shadowOf(audioService.player).getDataSource());
        assertTrue(audioService.player.isPlaying());
    }

    /**
     * A long press opens an AlertDialog of actions; clickOnItem picks by index: 0 for info, 1 for
     * download, 2 for delete.
     */
    private void chooseAction(int position, int action) {
        row(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    // Robolectric's removeDialog does not dismiss: the lookup is over once another dialog or a toast is shown.
    private void lookUp(int position) throws InterruptedException {
        chooseAction(position, 0);
        // Whatever dialog is latest right after the choice is the progress dialog; the wait ends
        // when a different dialog or a new toast appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        await(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts);
    }

    /**
     * Expected info text: the screen with id 1616464582_d4b22f1ba6 puts the track description
     * last, the others put the location; the fifth argument is always empty.
     */
    private String trackInfo(int position, String artist, String album, String genre) {
        AudioItem item = screen.getCurrentPlaylist().tracks.get(position);
        boolean description = id.equals("1616464582_d4b22f1ba6");
        return app.getString(description ? R.string.track_info_description : R.string.track_info_location,
                item.title, artist, album, genre, "", description ? item.description : item.location);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Drains started intents in order and drops those for other classes, so a later call never
     * sees them; returns null once none are left.
     */
    private Intent next(Class<?> type) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Looks up an array by its name, e.g. "files" for the first screen becomes
     * audioplayer_1616462177_075c97eb12_files.
     */
    private String[] array(String name) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier("audioplayer_" + id + "_" + name, "array", app.getPackageName()));
    }

    /**
     * The RecyclerView binds row views only after measure and layout, so each call lays it out at
     * 480 by 800; a row that doesn't fit comes back null.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(int position, int viewId) {
        return ((TextView) row(position).findViewById(viewId)).getText().toString();
    }

    /**
     * Runs the main-looper tasks that are due now, without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * At most 500 rounds of 10 ms, about 5 seconds; on timeout it returns quietly and leaves the
     * failure to the caller's asserts.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}

/*
 * Tests AudioCacheService and its helper services under Robolectric against a local HTTP server
 * that serves a small audio body, an HTML page and a reply held back by a latch. Services are
 * driven by calling onStartCommand or onHandleIntent directly on the test thread. Each follow-up
 * service the cache starts is taken from Robolectric's started-service queue with next and run by
 * hand. Results are seen through a local broadcast receiver that records every intent, and waitFor
 * polls that record while idling the main looper. The last test checks AudioCacheMap's eviction,
 * merge and status events on their own.
 */
package com.calnovio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calnovio.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action prefixes of the three broadcasting services, and the extra naming a download's source
	 * uri.
	 */
	private static final String AC = "com.calnovio.AudioCache.broadcast.", FD = "com.calnovio.FileDownloader.broadcast.",
			LOADER = "com.calnovio.AudioCacheLoader.broadcast.", FROM_URI = "com.calnovio.extra.FROM_URI";
	/**
	 * Body served at /track.mp3; each cached copy is compared with it byte for byte.
	 */
	private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * requested opens once /slow.mp3 is hit, and release lets that handler answer; tearDown opens
	 * release, so no server thread waits out its 10 s.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	/**
	 * Accept header of the last /track.mp3 request; it is written on a server thread and read by
	 * the test, hence volatile.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager's instance outlives a test: services left by earlier tests must not hear this one
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", ex -> {
			accept = ex.getRequestHeaders().getFirst("Accept");
			reply(ex, "audio/mpeg", AUDIO);
		});
		server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/slow.mp3", ex -> {
			requested.countDown();
			try {
				release.await(10, SECONDS);
			}
			catch (InterruptedException e) {
				throw new IOException(e);
			}
			reply(ex, "audio/mpeg", new byte[300000]); // shorter than the download buffer
		});
		// The pool lets other requests be served while /slow.mp3 waits on release.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "DELETED", AC + "ERROR", AC + "SAVED",
				FD + "ERROR", FD + "CANCELLED", LOADER + "LOADED", LOADER + "FILE_NOT_FOUND", "com.calnovio.AudioCacheUpdater.broadcast.SAVED"}) {
			filter.addAction(action);
		}
		// Records every matching broadcast in arrival order; waitFor counts matches in this list.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is sent with the headers, so exactly that many body bytes are written before
		// close.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so
		// queued local broadcasts are delivered; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent waitFor(String action, int count) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> received.stream().filter(i -> action.equals(i.getAction())).count() >= count);
		// Returns the count-th matching broadcast: for count 2 it skips the first match and
		// returns the second.
		return received.stream().filter(i -> action.equals(i.getAction())).skip(count - 1).findFirst().get();
	}

	private static AudioCacheService service() {
		// Created but not started; tests feed it commands through onStartCommand.
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static void start(AudioCacheService service, String action, String extra, String value) {
		// Uses flags 0 and start id 1 on every call.
		service.onStartCommand(new Intent("com.calnovio.AudioCache.action." + action).putExtra(extra, value), 0, 1);
	}

	private Intent next(Class<?> serviceClass) {
		// Takes the next service the code under test started, failing if it targets another class
		// or if none was started.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void runDownloader() {
		// Runs the download synchronously on the test thread with the intent the cache service
		// queued.
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
	}

	@Test
	public void downloadIsCachedAnsweredAgainAndDeleted() throws Exception {
		AudioCacheService service = service();
		String uri = base + "/track.mp3";
		start(service, "DOWNLOAD", FROM_URI, uri);
		runDownloader();
		String path = waitFor(AC + "DOWNLOADED", 1).getStringExtra("com.calnovio.extra.TO_PATH");
		assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(service.getCacheItem(uri).cached);
		assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);

		// A second request for a cached uri is answered from the cache with the same path and
		// starts no downloader.
		start(service, "DOWNLOAD", FROM_URI, uri);
		assertEquals(path, waitFor(AC + "ALREADY_IN_CACHE", 1).getStringExtra("com.calnovio.extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Corrupting the file and setting OVERWRITE forces a fresh download that restores the
		// served bytes.
		Files.write(new File(path).toPath(), new byte[] {0});
		service.onStartCommand(new Intent("com.calnovio.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri)
				.putExtra("com.calnovio.extra.OVERWRITE", true), 0, 1);
		runDownloader();
		waitFor(AC + "DOWNLOADED", 2);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

		start(service, "DELETE", FROM_URI, uri);
		assertEquals(path, waitFor(AC + "DELETED", 1).getStringExtra("com.calnovio.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void savedCacheIsKnownByANewServiceThatLoadsIt() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService first = controller.get();
		((ServiceBinder<CacheController>) first.onBind(new Intent())).getService().setCurrentFile("saved");
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
		assertEquals("saved", waitFor(LOADER + "FILE_NOT_FOUND", 1).getStringExtra("com.calnovio.extra.FILENAME"));
		String uri = base + "/track.mp3";
		start(first, "DOWNLOAD", FROM_URI, uri);
		runDownloader();
		waitFor(AC + "DOWNLOADED", 1);
		// The finished download queues a saver, then SAVE_CACHE queues another; each one answers
		// with SAVED.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
		waitFor(AC + "SAVED", 1);
		start(first, "SAVE_CACHE", "com.calnovio.extra.FILENAME", "saved");
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
		waitFor(AC + "SAVED", 2);
		controller.destroy();
		AudioCacheService.registerCache("saved", null);

		// A new service knows the uri only after the loader has read "saved" and setCurrentFile
		// selects that name.
		AudioCacheService second = service();
		start(second, "LOAD_CACHE", "com.calnovio.extra.FILENAME", "saved");
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
		waitFor(LOADER + "LOADED", 1);
		second.setCurrentFile("saved");
		assertTrue(second.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, second.getCacheItem(uri).status);
		// Removes the downloaded file so it does not outlive the test.
		new File(second.getItemPath(uri)).delete();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void downloadEndingAfterTheCurrentFileChangedUpdatesItsOwnFile() throws Exception {
		AudioCacheService service = service();
		CacheController controller = ((ServiceBinder<CacheController>) service.onBind(new Intent())).getService();
		controller.setCurrentFile("one");
		Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
		String uri = base + "/track.mp3";
		service.onStartCommand(new Intent("com.calnovio.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri)
				.putExtra("com.calnovio.extra.AUTOPLAY", true), 0, 1);
		// The download intent is held back while the current file switches to "two", which queues
		// a saver and then a loader; both are only checked, not run.
		Intent download = next(FileDownloader.class);
		controller.setCurrentFile("two");
		next(AudioCacheSaver.class);
		next(AudioCacheLoader.class);
		// Finishing the download after the switch queues an AudioCacheUpdater, whose broadcast
		// must carry the uri, the path and the AUTOPLAY flag.
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next(AudioCacheUpdater.class));
		Intent saved = waitFor("com.calnovio.AudioCacheUpdater.broadcast.SAVED", 1);
		String path = waitFor(AC + "DOWNLOADED", 1).getStringExtra("com.calnovio.extra.TO_PATH");
		assertEquals(uri, saved.getStringExtra("com.calnovio.extra.KEY"));
		assertEquals(path, saved.getStringExtra("com.calnovio.extra.PATH"));
		assertTrue(saved.getBooleanExtra("com.calnovio.extra.AUTOPLAY", false));
		// The entry is missing from the current file's cache but is present when "one" is loaded
		// from disk into a fresh map, with the downloaded path.
		assertFalse(controller.isCached(uri));
		AudioCacheMap one = new AudioCacheMap(2, null);
		AudioCacheLoader.load(app, "one", one);
		assertTrue(one.isCached(uri));
		assertEquals(path, one.getPath(uri));
		assertTrue(new File(path).delete());
	}

	@Test
	public void htmlMissingPathDirectoryTargetAndCancel() throws Exception {
		AudioCacheService service = service();
		// An HTML response is refused with an error naming its content type, and the item is
		// marked ERROR.
		start(service, "DOWNLOAD", FROM_URI, base + "/page");
		runDownloader();
		assertTrue(waitFor(AC + "ERROR", 1).getStringExtra("com.calnovio.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheStatus.ERROR, service.getCacheItem(base + "/page").status);

		// A FileDownloader intent without TO_PATH reports invalid parameters; this is the second
		// FileDownloader ERROR, the first having come from the HTML case.
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent().putExtra(FROM_URI, base + "/x"));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				waitFor(FD + "ERROR", 2).getStringExtra("com.calnovio.extra.ERROR_MESSAGE"));

		File directory = Files.createTempDirectory("audio").toFile();
		// When TO_PATH is a directory, the file is saved inside it under the uri's last segment.
		Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent().putExtra(FROM_URI, base + "/track.mp3")
				.putExtra("com.calnovio.extra.TO_PATH", directory.getPath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(directory, "track.mp3").toPath()));

		String uri = base + "/slow.mp3";
		start(service, "DOWNLOAD", FROM_URI, uri);
		// The test waits until the server has received the request before cancelling, so the
		// cancel meets a transfer in progress.
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
		assertTrue(requested.await(10, SECONDS));
		service.cancelDownload(uri);
		// cancelDownload starts another FileDownloader command; delivering it as start id 2 leaves
		// the service stopped by itself.
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		// Releasing the held reply lets the aborted transfer end; after the second CANCELLED
		// broadcast, the item is CANCELLED and its file is gone.
		release.countDown();
		waitFor(FD + "CANCELLED", 2);
		assertEquals(CacheStatus.CANCELLED, service.getCacheItem(uri).status);
		assertFalse(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void mapEvictsLeastRecentlyUsedMergesAndReportsStatusChanges() throws Exception {
		List<String> events = new ArrayList<>();
		// Capacity 2; the listener hears each evicted key with its path and a success flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add(key + " " + path + " " + success));
		File a = File.createTempFile("aaa", ".mp3"), b = File.createTempFile("bbb", ".mp3");
		map.setPath("a", a.getPath());
		map.setPath("b", b.getPath());
		// Reading a marks it recently used, so adding c evicts b rather than a.
		map.isCached("a");
		map.setPath("c", "");
		assertFalse(map.hasItem("b"));
		assertTrue(map.hasItem("a") && map.hasItem("c"));
		// The eviction event arrives asynchronously, so the test polls; b's file is deleted with
		// it.
		waitUntil(() -> !events.isEmpty());
		assertEquals(List.of("b " + b.getPath() + " true"), events);
		assertFalse(b.exists());
		assertTrue(a.delete());

		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setPath("a", "other");
		other.setCached("d", true);
		map = new AudioCacheMap(4, null);
		map.setPath("a", "mine");
		// Merging keeps this map's own path for a key both maps hold and adds keys only the other
		// has.
		map.merge(other);
		assertEquals("mine", map.getPath("a"));
		assertTrue(map.isCached("d"));

		events.clear();
		map.statusListener = (key, status) -> events.add(key + " " + status);
		// Only real status changes are reported: the repeated QUEUED is silent, while a new status
		// is heard whatever the progress.
		map.setStatus("a", CacheStatus.QUEUED);
		map.setProgressAndStatus("a", 5, CacheStatus.QUEUED);
		map.setProgressAndStatus("a", 9, CacheStatus.DOWNLOADING);
		assertEquals(List.of("a QUEUED", "a DOWNLOADING"), events);
	}
}

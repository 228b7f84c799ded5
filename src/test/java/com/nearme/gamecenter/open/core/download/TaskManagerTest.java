/*
 * Robolectric tests run the shared TaskManager singleton against a local JDK HttpServer that
 * serves an APK. HEAD reports its length, and each GET answers from the start offset in its
 * "bytes=N-" Range header. The listener records statuses and failures in events and progress in
 * downloaded and total, and the test thread polls those through waitFor. The tests cover resuming
 * after a dropped connection, a status queued before a cancel, and restarting a running download.
 * Each test builds its own server, and stopServer shuts it down afterwards.
 */
package com.nearme.gamecenter.open.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	private static final String PKG = "com.example.game";

	private HttpServer server;

	/**
	 * Written from download and looper callbacks while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private double downloaded;
	private double total;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadStoppedByTheNetworkGoesOnFromItsTaskFile() throws Exception {
		final byte[] apk = new byte[200000];
		new Random(3).nextBytes(apk);
		final List<String> ranges = new CopyOnWriteArrayList<String>();
		// a file server that drops the first transfer after a quarter of the file
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// GET handling parses the start offset from "bytes=N-" and answers 206 with the remaining
		// length; only the very first GET is cut off after 50000 of the 200000 bytes by throwing,
		// which drops the connection mid-body.
		server.createContext("/games/game.apk", exchange -> {
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(apk.length));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			exchange.sendResponseHeaders(206, apk.length - from);
			OutputStream out = exchange.getResponseBody();
			if (ranges.size() == 1) {
				out.write(apk, 0, 50000);
				out.flush();
				throw new IOException("connection dropped");
			}
			out.write(apk, from, apk.length - from);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/games/game.apk";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final TaskManager manager = TaskManager.getInstance();
		manager.registerListener(new TaskManager.DownloadListener() {
			@Override
			public void onFailure(String packname, Exception ex) {
				events.add("failure");
				// The listener cancels on failure; the later checks show the task file still holds
				// the progress after this cancel.
				manager.cancelTask(packname);
			}

			@Override
			public void onStatusChanged(String packname, int status) {
				events.add(packname + " " + status);
			}

			@Override
			public void onUpdateProgress(String packname, double addSize, double downloadedSize, double totalSize) {
				downloaded = downloadedSize;
				total = totalSize;
			}
		});

		manager.startTask(url, PKG);
		waitFor(() -> events.contains("failure"));
		assertEquals(50000, downloaded, 0);
		assertFalse(manager.isDownloading(PKG));
		// 50000 of 200000 bytes is 25, the percentage read back from the task file.
		assertEquals(Integer.valueOf(25), manager.checkTaskFile(new File(TaskManager.DOWNLOAD_PATH)).get(PKG));
		assertFalse(manager.hasDownloadedPackageByFile(PKG, url));

		// The second start resumes from the saved offset, hence the Range "bytes=50000-199999".
		// The finished file must equal the APK byte for byte, and no task file may remain.
		manager.startTask(url, PKG);
		waitFor(() -> events.contains(PKG + " " + DownloadConstants.DOWNLOAD_STATUS_FINISHED));
		assertEquals("bytes=50000-199999", ranges.get(1));
		assertEquals(apk.length, downloaded, 0);
		assertEquals(apk.length, total, 0);
		File saved = new File(TaskManager.DOWNLOAD_PATH, "game.apk");
		assertEquals(saved.getPath(), manager.getDownloadedFileUrl(PKG));
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertTrue(manager.checkTaskFile(new File(TaskManager.DOWNLOAD_PATH)).isEmpty());
		assertTrue(manager.hasDownloadedPackageByFile(PKG, url));
	}

	/**
	 * Polls for up to 20 s, idling the main looper each round so posted listener callbacks run,
	 * with a 10 ms sleep between checks.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@Test
	public void statusQueuedWhenItsTaskIsCancelledStillReachesTheListeners() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		startSlowDownload("cancelled", new byte[200000], new CopyOnWriteArrayList<String>(), gate);
		// The pause and cancel come while the server holds back the rest of the file; idling
		// afterwards must still deliver the PAUSED status queued before the cancel.
		TaskManager.getInstance().pauseTask("com.example.cancelled");
		TaskManager.getInstance().cancelTask("com.example.cancelled");
		ShadowLooper.idleMainLooper();
		// Releases the blocked server thread; the leftover task file is then deleted so it cannot
		// affect later tests sharing DOWNLOAD_PATH.
		gate.countDown();
		assertTrue(events.contains("com.example.cancelled " + DownloadConstants.DOWNLOAD_STATUS_PAUSED));
		new File(TaskManager.DOWNLOAD_PATH, "cancelled.apk.r_task").delete();
	}

	@Test
	public void startingARunningDownloadAgainCancelsTheRunningTask() throws Exception {
		byte[] apk = new byte[200000];
		new Random(5).nextBytes(apk);
		List<String> ranges = new CopyOnWriteArrayList<String>();
		CountDownLatch gate = new CountDownLatch(1);
		String url = startSlowDownload("again", apk, ranges, gate);
		// The second startTask comes while the first transfer is blocked on the gate; waiting for
		// a second Range request proves a new transfer began.
		TaskManager.getInstance().startTask(url, "com.example.again");
		waitFor(() -> ranges.size() == 2);
		gate.countDown();
		waitFor(() -> events.contains("com.example.again " + DownloadConstants.DOWNLOAD_STATUS_FINISHED));
		// the old task, left running, would end a moment later and fail to rename its finished file
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertFalse(events.contains("failure"));
		assertArrayEquals(apk, Files.readAllBytes(new File(TaskManager.DOWNLOAD_PATH, "again.apk").toPath()));
	}

	/** Starts the download of name.apk from a server whose GETs send 50000 bytes, then the rest once gate opens. */
	private String startSlowDownload(String name, byte[] apk, List<String> ranges, CountDownLatch gate) throws Exception {
		// A cached pool lets a second GET be served while the first handler is blocked on the
		// gate; the default executor runs handlers on a single thread.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/games/" + name + ".apk", exchange -> {
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(apk.length));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
			exchange.sendResponseHeaders(206, apk.length - from);
			OutputStream out = exchange.getResponseBody();
			out.write(apk, from, 50000);
			out.flush();
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			out.write(apk, from + 50000, apk.length - from - 50000);
			exchange.close();
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TaskManager.getInstance().registerListener(new TaskManager.DownloadListener() {
			public void onFailure(String packname, Exception ex) {
				events.add("failure");
			}

			public void onStatusChanged(String packname, int status) {
				events.add(packname + " " + status);
			}

			public void onUpdateProgress(String packname, double addSize, double downloadedSize, double totalSize) {
				downloaded = downloadedSize;
			}
		});
		String url = "http://localhost:" + server.getAddress().getPort() + "/games/" + name + ".apk";
		TaskManager.getInstance().startTask(url, "com.example." + name);
		// Exactly 50000 means the first chunk has arrived and the transfer is now blocked on the
		// gate.
		waitFor(() -> downloaded == 50000);
		return url;
	}
}

package com.nearme.gamecenter.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Test
	public void secondGameWaitsForTheFirstThenOpensInTheInstaller() throws Exception {
		final byte[] apk = "not really an apk, but bytes to fetch".getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(apk.length));
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(apk);
			}
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		DownloadInfo first = new DownloadInfo("com.example.first", base + "first.apk", "", "First", 1, 1);
		DownloadInfo second = new DownloadInfo("com.example.second", base + "second.apk", "", "Second", 1, 2);
		final List<String> events = new CopyOnWriteArrayList<String>();
		SimpleDownloadManager manager = SimpleDownloadManager.getInstance(RuntimeEnvironment.getApplication());
		manager.registerListener(new DownloadInterface() {
			public void onUpdateProgress(String pkg, double speed, double percent, double size) {
			}

			public void onFailure(String pkg, Exception e) {
				events.add(pkg + " failed");
			}

			public void onStatusChanged(String pkg, int status) {
				events.add(pkg + " " + DownloadManager.DownloadStatus.values()[status]);
			}

			public void onStatusCountChanged(int count) {
			}
		});

		manager.downloadOperation(first, DownloadManager.DownloadStatus.DOWNLOAD_STATUS_FAILED);
		manager.downloadOperation(second, DownloadManager.DownloadStatus.DOWNLOAD_STATUS_FAILED);
		assertEquals(2, manager.getCurrentDownloadingNumber());
		assertEquals(DownloadManager.DownloadStatus.DOWNLOAD_STATUS_PREPARE, second.currentDownloadStatus);
		assertTrue(manager.isDownloading("com.example.second"));
		long end = System.currentTimeMillis() + 20000;
		while (!events.contains("com.example.second DOWNLOAD_STATUS_FINISHED")) {
			assertTrue("timed out: " + events, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		server.stop(0);
		assertEquals("com.example.first DOWNLOAD_STATUS_FINISHED", events.get(events.indexOf("com.example.second DOWNLOAD_STATUS_STARTED") - 1));
		assertEquals(0, manager.getCurrentDownloadingNumber());
		assertEquals(100, first.percent);
		File file = manager.getFinishedFile("com.example.first");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

		manager.downloadOperation(first, first.currentDownloadStatus);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}

package com.nearme.gamecenter.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.nearme.standin.AccountServer;

import java.lang.reflect.Field;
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
		AccountServer server = AccountServer.start();
		server.page("/first.apk", "first game".getBytes("UTF-8"));
		server.page("/second.apk", "second game".getBytes("UTF-8"));
		DownloadInfo first = new DownloadInfo("com.example.first", server.url() + "first.apk", "", "First", 1, 1);
		DownloadInfo second = new DownloadInfo("com.example.second", server.url() + "second.apk", "", "Second", 1, 2);
		final List<String> events = new CopyOnWriteArrayList<String>();
		// a manager made by an earlier test holds that test's application
		Field instance = SimpleDownloadManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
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
		server.stop();
		assertEquals("com.example.first DOWNLOAD_STATUS_FINISHED", events.get(events.indexOf("com.example.second DOWNLOAD_STATUS_STARTED") - 1));
		assertEquals(0, manager.getCurrentDownloadingNumber());

		manager.downloadOperation(first, first.currentDownloadStatus);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.fromFile(manager.getFinishedFile("com.example.first")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}

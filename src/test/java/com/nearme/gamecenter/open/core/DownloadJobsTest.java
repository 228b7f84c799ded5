/*
 * Runs game package downloads requested by web pages through the JavaScript bridge named "android"
 * in WebActivity and ActiveDetailActivity, with the packages served by AccountServer and fetched
 * by TaskManager. Tests call the bridge's downloadGame directly, check its answer strings, collect
 * the installer intents the screen starts, and compare the saved files under
 * TaskManager.DOWNLOAD_PATH with the served bytes. Downloads run one at a time: a request made
 * while one runs is answered DOWNLOADING with a toast and started later. A download that fails
 * does not stop the ones queued after it.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.core.download.TaskManager;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.webview.NMActionHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Game downloads from web pages, from the stand-in server. */
public class DownloadJobsTest extends SdkTestSupport {

	private byte[] apk(String name, int size) {
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes the bytes repeatable; they are served under /games/
		// at the given name.
		new Random(size).nextBytes(bytes);
		server.page("/games/" + name, bytes);
		return bytes;
	}

	@Test
	public void pageDownloadsGamesOneAtATimeAndOpensTheInstaller() throws Exception {
		// At 1 MiB the first package is still downloading when the second is requested.
		byte[] first = apk("web-first.apk", 1 << 20);
		byte[] second = apk("web-second.apk", 5000);
		final double[] progress = new double[2];
		// Keeps the last downloaded and total sizes reported for the first package only.
		TaskManager.DownloadListener watch = new TaskManager.DownloadListener() {
			public void onFailure(String packname, Exception ex) {
			}

			public void onStatusChanged(String packname, int status) {
			}

			public void onUpdateProgress(String packname, double addSize, double downloadedSize, double totalSize) {
				if (packname.equals("com.example.webfirst")) {
					progress[0] = downloadedSize;
					progress[1] = totalSize;
				}
			}
		};
		TaskManager.getInstance().registerListener(watch);
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class,
				new Intent(game, WebActivity.class).putExtra("url", server.url() + "games")).setup();
		WebActivity screen = c.get();
		Object bridge = shadowOf((WebView) screen.findViewById(id("nmgc_webview"))).getJavascriptInterface("android");
		// The bridge is reached by reflection, and setAccessible lets invoke work whatever the
		// bridge class's access.
		Method download = bridge.getClass().getMethod("downloadGame", String.class, String.class, String.class, String.class, String.class, String.class);
		download.setAccessible(true);

		assertEquals("SUCCESS", download.invoke(bridge, server.url() + "games/web-first.apk", "com.example.webfirst", "1", "First", "1", ""));
		// Waiting until the first package is downloading makes the second request meet a busy
		// TaskManager.
		waitFor(() -> TaskManager.getInstance().isDownloading("com.example.webfirst"));
		assertEquals("DOWNLOADING", download.invoke(bridge, server.url() + "games/web-second.apk", "com.example.websecond", "1", "Second", "2", ""));
		assertEquals(screen.getString(GetResource.getStringResource("nmgc_notify_download_next"), "Second"), ShadowToast.getTextOfLatestToast());
		List<Intent> installs = new ArrayList<Intent>();
		// Each poll takes the next started activity off the queue, so the intents are kept until
		// both installs have been seen.
		waitFor(() -> {
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				installs.add(next);
			}
			return installs.size() == 2;
		});
		// The screen is destroyed and the listener removed before the file checks.
		c.destroy();
		TaskManager.getInstance().removeListener(watch);

		File firstFile = new File(TaskManager.DOWNLOAD_PATH, "web-first.apk");
		assertEquals(Uri.fromFile(firstFile), installs.get(0).getData());
		assertEquals("application/vnd.android.package-archive", installs.get(0).getType());
		assertArrayEquals(first, Files.readAllBytes(firstFile.toPath()));
		// The last progress report for the first package covers its whole length.
		assertEquals(first.length, progress[0], 0);
		assertEquals(first.length, progress[1], 0);
		File secondFile = new File(TaskManager.DOWNLOAD_PATH, "web-second.apk");
		assertEquals(Uri.fromFile(secondFile), installs.get(1).getData());
		assertArrayEquals(second, Files.readAllBytes(secondFile.toPath()));
	}

	@Test
	public void activityPageDownloadsItsGameThroughTheBridge() throws Exception {
		logInG2("dl2");
		byte[] apk = apk("act-game.apk", 1 << 20);
		String url = server.url() + "games/act-game.apk";
		// The server's game entry lets the detail screen show this package's name and download
		// state.
		server.games.put(new JSONObject().put("packageName", "com.example.actgame").put("name", "Act").put("id", 7)
				.put("downloadUrl", url).put("size", apk.length));
		ActiveDetailActivity detail = Robolectric.buildActivity(ActiveDetailActivity.class, new Intent(game, ActiveDetailActivity.class)
				.putExtra("packageName", "com.example.actgame").putExtra("url", server.url() + "act")).setup().get();
		TextView status = (TextView) detail.findViewById(id("game_download_status_text"));
		// The game's name being shown means the detail screen has loaded its game info.
		waitFor(() -> "Act".equals(((TextView) detail.findViewById(id("game_info_name"))).getText().toString()));
		NMActionHandler bridge = (NMActionHandler) shadowOf((WebView) detail.findViewById(id("activity_active_webview")))
				.getJavascriptInterface("android");

		assertEquals("SUCCESS", bridge.downloadGame(url, "com.example.actgame", "1", "Act", "7", ""));
		// The same package asked again while it runs answers DOWNLOADING.
		assertEquals("DOWNLOADING", bridge.downloadGame(url, "com.example.actgame", "1", "Act", "7", ""));
		waitFor(() -> detail.getString(GetResource.getStringResource("game_download_status_install")).equals(status.getText().toString()));
		// Once the status reads install, a further request answers OPEN_INSTALL and starts the
		// installer for the saved file.
		assertEquals("OPEN_INSTALL", bridge.downloadGame(url, "com.example.actgame", "1", "Act", "7", ""));
		File file = new File(TaskManager.DOWNLOAD_PATH, "act-game.apk");
		assertEquals(Uri.fromFile(file), shadowOf(detail).getNextStartedActivity().getData());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aFailedPageDownloadStartsTheNextInTheQueue() throws Exception {
		apk("q-first.apk", 1 << 20);
		apk("q-last.apk", 5000);
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class,
				new Intent(game, WebActivity.class).putExtra("url", server.url() + "games")).setup();
		Object bridge = shadowOf((WebView) c.get().findViewById(id("nmgc_webview"))).getJavascriptInterface("android");
		Method download = bridge.getClass().getMethod("downloadGame", String.class, String.class, String.class, String.class, String.class, String.class);
		download.setAccessible(true);
		download.invoke(bridge, server.url() + "games/q-first.apk", "com.example.qfirst", "1", "First", "1", "");
		waitFor(() -> TaskManager.getInstance().isDownloading("com.example.qfirst"));
		// This request points at port 1 on localhost and is expected to fail, after which the
		// queued q-last must still run.
		download.invoke(bridge, "http://localhost:1/q-gone.apk", "com.example.qgone", "1", "Gone", "2", "");
		download.invoke(bridge, server.url() + "games/q-last.apk", "com.example.qlast", "1", "Last", "3", "");
		// Intents are taken off until one installs q-last.apk.
		waitFor(() -> {
			Intent next = shadowOf(c.get()).getNextStartedActivity();
			return next != null && next.getData().getPath().endsWith("q-last.apk");
		});
		c.destroy();
	}
}

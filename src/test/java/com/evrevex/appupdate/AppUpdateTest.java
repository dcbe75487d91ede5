/*
 * Robolectric tests drive an update from check to install. checkForUpdate compares a given or
 * server-reported version with the installed package and starts AppUpdateService with url,
 * package, MD5 and name extras. The service saves the APK to external storage and then either
 * prompts through AppUpdateAlertActivity or, for a system app, installs through pm, and the
 * prompt's OK button opens the package installer. The helpers register fake packages, write a
 * temporary APK and wait for the asynchronous check before each assertion.
 */
package com.evrevex.appupdate;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	static final String PACKAGE = "com.example.game";
	static final byte[] APK = "hello".getBytes();
	/**
	 * The digest the tests expect for APK; the update server computes the same value from the
	 * file.
	 */
	static final String APK_MD5 = "5d41402abc4b2a76b9719d911017c592";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests expect the service to save the APK here, as appupdate/<package>.apk under external
	 * storage.
	 */
	final File downloaded = new File(Environment.getExternalStorageDirectory(), "appupdate/" + PACKAGE + ".apk");

	/**
	 * Registers a fake installed package; with FLAG_SYSTEM in flags, Util.isPackageSystemApp
	 * reports it as a system app.
	 */
	void install(String packageName, String versionName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Waits for AppUpdate's AsyncTasks, which run one after another, then runs what they posted to the main thread. */
	static void finishBackgroundWork() throws Exception {
		// SERIAL_EXECUTOR runs tasks in order, so this empty task completes only after every task
		// queued before it.
		FutureTask<Void> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(30, SECONDS);
		// Idling the main looper runs the results the tasks posted, and that is where the service
		// gets started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File apk() throws Exception {
		File apk = File.createTempFile("update", ".apk");
		Files.write(apk.toPath(), APK);
		return apk;
	}

	Intent check(float version, String md5) throws Exception {
		// Gives the version and MD5 up front; the temp file's file: URI then comes back as the
		// service's url extra.
		new AppUpdate(app, apk().toURI().toString(), PACKAGE, version, md5, "Game").checkForUpdate();
		finishBackgroundWork();
		// Null when the check started no service.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs AppUpdateService on the intent and returns the activity that its receiver starts. */
	Intent download(Intent serviceIntent) throws Exception {
		Robolectric.buildIntentService(AppUpdateService.class, serviceIntent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void checkStartsServiceOnlyForNewerVersionOfInstalledPackage() throws Exception {
		// With no package installed, nothing is started.
		assertNull(check(2.0f, APK_MD5));
		install(PACKAGE, "1.5", 0);
		Intent service = check(2.0f, APK_MD5);
		assertEquals(new ComponentName(app, AppUpdateService.class), service.getComponent());
		assertNotNull(app.getPackageManager().resolveService(service, 0));
		assertTrue(service.getStringExtra("appupdate.extra.url").startsWith("file:"));
		assertEquals(PACKAGE, service.getStringExtra("appupdate.extra.packagename"));
		assertEquals(APK_MD5, service.getStringExtra("appupdate.extra.md5"));
		assertEquals("Game", service.getStringExtra("appupdate.app.name"));

		// An equal version is not newer, so nothing starts.
		assertNull(check(1.5f, APK_MD5));
		install(PACKAGE, "1.10", 0);
		// Versions compare as numbers: 1.10 is above 1.9, so there is no update.
		assertNull(check(1.9f, APK_MD5));
		install(PACKAGE, "1.9.1", 0);
		// 2.0 is above 1.9.1 because 2 > 1 at the first part.
		assertNotNull(check(2.0f, APK_MD5));
		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, AppUpdateService.class);
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Once AppUpdateService is reported as running, a further check starts nothing.
		shadowOf(activityManager).setServices(Collections.singletonList(running));
		assertNull(check(2.0f, APK_MD5));
	}

	@Test
	public void checkThroughUpdateServer() throws Exception {
		install(PACKAGE, "1.5", 0);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		File apk = apk();
		int port;
		// Port 0 picks a free port; the socket is closed again so the server process can bind to
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs UpdateServer.java as a single-file program on the current JDK, with the port, APK
		// path, package and version 2.0 as arguments.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				String.valueOf(port), apk.getPath(), PACKAGE, "2.0").start();
		try {
			BufferedReader requests = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// The first line is the startup banner, so reading it waits until the server is
			// listening.
			requests.readLine();
			// Without a version or MD5, this constructor goes to the given URL for them.
			new AppUpdate(app, "http://127.0.0.1:" + port + "/update", PACKAGE, "Game").checkForUpdate();
			finishBackgroundWork();
			Intent service = shadowOf(app).getNextStartedService();
			// The server builds apkurl from the Host header, so it points back to the same port.
			assertEquals("http://127.0.0.1:" + port + "/" + apk.getName(), service.getStringExtra("appupdate.extra.url"));
			assertEquals(PACKAGE, service.getStringExtra("appupdate.extra.packagename"));
			assertEquals(APK_MD5, service.getStringExtra("appupdate.extra.md5"));
			// The server prints each metadata request, so this line is the query AppUpdate sent.
			String request = requests.readLine();
			assertTrue(request, request.matches("GET /update\\?user_id=device-1&model=[^&]+&country_code=\\w+"));
		} finally {
			// Destroying the process in finally stops the server even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void downloadSavesApkAndPrompts() throws Exception {
		install(PACKAGE, "1.5", 0);
		Intent prompt = download(check(2.0f, APK_MD5));
		assertArrayEquals(APK, Files.readAllBytes(downloaded.toPath()));
		assertEquals(new ComponentName(app, AppUpdateAlertActivity.class), prompt.getComponent());
		assertNotNull(app.getPackageManager().resolveActivity(prompt, 0));
		assertEquals(downloaded.getAbsolutePath(), prompt.getStringExtra("appupdate.apk.path"));
		assertEquals("Game", prompt.getStringExtra("appupdate.app.name"));
	}

	@Test
	public void downloadWithoutNetworkWritesNothing() throws Exception {
		install(PACKAGE, "1.5", 0);
		Intent service = check(2.0f, APK_MD5);
		// No active network makes Util.isNetworkAvailable false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(download(service));
		assertFalse(downloaded.exists());
	}

	@Test
	public void md5MismatchStopsInstall() throws Exception {
		install(PACKAGE, "1.5", 0);
		// An MD5 that does not match the downloaded bytes means no prompt is started.
		assertNull(download(check(2.0f, "0123456789abcdef0123456789abcdef")));
	}

	@Test
	public void systemAppInstallsSilentlyThroughPm() throws Exception {
		// Marking the app under test as a system app sends the service down the pm path.
		install(app.getPackageName(), "1.0", ApplicationInfo.FLAG_SYSTEM);
		install(PACKAGE, "1.5", 0);
		File installed = new File(System.getenv("PM_INSTALL_DIR"), PACKAGE + ".apk");
		// Deleting any earlier copy means only this run's install can make the assertion pass.
		installed.delete();
		// The pm path shows no prompt; its install finishes in a background task, which the next
		// call waits for.
		assertNull(download(check(2.0f, APK_MD5)));
		finishBackgroundWork();
		assertArrayEquals(APK, Files.readAllBytes(installed.toPath()));
	}

	@Test
	public void promptOkStartsInstaller() throws Exception {
		install(PACKAGE, "1.5", 0);
		AppUpdateAlertActivity prompt = Robolectric.buildActivity(AppUpdateAlertActivity.class, download(check(2.0f, APK_MD5))).setup().get();
		// The first child of the content view is the dialog layout: child 0 is the message and
		// child 1 the OK button.
		ViewGroup layout = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("A new Update to Game is available. Press OK to update.", ((TextView) layout.getChildAt(0)).getText().toString());
		layout.getChildAt(1).performClick();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(downloaded), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// After starting the installer, the prompt activity finishes itself.
		assertTrue(prompt.isFinishing());
	}
}

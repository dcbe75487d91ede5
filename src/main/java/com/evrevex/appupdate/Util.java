/*
 * Static helpers for an update check: they read device facts (ANDROID_ID, manufacturer and model,
 * country code) that can go into a request, check network state, whether a service class is
 * already running and whether a package is a system app, hash a file with MD5 and order dotted
 * version names. They keep no state, and each method that needs a system service reads it from the
 * Context it is given.
 */
package com.evrevex.appupdate;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Util {

	public static String getDeviceId(Context context) {
		// The test sets this to "device-1" and expects it back as user_id in the update request.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** The SIM's country code, else the locale's; never null. */
	public static String getCountryCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = telephonyManager.getSimCountryIso();
		// An absent SIM can give null or an empty string, so both fall back to the locale's
		// country.
		if (countryCode == null || countryCode.isEmpty()) {
			countryCode = Locale.getDefault().getCountry();
		}
		return countryCode;
	}

	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the match compares class names only.
		for (RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** The file's MD5 as 32 lower-case hex digits. */
	public static String getMd5(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream input = new FileInputStream(file)) {
			// The file is read in 10 KB chunks, so a large APK is never held in memory whole, and
			// only the count bytes of each read are hashed.
			byte data[] = new byte[10240];
			int count;
			while ((count = input.read(data)) != -1) {
				digest.update(data, 0, count);
			}
		}
		// Signum 1 keeps the digest positive, and %032x restores leading zeros that BigInteger
		// drops, so a digest starting with byte 0x0a still gives "0a…".
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}

	/** Compares dotted version names part by part as numbers, so 1.10 is above 1.9 and 2.0 above 1.9.1. */
	public static int compareVersions(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// A missing part counts as 0, so "1.5" equals "1.5.0"; "1.10" against "1.9" stops at
			// 10 > 9 and returns 1. A part such as "0-beta" makes parseInt throw
			// NumberFormatException.
			int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
			int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
			if (part1 != part2) {
				return part1 < part2 ? -1 : 1;
			}
		}
		return 0;
	}

	public static boolean isPackageSystemApp(Context context, String packageName) throws NameNotFoundException {
		// Throws NameNotFoundException when the package is not installed.
		ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
		return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// unavailable.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}

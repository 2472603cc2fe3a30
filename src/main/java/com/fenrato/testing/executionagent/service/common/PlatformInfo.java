/*
 * Builds a JSON description of the device it runs on. getPlatformInfo fills a fixed set of keys
 * from the secure Android ID and the Build fields. It uses deviceIsEmulator to choose between a
 * generic emulator label and the manufacturer and model.
 */
package com.fenrato.testing.executionagent.service.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformInfo {

	public static final String TAG = "PlatformInfo";

	/**
	 * Key names shared by anyone who reads or writes the object returned by getPlatformInfo.
	 */
	public static final String kPlatformKey = "platformKey";
	public static final String kName        = "name";
	public static final String kPlatform    = "platform";
	public static final String kSystem      = "system";
	public static final String kSystemVersion = "systemVersion";
	public static final String kBrowser       = "browser";

	public static JSONObject getPlatformInfo(Context context) {

		JSONObject platformObject = new JSONObject();
		// The Android ID serves as the device's name; if it is null, org.json's put leaves the
		// name key out.
		String     uuid           = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// On a real device this gives the manufacturer, a space and the model, for example a
		// manufacturer "Acme" and model "X1" give "Acme X1".
		String     platform       = deviceIsEmulator() ? "Android Emulator" : Build.MANUFACTURER + " " + Build.MODEL;

		try {
			platformObject.put(kPlatformKey,   "android");
			platformObject.put(kName,			   uuid);
			platformObject.put(kPlatform,      platform);
			platformObject.put(kSystem,        "Android (" + Build.BRAND + ")");
			platformObject.put(kSystemVersion, Build.VERSION.RELEASE);
			// The browser entry is a fixed nested object with an empty version, parsed from a
			// literal inside the same try block.
			platformObject.put(kBrowser,       new JSONObject("{\"name\":\"Chrome\",\"version\":\"\"}"));
		} catch (JSONException e) {
			// On failure the object is still returned, holding only the keys put before the
			// exception.
			Log.d(TAG, "An exception occurred while creating platformInfo.", e);
		}
		
		return platformObject;
	}

	// Returns true if the current running device is an emulator.
	public static boolean deviceIsEmulator() {

		// Conditions are OR'd for understandability; no need to repeatedly check manufacturer.
		if (false == "unknown".equals(Build.MANUFACTURER)) return false;

		// This is reached only when MANUFACTURER is exactly "unknown", for example with MODEL
		// "sdk" the result is true. The null check comes first, so the later startsWith calls
		// never see a null MODEL.
		return Build.MODEL == null ||
				Build.MODEL.startsWith("Android SDK") ||
				(Build.MODEL.startsWith("Full Android") && Build.MODEL.endsWith("Emulator")) ||
				"sdk".equals(Build.MODEL) ||
				Build.FINGERPRINT.startsWith("generic");
	}
}

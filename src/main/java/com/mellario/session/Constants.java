package com.mellario.session;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Device and client settings sent with the requests; init fills them at start.
 */
public final class Constants {

	public static Context appContext;

	public static String deviceId;
	public static String imsi;
	public static String carrier;
	public static String country;
	public static String manufacturer;
	public static String model;
	public static String MODEL;
	public static int osVersion;
	public static int sdkVersion;
	public static int language;
	public static int screenWidth;
	public static int screenHeight;
	public static int dpi;
	public static int dropDownWidth;

	public static String channelId;
	public static byte signature;
	public static int productId;
	public static int productType;
	public static int USER_ID;
	public static String updateServer;
	public static String downloadParam;

	/**
	 * The config text is the asset mellario_a, or null; it is not read here, so the fields it
	 * would set keep their defaults.
	 */
	public static void init(Context context, String config) {
		appContext = context;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// From here on, all dip conversions use this app's metrics instead of the system's.
		Density.metrics = metrics;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		dpi = metrics.densityDpi;
		// Drop-downs span the full screen width.
		dropDownWidth = metrics.widthPixels;
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		MODEL = Build.MODEL;
		osVersion = Build.VERSION.SDK_INT;
		// Both fields hold the same SDK_INT value.
		sdkVersion = Build.VERSION.SDK_INT;
		country = Locale.getDefault().getCountry();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = tm.getNetworkOperatorName();
		// If getDeviceId throws, imsi is not read either.
		try {
			deviceId = tm.getDeviceId();
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			// READ_PHONE_STATE is not granted: both stay null and are left out of the request.
		}
	}
}

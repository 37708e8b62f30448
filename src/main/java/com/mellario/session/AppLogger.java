package com.mellario.session;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Static helpers for logging, text bytes, storage space, icons and app launch.
 */
public class AppLogger {

	private static final String TAG = "AppLogger";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static byte[] encode(String s) {
		return StringEncoder.encode(s);
	}

	public static byte[] toBytes(String s) {
		return StringEncoder.encode(s);
	}

	/**
	 * Closes the stream; null and close errors are ignored.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private static long freeBytes(File dir) {
		StatFs stat = new StatFs(dir.getPath());
		// The cast comes before the multiplication: 2,000,000 blocks of 4096 bytes is about 8.2e9,
		// more than an int holds.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/**
	 * True when external storage is mounted and has the bytes free; 0 asks only whether it is
	 * usable.
	 */
	public static boolean hasFreeSpace(long bytes) {
		return hasSdcardSpace(bytes);
	}

	public static boolean hasSdcardSpace(long bytes) {
		// When storage is unmounted, the check stops here, so StatFs is never built for it.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& freeBytes(Environment.getExternalStorageDirectory()) >= bytes;
	}

	/**
	 * Free space of the internal data partition.
	 */
	public static boolean hasPhoneSpace(long bytes) {
		return freeBytes(Environment.getDataDirectory()) >= bytes;
	}

	/**
	 * The download area on external storage, or null when it is not mounted.
	 */
	public static File getCacheRoot() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		// FileCache's storage mode 1 builds its directories under this folder.
		return new File(Environment.getExternalStorageDirectory(), "mopo");
	}

	/**
	 * Icon of an installed package, or null.
	 */
	public static Bitmap getAppIcon(PackageManager pm, String packageName) {
		try {
			Drawable icon = pm.getApplicationIcon(packageName);
			// A drawable of any other type also gives null.
			return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Icon of an apk file, or null when the file is no package.
	 */
	public static Drawable getIconDrawable(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
		if (info == null) {
			return null;
		}
		ApplicationInfo appInfo = info.applicationInfo;
		// The archive info carries no source path; both are set so loadIcon reads the icon from
		// the apk file.
		appInfo.sourceDir = apkPath;
		appInfo.publicSourceDir = apkPath;
		return appInfo.loadIcon(pm);
	}

	/**
	 * Resources of an apk file that is not installed.
	 */
	public static Resources getApkResources(Context context, String apkPath) throws Exception {
		// addAssetPath is not public API, so it is reached by reflection; any failure reaches the
		// caller as an Exception.
		AssetManager assets = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkPath);
		Resources res = context.getResources();
		// This app's metrics and configuration are used, so the apk's resources resolve for this
		// device.
		return new Resources(assets, res.getDisplayMetrics(), res.getConfiguration());
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getThemeColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// Black when the theme does not set the attribute.
		int color = a.getColor(0, Color.BLACK);
		// Recycled only after the colour has been read out.
		a.recycle();
		return color;
	}

	/**
	 * Starts the installed package through its launch intent.
	 */
	public static void openApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package without a launch activity gives null, and nothing is started.
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	public static void launchApp(Context context, String packageName) {
		openApp(context, packageName);
	}
}

/*
 * Sends download analytics to the server path given by getUrlPath. Each report builds a JSON
 * payload from the task and from its listener, a model DownloadTask carrying status, incomingRoad
 * and remark. The payload is wrapped in a packet and sent through a shared instance. A report is
 * skipped without notice when the task has no listener, the JSON fails to build or no packet is
 * created.
 */
package com.mellario.appmanager.report;

import android.content.Context;
import android.text.TextUtils;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.util.AppActions;
import com.mellario.session.PacketSender;
import com.mellario.session.PacketWriter;
import com.mellario.task.DownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataReporter extends PacketSender
{
	/**
	 * Built once, with AppManagerApplication.instance as read at class load, and shared by both
	 * report methods.
	 */
	private static final DataReporter instance = new DataReporter(AppManagerApplication.instance);

	private DataReporter(final Context context)
	{
		super(context);
	}

	public static DataReporter newInstance()
	{
		return new DataReporter(AppManagerApplication.instance);
	}

	/**
	 * Keys with a non-positive id or version, or an empty package name, remark or app name, are left
	 * out; appSource, incomingRoad and status are always written.
	 */
	private static JSONObject buildJson(final int incomingRoad, final String remark, final int status,
			final String packageName, final int appId, final int versionCode, final String appName,
			final int appSource) {
		JSONObject jsonObject = new JSONObject();
		try {
			// Example: appId 0, versionCode 5 and an empty package name yield only appVer plus
			// appSource, incomingRoad and status, along with appName or remark if non-empty.
			if (appId > 0) {
				jsonObject.put("appId", appId);
			}
			if (versionCode > 0) {
				jsonObject.put("appVer", versionCode);
			}
			if (!TextUtils.isEmpty(packageName)) {
				jsonObject.put("appPkg", packageName);
			}
			// The check strips braces from appName, but the value stored is appName as passed in.
			if (!TextUtils.isEmpty(AppActions.stripBraces(appName))) {
				jsonObject.put("appName", appName);
			}
			jsonObject.put("appSource", appSource);
			if (!TextUtils.isEmpty(remark)) {
				jsonObject.put("remark", remark);
			}
			jsonObject.put("incomingRoad", incomingRoad);
			jsonObject.put("status", status);
		} catch (JSONException e2) {
			e2.printStackTrace();
			// A null result tells the callers to skip sending.
			jsonObject = null;
		}
		return jsonObject;
	}

	public static void reportInstall(final DownloadTask task) {
		final com.mellario.appmanager.model.DownloadTask taskListener = (com.mellario.appmanager.model.DownloadTask)task.getListener();
		if (taskListener != null) {
			// task.id is sent as appId, and the app name is brace-stripped before buildJson checks
			// it again.
			final JSONObject jsonObject = buildJson(taskListener.incomingRoad, taskListener.remark, taskListener.status, task.packageName, task.id, task.versionCode, AppActions.stripBraces(task.appName), task.appSource);
			if (jsonObject != null) {
				// Packet type 720 marks an install; reportStateChange uses 721.
				final PacketWriter packetWriter = instance.createPacket(720, jsonObject);
				if (packetWriter != null) {
					instance.send(packetWriter);
				}
			}
		}
	}

	public static void reportStateChange(final DownloadTask task) {
		final com.mellario.appmanager.model.DownloadTask taskListener = (com.mellario.appmanager.model.DownloadTask)task.getListener();
		if (taskListener != null) {
			final JSONObject jsonObject = buildJson(taskListener.incomingRoad, taskListener.remark, taskListener.status, task.packageName, task.id, task.versionCode, AppActions.stripBraces(task.appName), task.appSource);
			if (jsonObject != null) {
				// Same payload as reportInstall, sent with packet type 721 for state changes.
				final PacketWriter packetWriter = instance.createPacket(721, jsonObject);
				if (packetWriter != null) {
					instance.send(packetWriter);
				}
			}
		}
	}

	@Override
	protected final String getAppId() {
		return String.valueOf(AppManagerApplication.appId);
	}

	@Override
	protected final String getUrlPath() {
		return "/dataCollect/mobile";
	}
}

/*
 * Requests one app's detail from /mobile/appDetail and parses the reply into a FileInfo that
 * includes a screenshot list. loadDetail checks the cache first and parses the raw bytes again on
 * a fresh hit; otherwise it sends a packet with the session, user, app id, version, model and
 * source, parses the reply and caches it.
 */
package com.mellario.appmanager.remote;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.model.FileInfo;
import com.mellario.cache.ByteCache;
import com.mellario.net.NetworkException;
import com.mellario.session.BufferUtils;
import com.mellario.session.Constants;
import com.mellario.session.PacketWriter;
import com.mellario.session.SessionIdLoader;
import com.mellario.session.StringEncoder;
import com.mellario.task.BaseTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loads app detail, caching non-null responses for two hours under appId and version; appSource is
 * not part of the key.
 */
final class DetailLoader {

	static ByteCache cache;
        /**
         * The pattern ends with a space, so dateText carries a trailing space after the day.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd ");
        
	static FileInfo loadDetail(int appId, int version, int appSource) throws NetworkException {
		
		String detailCacheKey = "detail_" + appId + "_" + version;
		cache = ByteCache.getInstance(AppManagerApplication.instance);
		byte[] detailCache = (byte[])cache.get(detailCacheKey);
		
		//如果缓存的内容不为空，且在7200 * 1000毫秒内，则加载缓存数据
		if (detailCache != null && cache.isFresh(detailCacheKey, 7200000L)) {
			return parseDetail(detailCache);
		}
		
		PacketWriter packet = new PacketWriter();
		packet.writeBytesField(100,
				StringEncoder.encode(SessionIdLoader.getSessionId()));
		// The user id is written untagged, as in the list requests.
		packet.writeInt(Constants.USER_ID);
		packet.writeIntField(2000, appId);
		packet.writeIntField(2001, version);
		packet.writeBytesField(83,
				StringEncoder.encode(Constants.MODEL));
		packet.writeIntField(2033, appSource);
		byte[] responseObject = RequestSender.request("/mobile/appDetail",
				packet);
		FileInfo result = parseDetail(responseObject);
		// parseDetail either throws or returns a FileInfo, so every reply with status 2000 is
		// cached.
		if (result != null){
			cache.put(detailCacheKey, responseObject, responseObject);
		}
		return result;
	}

	/**
	 * Unlike the list parser, this one reads every top-level field into a single FileInfo and has
	 * no wrapping field; unknown ids are skipped by their length, and absent ones keep FileInfo's
	 * defaults.
	 */
	private static FileInfo parseDetail(byte[] retObject)
			throws NetworkException {
		if (retObject == null || retObject.length < 8) {
			throw new NetworkException(102);
		}

		int pos = 8;
		int size = retObject.length;
		byte[] data = retObject;

		// the status code sits at offset 8:
		int status = BufferUtils.readInt(data, pos);
		if (status == 2000) {
			pos += 4;
		} else {
			throw new NetworkException(102);
		}

		int offset = pos;
		FileInfo fileDetail = new FileInfo();
		while (offset < size) {
			// type id
			int fieldId = BufferUtils.readInt(data, offset);
			offset += 4;

			// 4 bytes length
			int dataLength = BufferUtils.readInt(data, offset);
			offset += 4;

			switch (fieldId) {
			case 2000:
				fileDetail.appId = BufferUtils.getInt(data, offset);
				break;
			case 2001:
				// In this reply 2001 fills level, and 2007 below fills versionCode.
				fileDetail.level = BufferUtils.readInt(data, offset);
				break;
			case 2003:
				fileDetail.packageName = new String(data, offset, dataLength);
				break;
			case 2016:
				fileDetail.description = new String(data, offset, dataLength);
				break;
			case 2004:
				fileDetail.size = BufferUtils.getInt(data, offset);
				break;
			case 2019:
				// The state flag is a single raw byte.
				fileDetail.stateFlag = data[offset];
				break;
			case 2002:
				fileDetail.versionName = new String(data, offset, dataLength);
				break;
			case 2006:
				fileDetail.downloadCount = BufferUtils.getInt(
						data, offset);
				break;
			case 2013:
				fileDetail.appName = new String(data, offset, dataLength);
				break;
			case 2008:
				fileDetail.stars = data[offset];
				break;
			case 2017:
				fileDetail.author = new String(data, offset, dataLength);
				break;
			case 2015:
				fileDetail.rating = BufferUtils.getInt(data, offset);
				break;
			case 2007:
				fileDetail.versionCode = BufferUtils.getInt(
						data, offset);
				break;
			case 2513:
				fileDetail.setUrl(BufferUtils.readString(data, offset, dataLength));
				break;
			case 2505:
				// dataLength bounds the screenshot walk, so the nested records stay inside this
				// field.
				fileDetail.screenshots = parseScreenshots(data, offset, dataLength);
				break;
			case 2018:
				// Field 2018 is a millisecond timestamp shown as a date string in dateText.
				fileDetail.dateText = dateFormat.format(new Date(BufferUtils.readLong(data, offset)));
				break;
			case 1539:
				fileDetail.downloadUrl = BufferUtils.readString(data, offset, dataLength);
				break;
			}
			offset += dataLength;
		}
		return fileDetail;
	}

	/**
	 * Collects the text of each 2514 record as the URL of a new BaseTask, in reply order; other
	 * ids are skipped, and an empty field gives an empty list.
	 */
	private static List<BaseTask> parseScreenshots(byte[] data, int offset, int length) {
		int endOffset = offset + length;
		List<BaseTask> result = new ArrayList<BaseTask>();
		while (offset < endOffset) {
			// type id
			int fieldId = BufferUtils.getInt(data, offset);
			offset += 4;

			// 4 bytes length
			int fieldLength = BufferUtils.getInt(data, offset);
			offset += 4;

			switch (fieldId) {
			case 2514:
				BaseTask screenshot = new BaseTask();
				
				screenshot.setUrl(new String(data, offset, fieldLength));
				result.add(screenshot);
				break;
			}

			offset += fieldLength;
		}

		return result;
	}
}

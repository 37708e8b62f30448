/*
 * Loads the frames from /mobile/frame, keyed per device model, and parses each 600 record of field
 * 1505 into an AppRecord with a list id, label, name and source. Unlike the list loaders, this one
 * always uses a cached reply when one is present; if the reply is older than a day, a
 * FrameRefreshTask is handed to AnalyticsTracker.execute to fetch and cache it again, while the
 * old list is still returned. Without a cached reply the request is made directly. fetchFrames
 * writes through the static cache that loadFrames assigns first.
 */
package com.mellario.appmanager.remote;

import com.mellario.thread.AnalyticsTracker;
import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.model.AppRecord;
import com.mellario.cache.ByteCache;
import com.mellario.net.NetworkException;
import com.mellario.session.BufferUtils;
import com.mellario.session.Constants;
import com.mellario.session.PacketWriter;
import com.mellario.session.SessionIdLoader;
import com.mellario.session.StringEncoder;

import java.util.ArrayList;
import java.util.List;

final class FrameLoader {

	/**
	 * Set by loadFrames; fetchFrames, including the call made by FrameRefreshTask, writes through
	 * it.
	 */
	static ByteCache cache;

	static List<AppRecord> loadFrames() throws NetworkException {
		String frameCacheKey = "frame_" + Constants.MODEL;
		cache = ByteCache.getInstance(AppManagerApplication.instance);
		byte[] frameCache = (byte[]) cache.get(frameCacheKey);
		
		List<AppRecord> result = null;
		//如果缓存的首页内容不为空，则加载缓存数据
		if (frameCache != null) {
			result = parseFrames(frameCache);
			// 86400000 ms is 24 hours.
			if (!cache.isFresh(frameCacheKey, 86400000L)){
				AnalyticsTracker.execute(new FrameRefreshTask(frameCacheKey));
			}
		} else {
			result = fetchFrames(frameCacheKey);
		}
		return result;
	}

	protected static List<AppRecord> fetchFrames(String frameCacheKey) throws NetworkException {
		PacketWriter packet = new PacketWriter();
		packet.writeBytesField(100,
				StringEncoder.encode(SessionIdLoader.getSessionId()));
		packet.writeBytesField(83,
				StringEncoder.encode(Constants.MODEL));
		byte[] result = RequestSender.request("/mobile/frame",
				packet);
		
		List<AppRecord> appList =  parseFrames(result);
		// Only a reply with at least one frame is cached.
		if (appList != null && appList.size() > 0){
			cache.put(frameCacheKey, result, result);
		}
		return appList;
	}
	
	private static List<AppRecord> parseFrames(byte[] result)
	throws NetworkException {
		if (result == null || result.length < 8) {
			throw new NetworkException(102);
		}

		int pos = 8;
		int size = result.length;
		byte[] data = result;

		// the status code sits at offset 8:
		int status = BufferUtils.readInt(data, pos);
		if (status == 2000) {
			pos += 4;
		} else {
			throw new NetworkException(102);
		}

		// format: FIELD_ID(4Byte) DATA_LEN(4Byte) DATA1 DATA2 ... DATAn
		List<AppRecord> list = null;
		int offset = pos;
		while (offset < size) {
			int fieldId = BufferUtils.readInt(data, offset);
			offset += 4;
			int dataLength = BufferUtils.readInt(data, offset);
			offset += 4;

			switch (fieldId) {
			case 1505:
				// The nested parser returns a list even when it is empty, so finding field 1505
				// ends the scan.
				list = parseFrames(data, offset, offset + dataLength);
				// falls through
			default:
				offset = offset + dataLength;
				break;
			}

			if (list != null) {
				break;
			}
		}
		return list;
	}
	

	private static List<AppRecord> parseFrames(byte[] data, int offset,
			int endOffset) {
		List<AppRecord> result = new ArrayList<AppRecord>();
		int topBarrier = endOffset;

		while (offset < topBarrier) {
			// type id
			int fieldId = BufferUtils.readInt(data, offset);
			offset += 4;

			// 4 bytes length
			int fieldLength = BufferUtils.readInt(data, offset);
			offset += 4;

			switch (fieldId) {
			case 600:
				if (fieldLength > 0) {
					result.add(parseFrame(data, offset, offset + fieldLength));
				}
				break;
			}

			offset += fieldLength;
		}
		return result;
	}

	/**
	 * Fields 1500, 1504, 1526 and 1546 fill the record; any other id is skipped by its length.
	 */
	private static AppRecord parseFrame(byte[] data, int offset, int endOffset) {
		AppRecord frameDetail = new AppRecord();

		int barrier = endOffset;

		while (offset < barrier) {
			// type id
			int fieldId = BufferUtils.readInt(data, offset);
			offset += 4;

			// 4 bytes length
			int fieldLength = BufferUtils.readInt(data, offset);
			offset += 4;

			switch (fieldId) {

			case 1500:
				frameDetail.listId = BufferUtils.readInt(data, offset);
				break;
			case 1504:
				frameDetail.label = BufferUtils.readString(data, offset, fieldLength);
				break;
			case 1526:
				frameDetail.appName = BufferUtils
						.readString(data, offset, fieldLength);
				break;
			case 1546:
				frameDetail.appSource = BufferUtils.readInt(data, offset);				
				break;
			}

			offset += fieldLength;
		}

		return frameDetail;
	}
}

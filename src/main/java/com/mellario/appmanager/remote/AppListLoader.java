/*
 * Fetches app lists from the /mobile/applist endpoint and turns the binary replies into
 * DownloadTask objects, keeping each raw reply in a ByteCache for an hour. loadAppList and
 * loadDefaultList first look in the cache and, on a fresh hit, parse the cached bytes; otherwise
 * they build a request packet, send it through RequestSender and cache the reply only when it
 * parses to a non-empty list. Parsing has three levels: the outer parser checks the status and
 * finds field 1543, the middle one walks that field's 600 records, and parseApp reads each
 * record's tagged fields and merges them into a task from CacheManager.
 */
package com.mellario.appmanager.remote;

import android.text.TextUtils;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.cache.ByteCache;
import com.mellario.cache.CacheManager;
import com.mellario.net.NetworkException;
import com.mellario.session.BufferUtils;
import com.mellario.session.Constants;
import com.mellario.session.PacketWriter;
import com.mellario.session.SessionIdLoader;
import com.mellario.session.StringEncoder;
import com.mellario.task.DownloadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class AppListLoader {

    /**
     * Reassigned from ByteCache.getInstance on every load call before use, so it holds whatever
     * instance the last call obtained.
     */
    static ByteCache cache;
    /**
     * Turns field 2018 timestamps into date-only text in year-month-day order; every parseApp call
     * uses this one instance.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The cache key includes listId, start and end, so each page of each list is cached separately;
     * e.g. listId 5 with start 20 and end 39 uses "list_5_20_39".
     */
    static List<DownloadTask> loadAppList(int listId, int start, int end)
            throws NetworkException {
    	
    	String listCacheKey = "list_" + listId + "_" + start + "_" + end;
    	cache = ByteCache.getInstance(AppManagerApplication.instance);
    	// get returns an Object, and the cast expects a byte array, which is what both loaders
    	// here store by putting the raw reply.
    	byte[] listCache = (byte[])cache.get(listCacheKey);
    	
    	//如果缓存的首页内容不为空，且在3600 * 1000毫秒内，则加载缓存数据
    	if (listCache != null && cache.isFresh(listCacheKey, 3600000L)) {
    		// 3600000 ms is one hour; a missing or older entry falls through to the network
    		// request below.
    		return parseAppList(listCache);
    	}
    	
        // Fields go into the packet in this order: session id (100), list id (1500), user id,
        // model (83), then the page bounds 1502 and 1503.
        PacketWriter packet = new PacketWriter();
        packet.writeBytesField(100,
                StringEncoder.encode(SessionIdLoader.getSessionId()));
        packet.writeIntField(1500, listId);
        // Written with writeInt rather than writeIntField, so no field id precedes the user id.
        packet.writeInt(Constants.USER_ID);
        packet.writeBytesField(83,
                StringEncoder.encode(Constants.MODEL));
        packet.writeIntField(1502, start);
        packet.writeIntField(1503, end);
        byte[] responseObject = RequestSender.request("/mobile/applist",
                packet);
        List<DownloadTask> result = parseAppList(responseObject);
        // A reply that parses to null (no 1543 field) or to an empty list is returned but not
        // cached, so the next call asks the server again.
        if (result != null && result.size() > 0){
        	// The raw reply bytes are stored, not the parsed list, so every cache hit parses them
        	// again.
        	cache.put(listCacheKey, responseObject, responseObject);
        }
        return result;
    }

    /**
     * Same cache-then-network path as loadAppList, with key list_default_<sourceId> and field 1546
     * carrying cnt in place of the page bounds.
     */
    static List<DownloadTask> loadDefaultList(int sourceId, int cnt)
            throws NetworkException {
    	
    	String listCacheKey = "list_default_" + sourceId;
    	cache = ByteCache.getInstance(AppManagerApplication.instance);
    	byte[] listCache = (byte[])cache.get(listCacheKey);
    	
    	//如果缓存的首页内容不为空，且在3600 * 1000毫秒内，则加载缓存数据
    	if (listCache != null && cache.isFresh(listCacheKey, 3600000L)) {
    		return parseAppList(listCache);
    	}
    	
        PacketWriter packet = new PacketWriter();

        packet.writeBytesField(100,
                StringEncoder.encode(SessionIdLoader.getSessionId()));
        packet.writeIntField(1500, sourceId);
        packet.writeIntField(1546, cnt);
        packet.writeInt(Constants.USER_ID);
        packet.writeBytesField(83,
                StringEncoder.encode(Constants.MODEL));
        byte[] responseObject = RequestSender.request(
                "/mobile/applist", packet);
        List<DownloadTask> result = parseAppList(responseObject);
        if (result != null && result.size() > 0){
        	cache.put(listCacheKey, responseObject, responseObject);
        }
        return result;
    }

    /**
     * Response layout: 8 header bytes, a 4-byte status at offset 8 that must be 2000, then
     * FIELD_ID/DATA_LEN/DATA records. Fewer than 8 bytes or any other status throws
     * NetworkException(102). One reply is parsed at a time: the date format and the tasks that
     * CacheManager.resolve hands to several lists are shared between the pool's threads.
     */
    private static synchronized List<DownloadTask> parseAppList(byte[] retObject)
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

        // format: FIELD_ID(4Byte) DATA_LEN(4Byte) DATA1 DATA2 ... DATAn
        List<DownloadTask> result = null;
        int offset = pos;
        while (offset < size) {
            int fieldId = BufferUtils.readInt(data, offset);
            offset += 4;
            int dataLength = BufferUtils.readInt(data, offset);
            offset += 4;

            switch (fieldId) {
            case 1543:
            	// The nested parser always returns a list, possibly empty, so finding field 1543
            	// ends the scan below and any fields after it are ignored.
            	result =  parseAppList(data, offset, offset + dataLength);
            	// falls through
            default:
            	// Reached for every field, 1543 included through the fall-through, so offset
            	// always moves past the DATA block; e.g. a field at offset 12 with length 30 reads
            	// its header up to 20, and the next field starts at 50.
            	offset = offset + dataLength;
            	break;
            }
            
            if (result != null) {
            	break;
            }
        }
        // null when the reply holds no 1543 field.
        return result;
    }

    /**
     * Walks the records inside field 1543 from offset to endOffset; each non-empty 600 record
     * becomes one task in reply order, while other ids and zero-length 600 records are skipped by
     * their length.
     */
    private static List<DownloadTask> parseAppList(byte[] data, int offset,
            int endOffset) {
    	List<DownloadTask> result = new ArrayList<DownloadTask>();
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
                	result.add(parseApp(data, offset, offset + fieldLength));
                }
                break;
            }

            offset += fieldLength;
        }
        return result;
    }

    /**
     * Reads one app record's tagged fields into locals, then asks CacheManager for the task that
     * matches this app and overwrites that task's fields with the reply's values. Unknown field
     * ids are skipped by their length, and fields missing from the record leave their zero or null
     * defaults.
     */
    private static DownloadTask parseApp(byte[] data, int offset,
            int endOffset) {
    	DownloadTask appReord = new DownloadTask();
        int appId = 0, size = 0, 
        	downloadCount = 0, endTime = 0;        
        byte stars = 0;

        int barrier = endOffset;
        String appName = null, versionName = null, downloadUrl = null, url = null,
        		remark = null, groupName = null, extSavePath = null, intro = null;

        int appSource = 0;
        // Stays 0 when the record has no 2018 field, in which case dateText formats time 0.
        long time = 0L;
        while (offset < barrier) {
            // type id
            int fieldId = BufferUtils.getInt(data, offset);
            offset += 4;

            // 4 bytes length
            int fieldLength = BufferUtils.getInt(data, offset);
            offset += 4;

            switch (fieldId) {
            case 2000:
                appId = BufferUtils.readInt(data, offset);
                break;
            case 2001:
            	// versionCode and packageName go onto the new task before resolve, so they are the
            	// only reply values resolve can see.
            	appReord.versionCode = BufferUtils.readInt(data, offset);
            	break;
            case 2002:
                versionName = BufferUtils.readString(data, offset, fieldLength);
                break;
            case 2003:
            	appReord.packageName = BufferUtils.readString(data, offset, fieldLength);
                break;
            case 1524:
            	// new String decodes with the platform default charset, while the fields read
            	// through BufferUtils.readString use that helper instead.
            	groupName = new String(data, offset, fieldLength);
            	break;
            case 1539:
            	downloadUrl = new String(data, offset, fieldLength);
            	break;
            case 1545:
            	intro = new String(data, offset, fieldLength);
            	break;
            case 2038:
            	extSavePath = new String(data, offset, fieldLength);
            	break;
            case 2513:
            	url = new String(data, offset, fieldLength);
            	break;
            case 2515:
            	remark = new String(data, offset, fieldLength);
            	break;
            case 2004:
                size = BufferUtils.readInt(data, offset);
                break;
            case 2013:
                appName = BufferUtils.readString(data, offset, fieldLength);
                break;
            case 2006:
                downloadCount = BufferUtils.readInt(data, offset);
                break;
            case 2007:
                endTime = BufferUtils.readInt(data, offset);
                break;
            case 2008:
                // Stars is one raw byte, kept as a signed Java byte.
                stars = data[offset];
                break;
            case 2033:
            	appSource = BufferUtils.readInt(data, offset);
            	break;
            case 2018:
                time = BufferUtils.readLong(data, offset);
                break;
            }

            offset += fieldLength;
        }
        
        // resolve may return a different task than the one passed in; every field set from here on
        // is written to the returned object and replaces what it held.
        appReord = CacheManager.getInstance().resolve(appReord);
        appReord.id = appId;
        appReord.totalBytes = size;
        appReord.stars = stars;
        appReord.downloadCount = downloadCount;
        appReord.endTime = endTime;
        appReord.appSource = appSource;
        
        appReord.appName = appName;
        appReord.setUrl(url);
        // The 2018 field is a millisecond timestamp stored as a yyyy-MM-dd string in dateText.
        appReord.dateText = dateFormat.format(new Date(time));
        appReord.downloadUrl = downloadUrl;
        appReord.versionName = versionName;
        
        // The listener is cast to the model DownloadTask; a task that already carries one keeps
        // it, so text from earlier replies survives.
        com.mellario.appmanager.model.DownloadTask appExt = (com.mellario.appmanager.model.DownloadTask)appReord.getListener();
        if (appExt == null) {
        	appExt = new com.mellario.appmanager.model.DownloadTask();
        }
        
        // groupName, intro and remark are filled only when empty, so the first non-empty value
        // wins; savePath is overwritten each time, with null when field 2038 is absent.
        if (TextUtils.isEmpty(appExt.groupName)) {
        	appExt.groupName = groupName;
        }
        appExt.savePath = extSavePath;
        if (TextUtils.isEmpty(appExt.intro)) {
        	appExt.intro = intro;
        }
        if (TextUtils.isEmpty(appExt.getRemark())) {
        	appExt.setRemark(remark);
        }
        // Set again so that a newly created listener gets attached to the task.
        appReord.setListener(appExt);
        
        return appReord;
    }
}

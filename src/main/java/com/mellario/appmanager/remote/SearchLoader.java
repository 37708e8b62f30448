/*
 * Sends a search query to /search/app and parses the matches into DownloadTask objects, with no
 * caching. searchApps builds the packet with the encoded key and page bounds, checks the status,
 * finds field 3504 and hands it to parseAppList, which turns each 600 record into a task through
 * parseSearchApp. Search records open with untagged fixed fields before the tagged ones, and the
 * task from CacheManager gets a new listener only when it has none.
 */
package com.mellario.appmanager.remote;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.cache.CacheManager;
import com.mellario.net.NetworkException;
import com.mellario.session.BufferUtils;
import com.mellario.session.Constants;
import com.mellario.session.PacketWriter;
import com.mellario.session.SessionIdLoader;
import com.mellario.session.StringEncoder;
import com.mellario.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

final class SearchLoader {

    /**
     * Search records start with fixed, untagged fields: appId, version and size (4 bytes each), the
     * silent byte, downloadCount and endTime (4 bytes each), then the stars byte, 22 bytes in all before
     * the tagged fields.
     */
    private static DownloadTask parseSearchApp(byte[] data, int offset,
            int endOffset) {
    	DownloadTask appRecord = new DownloadTask();
        int appId = 0, size = 0, version = 0;
        int downloadCount = 0, endTime = 0;
        byte stars = 0;

        int barrier = endOffset;

        String appName = null, versionName = null, url = null, 
        		downloadUrl = null;

        int appSource = 0;
        byte silentFlag = 0;

        // fixed fields ahead of the tagged ones
        appId = BufferUtils.readInt(data, offset);
        offset += 4;
        version = BufferUtils.readInt(data, offset);
        offset += 4;
        size = BufferUtils.readInt(data, offset);
        offset += 4;
        silentFlag = data[offset];
        offset += 1;
        downloadCount = BufferUtils.readInt(data, offset);
        offset += 4;
        endTime = BufferUtils.readInt(data, offset);
        offset += 4;
        stars = data[offset];
        offset += 1;

        while (offset < barrier) {
            // type id
            int fieldId = BufferUtils.getInt(data, offset);
            offset += 4;

            // 4 bytes length
            int fieldLength = BufferUtils.getInt(data, offset);
            offset += 4;

            switch (fieldId) {
            case 2002:
                versionName = BufferUtils.readString(data, offset, fieldLength);
                break;
            case 1539:
                downloadUrl = new String(data, offset, fieldLength);
                break;
            case 2003:
            	appRecord.packageName = BufferUtils.readString(data, offset, fieldLength);
            	break;
            case 2013:
                appName = BufferUtils.readString(data, offset, fieldLength);
                break;
            case 2513:
            	url = new String(data, offset, fieldLength);
            	break;
            case 2033:
            	appSource = BufferUtils.readInt(data, offset);
            	break;
            }

            offset += fieldLength;
        }

        // versionCode and packageName are set before resolve; everything after resolve is written
        // to the task it returns.
        appRecord.versionCode = version;
        appRecord = CacheManager.getInstance().resolve(appRecord);
        appRecord.id = appId;
        appRecord.totalBytes = size;
        appRecord.appName = appName;
        appRecord.setUrl(url);
        appRecord.downloadUrl = downloadUrl;
        appRecord.versionName = versionName;
        appRecord.downloadCount = downloadCount;
        appRecord.endTime = endTime;
        appRecord.stars = stars;
        appRecord.appSource = appSource;
        // A silent byte of 0 sets silent to true, and any other value sets it to false.
        appRecord.silent = silentFlag == 0;
        
        com.mellario.appmanager.model.DownloadTask appTask = (com.mellario.appmanager.model.DownloadTask)appRecord.getListener();
        if (appTask == null) {
        	 appTask = new com.mellario.appmanager.model.DownloadTask();
        }
        // Unlike the list parser, no text is copied into the listener; one is only created when
        // missing.
        appRecord.setListener(appTask);
        
        return appRecord;
    }

    static List<DownloadTask> searchApps(String key, int start,
            int end) throws NetworkException {
        PacketWriter packet = new PacketWriter();

        packet.writeBytesField(100,
                StringEncoder.encode(SessionIdLoader.getSessionId()));
        packet.writeCharField(80 ,  '\u0012');
        packet.writeIntField(82, AppManagerApplication.searchBid);
        packet.writeBytesField(3502,
                        StringEncoder.encode(key));
        // The user id is written untagged, as in the other requests.
        packet.writeInt(Constants.USER_ID);
        packet.writeBytesField(83,
                StringEncoder.encode(Constants.MODEL));
        packet.writeIntField(1502, start);
        packet.writeIntField(1503, end);

        byte[] retObject = RequestSender.request("/search/app",
                packet);

        if (retObject == null
                || retObject.length < 8) {
            throw new NetworkException(102);
        }

        int pos = 8;
        int size = retObject.length;
        byte[] data = retObject;

        // the status code sits at offset 8:
        int status = BufferUtils.readInt(data, pos);
        // 5000 and 5001 return null without throwing, so callers get either a null list or a
        // NetworkException on failure; any other code except 2000 throws.
        switch (status) {
        // these codes yield no result list
        case 5000:
        case 5001:
            return null;

        case 2000:
            pos += 4;
            break;
        default:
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
            case 3504:
                // The nested parser always returns a list, so finding field 3504 ends the scan,
                // and the fall-through still moves offset past the field.
                result =  parseAppList(data, offset, offset + dataLength);
                // falls through
            default:
                offset = offset + dataLength;
                break;
            }
            
            if (result != null) {
            	break;
            }
        }
        // Also null when the status was 2000 but no 3504 field appeared.
        return result;
    }

    /**
     * Follows the same walk as AppListLoader's middle parser, but each non-empty 600 record goes
     * to parseSearchApp.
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
                	result.add(parseSearchApp(data, offset, offset + fieldLength));
                }
                break;
            }

            offset += fieldLength;
        }
        return result;
    }
}

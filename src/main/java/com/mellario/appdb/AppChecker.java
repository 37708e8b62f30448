/*
 * Posts a package name and version code to the market server's "/local/checkApp" path and turns
 * the tagged binary reply into a DownloadTask. checkApp nests the request fields inside one
 * another, sends them through HttpUtils, and then walks the reply's tagged fields. Before it reads
 * a value or a length taken from the reply, it calls fits. The result is null when the post throws
 * or the reply header does not match. Otherwise it is a task that holds whichever known fields
 * were read.
 */
package com.mellario.appdb;

import com.mellario.net.HttpUtils;
import com.mellario.session.AppLogger;
import com.mellario.session.BufferUtils;
import com.mellario.session.PacketWriter;
import com.mellario.task.DownloadTask;

public final class AppChecker {

    /**
     * check是否应该安装此应用或是否需要更新此APP
     *
     * @param host    host地址
     * @param packageName 外部包名
     */
    public static DownloadTask checkApp(final String host, final int versionCode,
                                        final String packageName) {
        // This stays null unless the reply passes the header check below, so callers get null both
        // for a failed post and for an unexpected reply.
        DownloadTask task = null;
        int platform = 18;

        PacketWriter out = new PacketWriter();

        // The request is built inside out: apkInfo holds the package name and version code,
        // requestItem wraps apkInfo under tag 600, and out wraps requestItem under tag 4200 beside
        // the host and platform fields.
        PacketWriter apkInfo = new PacketWriter();
        apkInfo.writeBytesField(2003, AppLogger.toBytes(packageName));// packageName
        apkInfo.writeIntField(2001, versionCode); // versionCode

        PacketWriter requestItem = new PacketWriter();
        requestItem.writeBytesField(600, apkInfo.toByteArray()); // requestApkInfo
        out.writeBytesField(4200, requestItem.toByteArray()); // requestItemInfo
        out.writeBytesField(83, AppLogger.toBytes(host)); // host
        out.writeCharField(80, (char) platform); // platform

        byte[] datas;
        try {
            datas = HttpUtils.postToMarket("/local/checkApp", out);
        } catch (Exception e) {
            return task;
        }
        // The reply must have at least 28 bytes, with 2000 at offset 8 and 4201 at offset 12; the
        // int at offset 24 gives the body length, and fields start at offset 28.
        if (null != datas && datas.length >= 28 && BufferUtils.readInt(datas, 8) == 2000
                && BufferUtils.readInt(datas, 12) == 4201 && 20 < datas.length) {
            int count = BufferUtils.readInt(datas, 24);
            int cursor = 28;
            // This is worked in long so a huge count cannot overflow, then clamped to the array
            // length. A negative count gives 28, so the loop never runs. Example: a count of 40 in
            // a 100-byte reply gives end 68, and a count of 200 gives 100.
            int end = count < 0 ? 28 : (int) Math.min((long) count + 28, (long) datas.length);

            // From here a task is returned even if no field parses, and any tag missing from the
            // reply leaves its field at the default (0 or null).
            task = new DownloadTask();
            int field = 0;
            parse:
            while (cursor <= end - 4) {
                field = BufferUtils.readInt(datas, cursor);
                cursor += 4;
                switch (field) {
                    case 2004:
                        // A fixed int field spans eight bytes after the tag: four are skipped and
                        // the next four are read as the value.
                        if (!fits(cursor, 8, end)) {
                            break parse;
                        }
                        cursor += 4;
                        task.totalBytes = BufferUtils.readInt(datas, cursor);
                        cursor += 4;
                        break;
                    case 2000:
                        if (!fits(cursor, 8, end)) {
                            break parse;
                        }
                        cursor += 4;
                        task.id = BufferUtils.readInt(datas, cursor);
                        cursor += 4;
                        break;
                    case 2002:
                        if (!fits(cursor, 4, end)) {
                            break parse;
                        }
                        int versionNameLength = BufferUtils.readInt(datas, cursor);
                        cursor += 4;
                        if (!fits(cursor, versionNameLength, end)) {
                            break parse;
                        }
                        // The string is built from exactly versionNameLength bytes in the platform
                        // default charset; a negative length fails fits.
                        task.versionName = new String(datas, cursor, versionNameLength);
                        cursor += versionNameLength;
                        break;
                    case 2003:
                        if (!fits(cursor, 4, end)) {
                            break parse;
                        }
                        int packageNameLength = BufferUtils.readInt(datas, cursor);
                        cursor += 4;
                        if (!fits(cursor, packageNameLength, end)) {
                            break parse;
                        }
                        task.packageName = new String(datas, cursor, packageNameLength);
                        cursor += packageNameLength;
                        break;
                    case 2001:
                        if (!fits(cursor, 8, end)) {
                            break parse;
                        }
                        cursor += 4;
                        task.versionCode = BufferUtils.readInt(datas, cursor);
                        cursor += 4;
                        break;
                    // These three tags skip 5, 8 and 12 bytes after the tag without reading a
                    // length.
                    case 2024:
                        cursor += 4;
                        cursor++;
                        break;
                    case 2025:
                        cursor += 4;
                        cursor += 4;
                        break;
                    case 2018:
                        cursor += 4;
                        cursor += 8;
                        break;
                    case 2022:
                        if (!fits(cursor, 4, end)) {
                            break parse;
                        }
                        // Tag 2022 is skipped the same way as unknown tags: readLength gives a
                        // size, and that many bytes are passed over.
                        int fieldLength = BufferUtils.readLength(datas, cursor);
                        cursor += 4;
                        if (!fits(cursor, fieldLength, end)) {
                            break parse;
                        }
                        cursor += fieldLength;
                        break;
                    default:
                        // 其他参数不需要，略过一些无用的数据~~
                        if (!fits(cursor, 4, end)) {
                            break parse;
                        }
                        int len = BufferUtils.readLength(datas, cursor);
                        cursor += 4;
                        if (!fits(cursor, len, end)) {
                            break parse;
                        }
                        cursor += len;
                        break;
                }
            }
        }
        return task;
    }

    /**
     * Comparing size with end - cursor, instead of adding cursor + size, keeps the test free of
     * int overflow. Example: with cursor 60 and end 68, size 8 passes, while size 9 or any
     * negative size fails.
     */
    private static boolean fits(int cursor, int size, int end) {
        return size >= 0 && cursor <= end && size <= end - cursor;
    }
}

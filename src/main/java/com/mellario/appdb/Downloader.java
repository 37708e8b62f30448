/*
 * Downloads one task's APK into a temporary file using one or two DownloadWorker threads, resuming
 * from progress kept in the appdownlog table. download loads the saved rows and gets the file
 * size, from those rows when the version matches and otherwise from the server. It uses one thread
 * up to 4 MiB and two above, decides whether saved progress is reusable, then picks storage: the
 * saved location first, then the SD card, then phone storage. runDownload preallocates the file,
 * starts the workers and polls them every 50 ms until all finish, one fails or abort is called; it
 * renames the file to its .apk name only when every byte arrived. Workers report through
 * totalDownloaded and updateThreadProgress, and listener results use 0 for success, 1 for failure
 * and 2 for started.
 */
package com.mellario.appdb;

import android.content.Context;
import android.database.Cursor;

import com.mellario.net.HttpUtils;
import com.mellario.session.AppLogger;
import com.mellario.session.BufferUtils;
import com.mellario.session.Constants;
import com.mellario.session.DownloadConfig;
import com.mellario.session.PacketWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Downloader {
    com.mellario.task.DownloadTask task;
    /**
     * Set by abort; the poll loop in runDownload checks it every 50 ms.
     */
    boolean aborted = false;

    final synchronized void abort() {
        aborted = true;
    }

    /**
     * Bytes downloaded across all workers; compared with totalSize to decide success.
     */
    final AtomicInteger totalDownloaded = new AtomicInteger();
    /**
     * False when prepareTempFile had to create the file, which tells workers to ignore their
     * logged offsets.
     */
    boolean tempFileExisted = true;
    /**
     * True only while the file size is being fetched; it stays true when that fetch fails.
     */
    boolean connecting;
    private int blockSize;
    private File tempFile;
    int totalSize = 0;
    /**
     * Logged bytes per one-based worker id; startWorkers unboxes entries 1..workers.length, so
     * those entries must exist before it runs.
     */
    private final Map<Integer, Integer> threadProgress = new ConcurrentHashMap<Integer, Integer>();
    private StorageLocation location = StorageLocation.SDCARD;
    private DownloadWorker[] workers;
    private DownloadLogDao database;
    private java.io.File targetDir;
    private PacketWriter params;
    private DownloadTaskState savedState;

    /**
     * Waits up to 50 ms on this object's monitor; used as the polling interval.
     */
    private void pause() {
        synchronized (this) {
            try {
                this.wait(50L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    private void startWorkers(int threadCount, boolean openStore) {
        for (int i = 0; i < threadCount; i++) {

            // A worker starts only for a block that is not yet complete, and only while total
            // bytes remain. Skipped slots stay null, and the poll loop ignores them.
            if ((threadProgress.get(i + 1)) < this.blockSize
                    && totalDownloaded.get() < totalSize) {
                // The same Downloader is passed both as owner and as progress target.
                this.workers[i] = new DownloadWorker(this, this,
                        "/app/apk", this.tempFile, this.blockSize, threadProgress.get(i + 1), i + 1, this.params, openStore);
                this.workers[i].startThread();
            }
        }
    }
    
    /**
     * Starts the log over in one transaction. It drops the task's rows, zeroes progress and the
     * shared total, and inserts one row per thread holding size, version and location.
     */
    private void resetLog(StorageLocation location, int threadCount) {
        database.deleteDownloadLog(task.id);
        threadProgress.clear();
        for (int i = 0; i < threadCount; i++) {
            threadProgress.put(i + 1, 0);
        }
        totalDownloaded.set(0);
        int appId = task.id;
        String version = Integer.toString(task.versionCode);
        String locationName = location.name();
        if (DatabaseHolder.isOpen()) {
            DatabaseHolder.database.beginTransaction();
            try {
                for (Map.Entry<Integer, Integer> entry : threadProgress.entrySet()) {
                    DatabaseHolder.database.execSQL("insert into appdownlog(appid,threadid,downlength,appversion,appsize,downlocation) values(?,?,?,?,?,?)",
                            new Object[]{Integer.valueOf(appId), entry.getKey(), entry.getValue(), version,
                            Integer.valueOf(totalSize), locationName});
                }
                DatabaseHolder.database.setTransactionSuccessful();
            } finally {
                DatabaseHolder.database.endTransaction();
            }
        }
    }
    
    
    /**
     * Returns true with totalSize set, or false after reporting result 1. Saved rows for the same
     * version with a positive size avoid a request. Otherwise direct mode asks HttpUtils for the
     * length, and posted mode requests bytes 0..1024 and reads the reply. The status is at offset
     * 8; on any value other than 2000, an error text follows with its length at offset 12 and its
     * bytes from 16. On success the size is the int at offset 20.
     */
    private boolean fetchFileSize(PacketWriter param, TaskEventListener listener, boolean openStore) {
        if (savedState != null && task.versionCode == savedState.versionCode && savedState.fileSize > 0) {
            task.totalBytes = totalSize = savedState.fileSize;
            if(DownloadConfig.directDownload){
                task.notifyRemoved();
            }
        } else {
            if (!openStore && DownloadConfig.directDownload)
            {
                try{
                    totalSize = HttpUtils.getFileLength("/apk", task.id, task.versionCode,
                            task.downloadUrl, Constants.downloadParam);
                    task.notifyAdded();
                }catch(Exception e){
                    e.printStackTrace();
                    if(listener!=null){
                        listener.onResult(this.task, e.getMessage(), 1);
                    }
                    return false;
                }
                    
                task.totalBytes = totalSize; // 更新事件通知的总大小
                return true;
            }
            
            PacketWriter args = new PacketWriter();
            // param must not be null here; the saved request is copied and the probe range
            // appended.
            args.writeBytes(param.toByteArray());
            args.writeIntField(2009, 0);
            args.writeIntField(2010, 1024);
            
            byte[] resp = null;
            try {
                if (openStore)
                    resp = HttpUtils.postWithRetry("/openstore/download", args);
                else
                    resp = HttpUtils.postWithRetry("/app/apk", args);
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onResult(this.task, e.getMessage(), 1);
                }
                return false;
            }
            
            if (BufferUtils.readInt(resp, 8) != 2000) {
                int len = BufferUtils.readInt(resp, 12);
                String errMsg = new String(resp, 16, len);
                if (listener != null) {
                    listener.onResult(this.task, errMsg, 1);
                }
                
                return false;
            }
            
            totalSize = BufferUtils.readInt(resp, 20);
            task.totalBytes = totalSize; // 更新事件通知的总大小
        }
        
        return true;

    }

    private boolean runDownload(TaskEventListener listener, boolean openStore) {
        // Reports result 2, with the bytes already done, before any worker starts.
        task.downloadedBytes = totalDownloaded.get();
        if (listener != null) {
            listener.onResult(task, null, 2);
        }
        try {
            RandomAccessFile ra = new RandomAccessFile(tempFile, "rw");
            try {
                // An empty file is grown to the full size so workers can write at any offset. An
                // existing file keeps its length, which the reserve methods have already matched
                // to totalSize.
                if (totalSize > 0) {
                    if (tempFile.length() == 0L) {
                        ra.setLength(totalSize);
                    }
                }
            } finally {
                ra.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        final int nWorkers = workers.length;
        startWorkers(nWorkers, openStore);
        boolean alldone = false;
        // Ends when every started worker is finished or abort was called, or at once when an
        // unfinished worker has doneBytes -1.
        outer: while (!alldone && !aborted) {
            pause();

            if (listener != null) {
                listener.onProgress(task, totalDownloaded.get());
            }

            alldone = true;
            for (int i = 0; i < nWorkers; i++) {
                if (workers[i] != null) {
                    if (!workers[i].finished) {
                        if (workers[i].doneBytes == -1) {
                            break outer;
                        }
                        alldone = false;
                    }
                }
            }
        }
        // Stops every worker, failed or not, then waits once more so they can leave their copy
        // loops before the total is read.
        for (int i = 0; i < nWorkers; i++) {
            if (workers[i] != null) {
                workers[i].cancel();
            }
        }
        pause();
        int status = 0;
        // Success needs every byte; for example, 2,999,000 of 3,000,000 counts as failure, and the
        // .tmp file and log rows stay for a later resume.
        if (totalDownloaded.get() == totalSize) {
            status = 1;
        } else {
            status = 0;
        }

        if (listener != null) {
            listener.onProgress(task, totalDownloaded.get());
        }

        if (status == 1) {
            task.downloadedBytes = totalSize;
            // The final name is the task key plus .apk; an older file with that name is replaced.
            File dest = new File(targetDir, DownloadManager.taskKey(task) + ".apk");
            if (dest.exists()) {
                dest.delete();
            }
            tempFile.renameTo(dest);
            tempFile.delete();

            database.deleteDownloadLog(task.id);
            task.apkPath = dest.getPath();
            // Files in phone storage get mode 644 through the chmod command: the owner can read
            // and write, everyone else can read.
            if (location == StorageLocation.PHONE) {
            	Process p = null;
            	try {
                    String[] cmd = {"chmod", "644", task.apkPath};
                    p = Runtime.getRuntime().exec( cmd );
                    p.waitFor();
            	}catch( Exception e ) {
                    e.printStackTrace();        		
            	}finally{
            		if(p!=null){
            			p.destroy();
            		}
            	}
            }
        }
        return status == 1;
    }

    /**
     * Keeps an existing temp file only when its length equals totalSize; otherwise the file and
     * progress are discarded and a new file is created if phone space for totalSize is available.
     * Returns false when space is lacking, and the caller then deletes the temp file.
     */
    private boolean reservePhoneSpace(File dir, boolean fileExisted) {
        if (fileExisted) {
            if (totalSize != tempFile.length()) {
                tempFile.delete();
                resetProgress();
                if (AppLogger.hasPhoneSpace(totalSize)) {
                    prepareTempFile(dir);
                } else {
                    return false;
                }
            }
        } else {
            if (AppLogger.hasPhoneSpace(totalSize)) {
                prepareTempFile(dir);
            } else {
                return false;
            }
        }
        return true;
    }

  
    /**
     * Same rules as reservePhoneSpace, but checks free space on the SD card.
     */
    private boolean reserveSdcardSpace(File dir, boolean fileExisted) {
        if (fileExisted) {
            if (totalSize != tempFile.length()) {
                tempFile.delete();
                resetProgress();
                if (AppLogger.hasSdcardSpace(totalSize)) {
                    prepareTempFile(dir);
                } else {
                    return false;
                }
            }
        } else {
            if (AppLogger.hasSdcardSpace(totalSize)) {
                prepareTempFile(dir);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Points tempFile and task.apkPath at the key-named .tmp file in dir and returns whether it
     * already existed. workers must already be allocated, since resetProgress walks it.
     */
    private boolean prepareTempFile(File dir) {
        tempFile = new File(dir, DownloadManager.taskKey(task) + ".tmp");
        boolean existed = true;
        task.apkPath = tempFile.getPath();
        if (!tempFile.exists()) {
            existed = false;
            // A new, empty file holds none of the logged bytes, so the transfer starts over.
            resetProgress();
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return existed;
    }

    /** Sets the shared byte count and each worker's logged offset back to 0. */
    private void resetProgress() {
        totalDownloaded.set(0);
        for (int i = 0; i < workers.length; i++) {
            threadProgress.put(i + 1, 0);
        }
    }

    /**
     * Called from worker threads. Records one worker's count, then rewrites every worker's row in
     * one transaction, so the log matches the whole map.
     */
    protected final void updateThreadProgress(int tid, int downloaded) {
        threadProgress.put(tid, downloaded);
        int appId = task.id;
        String version = Integer.toString(task.versionCode);
        String locationName = location.name();
        if (DatabaseHolder.isOpen()) {
            DatabaseHolder.database.beginTransaction();
            try {
                for (Map.Entry<Integer, Integer> entry : threadProgress.entrySet()) {
                    DatabaseHolder.database.execSQL("update appdownlog set downlength=?,appversion=?, downlocation=? where appid=? and threadid=?",
                            new Object[]{entry.getValue(), version, locationName, Integer.valueOf(appId), entry.getKey()});
                }
                DatabaseHolder.database.setTransactionSuccessful();
            } finally {
                DatabaseHolder.database.endTransaction();
            }
        }
    }

    public final void download(Context context, PacketWriter requestParam, com.mellario.task.DownloadTask task,
            TaskEventListener listener, boolean openStore) {
        this.task = task;
        database = DownloadLogDao.getInstance(context);
        int appId = task.id;
        DownloadTaskState state;
        // The saved state sums every row's bytes and counts the rows as threads. Size, version and
        // location come from the last row read. The state is null when the database is closed.
        if (DatabaseHolder.isOpen()) {
            Cursor cursor = DatabaseHolder.database.rawQuery("select threadid,downlength,appsize,appversion,downlocation from appdownlog where appid=?",
                    new String[]{Integer.toString(appId)});
            state = new DownloadTaskState();
            while (cursor.moveToNext()) {
                int threadId = cursor.getInt(0);
                int downLength = cursor.getInt(1);
                state.downloadedBytes += downLength;
                state.threadOffsets.put(threadId, downLength);
                state.fileSize = cursor.getInt(2);
                state.versionCode = cursor.getInt(3);
                state.location = cursor.getString(4);
                state.threadCount++;
            }
            cursor.close();
        } else {
            state = null;
        }
        savedState = state;
        this.params = requestParam;
        // An APK already cached for this task is reported as success without downloading.
        if(ApkFileUtils.isApkCached(context, task)){
            if(listener != null){
                listener.onResult(this.task, null, 0);
            }
            return;
        }
        connecting = true;
        if (fetchFileSize(requestParam, listener, openStore)) {
            connecting = false;

            java.lang.String err = null;
            totalSize = this.task.totalBytes;
            boolean ok = totalSize > 0;
            if (ok) {
                int nThreads = 1;
                // Two threads only above 4 MiB, that is 4,194,304 bytes.
                if (totalSize > 2 * 2 * 1024 * 1024L) {
                    nThreads = 2;
                }
                workers = new DownloadWorker[nThreads];

                StorageLocation startLocation = StorageLocation.SDCARD;
                // Saved progress is reused only when the version and thread count match and some
                // bytes were saved; the saved location is then tried first. In every other case
                // the log restarts for the SD card.
                if (this.savedState != null
                        && this.savedState.versionCode == this.task.versionCode
                        && this.savedState.threadCount == nThreads) {
                    totalDownloaded.set(this.savedState.downloadedBytes);
                    threadProgress.putAll(this.savedState.threadOffsets);
                    if (totalDownloaded.get() > 0) {
                        startLocation = StorageLocation.valueOf(this.savedState.location);
                    } else {
                        resetLog(startLocation, nThreads);
                    }
                } else {
                    resetLog(startLocation, nThreads);
                }

                File apkDir;
                if (startLocation.equals(StorageLocation.SDCARD)) { // 首选SD卡
                    apkDir = ApkFileUtils.getApkCacheDir(context);
                    if (apkDir != null) {
                        tempFileExisted = prepareTempFile(apkDir);
                        if (reserveSdcardSpace(apkDir, tempFileExisted)) {
                            location = StorageLocation.SDCARD;
                            targetDir = apkDir;
                        } else {
                            tempFile.delete();
                        }
                    }
                } 
                
                // Phone storage is tried here only when the saved location names it. The blocks
                // below then try the SD card and then phone storage for a download that still has
                // no directory.
                if (targetDir == null && startLocation.equals(StorageLocation.PHONE)) {
                    apkDir = ApkFileUtils.getApkDirectory(context);
                    if (apkDir != null) {
                        tempFileExisted = prepareTempFile(apkDir);
                        if (reservePhoneSpace(apkDir, tempFileExisted)) {
                            location = StorageLocation.PHONE;
                            targetDir = apkDir;
                        } else {
                            tempFile.delete();
                        }
                    }
                }

                // check both dirs again
                if (targetDir == null) {// 首选SD卡
                    apkDir = ApkFileUtils.getApkCacheDir(context);
                    if (apkDir != null) {
                        tempFileExisted = prepareTempFile(apkDir);
                        if (reserveSdcardSpace(apkDir, tempFileExisted)) {
                            location = StorageLocation.SDCARD;
                            targetDir = apkDir;
                        } else {
                            tempFile.delete();
                        }
                    }
                } 
                
                if (targetDir == null) {
                    apkDir = ApkFileUtils.getApkDirectory(context);
                    if (apkDir != null) {
                        tempFileExisted = prepareTempFile(apkDir);
                        if (reservePhoneSpace(apkDir, tempFileExisted)) {
                            location = StorageLocation.PHONE;
                            targetDir = apkDir;
                        } else {
                            tempFile.delete();
                        }
                    }
                }

                ok = targetDir != null;
                if (ok) {
                    // Ceiling division: 5,000,001 bytes over 2 threads gives blocks of 2,500,001,
                    // and the last worker's range is cut at the file end.
                    blockSize = (totalSize % nThreads) == 0 ? 
                            (totalSize / nThreads) : (totalSize - 1) / nThreads + 1;
                    ok = runDownload(listener, openStore);
                } else {
                    err = "手机磁盘空间不足!";
                }
            }
            // Reports 0 on success. It reports 1 with the space message when no directory worked,
            // or 1 with null when the size was not positive or the transfer failed. Nothing is
            // reported here when fetchFileSize failed, since that method already reported.
            if (listener != null) {
                listener.onResult(this.task, err, ok ? 0 : 1);
            }
        }
    }
}

/*
 * Downloads one block of the file into a shared RandomAccessFile on its own DownloadThread. run
 * works out the block's byte range from the worker index and the bytes already done, then splits
 * it into network-sized chunks. Each chunk goes to writeRange, which allows one retry of
 * fetchRange. fetchRange opens either a direct download stream or a posted request carrying the
 * range, checks the response header in the posted case, and copies the body to the file at the
 * chunk's offset. Progress flows into doneBytes, the owner's shared total and, through
 * updateThreadProgress, the download log; a doneBytes of -1 tells the owner this worker failed or
 * stopped.
 */
package com.mellario.appdb;

import com.mellario.thread.DownloadThread;
import com.mellario.net.HttpUtils;
import com.mellario.net.NetworkException;
import com.mellario.session.AppLogger;
import com.mellario.session.BufferUtils;
import com.mellario.session.Constants;
import com.mellario.session.DownloadConfig;
import com.mellario.session.PacketWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class DownloadWorker implements Runnable {
    private final Downloader parent;
    private final File targetFile;
    private final String url;
    /**
     * Bytes per block: worker n covers bytes blockLength*(n-1) up to blockLength*n-1, and the last
     * block is cut at the file end.
     */
    private final int blockLength;
    /**
     * One-based, matching the thread ids in the owner's progress map.
     */
    private final int workerIndex;
    /**
     * Bytes of this block already written, read by the owner's poll loop; -1 marks a failure or a
     * stop.
     */
    int doneBytes;
    private boolean stopped;
    private DownloadThread thread;
    final Downloader owner;
    boolean finished;
    private final PacketWriter requestParams;
    private final boolean openStore;

    public DownloadWorker(Downloader outer, Downloader parent, String url, File targetFile,
            int blockLength, int doneBytes, int index, PacketWriter param, boolean openStore) {
        this.owner = outer;
        this.finished = false;
        this.url = url;
        this.targetFile = targetFile;
        this.blockLength = blockLength;
        this.parent = parent;
        this.workerIndex = index;
        this.doneBytes = doneBytes;
        this.requestParams = param;
        this.openStore = openStore;
    }

    /**
     * Writes bytes startByte..endByte inclusive in up to two attempts, the second resuming after
     * the bytes the first one got. After an IOException, the bytes counted in doneBytes during the
     * failed attempt are still added to n. A second failure sets doneBytes to -1. Must run on a
     * DownloadThread because of the cast below.
     */
    private int writeRange(RandomAccessFile outputFile, int startByte, int endByte) {
        int n = 0;
        for (int attempt = 0; attempt <= 1; attempt++) {
            if (this.doneBytes == -1) {
                return n;
            }
            int oldDone = this.doneBytes;
            try {
                int rangeLen = this.fetchRange(outputFile, startByte + n, endByte);
                n += rangeLen;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                n += (this.doneBytes - oldDone);
                DownloadThread curThread = (DownloadThread) Thread.currentThread();
                curThread.uncaughtException(curThread, null);
                if (attempt == 1) {
                    this.doneBytes = -1;
                    return n;
                }
            }

            // The range is complete; for example, start 0 and end 49151 returns once n reaches
            // 49152.
            if (startByte + n == endByte + 1) {
                return n;
            }
        }

        return n;
    }

    /**
     * Reads a 20-byte header and takes the status int at offset 8; on 2000 it skips 12 more bytes
     * so the stream is positioned at the body. Returns false when stopped, on any read error, or
     * on any other status.
     */
    private boolean checkResponseHeader(InputStream in) {
        final int headerSize = 8 + 8 + 4;
        byte[] headerBuf = new byte[headerSize];
        int count = 0;

        int nread = 0;
        try {
            while (nread != -1 && count < headerSize && !stopped) {
                int m = in.read(headerBuf, count, headerSize - count);
                count += m;
                nread = m;
            }
        } catch (Exception ex) {
            return false;
        }
        if (!stopped) {
            int status = BufferUtils.readInt(headerBuf, 8);
            if (status == 2000) {

                try {
                    in.skip(4 * 3);

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    private int fetchRange(RandomAccessFile file, int start, int end) throws IOException {
        InputStream in = null;
        try {
            // Direct mode passes the range straight to HttpUtils. Otherwise the saved request is
            // copied, fields 2009 and 2010 carry the start and end offsets, and openStore selects
            // the path.
            if (!openStore && DownloadConfig.directDownload)
            {
                in = HttpUtils.downloadStream("/apk", this.owner.task.id, this.owner.task.versionCode, start,
                                                end, this.owner.task.downloadUrl, Constants.downloadParam);
            }
            else
            {
                PacketWriter args = new PacketWriter();
                if (this.requestParams != null) {
                    args.writeBytes(requestParams.toByteArray());
                    args.writeIntField(2009, start);
                    args.writeIntField(2010, end);
                }
                if (openStore)
                    in = HttpUtils.postForStream("/openstore/download", args);
                else
                    in = HttpUtils.postForStream(this.url, args);
            }
        } catch (NetworkException io) {
            io.printStackTrace();
            // A failed connection marks the worker failed and returns 0, so writeRange stops at
            // its next check.
            this.doneBytes = -1;
            this.thread.getRequest().isAborted();
            return 0;
        }

        try {
            // Direct responses carry no header to check.
            if ((!openStore && DownloadConfig.directDownload) || checkResponseHeader(in)) {
                file.seek(start);

                long lastTime = System.currentTimeMillis();
                int nread = 0;
                byte[] buf = new byte[8192];
                int count = 0;
                // Each 8 KB read is written at the position set by seek and added both to
                // doneBytes and to the owner's total.
                while ((!this.stopped) && (count = in.read(buf)) != -1) {

                    file.write(buf, 0, count);
                    nread += count;
                    doneBytes += count;

                    // Progress is saved to the log at most once a second here, and once more after
                    // the loop.
                    if (System.currentTimeMillis() - lastTime > 1000L) {
                        lastTime = System.currentTimeMillis();
                        if(doneBytes > 0){
                            parent.updateThreadProgress(workerIndex, doneBytes);
                        }
                    }

                    owner.totalDownloaded.addAndGet(count);
                    // Pausing 20 ms after each read caps a worker at about 8192 bytes per 20 ms,
                    // roughly 400 KB a second.
                    synchronized (this) {
                        try {
                            this.wait(20L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
                if(this.doneBytes > 0){
                    parent.updateThreadProgress(workerIndex, doneBytes);
                }
                return nread;
            }else{
                // A rejected header also marks the worker failed.
                this.doneBytes = -1;
            }

        } catch (IOException io) {
            // Bytes written before the error are saved, then the exception goes back to writeRange
            // for its retry.
            if(this.doneBytes > 0){
                this.parent.updateThreadProgress(this.workerIndex, this.doneBytes);
            }
            io.printStackTrace();
            throw io;
        } finally {
            AppLogger.closeQuietly(in);
        }

        return 0;

    }

    final void cancel() {
        // The copy and header loops check this flag and end after their current read.
        stopped = true;
        if (thread != null)
            thread.abort();
    }

    final void startThread() {
        // The shared counter only names the thread; the modulo sends it back to 0 when it reaches
        // Integer.MAX_VALUE.
        ApkFileUtils.threadNumber++;
        ApkFileUtils.threadNumber %= Integer.MAX_VALUE;
        thread = new DownloadThread("t_" + ApkFileUtils.threadNumber, this);
        thread.start();
    }

    @Override
    public final void run() {

        // The shared count of a new file is reset once, by the Downloader, before the workers start.
        if (!this.owner.tempFileExisted) {
            this.doneBytes = 0;
        }

        // The block was finished earlier. doneBytes becomes -1, but the owner reads finished
        // first, so this does not count as a failure.
        if (this.doneBytes == this.blockLength) {
            finished = true;
            this.doneBytes = -1;
            return;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(this.targetFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.doneBytes = -1;
            finished = false;
            return;
        }
        // For example, block 2,500,000, index 2 and 100,000 bytes done give start 2,600,000 and
        // end 4,999,999; the end is then clamped to totalSize - 1 for the last block.
        int rangeStart = (this.blockLength * (this.workerIndex - 1)) + this.doneBytes;
        int rangeEnd = this.blockLength * this.workerIndex - 1;
        if (rangeEnd > owner.totalSize - 1) {
            rangeEnd = owner.totalSize - 1;
        }
        // One less than the byte count, so after the chunks subtract what they wrote it reaches -1
        // exactly when every byte is written.
        int rangeLen = rangeEnd - rangeStart;
        try {

            // the range is requested in chunks whose size depends on the network type
            int maxBlockLen = HttpUtils.networkState == 2 ? 245760
                    : 49152;

            // Rounds the chunk count up: with 49152-byte chunks and rangeLen 100,000 there are 3
            // chunks, of 49152, 49152 and 1697 bytes.
            int ranges = (rangeLen + maxBlockLen) / maxBlockLen;
            for (int i = 0; i < ranges; i++) {
                int curStart = rangeStart + i * maxBlockLen;
                int curEnd = curStart + maxBlockLen - 1;
                if (curEnd > rangeEnd) {
                    curEnd = rangeEnd;
                }

                int writed = writeRange(file, curStart, curEnd);
                rangeLen -= writed;
                if (this.doneBytes == -1 || this.stopped) {
                    break;
                }
            }

            // no more block to process
            finished = rangeLen == -1;

        } catch (Exception e) {
            e.printStackTrace();
            finished = rangeLen == -1;
        } finally {
            // This final assignment decides finished, whatever the try or catch set.
            finished = rangeLen == -1;
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            DownloadThread downloaderThread = (DownloadThread) Thread.currentThread();

            // Reports the end of the run to the DownloadThread, as writeRange does after a failed
            // attempt.
            downloaderThread.uncaughtException(downloaderThread, null);
        }

    }
}

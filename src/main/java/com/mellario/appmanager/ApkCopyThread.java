/*
 * Copies each .apk asset in the asset root to a sky-mpt-plus folder on external storage, on a
 * background thread. Each file is written under a _tmp name and renamed only after the whole
 * stream has been copied. A file already present with the same length as the asset is left alone.
 * An error on one file is printed and the loop moves on to the next; an error while listing the
 * assets ends the thread silently.
 */
package com.mellario.appmanager;

import android.content.res.AssetManager;
import android.os.Environment;

import com.mellario.session.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ApkCopyThread extends Thread {

    final AppManagerApplication application;

    ApkCopyThread(AppManagerApplication application) {
        this.application = application;
    }

    @Override
    public final void run() {
        // A 16 KB buffer reused for every file.
        byte[] bytes = new byte[0x4000];

        int length;

        AssetManager manager = AppManagerApplication.instance.getAssets();
        try {
            String[] files = manager.list("");
            for (String fileName : files) {
                if (fileName.endsWith(".apk")) {
                    InputStream in = manager.open(fileName);
                    OutputStream out = null;
                    try {
                        // available() on the asset stream is taken as its full size. That value is
                        // used both for the free-space check and for the same-length skip test.
                        length = in.available();
                        if (!AppLogger.hasFreeSpace(length)) {
                            // continue still runs the finally block, so the input stream is closed
                            // on every skip.
                            continue;
                        }
                        File location = Environment.getExternalStorageDirectory();
                        File root = new File(location, "/mopo/sky-mpt-plus");
                        if (!root.exists()) {
                            root.mkdirs();
                        }
                        File tempFile = new File(root, fileName + "_tmp");
                        File realFile = new File(root, fileName);

                        if (realFile.exists() && realFile.length() == length) {
                            continue;
                        }
                        realFile.delete();

                        out = new FileOutputStream(tempFile);
                        while (true) {
                            int bytesRead = in.read(bytes, 0, bytes.length);
                            if (bytesRead == -1) {
                                break;
                            }
                            out.write(bytes, 0, bytesRead);
                        }
                        tempFile.renameTo(realFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        AppLogger.closeQuietly(in);
                        AppLogger.closeQuietly(out);
                    }
                }
            }
        } catch (IOException e) {
        }
    }
}

/*
 * Caches Bitmap objects in a lazily created singleton FileCache named "image", decoding files with
 * BitmapFactory on read and compressing bitmaps into files on write. getInstance picks mode 1 when
 * getStorageDir returns a directory and mode 0 otherwise, and setEnabled switches between those
 * modes once the instance exists.
 */
package com.mellario.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图像缓存
 */

public final class ImageCache extends FileCache{
	
	private static ImageCache instance;

	public synchronized static ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache();
			if(getStorageDir()!=null){
				instance.init(context, 1, "image");
			} else {
				instance.init(context, 0, "image");
			}
		}
		return instance;
	}
	
	/**
	 * 是否开启图像缓存功能
	 * 
	 * @param enabled 是否开启
	 */
	public static void setEnabled(Context context,boolean enabled) {
		// Before getInstance has run there is no instance, and this call has no effect.
		if (instance != null) {
			if(enabled){
				instance.setStorageMode(context, 1, "image");
			} else {
				instance.setStorageMode(context, 0, "image");
			}
		}
	}

	
	private ImageCache() {
		super(ReferenceType.SOFT);
	}


    /**
     * 文件到Bitmap
     *
     * @param f
     * @return Bitmap
     */
    private static Bitmap decodeBitmap(File f) {
        Bitmap b = null;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // decodeStream returns null for data it cannot decode, and exceptions are caught and
            // printed, so readFile yields null for a missing or unreadable file.
            b = BitmapFactory.decodeStream(fis, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return b;
    }

    @Override
    protected final Object readFile(File f) {
        return decodeBitmap(f);
    }

    @Override
    protected final void writeFile(File f, Object o) {
        Bitmap bmp = (Bitmap) o;
        if (bmp == null || f == null) {
            return;
        }

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(f));
            // PNG is tried first; only if compress returns false is the bitmap written as JPEG at
            // quality 100 to the same stream.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    @Override
    protected final String toFileName(Object k) {
        // Keys are used as file names unchanged, with none of the character replacement ByteCache
        // applies.
        return (String)k;
    }
}

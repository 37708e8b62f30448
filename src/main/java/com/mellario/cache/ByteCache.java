/*
 * Keeps byte arrays in a lazily created singleton FileCache named "byte", reading each file whole
 * into an array and writing arrays back through writeBytes. getInstance picks mode 1 when
 * getStorageDir returns a directory and mode 0 otherwise, and setEnabled switches between those
 * modes only once the instance exists.
 */
package com.mellario.cache;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 二进制缓存
 * @see FileCache
 */
public final class ByteCache extends FileCache {
    public boolean enabled=false;
    
	private static ByteCache instance;

	public static synchronized ByteCache getInstance(Context context) {
		if (instance == null) {
			instance = new ByteCache();
			if(getStorageDir()!=null){
				instance.init(context, 1, "byte");
			} else {
				instance.init(context, 0, "byte");
			}
		}
		return instance;
	}
	
	/**
	 * 是否开启资源缓存功能
	 *
	 * @param enabled 是否开启
	 */
	public static void setEnabled(Context context,boolean enabled) {
	    if (instance != null) {
	        if(enabled){
	            instance.setStorageMode(context, 1, "byte");
	        } else {
	            instance.setStorageMode(context, 0, "byte");
	        }
	    }
	}
	
	
    private ByteCache() {
        super(10,30L,ReferenceType.SOFT);
    }
    
    @Override
    protected  final Object readFile(File file) throws IOException {
		byte[] buf = null;
		if (file == null || file == null || file.length() == 0) {		    
			return null;
		}
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				file));
		try {
			long len = file.length();
			// The int cast below would wrap a larger length: a 3,000,000,000-byte file casts to
			// -1294967296, and a negative array size throws, so an IOException is raised here
			// instead.
			if (len > Integer.MAX_VALUE) {
				throw new IOException("Cannot read files larger than " + Integer.MAX_VALUE + " bytes");
			}
			buf = new byte[(int) len];
			in.read(buf, 0, buf.length);
		} finally {
			in.close();
		}
        return buf;
    }
    
    @Override
    protected  final void writeFile(File file,Object v) {
        byte[] buf=(byte[])v;
        // A null or empty array writes nothing.
        if( v==null || buf.length ==0){		    
            return;
        }
        writeBytes(file, buf, buf.length);
    }
    
    @Override
    public final String toFileName(Object k) {
        String f=(String)k;
        return !TextUtils.isEmpty(f)?f.replaceAll("[.:/,%?&= ]", "+").replaceAll("[+]+", "+"):f;
    }

}

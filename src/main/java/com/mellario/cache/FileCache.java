package com.mellario.cache;

import android.content.Context;

import com.mellario.session.AppLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文件缓存
 * <p>
 * Values are kept in memory through the given reference type and on disk as one file per key in
 * the cache directory; subclasses turn values into files and back.
 */
public abstract class FileCache {

    private final ReferenceType referenceType;
    private final Map<Object, Object> memory;
    private File dir;

    protected FileCache(ReferenceType type) {
        this(0, 0L, type);
    }

    /**
     * @param capacity most values kept in memory, the oldest used go first; 0 keeps all
     * @param expire given by ByteCache as 30; nothing here reads it
     */
    @SuppressWarnings("serial")
    protected FileCache(final int capacity, long expire, ReferenceType type) {
        referenceType = type;
        // Access order (true) makes every get move its key to the end, so even reads change the
        // map; that is why all access goes through the synchronized wrapper.
        memory = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                // A capacity of 0 or less never evicts; with capacity 20, the 21st key drops the
                // least recently used one.
                return capacity > 0 && size() > capacity;
            }
        });
    }

    /**
     * 外部存储上的缓存根目录, 未挂载时为 null
     */
    public static File getStorageDir() {
        return AppLogger.getCacheRoot();
    }

    /**
     * Mode 1 keeps the files under the storage directory, mode 0 under the context's cache
     * directory.
     */
    public void init(Context context, int mode, String subDir) {
        // Any mode other than 1 uses the context's cache directory.
        dir = new File(mode == 1 ? getStorageDir() : context.getCacheDir(), subDir);
        // Creates missing parents; an existing directory is left as it is.
        dir.mkdirs();
    }

    public void setStorageMode(Context context, int mode, String subDir) {
        init(context, mode, subDir);
    }

    protected abstract Object readFile(File file) throws IOException;

    protected abstract void writeFile(File file, Object value);

    protected abstract String toFileName(Object key);

    public Object get(Object key) {
        // The map holds either the value itself or a Reference to it, depending on the reference
        // type.
        Object value = memory.get(key);
        if (value instanceof Reference) {
            // A cleared reference yields null here, so the value is read back from its file.
            value = ((Reference<?>) value).get();
        }
        // A null key (a banner task without a URL, RecommendAdapter.onMessage) is a miss.
        if (value == null && key != null) {
            File file = new File(dir, toFileName(key));
            if (file.exists()) {
                try {
                    // A failed read leaves value null, so the call returns null like any other
                    // miss.
                    value = readFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (value != null) {
                    // Stored again so the next get is served from memory.
                    memory.put(key, wrap(value));
                }
            }
        }
        return value;
    }

    public void put(Object key, Object value) {
        memory.put(key, wrap(value));
        // Memory is updated first; how a failed write is handled is up to the subclass.
        writeFile(new File(dir, toFileName(key)), value);
    }

    /**
     * Keeps the value in memory and writes the raw bytes it was made from to the file.
     */
    public void put(Object key, Object value, byte[] raw) {
        memory.put(key, wrap(value));
        // raw must not be null; the whole array becomes the file.
        writeBytes(new File(dir, toFileName(key)), raw, raw.length);
    }

    /**
     * 缓存文件存在且修改时间在 maxAge 毫秒以内
     */
    public boolean isFresh(Object key, long maxAge) {
        File file = new File(dir, toFileName(key));
        // A missing file is never fresh; with maxAge 60000, a file written 59 s ago is fresh and
        // one written 61 s ago is not.
        return file.exists() && System.currentTimeMillis() - file.lastModified() < maxAge;
    }

    /**
     * Drops the values held in memory; the files stay.
     */
    public void clear() {
        memory.clear();
    }

    protected void writeBytes(File file, byte[] buf, int len) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Opening the stream truncates an existing file, so the file ends up holding exactly
            // len bytes.
            out.write(buf, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    static void closeQuietly(Closeable c) {
        AppLogger.closeQuietly(c);
    }

    /**
     * Any type but WEAK and SOFT keeps a strong reference, so such values leave memory only
     * through eviction or clear().
     */
    private Object wrap(Object value) {
        switch (referenceType) {
            case WEAK:
                return new WeakReference<Object>(value);
            case SOFT:
                return new SoftReference<Object>(value);
            default:
                return value;
        }
    }
}

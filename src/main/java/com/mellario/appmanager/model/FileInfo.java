package com.mellario.appmanager.model;

import com.mellario.task.BaseTask;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Iterator;
import java.util.List;

public final class FileInfo extends BaseTask {

	public int sortOrder;
	public int versionCode;
	public byte typeFlag;
	public String iconUrl;
	public byte stateFlag;
	public String category;
	public List<BaseTask> children;
	public int level;
	public byte flag;
	public String packageName;
	public String fileName;
	public String description;
	public int downloadCount;
	public int rank;
	public int size;
	public String md5;
	public String title;
	public String mimeType;
	public int rating;

    /**
     * Formats size with three significant digits, for example 2048 gives "2.00K" and 5242880 gives
     * "5.00M".
     */
    public final String formatSize() {
        String ret;
        // Sizes from 1024000 to 1048576 would round to "1e+3K", so they are pinned to "1.0M".
        if (1.024E6 <= size && size <= 1.048576E6) {
            ret = "1.0M";
        } else {
            String unit;
            float divider;
            int pos;
            if (size > 1.048576E6) {
                divider = 1.048576E6F;
                unit = "M";
            } else {
                divider = 1.024E3F;
                unit = "K";
            }

            BigDecimal value = new BigDecimal((double) size / divider);
            MathContext mc = new MathContext(3);
            value = value.round(mc);

            // pad with decimals up to three characters
            pos = 3 - value.toPlainString().length();
            if (pos > 0) {
                ret = String.format("%." + pos + "f" + unit, value.doubleValue());
            } else {
                ret = value.toPlainString() + unit;
            }
        }

        return ret;
    }

	/**
	 * Two objects are equal when title, size and packageName all match, with null equal to null;
	 * hashCode uses the same three fields.
	 */
	@Override
	public final boolean equals(Object obj) {
		boolean flag = true;
		boolean flag1 = false;
		boolean flag2 = false;
		if (this != obj) {
			if (obj == null) {
				flag = false;
			} else if (getClass() != obj.getClass()) {
				flag = false;
			} else {
				FileInfo fileinfo = (FileInfo) obj;
				if (title == null) {
					if (fileinfo.title != null)
						flag = flag2;
				} else if (!title.equals(fileinfo.title)) {
					flag = flag2;
				}
				if (size != fileinfo.size) {
					flag = flag1;
				} else if (packageName == null) {
					if (fileinfo.packageName != null) {
						flag = flag1;
					}
				} else if (!packageName.equals(fileinfo.packageName)) {
					flag = flag1;
				}
			}
		}
		return flag;
	}

	@Override
	public final int hashCode() {
		int i;
		int j;
		int k;
		int l;
		if (title == null) {
			i = 0;
		} else {
			i = title.hashCode();
		}
		j = (31 + i) * 31;
		k = size;
		// Since size is an int, the 32-bit shift is a shift by zero, so l is always 0.
		l = k ^ k >>> 32;
		if (packageName != null) {
			i = packageName.hashCode();
		} else {
			i = 0;
		}
		i += (j + l) * 31;
		return i;
	}

	@Override
	public final String toString() {
		Iterator iterator;
		// Debug output listing each field in brackets, plus each child's URL.
		StringBuilder stringbuilder = new StringBuilder("[" + rank + "]");
		stringbuilder.append((new StringBuilder("[")).append(title).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(level).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(description).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(size).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(md5).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(category).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(sortOrder).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(iconUrl).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(stateFlag).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(typeFlag).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(versionCode).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(flag).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(downloadCount).append("]").toString());
		if (children != null) {
			for (iterator = children.iterator(); iterator.hasNext();) {
				BaseTask task = (BaseTask) iterator.next();
				stringbuilder.append((new StringBuilder("[")).append(task.getUrl()).append("]").toString());
			}
		}
		return stringbuilder.toString();
	}
}

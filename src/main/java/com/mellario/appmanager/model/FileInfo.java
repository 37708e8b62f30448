/*
 * App metadata record with a human-readable size formatter and value equality. formatSize turns
 * the byte count in size into a short K or M string of about three significant digits. equals and
 * hashCode both rest on versionName, size and packageName, so two records with the same package,
 * version name and size compare equal whatever their other fields hold. toString dumps the fields
 * for logging.
 */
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
	public String author;
	public byte stateFlag;
	public String dateText;
	public List<BaseTask> screenshots;
	public int level;
	public byte stars;
	public String packageName;
	public String downloadUrl;
	public String description;
	public int downloadCount;
	public int appId;
	/**
	 * Size in bytes; formatSize and the equality methods both read it.
	 */
	public int size;
	public String md5;
	public String versionName;
	public String appName;
	public int rating;

    public final String formatSize() {
        String ret;
        // Sizes from 1,024,000 to 1,048,576 bytes print as 1.0M; otherwise they would fall to the
        // K branch and show four digits, e.g. 1,040,000 / 1024 = 1015.6, rounded to 1.02E3,
        // printing 1020K.
        if (1.024E6 <= size && size <= 1.048576E6) {
            ret = "1.0M";
        } else {
            String unit;
            float divider;
            int pos;
            // Above 1,048,576 divide by that for M, else by 1024 for K; e.g. 1,500,000 bytes gives
            // 1.43051..., rounded below to 1.43 and printed as 1.43M.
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
            // Short results get decimals added: 2048 bytes gives 2, length 1, so pos is 2 and the
            // output is 2.00K, and 0 gives 0.00K. Values already three or more characters long,
            // such as 0.488K or 100K, are printed as they are.
            if (pos > 0) {
                ret = String.format("%." + pos + "f" + unit, value.doubleValue());
            } else {
                ret = value.toPlainString() + unit;
            }
        }

        return ret;
    }

	/**
	 * Two objects are equal when versionName, size and packageName all match, with null equal to null;
	 * hashCode uses the same three fields.
	 */
	@Override
	public final boolean equals(Object obj) {
		boolean equal = true;
		if (this != obj) {
			if (obj == null) {
				equal = false;
			} else if (getClass() != obj.getClass()) {
				equal = false;
			} else {
				FileInfo fileinfo = (FileInfo) obj;
				if (versionName == null) {
					if (fileinfo.versionName != null)
						equal = false;
				} else if (!versionName.equals(fileinfo.versionName)) {
					equal = false;
				}
				if (size != fileinfo.size) {
					equal = false;
				} else if (packageName == null) {
					if (fileinfo.packageName != null) {
						equal = false;
					}
				} else if (!packageName.equals(fileinfo.packageName)) {
					equal = false;
				}
			}
		}
		return equal;
	}

	@Override
	public final int hashCode() {
		int i;
		int j;
		int l;
		if (versionName == null) {
			i = 0;
		} else {
			i = versionName.hashCode();
		}
		// Combines the three equality fields with the usual 31-multiplier scheme, so objects that
		// equals treats as equal get the same hash.
		j = (31 + i) * 31;
		l = size ^ size >>> 32;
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
		// Debug output listing each field in brackets, plus each screenshot's URL.
		StringBuilder stringbuilder = new StringBuilder("[" + appId + "]");
		stringbuilder.append((new StringBuilder("[")).append(versionName).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(level).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(description).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(size).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(md5).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(dateText).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(sortOrder).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(author).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(stateFlag).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(typeFlag).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(versionCode).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(stars).append("]").toString());
		stringbuilder.append((new StringBuilder("[")).append(downloadCount).append("]").toString());
		// Screenshots are optional; a null list adds nothing.
		if (screenshots != null) {
			for (iterator = screenshots.iterator(); iterator.hasNext();) {
				BaseTask task = (BaseTask) iterator.next();
				stringbuilder.append((new StringBuilder("[")).append(task.getUrl()).append("]").toString());
			}
		}
		return stringbuilder.toString();
	}
}

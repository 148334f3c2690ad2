package com.bellazo.android.commons.utils;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last-modified time.
 */
public class FileModifiedDateComparator implements Comparator<File> {

	private final boolean descending;

	/**
	 * @param descending true orders the newest file first, so the oldest come last
	 */
	public FileModifiedDateComparator(boolean descending) {
		this.descending = descending;
	}

	@Override
	public int compare(File lhs, File rhs) {
		int result = Long.valueOf(lhs.lastModified()).compareTo(Long.valueOf(rhs.lastModified()));
		return descending ? -result : result;
	}
}

package com.bellazo.android.snapbucket;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Device settings the server sends the app, such as camera preview sizes that misbehave on this
 * device. Until a check has been made there is nothing blacklisted and the last check time is 0.
 */
public class RemoteConfiguration {

	private static final RemoteConfiguration INSTANCE = new RemoteConfiguration();

	/**
	 * When the configuration was last checked, in System.currentTimeMillis() time.
	 */
	private volatile long lastCheckTime;

	private final Set<Size> previewSizeBlacklist = Collections.synchronizedSet(new HashSet<Size>());

	public static RemoteConfiguration getInstance() {
		return INSTANCE;
	}

	public long getLastCheckTime() {
		return lastCheckTime;
	}

	public Set<Size> getPreviewSizeBlacklist() {
		return previewSizeBlacklist;
	}

	/**
	 * A width and height, equal to any other Size with the same two values.
	 */
	public static class Size {
		private final int width;
		private final int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
		}

		@Override
		public int hashCode() {
			return 31 * width + height;
		}
	}
}

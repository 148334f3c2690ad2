/*
 * Fills the heap for a named instance, with either one large square ARGB_8888 bitmap or 512 KiB
 * byte arrays added every 100 ms until an OutOfMemoryError. It keeps references so the memory
 * stays held until release(), and totalAllocated tracks the bytes held.
 */
package com.bellazo.android.snapbucket.util;

import android.graphics.Bitmap;

import com.bellazo.android.commons.utils.Image;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemEater {
	
	private static Logger logger = LoggerFactory.getLogger(MemEater.class);
	
	private static final int ALLOC_SIZE = 512 * 1024;
	
	private List<byte[]> buffers;
	private long totalAllocated;
	private Bitmap bitmap;
	private String name;
	
	public enum Mode {
		BITMAP,
		BUFFERS
	};
	
	public MemEater(String name) {
		this.name = name;
	}
	
	public void eat(Mode mode) {
		logger.info(name + ": eat: Starting");
		switch (mode) {
		case BITMAP:
			eatBitmap();
			break;
		case BUFFERS:
			eatBuffers();
			break;
		}
		logger.info(name + ": eat: Finished");
	}
	
	private void eatBitmap() {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		int size = 2800;
		// Starts at a 2800-pixel side and shrinks by one pixel after each OutOfMemoryError. On a
		// second call the bitmap is not null, so nothing new is allocated.
		while ((bitmap == null) && (size > 0)) {
			try {
				bitmap = Image.createBitmap("MemEater.eatBitmap()", size, size, config);
				logger.info(name + ": Allocated " + size + "x" + size + " bitmap");
				// Four bytes per pixel: 2800 x 2800 x 4 = 31,360,000, which fits in an int.
				totalAllocated = (size * size * 4);
			} catch (OutOfMemoryError oome) {
				bitmap = null;
				size--;
			}
		}
		if (bitmap == null) {
			logger.error("Unable to allocate any bitmap");
		}
	}
	
	private void eatBuffers() {
		buffers = new ArrayList<byte[]>(1000);
		boolean run = true;
		int cycle = 0;
		while (run) {
			cycle++;
			try {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException ie) {}
				// The list keeps every array reachable; the loop ends only on an OutOfMemoryError.
				// The failing cycle allocated nothing, so after 40 arrays the report reads 40
				// cycles and 20,971,520 bytes.
				buffers.add(new byte[ALLOC_SIZE]);
				totalAllocated += ALLOC_SIZE;
				logger.debug(name + ": Allocated " + totalAllocated + " bytes");
			} catch (OutOfMemoryError oome) {
				logger.info(name + ": Out of memory!  Allocated a total of " + totalAllocated + " bytes in " + (cycle - 1) + " cycles");
				run = false;
			}
		}
	}
	
	public long getTotalAllocated() {
		return totalAllocated;
	}
	
	/**
	 * Each part is null-checked, so repeated calls are harmless.
	 */
	public void release() {
		if (buffers != null) {
			logger.info(name + ": Releasing buffers");
			buffers = null;
			totalAllocated = 0L;
			System.gc();
		}
		if (bitmap != null) {
			logger.info(name + ": Releasing bitmap");
			bitmap.recycle();
			bitmap = null;
			totalAllocated = 0L;
			System.gc();
		}
	}
}

package com.bellazo.android.snapbucket;

/**
 * Debug switches; all off in the shipped app.
 */
public class Debuggables {

	/** Shows the menu item that lists the bitmaps Image.BITMAP_TRACKER holds. */
	public static final boolean DEBUG_DUMP_MEMORY = false;

	/** Makes PipelineEffect save the result of each step. */
	public static final boolean DEBUG_DUMP_EFFECT_STEPS = false;

	/** Makes EmptyViewManager build and show its debug views. */
	public static final boolean DEBUG_EMPTY_VIEWS = false;
}

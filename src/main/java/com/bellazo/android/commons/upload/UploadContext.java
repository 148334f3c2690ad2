package com.bellazo.android.commons.upload;

/**
 * <p>Enum used for reporting the upload context.</p>
 */
public enum UploadContext {
	/**
	 * Appending new constants at the end keeps existing ordinals unchanged.
	 */
	AUTO, CAPTURE, SHARE_SINGLE, SHARE_MULTI, IN_APP_SINGLE, IN_APP_MULTI;
}

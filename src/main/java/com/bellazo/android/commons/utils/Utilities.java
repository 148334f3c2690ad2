/*
 * Helpers for hex-encoding bytes, MD5 hashing of strings and media identity, and debug dumping of
 * an Intent. calculateMd5 digests the string's bytes and hex-encodes the result through
 * convertByteArrayToHex; calculateUniqueMediaHash feeds it a concatenation. Intent logging runs
 * only when Host.debug() is true.
 */
package com.bellazo.android.commons.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bellazo.android.commons.Host;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

public class Utilities {

	public static final int SECONDS_PER_DAY = 60*60*24;

	static final String HEX_CHARS = "0123456789abcdef";

	public static String convertByteArrayToHex(byte[] bs) {
		if (bs == null) {
			throw new IllegalArgumentException();
		}

		StringBuilder sb = new StringBuilder(bs.length*2);

		for(byte b : bs) {
			// High nibble then low nibble, lowercase; the masks keep sign extension out, so byte
			// -1 (0xFF) gives "ff".
			sb.append(HEX_CHARS.charAt((b&0xF0)>>4))
			.append(HEX_CHARS.charAt(b&0x0F));
		}
		return sb.toString();
	}

	public static String calculateMd5(String s) {
		if (s == null) {
			throw new IllegalArgumentException();
		}

		String md5 = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so the hash of non-ASCII text depends on it.
			md.update(s.getBytes());
			md5 = convertByteArrayToHex(md.digest());
		}
		catch(NoSuchAlgorithmException e) { }

		return md5;
	}

	public static String calculateUniqueMediaHash(String uri, long dateAdded, int size) {
		// Fields are joined without separators, e.g. uri "a", date 12, size 3 and uri "a1", date
		// 2, size 3 both hash "a123".
		return Utilities.calculateMd5(uri + String.valueOf(dateAdded) + String.valueOf(size));
	}

	public static void logIntent(Intent intent) {
		if (Host.debug())
		{
			String tag = "logIntent";

			Log.i(tag, "Dumping intent, hash code: " + intent.hashCode());
			Log.i(tag, "  action: " + intent.getAction());

			Set<String> categories = intent.getCategories();

			if (categories != null) {
				for (String item : categories) {
					Log.i(tag, "  category: " + item);
				}
			}

			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				Set<String> keys = extras.keySet();
				for (String key : keys)
				{
					Log.i(tag, String.format("  extra: key: %s, value: %s", key, extras.get(key)));
				}
			}

			Log.i(tag, "  flags: " + Integer.toBinaryString(intent.getFlags()));
		}
	}

}

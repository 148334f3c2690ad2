package com.bellazo.api.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes from the underlying stream. close() leaves the underlying stream
 * open, so the next chunk can be read from where this one stopped.
 */
public class LimitedInputStream extends InputStream {

	private final InputStream in;
	private int remaining;

	public LimitedInputStream(InputStream in, int limit) {
		this.in = in;
		this.remaining = limit;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int b = in.read();
		if (b != -1) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(b, off, Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public int available() throws IOException {
		return Math.min(in.available(), remaining);
	}

	@Override
	public void close() throws IOException {
		// the underlying stream stays open for the next chunk
		remaining = 0;
	}
}

package com.bellazo.android.commons.utils;

import java.io.ByteArrayOutputStream;

/**
 * Makes the buffer visible.
 */
public class PbByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Construct a new output stream. The initial size is 32, but this can be
     * adjusted by using the second constructor.
     */
    public PbByteArrayOutputStream() {
    }

    /**
     * Constructs a new output stream. The initial size is <code>size</code>, but
     * this can be adjusted dynamically as more data is added. If a negative
     * <code>size</code> is passed, an {@link IllegalArgumentException} is
     * thrown.
     *
     * @param size The initial buffer size.
     */
    public PbByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Provides access to the internal buffer for fast access.
     *
     * @return The internal buffer.
     */
    public byte[] getBuffer() {
        // Returns the backing array itself. Its length is the capacity, so only the first size()
        // bytes are valid, and a later write that grows the stream moves the data to a new array.
        return buf;
    }
}

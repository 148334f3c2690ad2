/*
 * Exposes a read-only file as an InputStream. Reads, position, length and seek all go to one
 * RandomAccessFile, so callers can jump around in the file while still passing it where a stream
 * is expected.
 */
package com.bellazo.api.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * InputStream implementation with additional random seek functionality.
 */
public class SeekableFileInputStream extends InputStream {
    /**
     * One handle shared by every method; seek moves the point where the next read starts.
     */
    private RandomAccessFile raFile;

    public SeekableFileInputStream(File file) throws FileNotFoundException {
        raFile = new RandomAccessFile(file, "r");
    }

    public SeekableFileInputStream(String fileName) throws FileNotFoundException {
        raFile = new RandomAccessFile(fileName, "r");
    }

    public void close() throws IOException {
        raFile.close();
    }

    public int read() throws IOException {
        return raFile.read();
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Returns the number of bytes read, or -1 at end of file, as RandomAccessFile.read does.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return raFile.read(buffer, offset, length);
    }

    public long getPosition() throws IOException {
        return raFile.getFilePointer();
    }

    public long getLength() throws IOException {
        return raFile.length();
    }

    public void seek(long position) throws IOException {
        raFile.seek(position);
    }
}

/*
 * Multipart file body that streams a file to the output and reports upload progress to registered
 * listeners. The constructor records the file's path and its size as an int. writeTo copies the
 * file in 4096-byte chunks, counts the bytes sent, and fires a FileUploadProgressEvent each time
 * the whole-number percentage rises. The counters and start time are reset at the start of every
 * writeTo, and the getters can read them during or after the write.
 */
package com.bellazo.api.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import org.apache.http.entity.mime.content.FileBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires progress events during upload
 */
public class FileBodyWithProgress extends FileBody implements ObservableUpload {

	private final static Logger logger = LoggerFactory.getLogger(FileBodyWithProgress.class);

    private Date startTime;
    /**
     * Total bytes as an int, or -1 when the file is longer than Integer.MAX_VALUE.
     */
    private int size;
	private int bytesSent;
    protected Vector<IFileUploadProgressEventListener> listenerList = new Vector<IFileUploadProgressEventListener>();
    private int lastProgressUpdate;
    private String filePath;
    
	public FileBodyWithProgress(final File file) {
		super(file);
		this.filePath = file.getAbsolutePath();

		// Verify that the size isn't over Integer.MAX_VALUE
		long sizeLong = file.length();
	    if (sizeLong > Integer.MAX_VALUE) {
	    	// With -1 the computed percentage stays negative and never exceeds the starting value
	    	// of 0, so no progress events fire.
	    	size = -1;
	    	logger.error("File size exceeds Integer.MAX_VALUE (" + Integer.MAX_VALUE + ") ");
	    } else {
	    	size =  (int) sizeLong;
	    }
	}

    public int getTotalBytes() {
    	return size;
    }

    public int getBytesSent() {
    	return bytesSent;
    }

    public Date getStartTime() {
    	return startTime;
    }

    /**
     * Override the writeTo method here to add fire of the FileUploadProgressEvents
     */
	@Override
	public void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
		bytesSent = 0;
		lastProgressUpdate = 0;
		startTime = new Date();
		float sizeFloat = (float)size;
        InputStream in = new FileInputStream(getFile());
        try {
            byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
            	out.write(tmp, 0, l);
            	bytesSent += l;

	        	// Fire a FileUpdateProgressEvent to any listeners
            	int newPercentComplete = (int)(((float)bytesSent / sizeFloat) * 100);
	        	// Events fire only when the truncated percentage goes up, so a positive-size file
	        	// yields at most 100 events rather than one per chunk.
	        	if (newPercentComplete > lastProgressUpdate) {
	        		if (logger.isInfoEnabled()) {
	        			logger.info("Firing progress update, now " + newPercentComplete + "% complete");
	        		}
	        		lastProgressUpdate = newPercentComplete;
	        		FileUploadProgressEvent evt = new FileUploadProgressEvent(this, filePath, bytesSent, newPercentComplete);
	    			fireFileUploadProgressEvent(evt);
	        	}
            }
            out.flush();
        } catch (IOException ioe) {
        	// The failure is logged and rethrown
        	if (logger.isErrorEnabled()) {
        		logger.error("Upload of " + getFilename() + " failed with IOException: " + ioe.getMessage(), ioe);
        	}
        	throw ioe;
        } finally {
            // The file stream is closed whether the copy succeeds or fails; the output stream is
            // left to the caller.
            in.close();
        }
	}

    public void addFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.add(listener);
    }

    public void removeFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Listeners run on the thread performing writeTo, in registration order.
     */
    private void fireFileUploadProgressEvent(FileUploadProgressEvent evt) {
        for (IFileUploadProgressEventListener listener : listenerList) {
            listener.fileUploadProgressUpdate(evt);
        }
    }

}

/*
 * Multipart body that copies a caller-supplied stream to the output in 1024-byte chunks and
 * reports progress to registered listeners. The caller gives the total size up front; it serves as
 * the reported content length and as the divisor for the percentage. Each time the whole-number
 * percentage rises, a FileUploadProgressEvent with the file name, bytes sent and percent is fired.
 * The stream is closed once copying ends, whether or not it failed.
 */
package com.bellazo.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import org.apache.http.entity.mime.content.InputStreamBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires progress events during upload
 */
public class InputStreamBodyWithProgress extends InputStreamBody implements ObservableUpload {

	private final static Logger logger = LoggerFactory.getLogger(InputStreamBodyWithProgress.class);

    private Date startTime;
    /**
     * Byte count supplied by the caller, not measured from the stream.
     */
    private int size;
	private int bytesSent;
    /**
     * Highest percentage already reported; it starts at 0, so the first event needs at least 1%.
     */
    protected int mLastProgressUpdate = 0;
    protected Vector<IFileUploadProgressEventListener> listenerList = new Vector<IFileUploadProgressEventListener>();
    
	public InputStreamBodyWithProgress(final InputStream in, final int size, final String filename) {
		super(in, filename);
		this.size = size;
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
	 * Override the getContentLength to report the given size
	 */
	public long getContentLength() {
		// Reports the caller-supplied size rather than measuring the stream, which has not been
		// read yet.
		return size;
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
		// Counts bytes read, for debug logging next to bytesSent; both grow by the same chunk
		// length.
		int totalRead = 0;
		startTime = new Date();
		float sizeFloat = (float)size;
        if (logger.isInfoEnabled()) {
        	logger.info("Uploading " + getFilename() + ", " + size + " bytes");
        }
		try {
			// Read the input stream and write to the output stream
	        byte[] tmp = new byte[1024];
	        int l;
	        while ((l = getInputStream().read(tmp)) != -1){
	        	totalRead += l;
	        	if (logger.isDebugEnabled()) {
	        		logger.debug("Read " + l + " bytes (" + totalRead + "/" + size + ")");
	        	}
	        	out.write(tmp, 0, l);
            	bytesSent += l;
	        	if (logger.isDebugEnabled()) {
	        		logger.debug("Wrote " + l + " bytes (" + bytesSent + "/" + size + ")");
	        	}

            	// Fire a FileUpdateProgressEvent to any listeners
            	int newPercentComplete = (int)(((float)bytesSent / sizeFloat) * 100);
	        	if (newPercentComplete > mLastProgressUpdate) {
	        		if (logger.isInfoEnabled()) {
	        			logger.info("Firing progress update, now " + newPercentComplete + "% complete");
	        		}
	        		mLastProgressUpdate = newPercentComplete;
	        		FileUploadProgressEvent evt = new FileUploadProgressEvent(this, this.getFilename(), bytesSent, newPercentComplete);
	    			fireFileUploadProgressEvent(evt);
	        	}

	        }
            out.flush();
        } catch (IOException ioe) {
        	// Log and re-throw to let the caller handle the failure
        	if (logger.isErrorEnabled()) {
        		logger.error("Upload of " + getFilename() + " failed with IOException: " + ioe.getMessage(), ioe);
        	}
        	throw ioe;
        } finally {
            // The supplied stream is closed after copying, even on failure, so this body owns it
            // once writeTo runs.
            getInputStream().close();
        }
		if (logger.isInfoEnabled()) {
			logger.info(getFilename() + " uploaded, sent " + bytesSent + " bytes");
		}
	}

    public void addFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.add(listener);
    }

    public void removeFileUploadProgressEventListener(IFileUploadProgressEventListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Listeners are called synchronously on the writing thread, in registration order.
     */
    private void fireFileUploadProgressEvent(FileUploadProgressEvent evt) {
        for (IFileUploadProgressEventListener listener : listenerList) {
            listener.fileUploadProgressUpdate(evt);
        }
    }

}

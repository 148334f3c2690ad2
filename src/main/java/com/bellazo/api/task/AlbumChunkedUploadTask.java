package com.bellazo.api.task;

import com.bellazo.api.core.ApiService;
import com.bellazo.api.core.FileUploadProgressEvent;
import com.bellazo.api.core.IFileUploadProgressEventListener;
import com.bellazo.api.core.LimitedInputStream;
import com.bellazo.api.core.ObservableUpload;
import com.bellazo.api.core.SeekableFileInputStream;
import com.bellazo.api.service.AlbumUploadChunkStrategy;
import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.UploadStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.exception.UploadException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;
import com.bellazo.api.task.exception.ChunkedUploadException;
import com.bellazo.api.task.exception.TaskAbortedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Uploads a file to an album in small pieces ('chunking'), one chunk after another,
 * and then finishes the upload with a single upload call.
 * 
 * <br /><br /> 
 * <ul>
 * <li>The desired chunk size can be specified by {@link #setChunkSize(int)} or else a 
 * default value is used.</li>
 * <li>The object supports listeners ({@link #addFileUploadProgressEventListener(IFileUploadProgressEventListener)}), which
 * receive progress updates.</li> 
 * <li>An upload can be resumed by specifying the file to upload {@link #setInputStream(SeekableFileInputStream)}, 
 * the position in the file {@link #setCurrentPosition(int)} and the upload id {@link #setUploadId(String)}.</li>
 * </ul>
 * 
 * This Task may throw {@link ChunkedUploadException} if sending a chunk or finishing the upload fails.
 */
public class AlbumChunkedUploadTask extends AlbumTask implements ObservableUpload
{
	/**
	 * Guards abort and currentStrategy so abort() and the start of a strategy cannot interleave.
	 */
	private Lock abortLock = new ReentrantLock();
	private boolean abort; // flag to prevent taking action in the window between strategies
	
	private Double accuracy;
	
	private int bytesSent;
	
	private Double altitude;
	
	private List<IFileUploadProgressEventListener> albumChunkedUploadListeners = new ArrayList<IFileUploadProgressEventListener>(2);
	
	private Media media;
	
	private ApiService apiService;
	
	private int chunkSize;
	
	private String confirmationId;
	
	private int currentPosition;
	
	private Strategy currentStrategy;
	
	private Long gpsTimestamp;
	
	private SeekableFileInputStream inputStream;
	
	private double[] location;
	
	/**
	 * Whole percent, truncated; it stays 0 while the total size is 0.
	 */
	private int percentComplete;
	
	private Date startTime;
	
	private Boolean stayConnected;
	
	private int totalSize;
	
	private String uploadId;
	
	
	/**
	 * Receives in-chunk byte counts from each chunk strategy and turns them into task progress.
	 */
	private IFileUploadProgressEventListener uploadProgressListener = new ChunkUploadProgressListener();
	
	/**
	 * Creates a new task.
	 * @param user
	 * @param album
	 * @param media The media to upload.
	 */
	public AlbumChunkedUploadTask(User user, Album album,  Media media)
	{
		super(user, album);
		this.media = media;	
	}
	
	/**
	 * Attempts to abort the execution of the Task.  If no strategy is currently running, the task
	 * is marked as aborted so that the next strategy is not started.  Otherwise this task calls abort
	 * on its current strategy's IApi object.
	 * @return  Returns true if successful
	 */
	public boolean abort()
	{
		this.abortLock.lock();
		
		try
		{
			boolean result;
			
			if (this.currentStrategy == null)
			{
				this.abort = true;
				result = true;
			}
			else
			{
				// A strategy is running, so only its call is interrupted; the abort flag stays
				// unset.
				result = this.currentStrategy.getApi().abort();
			}
			
			return result;
		}
		finally
		{
			this.abortLock.unlock();
		}
	}
	
	public void addFileUploadProgressEventListener(IFileUploadProgressEventListener listener)
	{
		this.albumChunkedUploadListeners.add(listener);
	}
	
	public void removeFileUploadProgressEventListener(IFileUploadProgressEventListener listener)
	{
		this.albumChunkedUploadListeners.remove(listener);
	}
	
	/**
	 * Uploads the remaining chunks and then finishes the upload.
	 * May throw {@link ChunkedUploadException} if a chunk upload or the final upload fails.
	 * 
	 * @throws APIException
	 */
	public void execute() throws APIException
	{
		// upload chunks until the whole stream has been sent
		while (this.currentPosition < this.totalSize)
		{
			try
			{
				// A 511 restart inside uploadChunk resets currentPosition to 0, so this loop
				// starts over.
				this.uploadChunk();
			}
			catch (IOException ex)
			{
				// Stream errors are wrapped as not recoverable (false).
				throw new ChunkedUploadException("Unable to access the upload file", ex, false);
			}
		}
		
		// With a total size of 0, for example when no input stream was set, no chunk is sent
		// before this.
		this.finishUpload();
	}
	
	/**
	 * Gets the album to upload the file to.
	 * @return
	 * The Album to upload to.
	 */
	public Album getAlbum() 
	{
		return super.album;
	}
	
	/**
	 * Gets the ApiService to use for this task.
	 * @return
	 */
	public ApiService getApiService() 
	{
		return this.apiService;
	}
	
	public void setApiService(ApiService value) 
	{
		this.apiService = value;
	}
	
	public int getBytesSent() 
	{
		return this.bytesSent;
	}
	
	/**
	 * Gets the desired chunk size.
	 * @return
	 * The chunk size.
	 */
	public int getChunkSize() 
	{
		return this.chunkSize;
	}
	
	/**
	 * Sets the chunk size.  This is the number of bytes that will
	 * be sent to the server in a single chunked upload attempt.  If this
	 * number is 0, then a default chunk size is choosen based on the size
	 * of the input stream.
	 * @param value
	 * The chunk size to use.
	 */
	public void setChunkSize(int value) 
	{
		this.chunkSize = value;
	}
	
	public int getCurrentPosition() 
	{
		return this.currentPosition;
	}
	
	/**
	 * Sets the current position.  This is the position in the seekable stream 
	 * which will be used for the next chunk upload.
	 * 
	 * @see #getPercentComplete() 
	 * @param value
	 * The position of the next upload.
	 */
	public void setCurrentPosition(int value) 
	{
		this.currentPosition = value;
		// Recomputes bytesSent and percent for a resumed position without notifying listeners.
		this.updateProgress(0, false, false);
	}
	
	/**
	 * Gets the media to be uploaded.
	 * 
	 * @return
	 * Returns the media object.  After a successful upload this is the media returned by the service.
	 */
	public Media getMedia()
	{
		return this.media;
	}
	
	/**
	 * Gets the percent of the upload (file size) that has been sent. This is a number between 0 and 100.
	 * 
	 * @return
	 * The percent complete.
	 */
	public int getPercentComplete() 
	{
		return this.percentComplete;
	}
	
	/**
	 * Gets the start time.
	 * @return
	 * The start time.
	 */
	public Date getStartTime()
	{
		return this.startTime;
	}
	
	/**
	 * Gets the total number of bytes that need to be uploaded.
	 * @return
	 * The number of bytes.
	 */
	public int getTotalBytes() 
	{
		return this.totalSize;
	}
	
	/**
	 * Gets the upload id.  This is set when the first chunk is uploaded and 
	 * can be used to resume an upload operation.
	 * 
	 * @return
	 * Returns the upload id.
	 */
	public String getUploadId()
	{
		return this.uploadId;
	}
	
	public void setUploadId(String value)
	{
		this.uploadId = value;
	}
	
	/**
	 * Gets the user to upload the file to.  This is specified during the
	 * creation of this task.
	 * @return
	 * The User to upload to.
	 */
	public User getUser()
	{
		return super.user;
	}
		
	/**
	 * Sets the input stream to be used as input for this task.
	 * @param value
	 */
	public void setInputStream(SeekableFileInputStream value) throws IOException
	{
		long longLength = value.getLength();
		
		// Positions and sizes are ints, so longer files are rejected before any state changes.
		if (longLength > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Stream length exceeds integer limit");
		
		this.inputStream = value;
		this.totalSize = (int)longLength;
		
		// if chunkSize = 0 default value, based on size of chunkedUpload File
		if (this.chunkSize == 0)
		{
			// Example: 250000 bytes gives chunks 102400, 102400 and 45200; 60000 bytes gives
			// chunks 51200 and 8800.
			if (this.totalSize > 102400)
				this.chunkSize = 102400;
			else
				this.chunkSize = 51200;
		}
		
		this.updateProgress(0, false, false);
	}
	
	protected void fireProgressUpdate(boolean chunkUpdate)
	{
		if (this.albumChunkedUploadListeners.size() > 0)
		{
			// One event object is built and shared by all listeners.
			ChunkedUploadProgressEvent evt = new ChunkedUploadProgressEvent(this, this.getMedia().getName(), this.bytesSent, this.percentComplete, chunkUpdate, this.uploadId);
			
			for (int i=0; i<this.albumChunkedUploadListeners.size(); i++)
			{
				this.albumChunkedUploadListeners.get(i).fileUploadProgressUpdate(evt);
			}
		}
	}
	
	private void finishUpload() throws APIException
	{
		UploadStrategy uploadStrategy = new UploadStrategy(this.user, this.album, this.media);
		
		uploadStrategy.setChunkedUploadId(this.uploadId);
		
		if (this.confirmationId != null)
			uploadStrategy.setUploadProgressID(this.confirmationId);
		
		if (this.stayConnected != null)
			uploadStrategy.setStayConnected(this.stayConnected.booleanValue());
		
		// Accuracy, altitude and GPS time are sent only together with a location from setLocation.
		if (this.location != null)
		{
			if (this.accuracy != null)
				uploadStrategy.setAccuracy(this.accuracy);
			
			if (this.altitude != null)
				uploadStrategy.setAltitude(this.altitude);
			
			if (this.gpsTimestamp != null)
				uploadStrategy.setGpsTimestamp(this.gpsTimestamp);
			
			// location holds latitude at index 0 and longitude at index 1.
			uploadStrategy.setLatitude(this.location[0]);
			uploadStrategy.setLongitude(this.location[1]);
		}
		
		// Throws TaskAbortedException here, before the request, if abort() already set the flag.
		this.updateCurrentStrategy(uploadStrategy, true);
		
		try
		{
			this.apiService.execute(uploadStrategy);
			
			// The media is replaced by the service's result only on success.
			this.media = uploadStrategy.getMedia();
			
			this.confirmationId = uploadStrategy.getUploadProgressID();
		}
		catch (APIException ex)
		{
			if (this.isRecoverableUploadError(ex))
				throw new ChunkedUploadException("Import chunked upload failed", ex, true);
			else
				throw ex;
		}
		finally
		{
			// checkAborted is false, so clearing the strategy never throws and hides the original
			// exception.
			this.updateCurrentStrategy(null, false);
		}
	}
	
	private boolean isRecoverableChunkingError(APIException ex)
	{
		return (ex instanceof CommunicationException);
	}
	
	private boolean isRecoverableUploadError(APIException ex)
	{
		return (ex instanceof CommunicationException);
	}
	
	private void positionStream() throws IOException
	{
		// Seeks only when needed; after a failed chunk this rewinds to the last confirmed offset.
		if (this.inputStream.getPosition() != this.currentPosition)
			this.inputStream.seek(this.currentPosition);
	}
	
	private void updateCurrentStrategy(Strategy strategy, boolean checkAborted) throws TaskAbortedException
	{
		boolean aborted = false;
		
		this.abortLock.lock();
		
		try
		{
			if (this.abort)
			{
				aborted = true;
				this.currentStrategy = null;
			}
			else
				this.currentStrategy = strategy;
		}
		finally
		{
			this.abortLock.unlock();
		}
		
		if (aborted && checkAborted)
			throw new TaskAbortedException("AlbumChunkedUploadTask aborted");
	}
	
	private void updateProgress(int chunkBytesSent, boolean chunkUpdate, boolean fireIfChanged)
	{
		// A chunk event must always reach listeners, even when the percentage is unchanged.
		if (chunkUpdate && !fireIfChanged)
			throw new IllegalArgumentException("If chunkUpdate == true, fireIfChanged must also be true");
		
		// Example: offset 102400 plus 20000 in-flight bytes of 250000 total gives 122400, which is
		// 48 percent.
		this.bytesSent = this.currentPosition + chunkBytesSent;
		
		// With a zero total size, nothing is computed or fired.
		if (this.totalSize != 0)
		{
			int newPercentComplete = (int)(((float)this.bytesSent / (float)this.totalSize) * 100);
			
			if (chunkUpdate || newPercentComplete != this.percentComplete)
			{
				this.percentComplete = newPercentComplete;
				
				if (fireIfChanged)
					this.fireProgressUpdate(chunkUpdate);
			}
		}
	}

	private void uploadChunk() throws IOException, APIException
	{
		this.positionStream();
		
		// this will contain the actual # of bytes that will be read for the current chunk
		int chunkSize = Math.min(this.chunkSize, this.totalSize - this.currentPosition);
		
		AlbumUploadChunkStrategy uploadChunkStrategy;

		// The first chunk opens the upload with the total size; later chunks send the upload id
		// and offset.
		if (this.currentPosition == 0)
			uploadChunkStrategy = new AlbumUploadChunkStrategy(this.user, this.album, this.media.getName(), chunkSize, this.totalSize);
		else
			uploadChunkStrategy = new AlbumUploadChunkStrategy(this.user, this.album, this.media.getName(), this.uploadId, this.currentPosition, chunkSize);
		
		// Caps what the strategy can read at chunkSize bytes of the shared stream.
		uploadChunkStrategy.setChunkData(new LimitedInputStream(this.inputStream, chunkSize));
		uploadChunkStrategy.addFileUploadProgressEventListenter(this.uploadProgressListener);
		
		this.updateCurrentStrategy(uploadChunkStrategy, true);
		
		try
		{	
			this.apiService.execute(uploadChunkStrategy);
			
			// Only the first chunk issues the id; it is kept for later chunks and for resuming.
			if (this.currentPosition == 0)
				this.uploadId = uploadChunkStrategy.getUploadId();
			
			// if we got here with no exception we can increment currPos and fire a progress update
			this.currentPosition += chunkSize;
			this.bytesSent = this.currentPosition;
			
			this.updateProgress(0, true, true);
		}
		catch (UploadException ue)
		{
			// Only a 511 on an upload that already has an id restarts; other upload errors
			// propagate unchanged.
			if (this.uploadId == null || ue.getResponseCode() != AlbumUploadChunkStrategy.UPLOAD_ERROR_FILE_NOT_FOUND)
				throw ue;
			
			// response code 511 on an existing upload: restart the upload from the beginning
			this.uploadId = null;
			this.currentPosition = 0;
			this.bytesSent = this.currentPosition;
			this.updateProgress(0, true, true);
			// Returns normally, so execute() keeps looping and sends a fresh first chunk.
			return;
		}
		catch (APIException ex)
		{
			// Drops in-chunk bytes so listeners see progress back at the last confirmed offset.
			this.updateProgress(0, false, true);
			
			// Communication errors are marked recoverable (true); the position is kept for a
			// retry.
			if (this.isRecoverableChunkingError(ex))
				throw new ChunkedUploadException("Chunk upload failed", ex, true);
			else 
				throw ex;
		}
		finally
		{
			this.updateCurrentStrategy(null, false);
		}
	}
	
	//Setters

	public void setAccuracy(Double value) 
	{
		this.accuracy = value;
	}
	
	public void setAltitude(Double value) 
	{
		this.altitude = value;
	}

	/**
	 * The confirmation id passed as upload progress id when finishing the upload,
	 * and updated with the upload progress id returned by the service.
	 */
	public String getConfirmationId() {
		return confirmationId;
	}

	public void setConfirmationId(String confirmationId) {
		this.confirmationId = confirmationId;
	}

	public void setGpsTimestamp(Long value)
	{
		this.gpsTimestamp = value;
	}
	
	public void setLocation(double latitude, double longitude)
	{
		this.location = new double[] { latitude, longitude };
	}
	
	public void setStayConnected(Boolean value)
	{
		this.stayConnected = value;
	}
	
	// InnerClass
	private class ChunkUploadProgressListener implements IFileUploadProgressEventListener
	{

		public void fileUploadProgressUpdate(FileUploadProgressEvent evt) 
		{
			// Reports bytes within the current chunk; the task adds the confirmed offset.
			AlbumChunkedUploadTask.this.updateProgress(evt.getBytesSent(), false, true);
		}
	}
}

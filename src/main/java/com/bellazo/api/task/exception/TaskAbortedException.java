package com.bellazo.api.task.exception;

import com.bellazo.api.service.exception.APIException;

/**
 * An exception that indicates the calling of abort() on a Task, causing
 * the execution of the task to be terminated.
 * 
 */
public class TaskAbortedException extends APIException
{
	private static final long serialVersionUID = -2299332503353857018L;

	/**
	 * Raised by AlbumChunkedUploadTask when a strategy would start after abort().
	 */
	public TaskAbortedException(String message)
	{
		super(message);
	}
}

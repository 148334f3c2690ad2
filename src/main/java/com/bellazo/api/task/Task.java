package com.bellazo.api.task;

import com.bellazo.api.service.exception.APIException;

/**
 * <p>The Task abstract class defines an interface for classes whose
 * purpose is to provide an operation that can be executed and aborted.</p>
 * 
 */
public abstract class Task
{
	/**
	 * Executes the task.
	 * @throws APIException
	 * May throw {@link APIException}.
	 */
	public abstract void execute() throws APIException;
	
	/**
	 * Aborts the task.
	 * @return
	 * Should return true if the operation could be interrupted successfully.
	 */
	public abstract boolean abort();
}

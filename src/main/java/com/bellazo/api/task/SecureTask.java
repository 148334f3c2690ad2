package com.bellazo.api.task;

import com.bellazo.api.service.model.User;

/**
 * <p>This class can be used to group an associated User object to a 
 * task during execution.  Implementations of Task that require 
 * authorization can extend this class to receive that behavior.</p>
 * 
 */
public abstract class SecureTask extends Task
{
	/** The user associated with this task. */
	protected User user;
	
	/**
	 * Constructs a new SecureTask.
	 * @param user
	 * The user to use for this task.
	 */
	public SecureTask(User user)
	{
		// The user is stored as given; this constructor does not check it for null.
		this.user = user;
	}
}

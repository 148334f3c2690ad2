package com.bellazo.api.task;

import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

/**
 * A task bound to a user and an album; the album is kept for subclasses.
 */
public abstract class AlbumTask extends SecureTask 
{
	protected Album album;
	
	/**
	 * Constructs a new AlbumTask.
	 * @param user
	 * The user to use for this task.
	 * @param album
	 * The album to use for this task.
	 */
	public AlbumTask(User user, Album album)
	{
		super(user);
		this.album = album;
	}

}

package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.AlbumCreateStrategy;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a new album at the indicated location.
 */
public class CreateAlbumTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(CreateAlbumTask.class);

    /**
     * Fields are protected so subclasses such as EnsureAlbumTask can set success and message
     * themselves.
     */
    protected boolean success;
    protected Album parentAlbum;
    protected String newAlbumName;
    protected Album newAlbum;
    protected String message;
    protected Exception exception;
    protected User user;

    public CreateAlbumTask(User user, Album parentAlbum, String newAlbumName) {
        this.user = user;
        this.parentAlbum = parentAlbum;
        this.newAlbumName = newAlbumName;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Get the parent album in which the new album is created.
     * 
     * @return
     */
    public Album getParentAlbum() {
        return parentAlbum;
    }

    /**
     * Get the new album as returned by the server.
     * 
     * @return
     */
    public Album getNewAlbum() {
        return newAlbum;
    }

    /**
     * Get the name of the new album.
     * 
     * @return
     */
    public String getNewAlbumName() {
        return newAlbumName;
    }

    /**
     * Getter for the message.
     * 
     * @return a message in the event that the newAlbum is not successfully
     *         created.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Getter for the exception.
     * 
     * @return the exception that was thrown (if any)
     */
    public Exception getException() {
        return exception;
    }

    @Override
    protected void doInBackground() {
        try {
            AlbumCreateStrategy strategy = new AlbumCreateStrategy(user, parentAlbum, newAlbumName);

            ApiService service = Host.getInstance().getApiService();
            service.execute(strategy);

            // set the new album to the one that was returned
            newAlbum = strategy.getAlbum();
            // success is set only after the server returned the new album.
            success = true;
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Records the exception and builds a user-facing message from the album name and the exception
     * text. Subclasses override this to treat some failures as success.
     */
    protected void handleException(Exception e) {
        logger.error("Error creating album " + newAlbumName + ": " + e.getMessage(), e);

        exception = e;
        message = Host
                .getInstance()
                .getAppContext()
                .getString(R.string.create_album_task_error_album_create, newAlbumName,
                        e.getMessage());
    }
}

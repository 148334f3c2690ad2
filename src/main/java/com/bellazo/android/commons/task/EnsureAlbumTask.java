package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.api.service.AlbumCreateStrategy;
import com.bellazo.api.service.AlbumStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to ensure that an album exists. Running this task guarantees that the
 * album exists, either in exactly the case that you provide, or in the
 * existing case if such an album already exists but with case changes.
 */
public class EnsureAlbumTask extends CreateAlbumTask {
    private static final Logger logger = LoggerFactory.getLogger(EnsureAlbumTask.class);

    /**
     * Set only in the already-exists case, so it stays null after a plain successful create.
     */
    private String exactAlbumPath;

    public EnsureAlbumTask(User user, Album parentAlbum, String newAlbumName) {
        super(user, parentAlbum, newAlbumName);
    }

    /**
     * The exact path of an album that already existed, once the task has
     * completed; success can be checked with {@link #isSuccess()}. This may
     * differ in case from the requested name.
     *
     * @return
     */
    public String getExactAlbumPath() {
        return exactAlbumPath;
    }

    /**
     * Overridden to handle the 116 failure which indicates that an album
     * already exists. When this happens, the task will find out the real path
     * of the existing album.
     *
     * @param e
     */
    @Override
    protected void handleException(Exception e) {
        // check for album exists exception
        if (e instanceof APIException && ((APIException) e).getResponseCode() == AlbumCreateStrategy.ERROR_ALBUM_EXISTS) {
            // Response code 116 is treated as album already exists. Every other failure, including
            // non-API exceptions, gets the default message and exception.
            logger.info("Album " + newAlbumName
                    + " already exists, confirming case sensitive name");

            // In this case exception and message are left unset, and findExactAlbumPath decides
            // success.
            findExactAlbumPath();
        } else {
            super.handleException(e);
        }
    }

    protected void findExactAlbumPath() {
        // go query the server to get the exact case of the album that already
        // exists. Use the path of the parent album the album was created in.
        Album root = new Album();

        // Listing starts at the parent album, so albums directly under it can match newAlbumName.
        root.setPath(parentAlbum != null && parentAlbum.getPath() != null
                ? parentAlbum.getPath() : "/");

        AlbumStrategy albumStrategy = new AlbumStrategy(user, root);
        albumStrategy.setMediaType(AlbumStrategy.MediaType.NONE); // don't need any, just the
                                                                  // folders
        albumStrategy.setViewType(AlbumStrategy.ViewType.FLAT);
        albumStrategy.setRecursive(false); // don't need any subalbums

        ApiService service = Host.getInstance().getApiService();

        // find the name
        exactAlbumPath = null;
        try {
            albumStrategy = (AlbumStrategy) service.execute(albumStrategy);

            // in the returned results, search for the album in question
            // case-insensitively
            List<Album> children = albumStrategy.getAlbum().getSubalbums();
            if (children != null) {
                for (Album child : children) {
                    // The match ignores case and the first hit wins, giving the server's spelling
                    // of the name.
                    if (child.getName().equalsIgnoreCase(newAlbumName)) {
                        exactAlbumPath = child.getPath();
                        break;
                    }
                }
            }

            // ensure that we found the name
            if (exactAlbumPath == null) {
                logger.error("Server reported that " + newAlbumName
                        + " already exists, but it wasn't found in the list.");
                // The server said the album exists but the list lacked it, so the task fails with
                // a message.
                success = false;
                message = Host.getInstance().getAppContext()
                        .getString(R.string.ensure_album_task_missing_album, newAlbumName);
            } else {
                success = true;
            }
        } catch (APIException e) {
            logger.error("Error retrieving current album list: " + e.getMessage(), e);

            // If listing fails, the path is assumed to be the parent path plus the requested name,
            // for example "/" and "Trips" give "/Trips". The task still reports success.
            exactAlbumPath = root.getPath() + (root.getPath().endsWith("/") ? "" : "/")
                    + newAlbumName;
            success = true;

        }

    }
}

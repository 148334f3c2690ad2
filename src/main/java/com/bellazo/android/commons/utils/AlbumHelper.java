package com.bellazo.android.commons.utils;

import android.util.Log;

import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.api.service.AlbumStrategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Path helpers that treat "/" as the root and as the only separator.
 */
public class AlbumHelper {
    private static final String TAG = AlbumHelper.class.getSimpleName();
    public static String SEPARATOR = "/";

    /**
     * The parent of a given path. This is naive parsing.
     * 
     * This method assumes / is always the path separator.
     * 
     * @param path the album path
     * @return the parent path, ending with the separator
     */
    public static String getParentPath(String path) {
        // strip the trailing /
        path = StringUtils.chomp(path, SEPARATOR);
        // find last /
        int indexOfLastSeparator = path.lastIndexOf('/');

        // if not a path, then the parent is the root
        if (indexOfLastSeparator < 0) {
            // "/a/b/" gives "/a/", "a" gives "/", and "/" (chomped to "") also gives "/".
            return SEPARATOR;
        }

        // keep the / that ends the parent
        return path.substring(0, indexOfLastSeparator + 1);
    }

    /**
     * The name of the path (ie the current directory). This method assumes / is always the
     * separator.
     * 
     * @param path the album path
     * @param username the name returned for the root
     * @return the last path segment, or the username at root
     */
    public static String getName(String path, String username) {
        // strip the trailing /
        path = StringUtils.chomp(path, SEPARATOR);

        // "/a/b/" gives "b". "/" and a one-character path with no separator such as "a" both yield
        // username, because the length test needs more than one character.
        int indexOfLastSeparator = path.lastIndexOf(SEPARATOR);

        // if we are not at root, return the last n.
        if (indexOfLastSeparator > 0 || path.length() > 1) {
            return path.substring(indexOfLastSeparator + 1);
        } else {
            return username;
        }
    }

    /**
     * If you give me a path, I can tell you if I can move back further.
     * 
     * @param path The path to check
     * @return true if you can move backwards, otherwise false.
     */
    public static boolean hasParent(String path) {
        // Only the exact string "/" counts as root. "" and "/a" both report a parent.
        return !SEPARATOR.equals(path);
    }

    /**
     * The root album comes first, named after the user, followed by the flattened subalbums. If
     * the API call fails, the list is returned empty and holds no root.
     */
    public static List<Album> fetchAllAlbums(User user) {
        Album af = new Album();
        af.setPath("/");

        AlbumStrategy strategy = getStrategy(user, af);

        ApiService albumApiService = CacheManager.getAlbumListApiService(
                CacheManager.CacheContext.PRIVATE, user.getUsername());
        List<Album> circularAlbumList = new ArrayList<Album>();

        try {
            strategy = (AlbumStrategy) albumApiService.execute(strategy);

            af.setName(user.getUsername());
            circularAlbumList.add(af);
            circularAlbumList.addAll(strategy.getAlbum().getSubalbums());

        } catch (APIException e) {
            Log.e(TAG, "Unable to retrieve albums: " + e.getMessage(), e);
        }

        return circularAlbumList;
    }

    protected static AlbumStrategy getStrategy(User user, Album rootAlbum) {
        AlbumStrategy strategy = new AlbumStrategy(user, rootAlbum);
        // albums only, recursively in a flat list
        strategy.setMediaType(AlbumStrategy.MediaType.NONE);
        strategy.setViewType(AlbumStrategy.ViewType.FLAT);
        strategy.setRecursive(true);

        return strategy;
    }
}

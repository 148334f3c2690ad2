/*
 * Fetches one album of a user with a GET request and fills the Album given to the constructor in
 * place with the reply's attributes, media and nested subalbums. executeInternal sends query
 * parameters taken from the option fields, together with the encoded album path and the user's
 * tokens, and stores the reply. deserializeJSON then reads that reply. It raises APIException for
 * non-success codes. For success it parses the root album and hands the nested "album" arrays to
 * the recursive constructAlbumList, which builds each child's path from its parent's. hashCode and
 * cacheCode are derived from the user, the album and the option fields.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strategy for retrieving an album.
 */
public class AlbumStrategy extends Strategy implements Serializable {

    /**
     * Also appended to cacheCode, so changing it changes every cache code this class produces.
     */
    private static final long serialVersionUID = 7184507856627811119L;

    private static final Logger logger = LoggerFactory.getLogger(AlbumStrategy.class);

    /**
     * toString returns the value sent as the "view" parameter.
     */
    public static enum ViewType {
        FLAT("flat"),
        NESTED("nested");

        private String type;

        private ViewType(final String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }
    }

    /**
     * toString returns the value sent as the "media" parameter; NONE also stops deserializeJSON
     * from reading the root album's media.
     */
    public static enum MediaType {
        IMAGES("images"),
        VIDEOS("videos"),
        ALL("all"),
        NONE("none");

        private String type;

        private MediaType(final String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }
    }

    /**
     * The SortOrder enum is the sort order that should be used when listing albums within a parent album.
     */
    public static enum SortOrder {
        /**
         * newest first
         */
        NEWEST("newest"),
        /**
         * oldest first
         */
        OLDEST("oldest"),
        /**
         * by alphabetical order
         */
        ALPHABETICAL("alpha"),
        /**
         * by user defined order
         */
        USER("user");

        protected String mSortOrder;

        private SortOrder(final String order) {
            this.mSortOrder = order;
        }

        @Override
        public String toString() {
            return mSortOrder;
        }
    }

    /**
     * Sent on every request as "recurse".
     */
    private boolean recursive = false;
    private User user;
    private Album album;
    private ViewType viewType = ViewType.FLAT;
    private MediaType mediaType = MediaType.IMAGES;
    private boolean paginated = false;
    /**
     * Paging is off while page is zero or negative; setPaging controls both page and paginated
     * together.
     */
    private int page = 0;
    /**
     * Only sent, as "perpage", when paginated is true.
     */
    private int perPage = 20;
    /** Defines Album Sort order */
    private SortOrder mSortOrder = SortOrder.NEWEST;

    public AlbumStrategy(final User user, final Album album) {
        this.user = user;
        this.album = album;
    }

    @Override
    public void deserializeJSON() throws SerializationException, APIException {
        try {
            // An error body that is not JSON or lacks "code" or "message" becomes a
            // SerializationException instead of an APIException.
            if (response.getResponseCode() != HTTPResponseCode.SUCCESS.getCode()) {
                // deserialize error response
                JSONObject json = new JSONObject(response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                throw new APIException(message, response.getResponseCode(), responseCode);
            } else {
                // Logs the whole reply body at debug level.
                logger.debug(response.getResponseString());
                // deserialize JSON object
                JSONObject json = new JSONObject(response.getResponseString());
                JSONObject content = json.getJSONObject("content");
                JSONObject jsonAlbum = content.getJSONObject("album");
                JSONObject jsonAlbumAttribs = jsonAlbum.getJSONObject("_attribs");

                String jsonName = jsonAlbumAttribs.getString("name");
                String path;
                // The path is everything from the first slash on: "bob/trip/day1" gives
                // "/trip/day1", and a name with no slash, such as "bob", gives "".
                if (jsonName.indexOf("/") == -1) {
                    path = "";
                } else {
                    path = jsonName.substring(jsonName.indexOf('/'));
                }

                // isNull is also true for a missing key, so the id is set only when a non-null
                // value is present.
                if (!jsonAlbumAttribs.isNull("id")) {
                    album.setId(jsonAlbumAttribs.getLong("id"));
                }
                // The JSON "title" becomes the album's name, while the JSON "name" is used only to
                // derive the path.
                album.setName(jsonAlbumAttribs.getString("title"));
                album.setPath(path);
                album.setThumb(jsonAlbumAttribs.getString("thumb"));
                album.setPhotoCount(jsonAlbumAttribs.getInt("photo_count"));
                album.setVideoCount(jsonAlbumAttribs.getInt("video_count"));
                album.setSubalbumCount(jsonAlbumAttribs.getInt("subalbum_count"));
                //Parse the privacy
                String jPrivacy = jsonAlbumAttribs.getString("privacy");
                album.setPrivacy(Album.Privacy.fromString(jPrivacy));

                // Root media is read only when media were requested and the key exists; subalbum
                // media are read whatever mediaType is set.
                if (this.getMediaType() != MediaType.NONE && jsonAlbum.has("media")) {
                    JSONArray mediaArray = jsonAlbum.getJSONArray("media");
                    ArrayList<Media> mediaList = new ArrayList<Media>();
                    for (int i = 0; i < mediaArray.length(); i++) {
                        Media media = new Media();
                        JSONObject object = mediaArray.getJSONObject(i);

                        media.setBrowseUrl(object.getString("browseurl"));
                        media.setThumbUrl(object.getString("thumb"));
                        media.setUrl(object.getString("url"));
                        // Title and description default to "" here, whereas constructAlbumList
                        // uses getString and so requires both keys.
                        media.setTitle(object.optString("title", ""));
                        media.setDescription(object.optString("description", ""));

                        if (object.has("mobileurl")) {
                            media.setMobileVideoUrl(object.getString("mobileurl"));
                        }

                        JSONObject attribs = object.getJSONObject("_attribs");
                        media.setName(attribs.getString("name"));
                        // Public means the integer 1; any other number is treated as not public.
                        media.setPublic(attribs.getInt("public") == 1);
                        // uploaddate is in seconds and is multiplied as a long into milliseconds:
                        // 60 becomes Date(60000).
                        media.setUploadDate(new Date(attribs.getLong("uploaddate") * 1000));
                        media.setUsername(attribs.getString("username"));

                        String type = attribs.getString("type");
                        // Matched against Media.Type names ignoring case; any other type string
                        // leaves the media type unset.
                        if (type.equalsIgnoreCase(Media.Type.IMAGE.toString())) {
                            media.setType(Media.Type.IMAGE);
                        } else if (type.equalsIgnoreCase(Media.Type.VIDEO.toString())) {
                            media.setType(Media.Type.VIDEO);
                        }

                        mediaList.add(media);
                    }

                    // An empty list is not set, so the album keeps whatever media it held before.
                    if (mediaList.size() > 0) {
                        album.setMedia(mediaList);
                    }
                }

                // Retrieve list of subalbums for this album.
                album.setSubalbums(constructAlbumList(album, jsonAlbum));
            }
        } catch (JSONException e) {
            // A missing required key anywhere in the root album aborts parsing; the album may
            // already be partly updated by then.
            throw new SerializationException(e.getMessage(), e);
        }
    }

    /**
     * Construct the list of Albums from the JSONObject. The JSONObject may or may not have "album" array.
     * 
     * @param rootAlbum
     *            This is album for which we will retrieve subalbums.
     */
    private List<Album> constructAlbumList(final Album parent, final JSONObject rootAlbum) {
        // Always returns a list, which is empty when the JSON has no "album" array.
        List<Album> subalbumList = new ArrayList<Album>();

        try {
            if (rootAlbum.has("album")) {
                JSONArray subalbumArray = rootAlbum.getJSONArray("album");
                String parentPath;
                // Ensures exactly one separator before the child name: a parent path of "" becomes
                // "/", so child "day1" gets "/day1", and "/trip" gives "/trip/day1".
                if (parent == null) {
                    parentPath = "/";
                } else if (parent.getPath().endsWith("/")) {
                    parentPath = parent.getPath();
                } else {
                    parentPath = parent.getPath() + "/";
                }
                for (int i = 0; i < subalbumArray.length(); i++) {
                    JSONObject jsonSubalbum = subalbumArray.getJSONObject(i);
                    Album subalbum = new Album();

                    // Entries without "_attribs" are skipped and are not added to the list.
                    if (jsonSubalbum.has("_attribs")) {
                        JSONObject attribs = jsonSubalbum.getJSONObject("_attribs");
                        String jsonName = attribs.getString("name");
                        String name;
                        // Keeps only the last segment of the name: "bob/trip/day1" gives "day1".
                        if (jsonName.indexOf('/') == -1) {
                            name = jsonName;
                        } else {
                            name = jsonName.substring(jsonName.lastIndexOf('/') + 1);
                        }

                        if (!attribs.isNull("id")) {
                            subalbum.setId(attribs.getLong("id"));
                        }
                        subalbum.setName(attribs.getString("title"));
                        subalbum.setPath(parentPath + name);
                        subalbum.setThumb(attribs.getString("thumb"));
                        subalbum.setPhotoCount(attribs.getInt("photo_count"));
                        subalbum.setVideoCount(attribs.getInt("video_count"));
                        subalbum.setSubalbumCount(attribs.getInt("subalbum_count"));

                        String jPrivacy = attribs.getString("privacy");
                        subalbum.setPrivacy(Album.Privacy.fromString(jPrivacy));
                        
                        // Unlike the root album, subalbum media are read without checking
                        // mediaType, and a missing title or description throws.
                        if (jsonSubalbum.has("media")) {
                            JSONArray mediaArray = jsonSubalbum.getJSONArray("media");
                            ArrayList<Media> mediaList = new ArrayList<Media>();
                            for (int j = 0; j < mediaArray.length(); j++) {
                                Media media = new Media();
                                JSONObject object = mediaArray.getJSONObject(j);

                                media.setBrowseUrl(object.getString("browseurl"));
                                media.setThumbUrl(object.getString("thumb"));
                                media.setUrl(object.getString("url"));
                                media.setTitle(object.getString("title"));
                                media.setDescription(object.getString("description"));
                                if (object.has("mobileurl")) {
                                    media.setMobileVideoUrl(object.getString("mobileurl"));
                                }

                                JSONObject mediaAttribs = object.getJSONObject("_attribs");
                                media.setName(mediaAttribs.getString("name"));
                                media.setPublic(mediaAttribs.getInt("public") == 1);
                                media.setUploadDate(new Date(mediaAttribs.getLong("uploaddate") * 1000));
                                media.setUsername(mediaAttribs.getString("username"));

                                String type = mediaAttribs.getString("type");
                                if (type.equalsIgnoreCase(Media.Type.IMAGE.toString())) {
                                    media.setType(Media.Type.IMAGE);
                                } else if (type.equalsIgnoreCase(Media.Type.VIDEO.toString())) {
                                    media.setType(Media.Type.VIDEO);
                                }

                                mediaList.add(media);
                            }

                            if (mediaList.size() > 0) {
                                subalbum.setMedia(mediaList);
                            }
                        }

                        // Recurses with the new subalbum as parent, so the depth follows the JSON
                        // nesting. A failure inside that call only cuts short the nested list.
                        if (jsonSubalbum.has("album")) {
                            // recursively retrieve subalbum
                            subalbum.setSubalbums(constructAlbumList(subalbum, jsonSubalbum));
                        }

                        // A subalbum is added only after all its fields parsed, so an entry that
                        // fails is never added half-built.
                        subalbumList.add(subalbum);
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSONException stops the loop and returns only the subalbums added before the
            // failure; the log names the strategy's album, not the parent at this level.
            logger.info("No Subalbums for album " + album.getName());
        }

        return subalbumList;
    }

    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    @Override
    protected void executeInternal() throws Exception {

        //Add extra parameter for this strategy
        Map<String, String> params = api.getParameters();
        // Recursion, view and media type are sent on every request; the paging and sort parameters
        // are sent only when paginated.
        params.put("recurse", String.valueOf(this.recursive));
        params.put("view", viewType.toString());
        params.put("media", mediaType.toString());

        if(paginated) {
        	params.put("paginated", String.valueOf(paginated));
        	params.put("page", String.valueOf(page));
        	params.put("perpage", String.valueOf(perPage));
        	// Sort order is sent only with paging, so it has no effect while page is zero or
        	// negative.
        	params.put("sortorder", String.valueOf(mSortOrder));
        }
        
        //Required parameters for this strategy
        api.setSubdomain(user.getSubdomain());
        // Username and album path are encoded together into one segment, as in the delete and
        // share strategies.
        String albumPath = URLEncoder.encode(user.getUsername() + "/" + album.getPath(), "UTF-8");
        api.setRequestPath("/album/" + albumPath);
        api.setMethod("get");
        api.setOauthToken(user.getOauthToken());
        api.setOauthTokenSecret(user.getOauthTokenSecret());

        // Stored for deserializeJSON, which fills album from it.
        response = api.execute();
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @return the paginated
     */
    public boolean isPaginated() {
        return paginated;
    }

    /**
     * Set paging for this album's subalbums. Paging is enabled only when page is greater than zero.
     * 
     * @param page
     *            - page number to start on
     * @param perPage
     */
    public void setPaging(int page, int perPage) {
        this.page = page;
        this.perPage = perPage;

        // For example, setPaging(2, 50) sends page=2 and perpage=50, while setPaging(0, 50) stores
        // the values but sends neither.
        if(page > 0) {
            this.paginated = true;
        } else {
        	this.paginated = false;
        }
    }
    
    public SortOrder getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(final SortOrder order) {
        mSortOrder = order;
    }

    @Override
    public int hashCode() {
        // Built from user, album, view type, media type, page, per-page count and the recursion
        // flag.
        return new HashCodeBuilder(31, 41).append(this.user).append(this.album).append(this.viewType).append(this.mediaType)
                .append(this.page).append(this.perPage).append(this.recursive).toHashCode();
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);
        // Uses the username and album path rather than the whole objects, plus all option fields
        // and serialVersionUID. The identity hash is off, so equal settings give the same MD5
        // cache code.
        ToStringBuilder builder = new ToStringBuilder(this, stringStyle).append(this.user.getUsername())
                .append(this.album.getPath()).append(this.viewType).append(this.mediaType).append(this.page).append(this.perPage)
                .append(this.recursive).append(this.mSortOrder).append(serialVersionUID);
        return this.md5(builder.toString());
    }
}

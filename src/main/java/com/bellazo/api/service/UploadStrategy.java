package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.core.IFileUploadProgressEventListener;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.CommunicationException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.exception.UploadException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request upload of a photo or video, optionally update it's properties such as
 * title or description.
 */
public class UploadStrategy extends Strategy implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(UploadStrategy.class);

	private Album album = null;
	private User user = null;
	private Media media = null;
	private File file = null;
	private FileInputStream fileInputStream = null;
	/**
	 * When true, the success content is the uploaded media. When false, the content is a progress
	 * id string and media is cleared.
	 */
	private boolean stayConnected = true;
	private String uploadProgressID;
	private String url = null;
	private Double latitude;
	private Double longitude;
	private Double accuracy;
	private Double altitude;
	private ReadGeoExifOptions readGeoExif;
	private boolean scrambleFilename = false;
	private boolean stripGeoExif = false;
	private Long gpsTimestamp;
	private String chunkedUploadId;

	/**
	 * Constructor for upload endpoint.
	 *
	 * @param user
	 *            - The user for whom the album is being requested.
	 * @param album
	 *            - The album that the media is being uploaded to.
	 * @param media
	 *            - The media properties to be submitted with the upload
	 *            request. Only title, type, description and name are sent.
	 */
	public UploadStrategy(User user, Album album, Media media) {
		super();
		this.user = user;
		this.album = album;
		this.media = media;
	}

	@Override
	protected void executeInternal() throws Exception {
		Map<String, String> params = api.getParameters();
		// Only non-null title, type and description are sent. media, album and user must all be
		// non-null here.
		if (this.media.getTitle() != null) {
			params.put("title", this.media.getTitle());
		}
		if (this.media.getType() != null) {
			params.put("type", this.media.getType().toString());
		}
		if (this.media.getDescription() != null) {
			params.put("description", this.media.getDescription());
		}
		api.setSubdomain(user.getSubdomain());
		// URL encode album path
		String albumPath = URLEncoder.encode(user.getUsername() + "/" + this.album.getPath(), "UTF-8");
		api.setRequestPath("/album/" + albumPath + "/upload");
		api.setMethod("post");
		api.setOauthToken(user.getOauthToken());
		api.setOauthTokenSecret(user.getOauthTokenSecret());

		// Only the first source that is set is used, in this order: file, stream, chunked upload
		// id, URL.
		if (file != null) {
			api.setUploadFile(file);
		} else if(fileInputStream != null) {
			// The length is what available() reports at this moment, which is the number of bytes
			// readable without blocking.
			api.setUploadStream(fileInputStream, fileInputStream.available(), this.media.getName());
		} else if (chunkedUploadId != null) {
			params.put("chunked_upload_id", chunkedUploadId);
			params.put("filename", this.media.getName());
		} else if( url != null) {
			// A URL upload overwrites any "type" taken from the media above.
			params.put( "type", "url" );
			params.put( "imageUrl", url );
		}

		// scramble is sent only when true, as "true".
		if( scrambleFilename ) {
			params.put( "scramble", String.valueOf(scrambleFilename) );
		}

		// Nothing is sent when stayConnected is true.
		if (!stayConnected) {
			params.put("stayConnected", "0");
		}

		// A null, empty or whitespace-only id is not sent.
		if (StringUtils.isNotBlank(uploadProgressID))
		{
			params.put("uploadProgressId", this.uploadProgressID);
		}

		// Values are narrowed to float before formatting, which keeps about 7 significant digits.
		if (this.accuracy != null)
			params.put("location_accuracy", String.valueOf(this.accuracy.floatValue()));

		if (this.altitude != null)
			params.put("altitude", String.valueOf(this.altitude.floatValue()));

		if( gpsTimestamp != null )
		{
			// Milliseconds become exact seconds in plain decimal form. 1500 gives "1.5", and
			// 12345678901 gives "12345678.901".
			params.put( "gps_timestamp", BigDecimal.valueOf( gpsTimestamp.longValue(), 3 ).stripTrailingZeros().toPlainString() );
		}

		// 0.0 counts as unset, so a latitude of exactly zero is never sent. Values beyond ±90 are
		// dropped silently.
		if( latitude != null && latitude.doubleValue() != 0.0d && Math.abs( latitude.doubleValue() ) <= 90.0d )
		{
			params.put( "latitude", String.valueOf( latitude.floatValue() ) );
		}

		// The same rule applies with a ±180 range.
		if( longitude != null && longitude.doubleValue() != 0.0d && Math.abs( longitude.doubleValue() ) <= 180.0d )
		{
			params.put( "longitude", String.valueOf( longitude.floatValue() ) );
		}

		if( readGeoExif != null ) {
			// See ReadGeoExifOptions.getValue for the values sent.
			params.put( "read_geo_exif", readGeoExif.getValue() );
		}

		if( stripGeoExif ) {
			params.put( "strip_geo_exif", String.valueOf(stripGeoExif) );
		}

		this.response = api.execute();
	}


	@Override
	public void deserializeJSON() throws SerializationException, UploadException, CommunicationException, APIException {
		String responseString = this.response.getResponseString();

		try {
			if (this.response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {

				// An empty success body is reported as a communication failure rather than a parse
				// failure.
				if (responseString == null || responseString.length() == 0)
				{
					throw new CommunicationException("No response data received");
				}
				JSONObject obj = new JSONObject(this.response.getResponseString());
				if (!obj.has("content"))
				{
					throw new CommunicationException("No \"content\" object found in success response");
				}
				// This must match the stayConnected value that was sent. Changing it between
				// execute and deserialize reads "content" the wrong way.
				if (stayConnected) {
					obj = obj.getJSONObject("content");
					this.media = Media.fromJson(obj);
				} else {
					this.media = null;
					this.uploadProgressID = obj.getString( "content" );
				}
			} else {
				// An empty error body gives an APIException with error code 0.
				if (responseString == null || responseString.length() == 0)
				{
					throw new APIException("HTTP Error " + response.getResponseCode() + ": Missing JSON response",
							response.getResponseCode(), 0);
				}
				JSONObject response = new JSONObject(this.response.getResponseString());
				int errorCode = response.getInt("code");
				String message = response.getString("message");
				// Error code 304 with no message is reported as an incomplete upload rather than
				// an UploadException.
				if (errorCode == 304 && message == null)
				{
					throw new CommunicationException("Incomplete file upload");
				}
				throw new UploadException(message != null ? message : "server error", this.response.getResponseCode(),
						errorCode);
			}
		} catch (JSONException e) {
			// The raw body is logged so that parse failures can be diagnosed.
			logger.error("deserializeJSON() - Unable to deserialize JSON response, responseString: \"" + responseString
					+ "\"");
			throw new SerializationException(e.getMessage(), e);
		}
	}

	@Override
	public void deserializeXML() {
		// No implementation for XML
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user
	 *            The user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the accuracy
	 */
	public Double getAccuracy() {
		return accuracy;
	}

	/**
	 * @param accuracy
	 *            The accuracy to set
	 */
	public void setAccuracy(Double accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * @return the album the item is uploaded to
	 */
	public Album getAlbum()
	{
		return this.album;
	}

	/**
	 * @param album - The album to set
	 */
	public void setAlbum( Album album )
	{
		this.album = album;
	}

	/**
	 * @return the altitude
	 */
	public Double getAltitude() {
		return altitude;
	}

	/**
	 * @param altitude
	 *            The altitude to set
	 */
	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	/**
	 * @param chunkedUploadId
	 *            the chunked upload id to associate with the item in the upload
	 */
	public void setChunkedUploadId(String chunkedUploadId)
	{
		this.chunkedUploadId = chunkedUploadId;
	}

	/**
	 * @return the chunked upload id of this item
	 */
	public String getChunkedUploadId()
	{
		return this.chunkedUploadId;
	}

	public File getFile() {
		return this.file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean getStayConnected() {
		return this.stayConnected;
	}

	public void setStayConnected(boolean stayConnected) {
		this.stayConnected = stayConnected;
	}

	public String getUploadProgressID() {
		return uploadProgressID;
	}

	public void setUploadProgressID(String id) {
		this.uploadProgressID = id;
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Provides a publicly available URL from which the server will attempt
	 * to download the image.
	 * @param url
	 */
	public void setUrl( String url) {
		this.url = url;
	}

	/**
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            The latitude to set
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            The longitude to set
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Media getMedia() {
		return this.media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public FileInputStream getFileInputStream() {
		return fileInputStream;
	}

	public void setFileInputStream(FileInputStream fileInputStream) {
		this.fileInputStream = fileInputStream;
	}

	/**
	 * @return the GPS timestamp of the content in milliseconds
	 */
	public Long getGpsTimestamp()
	{
		return gpsTimestamp;
	}

	/**
	 * @param gpsTimestamp
	 *            time in milliseconds
	 */
	public void setGpsTimestamp(Long gpsTimestamp)
	{
		this.gpsTimestamp = gpsTimestamp;
	}

	/**
	 *
	 * @return How Photobucket should handle GeoExif metadata of the uploaded item.
	 */
	public ReadGeoExifOptions getReadGeoExif() {
		return readGeoExif;
	}

	/**
	 * Sets the "read_geo_exif" POST parameter of the "/album/:albumpath/upload" endpoint.
	 * @param readGeoExif An enumerated value specifying how Photobucket should handle GeoExif metadata.
	 */
	public void setReadGeoExif( ReadGeoExifOptions readGeoExif ) {
		this.readGeoExif = readGeoExif;
	}

	/**
	 *
	 * @return true if the filename of the uploaded item will be scrambled.
	 */
	public boolean isScrambleFilename() {
		return scrambleFilename;
	}

	/**
	 * Sets the "scramble" POST parameter of the "/album/:albumpath/upload" endpoint.
	 * @param scrambleFilename If true, the uploaded file will have its filename scrambled upon upload.
	 */
	public void setScrambleFilename(boolean scrambleFilename) {
		this.scrambleFilename = scrambleFilename;
	}

	/**
	 * Sets the "strip_geo_exif" POST parameter of the "/album/:albumpath/upload" endpoint.
	 * @param stripGeoExif defaults to false; the parameter is only sent when true.
	 */
	public void setStripGeoExif( boolean stripGeoExif )
	{
		this.stripGeoExif = stripGeoExif;
	}

	/**
	 *
	 * @return true if Photobucket will remove GeoExif metadata from the uploaded item.
	 */
	public boolean isStripGeoExif() {
		return stripGeoExif;
	}

	/**
	 * Adds a listener object that will be notified when a file upload is
	 * progress occurs. It should be called prior to calling the upload method
	 * call to ensure the listener is in place prior to the upload.
	 *
	 * @param listener
	 *            the object in which to notify upon each file upload progress
	 *            update.
	 */
	public void addFileUploadProgressEventListenter(IFileUploadProgressEventListener listener) {
		api.addFileUploadProgressEventListener(listener);
	}

	@Override
	public int hashCode() {
		// The stream, URL and chunked upload id are not part of the hash.
		return new HashCodeBuilder(0xD, 0x8B)
				.append(this.user)
				.append(this.media)
				.append(this.album)
				.append(this.file)
				.toHashCode();
	}

	@Override
	public String cacheCode() {
		StandardToStringStyle style = new StandardToStringStyle();
		style.setUseIdentityHashCode(false);
		// user, media and album must be non-null. The key is built from the media's browse URL,
		// not its name.
		String toString = new ToStringBuilder(this, style)
				.append(user.getUsername())
				.append(this.media.getBrowseUrl())
				.append(this.album.getPath())
				.toString();

		return md5(toString);
	}

	/**
	 * Used to configure how Photobucket should handle GeoExif metadata of uploaded content.
	 */
	public enum ReadGeoExifOptions {
		TRUE, FALSE, FORCE;

		/**
		 * Values sent: TRUE gives "1", FALSE gives "0", and FORCE gives "force".
		 */
		public String getValue() {
			String value;
			switch(this) {
				case TRUE : 
					value = "1";
					break;
				case FALSE : 
					value = "0";
					break;
				default:
					value = "force";
			}
			return value;
		}
	}
}

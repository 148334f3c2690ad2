package com.bellazo.api.service.model;

import java.io.Serializable;
import java.util.List;

/**
 * An album of a user. The path starts at the user's root: "/" is the root itself, "/trips/2010"
 * an album two levels down.
 */
public class Album implements Serializable {

	private static final long serialVersionUID = -2315479011457306129L;

	/**
	 * Privacy of an album; the API value is the string the API sends and expects.
	 */
	public enum Privacy {
		PUBLIC("public"),
		PRIVATE("private");

		private final String apiValue;

		Privacy(String apiValue) {
			this.apiValue = apiValue;
		}

		public String getApiValue() {
			return apiValue;
		}

		/**
		 * Matches the API value ignoring case; an unknown or empty value gives null.
		 */
		public static Privacy fromString(String value) {
			for (Privacy privacy : values()) {
				if (privacy.apiValue.equalsIgnoreCase(value)) {
					return privacy;
				}
			}
			return null;
		}
	}

	/**
	 * The user's root album.
	 */
	public static final Album ROOT_ALBUM = new Album();
	static {
		ROOT_ALBUM.setPath("/");
	}

	private long id;
	private String name;
	private String path;
	private String thumb;
	private int photoCount;
	private int videoCount;
	private int subalbumCount;
	private Privacy privacy;
	private List<Media> media;
	private List<Album> subalbums;

	public Album() {
	}

	/**
	 * The last segment of an album path: "/trips/2010" gives "2010", the root "/" gives "".
	 */
	public static String getNameFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public void setSubalbumCount(int subalbumCount) {
		this.subalbumCount = subalbumCount;
	}

	public void setPrivacy(Privacy privacy) {
		this.privacy = privacy;
	}

	public void setMedia(List<Media> media) {
		this.media = media;
	}

	public List<Album> getSubalbums() {
		return subalbums;
	}

	public void setSubalbums(List<Album> subalbums) {
		this.subalbums = subalbums;
	}
}

/*
 * Holds one comment and builds it from two JSON shapes. fromJson reads a full comment record: it
 * unescapes HTML in the text, URL-decodes the contributor's album and profile picture URLs, and
 * turns a seconds timestamp into a Date. fromActivityStreamJson reads the short activity-stream
 * form and fills only url and name. The nested Status enum maps the status string without regard
 * to case.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
	public enum Status {
		Active,
		Spam,
		Inappropriate;
		
		/**
		 * Compares lower-cased names, so "spam" and "SPAM" both give Spam; returns null when
		 * nothing matches, and a null str throws NullPointerException.
		 */
		public static Status parse(String str) {
			Status result = null;
			for (Status s : values()) {
				if (s.name().toLowerCase()
						.equals(str.toLowerCase())) {
					result = s;
					break;
				}
			}
			return result;
		}
	}
	
	private static final long serialVersionUID = 4742029001820458606L;
	
	private long id;
	private String content;
	private String contributorUsername;
	private int contributorUserId;
	private String contributorAlbumUrl;
	private String contributorProfilePictureUrl;
	private Date date;
	private Status status;
	private String url;
	private String name;
	
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getContributorUsername() {
		return contributorUsername;
	}
	
	public void setContributorUsername(String contributorUsername) {
		this.contributorUsername = contributorUsername;
	}
	
	public int getContributorUserId() {
		return contributorUserId;
	}
	
	public void setContributorUserId(int contributorUserId) {
		this.contributorUserId = contributorUserId;
	}
	
	public String getContributorAlbumUrl() {
		return contributorAlbumUrl;
	}
	
	public void setContributorAlbumUrl(String contributorAlbumUrl) {
		this.contributorAlbumUrl = contributorAlbumUrl;
	}
	
	public String getContributorProfilePictureUrl() {
		return contributorProfilePictureUrl;
	}
	
	public void setContributorProfilePictureUrl(String contributorProfilePictureUrl) {
		this.contributorProfilePictureUrl = contributorProfilePictureUrl;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public static Comment fromJson(JSONObject json)
			throws JSONException {
		Comment comment = new Comment();
		comment.setId(json.getLong("id"));
		// HTML entities in the text are unescaped; for example, "&amp;" becomes "&".
		comment.setContent(StringEscapeUtils.unescapeHtml(json.getString("comment_content")));
		comment.setContributorUsername(json.getString("contributor_username"));
    comment.setContributorUserId(json.getInt("contributor_user_id"));
    // The album URL is optional: optString gives an empty string when the key is missing, and
    // decoding leaves that empty. The keys read with getString throw JSONException when absent.
    comment.setContributorAlbumUrl(json.optString("contributor_album_url"));
    comment.setContributorProfilePictureUrl(json.getString("contributor_profile_picture_url"));
	// Decoding turns %xx sequences into characters, so "a%20b" becomes "a b". The Java platform
	// must support UTF-8, so the catch only rethrows the exception unchecked.
	try {
      comment.setContributorAlbumUrl(URLDecoder.decode(comment.getContributorAlbumUrl(), "UTF-8"));
      comment.setContributorProfilePictureUrl(URLDecoder.decode(comment.getContributorProfilePictureUrl(), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 encoding is not supported", e);
    }
		// display_date holds seconds since the epoch; multiplying by 1000L in long arithmetic
		// gives the milliseconds Date expects, so 1000 becomes 1000000.
		comment.setDate(new Date(json.getLong("display_date") * 1000L));
		// Status is null when the string matches no constant.
		comment.setStatus(Status.parse(json.getString("status")));

		return comment;
	}

  /**
   * Fields other than url and name keep their defaults: id 0 and null strings, date and status.
   */
  public static Comment fromActivityStreamJson(JSONObject json) throws JSONException {
    Comment comment = new Comment();
    comment.setUrl(json.getString("url"));
    comment.setName(StringEscapeUtils.unescapeHtml(json.getString("name")));
    return comment;
  }
}

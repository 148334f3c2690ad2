package com.bellazo.api.service.model;

import com.bellazo.api.util.JSONUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API user: the login (username, password, token pair and API subdomain), the profile the API
 * returns, and the account details stored with the login.
 */
public class User implements Serializable {

	private static final long serialVersionUID = -4180235309521946305L;

	private String username;
	private String password;
	private String subdomain;
	private String oauthToken;
	private String oauthTokenSecret;
	private String albumUrl;
	private String profilePicUrl;
	private String profilePicUrlLarge;
	private int likesBy;
	/**
	 * Whether the viewing user (asUser of the user info call) follows this user.
	 */
	private boolean following;
	/**
	 * Name of an offer, such as changed terms of use, the user has not acknowledged yet.
	 */
	private String offer;
	private boolean premium;
	private boolean isPublic;
	private int megabytesAllowed;
	private int megabytesUsed;
	private String preferredPictureSize;
	private int totalPictures;
	private int age;
	private Date birthdate;
	private String areaCode;
	private String postalCode;
	private String country;
	private String gender;
	private String education;

	public User() {
	}

	/**
	 * Builds a new user from the JSON of a user item, as seen by apiUser.
	 */
	public static User fromJson(JSONObject json, User apiUser) throws JSONException {
		return fromJson(json, apiUser, new User());
	}

	/**
	 * Fills forUser from the JSON of the user info call, as seen by asUser (null when nobody is
	 * logged in), and returns it. Keys that are absent leave the field as it was, so the token
	 * pair and subdomain of a logged-in user survive. birthdate is in seconds.
	 */
	public static User fromJson(JSONObject json, User asUser, User forUser) throws JSONException {
		if (json.has("username")) {
			forUser.setUsername(json.getString("username"));
		}
		if (json.has("subdomain")) {
			forUser.setSubdomain(json.getString("subdomain"));
		}
		if (json.has("album_url")) {
			forUser.setAlbumUrl(json.getString("album_url"));
		}
		if (json.has("profile_picture_url")) {
			forUser.profilePicUrl = json.getString("profile_picture_url");
		}
		if (json.has("profile_picture_url_large")) {
			forUser.profilePicUrlLarge = json.getString("profile_picture_url_large");
		}
		if (json.has("likes_by")) {
			forUser.likesBy = json.getInt("likes_by");
		}
		// following only means something relative to a viewer
		if (asUser != null && json.has("following")) {
			forUser.following = JSONUtil.GetBooleanValue(json, "following");
		}
		if (json.has("offer")) {
			forUser.setOffer(json.getString("offer"));
		}
		if (json.has("premium")) {
			forUser.setPremium(JSONUtil.GetBooleanValue(json, "premium"));
		}
		if (json.has("age")) {
			forUser.setAge(json.getInt("age"));
		}
		if (json.has("birthdate")) {
			forUser.setBirthdate(new Date(json.getLong("birthdate") * 1000));
		}
		if (json.has("area_code")) {
			forUser.setAreaCode(json.getString("area_code"));
		}
		if (json.has("postal_code")) {
			forUser.setPostalCode(json.getString("postal_code"));
		}
		if (json.has("country")) {
			forUser.setCountry(json.getString("country"));
		}
		if (json.has("gender")) {
			forUser.setGender(json.getString("gender"));
		}
		if (json.has("education")) {
			forUser.setEducation(json.getString("education"));
		}
		return forUser;
	}

	/**
	 * Users are the same when their usernames match.
	 */
	public boolean isSameUser(User other) {
		return other != null && username != null && username.equals(other.getUsername());
	}

	/**
	 * Acknowledging an offer clears it, so the terms count as acknowledged while none is pending.
	 */
	public boolean isTermsOfServiceAcked() {
		return offer == null || offer.length() == 0;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSubdomain() {
		return subdomain;
	}

	public void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauthTokenSecret() {
		return oauthTokenSecret;
	}

	public void setOauthTokenSecret(String oauthTokenSecret) {
		this.oauthTokenSecret = oauthTokenSecret;
	}

	public String getAlbumUrl() {
		return albumUrl;
	}

	public void setAlbumUrl(String albumUrl) {
		this.albumUrl = albumUrl;
	}

	public String getProfilePicUrl() {
		return profilePicUrl;
	}

	public String getProfilePicUrlLarge() {
		return profilePicUrlLarge;
	}

	public int getLikesBy() {
		return likesBy;
	}

	public boolean isFollowing() {
		return following;
	}

	public String getOffer() {
		return offer;
	}

	public void setOffer(String offer) {
		this.offer = offer;
	}

	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setMegabytesAllowed(int megabytesAllowed) {
		this.megabytesAllowed = megabytesAllowed;
	}

	public void setMegabytesUsed(int megabytesUsed) {
		this.megabytesUsed = megabytesUsed;
	}

	public void setPreferredPictureSize(String preferredPictureSize) {
		this.preferredPictureSize = preferredPictureSize;
	}

	public void setTotalPictures(int totalPictures) {
		this.totalPictures = totalPictures;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}
}

/*
 * One sharing service and the user's link to it, set entirely by the constructor; no setters
 * follow, so an instance never changes.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;

/**
 * A sharing service (facebook, twitter, ...) and whether the user has connected an account to it.
 */
public class ShareConnection implements Serializable {

	private static final long serialVersionUID = 3188946723105567440L;

	private String name;
	private boolean connected;
	/**
	 * Stored as given; the constructor does not check it against connected.
	 */
	private String accountName;
	private String imageUrl;
	private String linkUrl;

	public ShareConnection(String name, boolean connected, String accountName, String imageUrl, String linkUrl) {
		this.name = name;
		this.connected = connected;
		this.accountName = accountName;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
	}

	public String getName() {
		return name;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getAccountName() {
		return accountName;
	}
}

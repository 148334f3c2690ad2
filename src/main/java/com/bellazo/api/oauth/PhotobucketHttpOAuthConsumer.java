package com.bellazo.api.oauth;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.signature.OAuthMessageSigner;

/**
 * Signs HttpClient requests with the given consumer key and secret, using the given signer.
 */
public class PhotobucketHttpOAuthConsumer extends CommonsHttpOAuthConsumer {

	private static final long serialVersionUID = -4417318826380452431L;

	public PhotobucketHttpOAuthConsumer(String consumerKey, String consumerSecret, OAuthMessageSigner messageSigner) {
		super(consumerKey, consumerSecret);
		setMessageSigner(messageSigner);
	}
}

package com.bellazo.api.service;

import com.bellazo.api.core.ApiService;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.transport.TransportType;

/**
 * <p>
 * Main class that creates service to make calls to Photobucket API.
 * </p>
 */
public class PhotobucketService implements ApiService {

	/** The subdomain. */
	private String subdomain;

	/** The type. */
	private TransportType type = TransportType.JSON;

	/** The api key. */
	private String apiKey = new String();

	/** The api private key. */
	private String apiPrivateKey = new String();

	/** The so timeout. */
	private Integer soTimeout = null;
	
	/** The connection timeout. */
	private Integer connectionTimeout = null;

	/**
	 * Instantiates a new public photo bucket service.
	 *
	 * @param apiKey the api key
	 * @param apiPrivateKey the api private key
	 */
	public PhotobucketService (String apiKey, String apiPrivateKey) {
		// Keys are stored as given; a null argument replaces the empty-string defaults.
		setApiKey(apiKey);
		setApiPrivateKey(apiPrivateKey);
	}

	/**
	 * Instantiates a new public photo bucket service.
	 *
	 * @param apiKey the api key
	 * @param apiPrivateKey the api private key
	 * @param subdomain the subdomain
	 */
	public PhotobucketService (String apiKey, String apiPrivateKey, String subdomain) {
		// subdomain stays null unless given here or through setSubdomain.
		this(apiKey, apiPrivateKey);
		this.setSubdomain(subdomain);
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.core.ApiService#execute(com.bellazo.api.service.Strategy)
	 */
	@Override
	public Strategy execute (Strategy strategy) throws APIException {
		// Every call copies the service settings onto the strategy, overwriting whatever was set
		// on it before.
		strategy.setOauthConsumer(this.apiKey);
		strategy.setOauthConsumerSecret(this.apiPrivateKey);
		strategy.setSubdomain(this.subdomain);
		strategy.setTransportType(this.getType());
		// Null timeouts are passed through unchanged.
		strategy.setConnectionTimeout(this.getConnectionTimeout());
		strategy.setSoTimeout(this.getSoTimeout());
		// deserialize runs after execute has stored the response; an exception from execute means
		// deserialize is not reached.
		strategy.execute();
		strategy.deserialize();
		// The same instance is returned, now holding the parsed results.
		return strategy;
	}

	/**
	 * Gets the api key.
	 *
	 * @return the api key
	 */
	@Override
	public String getApiKey() {
		return apiKey;
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.core.ApiService#setApiKey(java.lang.String)
	 */
	@Override
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.core.ApiService#setApiPrivateKey(java.lang.String)
	 */
	@Override
	public void setApiPrivateKey(String apiPrivateKey) {
		this.apiPrivateKey = apiPrivateKey;
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.core.ApiService#getType()
	 */
	@Override
	public TransportType getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.bellazo.api.core.ApiService#setType(com.bellazo.api.service.transport.TransportType)
	 */
	@Override
	public void setType(TransportType type) {
		this.type = type;
	}

	/**
	 * Gets the socket timeout.
	 *
	 * @return the socket timeout
	 */
	public Integer getSoTimeout() {
		return soTimeout;
	}

	/**
	 * Sets the socket timeout.
	 *
	 * @param soTimeout the new socket timeout
	 */
	public void setSoTimeout(Integer soTimeout) {
		this.soTimeout = soTimeout;
	}

	/**
	 * Gets the subdomain.
	 *
	 * @return the subdomain
	 */
	public String getSubdomain() {
		return subdomain;
	}

	/**
	 * Sets the subdomain.
	 *
	 * @param subdomain the new subdomain
	 */
	public void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}

	/**
	 * Gets the connection timeout.
	 *
	 * @return the connection timeout
	 */
	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Sets the connection timeout.
	 *
	 * @param connectionTimeout the new connection timeout
	 */
	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}


}

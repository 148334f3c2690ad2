/*
 * Declares an API client that holds a public and a private key and a transport type, and executes
 * a Strategy, possibly throwing APIException.
 */
package com.bellazo.api.core;

import com.bellazo.api.service.Strategy;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.transport.TransportType;

public interface ApiService {

	public String getApiKey();
	public void setApiKey(String apiKey);
	public void setApiPrivateKey(String apiPrivateKey);
	public TransportType getType();
	public void setType(TransportType type);
	public Strategy execute(Strategy strategy) throws APIException;
}

package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.strategy.GenericConfigStrategy;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.model.User;
import com.bellazo.api.service.transport.TransportType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles retrieving configuration information from the remote server
 * for the given user.
 */
public class AppConfigAsyncTask extends SimpleAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(AppConfigAsyncTask.class);
    
    private Map<String, Object> configuration;
    private String model;
    private User user;
    private String versionId;
    /**
     * Stays false unless execute returns, in which case configuration remains null.
     */
    private boolean success;

    // model is used as buildId
    public AppConfigAsyncTask(String model, String versionId, User user) {
        this.model = model;
        this.versionId = versionId;
        this.user = user;
    }

    /**
     * The configuration values that were returned by the server.
     * @return null if there was a problem
     */
    public Map<String, Object> getConfiguration() {
        return configuration;
    }
    /**
     * Was the remote request successful?
     */
    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void doInBackground() {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting App Config for: model=" + model + ", versionId=" + versionId);
        }

        GenericConfigStrategy configStrategy = new GenericConfigStrategy(model, versionId, user);
        // With a non-null user and device id, the strategy's preExecute adds uniqueDeviceId and
        // the user's OAuth credentials.
        configStrategy.setUniqueDeviceId(Host.getInstance().getDeviceId());
        
        ApiService api = Host.getInstance().getApiService();
        // GenericConfigStrategy casts content to JSONObject, so JSON is required. This changes the
        // type on the shared Host service for later callers too.
        api.setType(TransportType.JSON);

        // yes, this will hit the network
        try {
            api.execute(configStrategy);
            configuration = configStrategy.getConfiguration();
            success = true;
        } catch (APIException ex) {
            // Failure is only logged. Callers must check isSuccess.
            logger.error("APIException when getting app config response", ex);
        }
    }
}

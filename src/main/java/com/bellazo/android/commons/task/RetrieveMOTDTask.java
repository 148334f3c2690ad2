/*
 * Fetches message-of-the-day entries on a background thread, using the lastMessage and limit
 * values given to the constructor. Any exception is caught, logged and stored along with its
 * message text. success is assigned only on the success path, so after a failure it keeps its
 * default false and messages stays null.
 */
package com.bellazo.android.commons.task;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.api.service.RetrieveMOTDStrategy;
import com.bellazo.android.commons.api.service.model.MOTDMessage;
import com.bellazo.android.commons.utils.SimpleAsyncTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrieveMOTDTask extends SimpleAsyncTask {

	private static final Logger logger = LoggerFactory.getLogger(RetrieveMOTDTask.class);
	
    private int lastMessage;
    private int limit;
    private List<MOTDMessage> messages;
    private Exception exception;
    private String errorMessage;
    private boolean success;
    
    public RetrieveMOTDTask(int lastMessage, int limit) {
        this.lastMessage = lastMessage;
        this.limit = limit;
    }
    
    public List<MOTDMessage> getMessages() {
        return messages;
    }
    
    public Exception getException() {
        return exception;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    @Override
    protected void doInBackground() {
        try {
        	RetrieveMOTDStrategy strategy = new RetrieveMOTDStrategy(lastMessage, limit);
            ApiService service = Host.getInstance().getApiService();
            service.execute(strategy);
            messages = strategy.getMessages();
            success = true;
        } catch (Exception e) {
            logger.error("Error retriving MOTD messages: " + e.getMessage(), e);
            exception = e;
            // May be null when the exception carries no message; callers who want more detail can
            // use getException.
            errorMessage = e.getMessage();
        }
    }
}

/*
 * Sends a user's comment to the remote API service in the background, adding the device
 * manufacturer and a model string that includes the Android release. After the task runs,
 * isSuccess tells whether the call returned normally; on failure the caught exception and its
 * message are kept for the caller.
 */
package com.bellazo.android.snapbucket.task;

import android.os.Build;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.api.ApiService;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.api.service.SendFeedbackStrategy;
import com.bellazo.api.service.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Asynchronous task that send feedback to the remote service.
*/
public class SendFeedbackTask extends SimpleAsyncTask {

   private static final Logger logger = LoggerFactory.getLogger(SendFeedbackTask.class);

   private User user;
   private String comment;
   private boolean success;
   private String message;
   private Exception exception;


   public SendFeedbackTask(User user, String comment) {
       this.user = user;
       this.comment = comment;
   }


   public boolean isSuccess() {
       return success;
   }


   public String getMessage() {
       return message;
   }


   public Exception getException() {
       return exception;
   }


   @Override
   protected void doInBackground() {

       String manufacturer = Build.MANUFACTURER;
       // The release goes in parentheses after the model name, such as "ModelX (13)".
       String model = Build.MODEL + " (" + Build.VERSION.RELEASE + ")";

       SendFeedbackStrategy strategy = new SendFeedbackStrategy(user, comment, manufacturer, model);

       try {
           ApiService service = Host.getInstance().getApiService();
           service.execute(strategy);
           success = true;
       }
       catch (Exception e) {
           // Exceptions from getting the service or from executing the strategy both land here and
           // leave success false; message is null when the exception has none.
           logger.error("Error sending feedback: " + e.getMessage(), e);
           exception = e;
           message = e.getMessage();
       }

   }

}

/*
 * Serves as the base for image tasks: subclasses implement doWork, and doInBackground runs it,
 * turning a thrown exception or OutOfMemoryError into a ProcessingError code. Each failure is
 * logged and its throwable is passed to trackError, and the result is then null. This class never
 * sets success, so subclasses must do it, while error stays UNDEFINED unless one of the catches
 * ran.
 */
package com.bellazo.android.snapbucket.task;

import android.os.AsyncTask;
import android.os.Parcel;

import com.bellazo.android.commons.image.effects.EffectCancelledException;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all image processing tasks.  Includes error codes and tracking.
 */
public abstract class ImageProcAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result>
{
    private static final Logger logger = LoggerFactory.getLogger(ImageProcAsyncTask.class);

    /**
     * Only subclasses set this to true; nothing in this class changes it.
     */
    protected boolean success = false;

    private ProcessingError error = ProcessingError.UNDEFINED;

    public boolean isSuccess() {
        return success;
    }

    public ProcessingError getError() {
        return error;
    }

    protected abstract Result doWork(Params... params) throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        Throwable throwable = null;
        Result result = null;
        try {
            result = doWork(params);
        } catch (OutOfMemoryError e) {
            logger.error("Out of memory.", e);
            error = ProcessingError.OUT_OF_MEMORY;
            throwable = e;
        } catch (FileNotFoundException e) {
            logger.error("File not found.", e);
            error = ProcessingError.FILE_ERROR;
            throwable = e;
        } catch (IOException e) {
            logger.error("IO error.", e);
            error = ProcessingError.FILE_ERROR;
            throwable = e;
        } catch (EffectCancelledException e) {
            logger.error("Cancelled effect.", e);
            error = ProcessingError.UNDEFINED;
            throwable = e;
        } catch (final Exception e) {
            logger.error("Unexpected error.", e);
            e.printStackTrace();
            error = ProcessingError.UNEXPECTED;
            throwable = e;
        }
        if(throwable != null) {
            trackError(throwable);
        }
        return result;
    }

    /**
     * Empty hook, called once for each failed run with the caught throwable.
     */
    protected void trackError(Throwable t) {
        // subclasses can send off to analytics
    }

    /**
     * The possible error conditions for image processing, plus undefined.
     */
    public static enum ProcessingError {

        UNDEFINED, FILE_ERROR, OUT_OF_MEMORY, UNEXPECTED, REMOTE_ERROR, TIMED_OUT, SOURCE_ERROR;

        /**
         * Stores the constant's name rather than its ordinal, so readParcel maps it back with
         * valueOf; null is written as null and read back as null.
         */
        public static void writeParcel(ProcessingError value, Parcel out) {
            out.writeString(value == null ? null : value.name());
        }

        public static ProcessingError readParcel(Parcel in) {
            String name = in.readString();
            return name == null ? null : ProcessingError.valueOf(name);
        }
    }
}

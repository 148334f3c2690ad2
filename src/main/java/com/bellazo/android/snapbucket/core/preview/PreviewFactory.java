/*
 * Builds the preview bitmap for the current photo and selected effect set by running a chain of
 * asynchronous steps, then reports the result, or null, to a single listener. getCurrentPreview
 * either posts the preview already held in SnapbucketState or calls generate. generate may prepare
 * the image first, then builds a base preview bitmap, applies the effect (from PreviewCache or
 * through an ImageProcessingClient) and finally reads the output into a Bitmap with a
 * LoadBitmapTask. Each step writes URIs and bitmaps back into the shared SnapbucketState and keeps
 * its client or task in a field, and callbacks compare against that field so late results are
 * ignored. The hosting activity must pass dialog ids to onCreateDialog so the progress and error
 * dialogs shown through showDialog can be built.
 */
package com.bellazo.android.snapbucket.core.preview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;

import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.utils.DialogUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.service.ImageProcessingClient;
import com.bellazo.android.snapbucket.service.ImageProcessingResult;
import com.bellazo.android.snapbucket.service.PrepareImageResult;
import com.bellazo.android.snapbucket.service.ProcessEffectResult;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.task.ImageProcAsyncTask;
import com.bellazo.android.snapbucket.task.LoadBitmapTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewFactory {
    private static final Logger logger = LoggerFactory.getLogger(PreviewFactory.class);

    /**
     * Selects which URI and stored bitmap generatePreview uses as its base: PERSONALIZATION reads
     * the original working URI and original preview image, SHARING reads the current URI and
     * current preview image.
     */
    public enum Mode {
        /**
         * Mode when using the factory to personalize an original or captured photo
         */
        PERSONALIZATION,

        /**
         * Mode when using the factory to dress up a shared photo
         */
        SHARING
    }

    /**
     * Passed as the quality argument of every effect request made by processEffect.
     */
    private static final int PREVIEW_IMAGE_QUALITY = 100;

    /**
     * Ids handed to Activity.showDialog and resolved in onCreateDialog; they share the activity's
     * dialog id space, so its own dialogs need other ids.
     */
    private static final int DIALOG_SAVING_CAPTURED_PHOTO = 1001;
    private static final int DIALOG_IMAGE_PROCESSING_ERROR = 1002;
    private static final int DIALOG_PROCESSING_EFFECT = 1003;

    /**
     * Set just before DIALOG_PROCESSING_EFFECT is shown, read once by
     * createProcessingEffectDialog, and then reset to null.
     */
    private String processingMessage;

    /**
     * Receives the finished preview, or null when a step fails, is cancelled or finishes for an
     * effect set that is no longer current.
     */
    public static interface OnPreviewReadyListener {
        void onPreviewReady(Bitmap preview);
    }

    private Activity activity;
    private Mode mode;
    private SnapbucketState snapbucketState;
    private PreviewCache previewCache;
    private OnPreviewReadyListener onPreviewReadyListener;

    /**
     * True while a chain is running; getCurrentPreview checks it so that a second chain is not
     * started when no preview is stored yet.
     */
    private boolean generating;
    /**
     * Only the task held here is accepted by onPreviewLoaded; clearing it makes a load still in
     * flight be ignored when it finishes.
     */
    private LoadBitmapTask loadPreviewTask;
    /**
     * Effect set sent in the latest effect request, compared by reference with the current set
     * when the processed bitmap arrives.
     */
    private SetId processingSet;

    /**
     * One client per stage. Each completion callback first checks that its client is still the one
     * in its field, so setting a field to null discards that stage's result.
     */
    private ImageProcessingClient prepareImageIpc;
    private ImageProcessingClient generatePreviewIpc;
    private ImageProcessingClient processEffectIpc;

    /**
     * Read by createImageProcessingErrorDialog to pick the error message; set by
     * showImageProcErrorDialog.
     */
    private ImageProcAsyncTask.ProcessingError lastProcessingError;

    public PreviewFactory(Activity activity, SnapbucketState snapbucketState, Mode mode) {
        this.activity = activity;
        this.snapbucketState = snapbucketState;
        this.mode = mode;
        // The cache is a shared singleton, so effect results stored by one factory can be reused
        // by another.
        this.previewCache = PreviewCache.getInstance();
    }

    /**
     * There are three outcomes: a chain is already running, in which case nothing is done and the
     * running chain will notify the listener; no preview is stored, so a chain starts; or the
     * stored preview is posted. Posting through a Handler tied to the calling thread's Looper
     * makes the listener run after this method returns, as on the asynchronous paths, which means
     * the caller needs a Looper thread such as the main thread.
     */
    public void getCurrentPreview() {
        final Bitmap preview = this.snapbucketState.getCurrentPreviewImage();

        if (preview == null && this.generating) {
            logger.info("getCurrentPreview(): Preview generation already in progress");
        } else if (preview == null) {
            logger.debug("getCurrentPreview(): Starting preview generation");
            generate();
        } else {
            logger.debug("getCurrentPreview(): Preview is ready, dispatching onPreviewReady()");
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    firePreviewReady(preview);
                }
            });
        }
    }

    /**
     * Returns null for ids this class does not own, so the activity can fall back to building its
     * own dialogs.
     */
    public Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch (id) {
            case DIALOG_SAVING_CAPTURED_PHOTO:
                retval = createSavingCapturedPhotoDialog();
                break;

            case DIALOG_IMAGE_PROCESSING_ERROR:
                retval = createImageProcessingErrorDialog();
                break;

            case DIALOG_PROCESSING_EFFECT:
                retval = createProcessingEffectDialog();
                break;
        }

        return retval;
    }

    public void setOnPreviewReadyListener(OnPreviewReadyListener onPreviewReadyListener) {
        this.onPreviewReadyListener = onPreviewReadyListener;
    }

    /**
     * A null preview is the failure signal; without a listener the result is dropped.
     */
    protected void firePreviewReady(Bitmap preview) {
        if (this.onPreviewReadyListener != null) {
            this.onPreviewReadyListener.onPreviewReady(preview);
        }
    }

    /**
     * Runs when the user cancels the processing dialog. Each client has its listener detached
     * before it is cancelled and closed, so no completion callback can arrive for it. Dropping
     * loadPreviewTask makes a pending bitmap load fail the identity check in onPreviewLoaded. The
     * listener is then told null and the dialog is removed.
     */
    private void cancelProcessEffect() {
        if (this.generatePreviewIpc != null) {
            this.generatePreviewIpc.setImageProcessingListener(null);
            this.generatePreviewIpc.cancelPendingOperation();
            this.generatePreviewIpc.startClose();
            this.generatePreviewIpc = null;
        }

        if (this.prepareImageIpc != null) {
            this.prepareImageIpc.setImageProcessingListener(null);
            this.prepareImageIpc.cancelPendingOperation();
            this.prepareImageIpc.startClose();
            this.prepareImageIpc = null;
        }

        if (this.processEffectIpc != null) {
            this.processEffectIpc.setImageProcessingListener(null);
            this.processEffectIpc.cancelPendingOperation();
            this.processEffectIpc.startClose();
            this.processEffectIpc = null;
        }

        this.loadPreviewTask = null;
        this.generating = false;

        firePreviewReady(null);
        DialogUtils.removeDialogSafe(this.activity, DIALOG_PROCESSING_EFFECT);
    }

    /**
     * Builds the error dialog from lastProcessingError: FILE_ERROR and OUT_OF_MEMORY get their own
     * message, and a null or any other error falls back to the generic text.
     */
    private Dialog createImageProcessingErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.preview_factory_error_title);

        int errorMessageId = R.string.preview_factory_error_message_generic;
        if (this.lastProcessingError != null) {
            switch (this.lastProcessingError) {
                case FILE_ERROR:
                    errorMessageId = R.string.preview_factory_error_message_file;
                    break;

                case OUT_OF_MEMORY:
                    errorMessageId = R.string.preview_factory_error_message_oom;
                    break;
            }
        }

        builder.setMessage(errorMessageId);
        // With a null click listener, the button only dismisses the dialog.
        builder.setPositiveButton(R.string.preview_factory_error_button_dismiss_text, null);
        return builder.create();
    }

    /**
     * Cancelling this dialog, for example with the back key, aborts the whole chain through
     * cancelProcessEffect.
     */
    private Dialog createProcessingEffectDialog() {
        ProgressDialog retval = new ProgressDialog(this.activity);

        retval.setMessage(this.processingMessage);
        retval.setIndeterminate(true);
        retval.setCancelable(true);
        retval.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               cancelProcessEffect();
            }

        });

        // The message is consumed here so that a later showDialog has to supply a new one.
        this.processingMessage = null;

        return retval;
    }

    /**
     * Not cancelable, so the prepare step runs until onImagePrepared or onPreviewLoaded removes
     * the dialog.
     */
    private Dialog createSavingCapturedPhotoDialog() {
        ProgressDialog retval = new ProgressDialog(this.activity);

        retval.setMessage("Preparing photo...");
        retval.setIndeterminate(true);
        retval.setCancelable(false);

        return retval;
    }

    /**
     * Example for a camera capture with an effect selected: prepareImage, onImagePrepared, load of
     * the display URI, onPreviewLoaded with originalPreview true, processEffect(false),
     * onEffectProcessed, load of the result, onPreviewLoaded with originalPreview false, then the
     * listener gets the bitmap.
     */
    private void generate() {
        // Set before any request starts so that a getCurrentPreview call in the meantime does not
        // start a second chain.
        this.generating = true;

        if (this.snapbucketState.getOriginalWorkingUri() == null) {
            logger.debug("generate(): Preparing image");
            prepareImage();
        } else {
            logger.debug("generate(): Image already prepared just generating preview");
            generatePreview();
        }
    }

    private void generatePreview() {
        Uri imageUri = null;
        Bitmap bitmap = null;

        // Chooses the input by mode. Only a missing bitmap leads to a new preview request; if a
        // bitmap exists, the stored original preview is used as the base.
        switch (this.mode) {
            case PERSONALIZATION:
                imageUri = this.snapbucketState.getOriginalWorkingUri();
                bitmap = this.snapbucketState.getOriginalPreviewImage();
                break;

            case SHARING:
                imageUri = this.snapbucketState.getCurrentUri();
                bitmap = this.snapbucketState.getCurrentPreviewImage();
                break;
        }

        if (bitmap == null) {
            logger.debug("Generating preview");

            // The message must be set before showDialog because createProcessingEffectDialog reads
            // it when the dialog is built.
            this.processingMessage = this.activity.getString(R.string.preview_factory_processing_message);
            this.activity.showDialog(DIALOG_PROCESSING_EFFECT);

            this.generatePreviewIpc = new ImageProcessingClient(this.activity);
            this.generatePreviewIpc.setImageProcessingListener(new ImageProcessingClient.ImageProcessingListener() {
                @Override
                public void onRequestCompleted(ImageProcessingClient client, ImageProcessingResult result) {
                    onPreviewGenerated(client, result);
                }
            });
            this.generatePreviewIpc.generatePreview(imageUri, this.snapbucketState.getPreviewSize(),
                    PreviewFactory.class.getSimpleName());
        } else {
            // A real effect set leads to processEffect with a dialog. No set, or the non-effect
            // set, means the original preview becomes the current preview.
            SetId setId = this.snapbucketState.getCurrentPreviewSet();
            if (setId != null
                    && !MasterEffectSupplier.INSTANCE.isNonEffect(setId)) {
                logger.debug("Preview exists processing current effect");
                processEffect(true);
            } else {
                logger.debug("Preview exists and no set selected, task complete");

                final Bitmap preview = this.snapbucketState.getOriginalPreviewImage();
                // The current preview is stored before posting, so a getCurrentPreview call made
                // before the runnable runs takes the stored-preview branch rather than waiting.
                this.snapbucketState.setCurrentPreviewImage(preview);

                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // generating is cleared in the posted runnable, together with the
                        // notification, not when the work is scheduled.
                        generating = false;
                        firePreviewReady(preview);
                    }
                });
            }

        }
    }

    /**
     * Returns whether the cache accepted the lookup. When it returns true, onCachedEffectLoaded is
     * called later and generating stays true until then. When it returns false, the flag is
     * cleared and the caller must process the effect.
     */
    private boolean getCachedEffect(SetId previewSet) {
        this.generating = true;
        boolean retval = this.previewCache.get(this.activity, previewSet, new PreviewCache.OnPreviewLoadedListener() {
            @Override
            public void onPreviewLoaded(SetId setId, Bitmap bitmap) {
                onCachedEffectLoaded(setId, bitmap);
            }
        });

        if (!retval) {
            this.generating = false;
        }

        return retval;
    }

    /**
     * Delivers a bitmap loaded from the cache. The set is compared by reference with the current
     * preview set; if they differ, the selection changed during the load, so the bitmap is
     * recycled, a collection is requested and the listener gets null. A null bitmap also gives
     * null.
     */
    private void onCachedEffectLoaded(SetId setId, final Bitmap bitmap) {
        this.generating = false;

        if (bitmap != null) {
            if (this.snapbucketState.getCurrentPreviewSet() == setId) {
                this.snapbucketState.setCurrentPreviewImage(bitmap);
                firePreviewReady(bitmap);
            } else {
                logger.warn("Completed cached effect load for " + setId
                        + " no longer matches the current effect in SnapbucketState ("
                        + this.snapbucketState.getCurrentPreviewSet() + ")");
                bitmap.recycle();
                System.gc();
                firePreviewReady(null);
            }
        } else {
            firePreviewReady(null);
        }
    }

    /**
     * Handles the result of processEffect. The client is closed and its field cleared before the
     * result is used, so a second callback from the same client fails the identity check.
     */
    private void onEffectProcessed(ImageProcessingClient client, ImageProcessingResult result) {
        if (client != this.processEffectIpc) {
            logger.warn("onEffectProcessed(): ipc != processEffectIpc");
        } else {
            this.processEffectIpc.startClose();
            this.processEffectIpc = null;

            if (result.isSuccess()) {
                logger.debug("Effect processing completed, loading");

                ProcessEffectResult temp = (ProcessEffectResult) result;
                // Maps the set to the output URI, so the next processEffect for the same set takes
                // the cache path in getCachedEffect.
                this.previewCache.put(temp.getSet(), temp.getResultUri());

                this.loadPreviewTask = new LoadBitmapTask(this.activity, result.getResultUri()) {
                    @Override
                    protected void onPostExecute() {
                        // originalPreview is false, so the loaded bitmap is checked against
                        // processingSet; failures show no error dialog, and the processing dialog
                        // is removed.
                        onPreviewLoaded(this, false, false, DIALOG_PROCESSING_EFFECT);
                    }
                };
                loadPreviewTask.run();
            } else {
                // Effect failures only log and notify null; no error dialog is shown on this path.
                logger.error("Effect processing failed: "
                        + result.getError()
                        + ": "
                        + (result.getErrorMessage() == null ? "No details" : result.getErrorMessage()));
                this.generating = false;
                DialogUtils.removeDialogSafe(this.activity, DIALOG_PROCESSING_EFFECT);
                firePreviewReady(null);
            }
        }
    }

    /**
     * Handles the result of prepareImage. On success, it stores the original, working and display
     * URIs in SnapbucketState, then loads the display image as the original preview.
     */
    private void onImagePrepared(ImageProcessingClient client, ImageProcessingResult result) {
        if (client != this.prepareImageIpc) {
            logger.warn("onImagePrepared(): ipc != currentIpc");
        } else {
            this.prepareImageIpc.startClose();
            this.prepareImageIpc = null;

            if (result.isSuccess()) {
                logger.debug("Image prepared, loading");

                PrepareImageResult temp = (PrepareImageResult) result;

                this.snapbucketState.setOriginalUri(temp.getResultUri());
                this.snapbucketState.setOriginalWorkingUri(temp.getWorkingUri());
                this.snapbucketState.setOriginalPreviewUri(temp.getDisplayUri());
                // Camera images record the media store URI as both original and current. Album
                // images take the geo data from the result only when no capture location is set,
                // so an existing location is kept.
                if (this.snapbucketState.getImageSource() == SnapbucketState.ImageSource.CAMERA) {
                    this.snapbucketState.setOriginalMediaStoreUri(temp.getMediaStoreUri());
                    this.snapbucketState.setCurrentMediaStoreUri(temp.getMediaStoreUri());
                } else if (this.snapbucketState.getImageSource() == SnapbucketState.ImageSource.ALBUM_ROLL
                        && this.snapbucketState.getCaptureLocation() == null) {
                    this.snapbucketState.setCaptureLocation(temp.getGeoData());
                }

                this.loadPreviewTask = new LoadBitmapTask(this.activity, temp.getDisplayUri()) {
                    @Override
                    protected void onPostExecute() {
                        // Loads as the original preview, shows an error dialog on failure, and
                        // removes the saving dialog.
                        onPreviewLoaded(this, true, true, DIALOG_SAVING_CAPTURED_PHOTO);
                    }
                };
                this.loadPreviewTask.run();
            } else {
                logger.error("Prepare image failed: " + result.getError() + ": "
                        + (result.getErrorMessage() == null ? "No details" : result.getErrorMessage()));
                this.generating = false;
                DialogUtils.removeDialogSafe(this.activity, DIALOG_SAVING_CAPTURED_PHOTO);
                firePreviewReady(null);
                // Prepare failures are the only service failures here that show the error dialog,
                // with the error kind passed on for the message.
                showImageProcErrorDialog(result.getError());
            }
        }
    }

    /**
     * Common completion for every bitmap load. originalPreview tells whether the bitmap is the
     * base image or an effect result, showErrorOnFailure controls the error dialog, and dialog is
     * the progress dialog to remove. Task, flag and dialog are cleared before branching so that
     * every branch leaves the factory idle, unless an effect is started.
     */
    private void onPreviewLoaded(LoadBitmapTask task, boolean originalPreview, boolean showErrorOnFailure, int dialog) {
        if (task != this.loadPreviewTask) {
            logger.warn("onPreviewLoaded(): task != loadPreviewTask");
        } else {
            this.loadPreviewTask = null;
            this.generating = false;
            DialogUtils.removeDialogSafe(this.activity, dialog);
            if (task.isSuccess()) {
                if (originalPreview) {
                    // The base image is stored before processEffect runs, because an effect on a
                    // fresh base continues the chain without a new dialog, and processEffect sets
                    // generating again.
                    this.snapbucketState.setOriginalPreviewImage(task.getBitmap());

                    SetId setId = this.snapbucketState.getCurrentPreviewSet();
                    if (setId != null
                            && !MasterEffectSupplier.INSTANCE.isNonEffect(setId)) {
                        logger.debug("Original preview load completed, applying " + setId.getName() + " effect");
                        processEffect(false);
                    } else {
                        logger.debug("Original preview load completed, and no set selection, task complete");
                        this.snapbucketState.setCurrentPreviewImage(task.getBitmap());
                        DialogUtils.removeDialogSafe(this.activity, dialog);
                        firePreviewReady(task.getBitmap());
                    }
                } else if (this.snapbucketState.getCurrentPreviewSet() != this.processingSet) {
                    logger.warn("Processed preview load for " + this.processingSet
                            + " no longer matches the current effect in SnapbucketState");
                    task.freeBitmap();
                    firePreviewReady(null);
                } else {
                    logger.debug("Processed preview load completed, task complete");
                    this.snapbucketState.setCurrentPreviewImage(task.getBitmap());
                    DialogUtils.removeDialogSafe(this.activity, dialog);
                    firePreviewReady(task.getBitmap());
                }
            } else {
                logger.debug("Preview load failed");
                // The bitmap is freed even on failure, in case the task holds a partial one.
                task.freeBitmap();
                DialogUtils.removeDialogSafe(this.activity, dialog);
                firePreviewReady(null);

                if (showErrorOnFailure) {
                    showImageProcErrorDialog(task.getError());
                }
            }
        }
    }

    /**
     * Handles the result of generatePreview. The new URI is stored as the original preview URI
     * because processEffect later sends that URI as its input image.
     */
    private void onPreviewGenerated(ImageProcessingClient client, ImageProcessingResult result) {
        if (client != this.generatePreviewIpc) {
            logger.warn("onPreviewGenerated(): task != generatePreviewTask");
        } else {
            this.generatePreviewIpc.startClose();
            this.generatePreviewIpc = null;

            if (result.isSuccess()) {
                logger.debug("Preview generated, loading");
                this.snapbucketState.setOriginalPreviewUri(result.getResultUri());

                this.loadPreviewTask = new LoadBitmapTask(this.activity, result.getResultUri()) {
                    @Override
                    protected void onPostExecute() {
                        // Loads as the original preview with no error dialog on failure, removing
                        // the processing dialog.
                        onPreviewLoaded(this, true, false, DIALOG_PROCESSING_EFFECT);
                    }
                };
                this.loadPreviewTask.run();
            } else {
                logger.error("Preview generation failed: "
                        + result.getError()
                        + ": "
                        + (result.getErrorMessage() == null ? "No details" : result.getErrorMessage()));
                this.generating = false;
                DialogUtils.removeDialogSafe(this.activity, DIALOG_PROCESSING_EFFECT);
                firePreviewReady(null);
            }
        }
    }

    /**
     * The listener is attached before the request is sent so the completion cannot arrive
     * unhandled, and the non-cancelable dialog is shown first.
     */
    private void prepareImage() {
        this.prepareImageIpc = new ImageProcessingClient(this.activity);
        this.prepareImageIpc.setImageProcessingListener(new ImageProcessingClient.ImageProcessingListener() {
            @Override
            public void onRequestCompleted(ImageProcessingClient client, ImageProcessingResult result) {
                onImagePrepared(client, result);
            }
        });

        this.activity.showDialog(DIALOG_SAVING_CAPTURED_PHOTO);
        this.prepareImageIpc.prepareImage(this.snapbucketState.getOriginalUri(),
                this.snapbucketState.getImageSource(),
                this.snapbucketState.getPreviewSize(),
                this.snapbucketState.getCaptureOrientation());
    }

    /**
     * Tries the cache first; on a miss it looks up the set record and sends an effect request
     * whose output goes to the cache's storage type and the file name for the set, which is the
     * location the later put in onEffectProcessed refers to.
     */
    private void processEffect(boolean showProcessingDialog) {
        SetId previewSet = this.snapbucketState.getCurrentPreviewSet();

        if (getCachedEffect(previewSet)) {
            logger.debug("Skipping effect processing, effect " + previewSet
                    + " already in cache");
        } else {
            // A null record ends the chain with a null preview; generating is not set on this
            // path.
            SetRecord setRecord = MasterEffectSupplier.INSTANCE.findSet(previewSet);
            if (setRecord == null) {
                logger.error("Unable to find effect " + previewSet);
                // When the caller didn't ask for a dialog, one may still be open from an earlier
                // stage, so it is removed. The listener then gets null.
                if (!showProcessingDialog) {
                    DialogUtils.removeDialogSafe(this.activity, DIALOG_PROCESSING_EFFECT);
                }
                firePreviewReady(null);
            } else {
                logger.debug("Processing effect " + previewSet);
                this.generating = true;
                // Stored so that onPreviewLoaded can detect a set change before the result
                // arrives.
                this.processingSet = previewSet;
                Rect previewSize = this.snapbucketState.getPreviewSize();

                this.processEffectIpc = new ImageProcessingClient(this.activity);
                this.processEffectIpc.setImageProcessingListener(new ImageProcessingClient.ImageProcessingListener() {
                    @Override
                    public void onRequestCompleted(ImageProcessingClient client, ImageProcessingResult result) {
                        onEffectProcessed(client, result);
                    }
                });

                if (showProcessingDialog) {
                    // Persisted or system-locked sets show their name in the message, for example
                    // the set's name filled into the processing text; other sets get the generic
                    // message.
                    if (setRecord.isPersisted() || setRecord.isSystemLocked()) {
                        this.processingMessage = this.activity.getString(R.string.preview_factory_processing_set_message, previewSet.getName());
                    } else {
                        this.processingMessage = this.activity.getString(R.string.preview_factory_processing_message);
                    }
                    this.activity.showDialog(DIALOG_PROCESSING_EFFECT);
                }

                this.processEffectIpc.processEffect(this.snapbucketState.getOriginalPreviewUri(),
                        previewSet,
                        previewSize,
                        this.previewCache.getStorageType(),
                        this.previewCache.getFilename(previewSet),
                        PREVIEW_IMAGE_QUALITY,
                        false,
                        PreviewFactory.class.getSimpleName());
            }
        }
    }

    /**
     * Stores the error before showing the dialog because createImageProcessingErrorDialog reads it
     * when building the message; any earlier instance is removed first.
     */
    private void showImageProcErrorDialog(ImageProcAsyncTask.ProcessingError error) {
        this.lastProcessingError = error;

        DialogUtils.removeDialogSafe(this.activity, DIALOG_IMAGE_PROCESSING_ERROR);
        this.activity.showDialog(DIALOG_IMAGE_PROCESSING_ERROR);
    }
}

/*
 * Lets the user write a comment on a media item or a Facebook or Twitter share message, then sends
 * it and reports back through the activity result. Callers go through makeIntent or startActivity,
 * which park the Media object in the app's transfer store and put the mode, the source and an
 * optional snap id into extras. onStart reads these back, resolves the snap, picks the length
 * limit and instructions, and may prefill the text. The forward button runs startPostProcess,
 * which hands off to doComment or doServiceShare. Each of those checks the text and the network,
 * starts an async task and shows a progress dialog. The task's completion handler then either
 * finishes with a success code or re-enables the nav bar and shows an error dialog.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.SimpleDialogFragment;
import com.bellazo.android.commons.network.NetworkStatus;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.task.MediaCommentAddTask;
import com.bellazo.android.commons.task.share.ShareMediaPackage;
import com.bellazo.android.commons.task.share.SharePackage;
import com.bellazo.android.commons.task.share.ShareTask;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.share.ShareMessageBuilder;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.android.snapbucket.widget.NavBar;
import com.bellazo.api.service.model.Media;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displayed when the user is commenting or sending a social message.
 */
public class ComposeMessageActivity extends BaseSnapbucketFragmentActivity { 

  /**
   * Each mode carries a request code. Comment uses 10, while Facebook and Twitter both use 11, so
   * the code alone cannot tell the two share modes apart.
   */
  public enum Mode {
    Comment(10),
    Facebook(11),
    Twitter(11);

    private int requestCode;

    Mode(int requestCode) {
      this.requestCode = requestCode;
    }

    public int getRequestCode() {
      return requestCode;
    }
  }

  /**
   * These are custom codes handed to setResult through finish(int). They differ from the
   * platform's RESULT_OK (-1) and RESULT_CANCELED (0), so leaving by the system back key yields
   * RESULT_CANCELED, which isSuccess also treats as failure.
   */
  private static final int RESULT_CODE_CANCELLED = 2;
  private static final int RESULT_CODE_SUCCESS = 1;

  private static final String SOURCE = "compose_message";

  private static final Logger logger = LoggerFactory.getLogger(ComposeMessageActivity.class);

  private static final String EXTRA_SOURCE_ACTION = "source_action";
  private static final String EXTRA_KEY_MODE = "mode";

  /**
   * These ids are passed to showDialogFragment and switched on in onCreateDialogFragment. Any
   * other id falls through to the superclass.
   */
  private static final int DIALOG_ERROR = 1;
  private static final int DIALOG_PROGRESS = 2;

  /**
   * Bundle keys read by onCreateDialogFragment. Every caller in this class sets only the message
   * key, so the title key is left unset.
   */
  private static final String DIALOG_ARG_TITLE = "title";
  private static final String DIALOG_ARG_MESSAGE = "message";

  private EditText etMessage;
  private TextView tvCharCount;
  private TextView tvInstructions;

  /**
   * Mode, media, snap and maxLength are all reassigned in onStart each time the activity becomes
   * visible.
   */
  private Mode mode;

  private Media media;
  private Snap snap;
  private int maxLength;

  /**
   * These fields hold the task in flight. Completion handlers compare against them by identity and
   * reset them to null, and a non-null sendMessageTask makes startPostProcess ignore the tap.
   */
  private ShareTask shareTask;
  private SimpleAsyncTask sendMessageTask;

  @SuppressWarnings({ "all" })
  private NavBar nbNav;

  /**
   * Only the result code is checked and the intent is ignored. For example,
   * finish(RESULT_CODE_SUCCESS) gives 1, so this returns true, while the back button gives 2, so
   * it returns false.
   */
  public static boolean isSuccess(int resultCode, Intent resultIntent) {

    //-- Return true if everything was cool

    return resultCode == RESULT_CODE_SUCCESS;

  }

  //region makeIntent

  public static Intent makeIntent(Context context,
                                   String source,
                                   String sourceAction,
                                   Mode mode,
                                   Media media) {

    //-- Assume no snap id in extras
    return makeIntent(context, source, sourceAction, mode, media, 0);

  }

  /**
   * The Media object travels through SnapbucketApp's transfer store rather than the extras, and
   * onStart retrieves it from there. The mode is stored by name and parsed back with Mode.valueOf,
   * so a null mode throws NullPointerException here. The snap id is stored only when it is
   * positive, so 0 means no snap.
   */
  public static Intent makeIntent(Context context,
                                   String source,
                                   String sourceAction,
                                   Mode mode,
                                   Media media,
                                   int snapId) {

    if ( media != null ) {
      //-- If there is a media object, then store it a transfer data so that
      //-- it can be retrieved later by the new activity.
      SnapbucketApp.getInstance().storeTransferData(media);
    }

    Intent launchIntent = new Intent(context, ComposeMessageActivity.class);

    launchIntent.putExtra("source", source);
    launchIntent.putExtra(EXTRA_SOURCE_ACTION, sourceAction);
    launchIntent.putExtra(EXTRA_KEY_MODE, mode.name());
    if ( snapId > 0 ) {
      launchIntent.putExtra("snap_id", snapId);
    }

    return launchIntent;

  }

  //endregion

  //region startxxx

  public static void startSocialActivity(Context context, Mode mode, Media media, int snapId) {
    // The null source and action make trackCommentLaunch skip tracking for this launch.
    startActivity(context, null, null, mode, media, snapId);
  }

  public static void startActivity(Context context,
                                   String source,
                                   String sourceAction,
                                   Mode mode,
                                   int snapId) {
    // Without a media object, the launch depends on a positive snapId so that resolveSnap can
    // build one; otherwise the null check in onStart can throw.
    startActivity(context, source, sourceAction, mode, null, snapId);
  }

  public static void startActivity(Context context,
                                   String source,
                                   String sourceAction,
                                   Mode mode,
                                   Media media) {

    //-- Assume no snap id in extras
    startActivity(context, source, sourceAction, mode, media, 0);

  }

  /**
   * This launches with plain startActivity, so the result codes set by finish(int) reach no caller
   * on this path.
   */
  public static void startActivity(Context context,
                                   String source,
                                   String sourceAction,
                                   Mode mode,
                                   Media media,
                                   int snapId) {

    Intent launchIntent = makeIntent(context, source, sourceAction, mode, media, snapId);

    context.startActivity(launchIntent);

  }

  //endregion

  @Override
  public String getSource() {
    return SOURCE;
  }

  /**
   * The result is set before finishing so that it is delivered with the finish.
   */
  public void finish(int resultCode) {
    setResult(resultCode);
    super.finish();
  }

  @Override
  public boolean isUsingSnapsManager() {
    return true;
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  /**
   * Only views and listeners are wired up here. Everything that depends on the launch intent is
   * set in onStart, which runs again whenever the activity returns to the foreground.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.compose_message);

    etMessage = (EditText) findViewById(R.id.et_message);
    nbNav = (NavBar) findViewById(R.id.nb_nav);
    tvCharCount = (TextView) findViewById(R.id.tv_char_count);
    tvInstructions = (TextView) findViewById(R.id.tv_instructions);

    // Each edit refreshes the remaining-characters counter through onMessageTextChanged.
    etMessage.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        onMessageTextChanged(s, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //-- Ignore
      }

      @Override
      public void afterTextChanged(Editable s) {
        //-- Ignore
      }

    });

    nbNav.setBackButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The nav bar is disabled at once so a second tap cannot fire again. The validation and
        // failure paths in the send methods and completion handlers turn it back on.
        nbNav.setEnabled(false);
        finish(RESULT_CODE_CANCELLED);
      }

    });

    nbNav.setForwardButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        nbNav.setEnabled(false);
        startPostProcess();
      }

    });

    //-- Ok.

  }

  /**
   * args must be non-null, since both strings are read before the switch; every call in this class
   * passes a bundle.
   */
  @Override
  protected DialogFragment onCreateDialogFragment(int id, Bundle args) {

    DialogFragment dialogFragment;

    final String message = args.getString(DIALOG_ARG_MESSAGE);
    final String title = args.getString(DIALOG_ARG_TITLE);

    switch ( id ) {
      case DIALOG_ERROR:
        dialogFragment = new SimpleDialogFragment<AlertDialog>(
                new SimpleDialogFragment.DialogCreator<AlertDialog>() {

                  @Override
                  public AlertDialog onCreateDialog(Bundle savedInstanceState) {

                    AlertDialog.Builder b = new AlertDialog.Builder(ComposeMessageActivity.this);

                    // A null title falls back to the default error title. Since no caller sets a
                    // title, the default is always used here.
                    b.setTitle(( title == null ) ?  getString(R.string
                      .compose_message_dialog_error_title) : title);
                    b.setMessage(message);
                    b.setCancelable(true);
                    b.setNeutralButton(R.string.compose_message_dialog_error_b_neutral, new
                        DialogInterface.OnClickListener() {

                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                          }

                        });

                    return b.create();

                  }

                }
        );
        break;
      case DIALOG_PROGRESS:
        dialogFragment = new SimpleDialogFragment<ProgressDialog>(
                new SimpleDialogFragment.DialogCreator<ProgressDialog>() {

                  @Override
                  public ProgressDialog onCreateDialog(Bundle savedInstanceState) {

                    ProgressDialog dialog = new ProgressDialog(ComposeMessageActivity.this);

                    if ( title != null ) {
                      dialog.setTitle(title);
                    }

                    dialog.setIndeterminate(true);
                    // The progress dialog cannot be cancelled, so it stays up until a completion
                    // handler calls removeDialogFragment(DIALOG_PROGRESS).
                    dialog.setCancelable(false);
                    dialog.setMessage(message);

                    return dialog;

                  }

                }
        );
        break;
      default:
        dialogFragment = super.onCreateDialogFragment(id, args);
        break;
    }

    //-- Ok.

    return dialogFragment;

  }

  /**
   * The mode, media and snap id are re-read from the intent on every start. The snap extra is
   * removed after its first use. For example, on the first start snapId is 5, so the snap is
   * resolved and the text prefilled. After returning from the background snapId reads 0, so snap
   * becomes null and the user's current text is kept.
   */
  @Override
  protected void onStart() {

    super.onStart();

    //-- Grab the mode
    Intent intent = getIntent();
    // Mode.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
    // when the extra is missing.
    mode = Mode.valueOf(intent.getStringExtra(EXTRA_KEY_MODE));
    // The media is read before resolveSnap runs, so resolveSnap builds a Media only when the
    // transfer store supplied none.
    media = (Media) SnapbucketApp.getInstance().retrieveTransferData();
    int snapId = intent.getIntExtra("snap_id", 0);

    if ( mode == Mode.Comment ) {
      trackCommentLaunch(intent);
    }

    if ( snapId > 0 ) {
      intent.removeExtra("snap_id");
      resolveSnap(snapId);
    } else {
      snap = null;
    }

    // This check runs after resolveSnap, so a snap id can make up for missing transfer data.
    if ( media == null ) {
      throw new IllegalStateException("No snap or media object");
    }

    int lblResId;
    int instructionsResId;

    //-- Determine what the instructions should be.
    switch ( mode ) {
      case Comment:
        lblResId = R.string.compose_message_label_comment;
        instructionsResId = R.string.compose_message_instructions_comment;
        // The limits are Comment 500, Facebook 700 and Twitter 100 characters. Both maxLength and
        // the prefilled text depend on this choice.
        maxLength = 500;
        break;
      case Facebook:
        lblResId = R.string.compose_message_label_message;
        instructionsResId = R.string.compose_message_instructions_message;
        maxLength = 700;
        break;
      case Twitter:
        lblResId = R.string.compose_message_label_message;
        instructionsResId = R.string.compose_message_instructions_message;
        maxLength = 100;
        break;
      default:
        throw new IllegalArgumentException("Invalid mode: " + mode);
    }

    // The prefilled text is cut with StringUtils.substring because the length filter is only
    // installed afterwards and setText is not filtered here. For example, a 130-character message
    // in Twitter mode keeps its first 100 characters.
    if ( snap != null ) {
      String message = ShareMessageBuilder.buildService(this, true,
        snap.displayWhat, snap.displayWhere);
      etMessage.setText(StringUtils.substring(message, 0, maxLength));
    }

    nbNav.setTitle(getString(lblResId));
    tvInstructions.setText(instructionsResId);
    InputFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength);
    InputFilter[] filtersArray = { maxLengthFilter };

    etMessage.setFilters(filtersArray);
    // The counter shows the characters left over the limit. For example, 40 characters in Twitter
    // mode shows "60/100".
    tvCharCount.setText((maxLength - etMessage.length()) + "/" + maxLength);

    //-- Make sure our buttons are enabled.
    nbNav.setEnabled(true);

    //-- Ok.

  }

  /**
   * The text is trimmed, so a message of only spaces counts as empty. Both validation failures
   * re-enable the nav bar, because the forward button disabled it before calling here.
   */
  private void doComment() {

    //-- Grab the message.
    String message = etMessage.getText().toString().trim();

    //-- Make sure we have a message.
    if ( message.length() == 0 ) {
      nbNav.setEnabled(true);
      Bundle args = new Bundle(1);
      args.putString(DIALOG_ARG_MESSAGE, getString(R.string.compose_message_error_no_comment));
      showDialogFragment(DIALOG_ERROR, args);
    } else if ( !NetworkStatus.isConnected() ) {
      nbNav.setEnabled(true);
      Bundle args = new Bundle(1);
      args.putString(DIALOG_ARG_MESSAGE, getString(R.string.compose_message_error_comment_no_connection));
      showDialogFragment(DIALOG_ERROR, args);
    } else {
      //-- Kick off the send
      SnapbucketTracking.event("commented");
      // The trimmed text is what gets sent, not the raw field contents.
      sendMessageTask = new MediaCommentAddTask(Host.getInstance().getUser(), media, message);
      sendMessageTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {

        // Cancellation and normal completion both go to the same handler, which tells them apart
        // through isCancelled and isSuccess.
        @Override
        public void onCancelled(SimpleAsyncTask task) {
          onMediaCommentAddTaskCompleted((MediaCommentAddTask) task);
        }

        @Override
        public void onPostExecute(SimpleAsyncTask task) {
          onMediaCommentAddTaskCompleted((MediaCommentAddTask) task);
        }

      });
      // The task is started before the progress dialog is requested.
      sendMessageTask.run();
      //-- Show progress
      Bundle b = new Bundle(1);
      b.putString(DIALOG_ARG_MESSAGE,getString(R.string.compose_message_progress_comment));
      showDialogFragment(DIALOG_PROGRESS, b);
    }

    //-- Ok.

  }

  /**
   * The validation matches doComment but uses share-specific error strings. The collection always
   * holds exactly one service, chosen from the mode.
   */
  private void doServiceShare() {

    //-- Grab the message.
    String message = etMessage.getText().toString().trim();

    //-- Make sure we have a message.
    if ( message.length() == 0 ) {
      nbNav.setEnabled(true);
      Bundle args = new Bundle(1);
      args.putString(DIALOG_ARG_MESSAGE, getString(R.string.compose_message_error_no_message));
      showDialogFragment(DIALOG_ERROR, args);
    } else if ( !NetworkStatus.isConnected() ) {
      nbNav.setEnabled(true);
      Bundle args = new Bundle(1);
      args.putString(DIALOG_ARG_MESSAGE, getString(R.string.compose_message_error_share_no_connection));
      showDialogFragment(DIALOG_ERROR, args);
    } else {
      //-- Build our sharing services list
      Collection<SharingService> services = new ArrayList<SharingService>(1);
      SharingService sharingService;

      //-- Determine if this a Facebook or Twitter post...
      switch ( mode ) {
        case Facebook:
          sharingService = SharingService.FACEBOOK;
          break;
        case Twitter:
          sharingService = SharingService.TWITTER;
          break;
        default:
          // Comment mode never gets here, because startPostProcess routes it to doComment.
          throw new RuntimeException("Invalid service share mode: " + mode);
      }

      services.add(sharingService);

      SharePackage sharePackage = new ShareMediaPackage(Host.getInstance().getUser(),
        message, media);
      // The share carries a named action link, taken from string resources, alongside the message
      // and media.
      sharePackage.addAction(getString(R.string.share_action_name), getString(R.string
        .share_action_url));

      shareTask = new ShareTask(sharePackage, services);
      shareTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {

        @Override
        public void onCancelled(SimpleAsyncTask task) {
          onShareTaskCompleted((ShareTask) task);
        }

        // Share tracking happens in onPreExecute, so it is counted once the task starts, whatever
        // the outcome.
        @Override
        public void onPreExecute(SimpleAsyncTask task) {
          onShareTaskStarted((ShareTask) task);
        }

        @Override
        public void onPostExecute(SimpleAsyncTask task) {
          onShareTaskCompleted((ShareTask) task);
        }

      });
      shareTask.run();
      //-- Show progress
      Bundle b = new Bundle(1);
      b.putString(DIALOG_ARG_MESSAGE, getString(R.string.compose_message_progress_sharing,
              sharingService.getFriendlyName()));
      showDialogFragment(DIALOG_PROGRESS, b);
    }

    //-- Ok.

  }

  /**
   * Callbacks from a task other than the current one are only logged. For the current task,
   * clearing the field lets startPostProcess send again. On failure the nav bar is re-enabled, and
   * an error dialog is shown unless the task was cancelled.
   */
  private void onMediaCommentAddTaskCompleted(MediaCommentAddTask task) {

    if ( task != sendMessageTask ) {
      logger.warn("onMediaCommentAddTaskCompleted: task != sendMessageTask");
    } else {
      //-- Dismiss the progress
      sendMessageTask = null;
      removeDialogFragment(DIALOG_PROGRESS);
      if ( !task.isSuccess() ) {
        nbNav.setEnabled(true);
      }
      //-- Did we succeed?
      if ( task.isSuccess() ) {
        //-- Yep. Bounce
        finish(RESULT_CODE_SUCCESS);
      } else {
        //-- Nope. Notify the user unless we were cancelled.
        if ( !task.isCancelled() ) {
          //-- Build our dialog message
          String dialogMessage;
          // When the task recorded an exception, its message is folded into the error text;
          // otherwise a generic failure string is used.
          if ( task.getException() == null ) {
            dialogMessage = getString(R.string.compose_message_error_comment_failed);
          } else {
            dialogMessage = getString(R.string.compose_message_error_comment_failed_exception,
                    task.getException().getMessage());
          }
          Bundle b = new Bundle(1);
          b.putString(DIALOG_ARG_MESSAGE, dialogMessage);
          showDialogFragment(DIALOG_ERROR, b);
        }
      }
    }

    //-- Ok.

  }

  /**
   * s is the whole text after the change, so the count reflects the full field and not just the
   * edited span.
   */
  private void onMessageTextChanged(CharSequence s, int start, int before, int count) {
      tvCharCount.setText((maxLength - s.length()) + "/" + maxLength);
  }

  /**
   * One tracking event is sent per service in the task, which here is always a single service.
   */
  private void onShareTaskStarted(ShareTask task) {
    //-- Go through the services and tick the share counter for each one
    for ( SharingService service : task.getSharingServices() ) {
      //-- Track the share.
      SnapbucketTracking.trackShare(service.getServiceName());
    }
  }

  /**
   * The send counts as a success if any service succeeded. On failure, each failed service is
   * tracked, and the error dialog names the last one returned by getFailedServices along with that
   * service's exception message, if it has one.
   */
  private void onShareTaskCompleted(ShareTask task) {

    //-- Is this our single share task?
    if ( task != shareTask ) {
      logger.warn("onShareTaskCompleted: task != shareTask");
    } else {
      //-- Dismiss the progress
      shareTask = null;
      removeDialogFragment(DIALOG_PROGRESS);

      if ( !task.hadSomeSuccesses() ) {
        nbNav.setEnabled(true);
      }

      //-- Did we succeed?
      if ( task.hadSomeSuccesses() ) {
        //-- Yep. Bounce
        finish(RESULT_CODE_SUCCESS);
      } else {
        //-- Nope. Notify the user unless we were cancelled.
        if ( !task.isCancelled() ) {
          //-- Build our dialog message.
          SharingService failedService = null;
          for ( SharingService service : task.getFailedServices() ) {
            failedService = service;
            //-- Track the share failure.
            SnapbucketTracking.trackShareFail(service.getServiceName());
          }
          Exception shareException = task.getException(failedService);
          String dialogMessage;
          if ( shareException == null ) {
            dialogMessage = getString(R.string.compose_message_error_share_failed,
                failedService.getFriendlyName());
          } else {
            dialogMessage = getString(R.string.compose_message_error_share_failed_exception,
                failedService.getFriendlyName(), shareException.getMessage());
          }
          Bundle b = new Bundle(1);
          b.putString(DIALOG_ARG_MESSAGE, dialogMessage);
          //-- Show the error dialog
          showDialogFragment(DIALOG_ERROR, b);
        }
      }
    }

    //-- Ok.

  }

  /**
   * The snap is loaded through the snaps manager client. If no media was transferred, a Media is
   * built whose browse URL is the pb URL of the snap's processed queue item. A SnapBOException is
   * rethrown unchecked with the snap id, which aborts onStart.
   */
  private void resolveSnap(int snapId) {

    try {
      //-- Get the snap.
      snap = getSnapsMgrClient().getSnapsBO().getById(snapId);
      //-- If we don't have a media object, then build up one using the
      //-- processed queue item's pb url property.
      if ( media == null ) {
        media = new Media();
        media.setBrowseUrl(snap.processedQueueItem.getPbUrl());
      }
      //-- Ok.
    } catch (SnapsBO.SnapBOException e) {
      throw new RuntimeException("Unable to resolve snap " + snapId);
    }

  }

  /**
   * Comment goes to doComment, and Facebook and Twitter go to doServiceShare. The guard checks
   * only sendMessageTask; while it is set the tap is just logged.
   */
  private void startPostProcess() {

    //-- We make sure we don't have an send task...
    if ( sendMessageTask == null ) {
      //-- Step through each action and handle accordingly.
      switch ( mode ) {
        case Comment:
          //-- Do the comment
          doComment();
          break;
        case Facebook:
        case Twitter:
          //-- Do the service share.
          doServiceShare();
          break;
      }
    } else {
      logger.warn("startPostProcess: sendMessageTask != null, ignoring request");
    }

  }

  /**
   * Tracking fires once per launch: the source extras are removed after use, so a later onStart
   * finds no source and skips. A null source, as from startSocialActivity, also skips.
   */
  private void trackCommentLaunch(Intent intent) {

      String source = intent.getStringExtra("source");
      //-- If the source is null, then we're assuming that we already tracked.
      if ( source != null ) {
        String sourceAction = intent.getStringExtra(EXTRA_SOURCE_ACTION);
        SnapbucketTracking.trackGotoComment(source, sourceAction);

        //-- Remove the extras we used for tracking so that the next time we
        //-- come into this activity and don't provide this again, we don't
        //-- keep tracking the same source and action.
        intent.removeExtra("source");
        intent.removeExtra(EXTRA_SOURCE_ACTION);
      }
  }

}

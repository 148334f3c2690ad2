/*
 * Shows a list dialog of actions for one media item or snap; the actions depend on a DisplayMode
 * passed in a Bundle built by makeBundle. asFragment wraps a MediaActionDialogBuilder, which reads
 * the Bundle, builds the Action list for that mode and creates a MediaActionDialog. The dialog
 * starts with a DefaultOnChoiceMadeListener unless the caller supplied a listener. For ready
 * media, the list combines Snapbucket API sharing actions for the user's configured services with
 * each activity that answers an ACTION_SEND share intent, then moves competing share apps to the
 * end. Tapping a row dismisses the dialog and passes the media, snap id and Action to the
 * listener, which starts the Action's intent or acts on its LocalAction.
 */
package com.bellazo.android.snapbucket.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.dialog.AlertDialog;
import com.bellazo.android.commons.dialog.SimpleDialogFragment;
import com.bellazo.android.commons.share.SharingMechanism;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.ComposeMessageActivity;
import com.bellazo.android.snapbucket.activity.SnapsManagerClient;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.share.ShareMessageBuilder;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;
import com.bellazo.api.service.model.Media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog that gives the user all available options for posting/sharing a
 * single media instance.  Some actions are Snapbucket-level actions related 
 * to the processing of UGC, such as retrying a failed media queue job, while
 * others represent external sharing options (such as ACTION_SEND intents). 
 */
public class MediaActionDialog extends AlertDialog {
	
	/**
	 * Bundle keys that the MediaActionDialogBuilder constructor reads back.
	 */
	public static final String ARG_DISPLAY_MODE = "display_mode";
	public static final String ARG_SNAP_ID = "snap_id";
	public static final String ARG_MEDIA = "media";
	
	/**
	 * Starts as a DefaultOnChoiceMadeListener from the constructor; the builder replaces it in
	 * onDialogReady when a caller listener was given.
	 */
	private OnChoiceMadeListener onChoiceMadeListener;
	
	public static Bundle makeBundle(DisplayMode displayMode, Snap snap){
		return makeBundle(displayMode, snap, null);
	}

	/**
	 * snap must not be null because its id is read. The media is converted to the commons Media
	 * model so it can go into the Bundle as a Parcelable; without media, the builder reads null.
	 */
	public static Bundle makeBundle(DisplayMode displayMode, Snap snap, Media media){
		Bundle args = new Bundle();
		args.putString(ARG_DISPLAY_MODE, displayMode.name());
		args.putInt(ARG_SNAP_ID, snap.id);
		if(media != null){
			args.putParcelable(ARG_MEDIA, com.bellazo.android.commons.model.Media.asCommonsMedia(media));
		}
		return args;
	}

	/**
	 * Omits ARG_SNAP_ID, so the builder reads 0 and getMediaReadyActions takes the branch that
	 * builds a URL share for remote media.
	 */
	public static Bundle makeBundle(DisplayMode displayMode, Media media){
		Bundle args = new Bundle();
		args.putString(ARG_DISPLAY_MODE, displayMode.name());
		args.putParcelable(ARG_MEDIA, com.bellazo.android.commons.model.Media.asCommonsMedia(media));
		return args;
	}

	public static SimpleDialogFragment<MediaActionDialog> asFragment(
			final Activity activity, final Bundle arguments, final OnChoiceMadeListener onChoiceMadeListener) {
		
		return new SimpleDialogFragment<MediaActionDialog>(
				new SimpleDialogFragment.DialogCreator<MediaActionDialog>(){

					@Override
					public MediaActionDialog onCreateDialog(Bundle savedInstanceState) {
						// Each call makes a new builder from the captured activity, arguments and
						// listener, so the action list is built anew for every dialog created.
						return (MediaActionDialog) new MediaActionDialogBuilder(activity, arguments, onChoiceMadeListener).create();
					}});
	}


	public static enum LocalAction {
		FACEBOOK_VIA_SNAPBUCKET,
		TWITTER_VIA_SNAPBUCKET,
		RETRY_MEDIA,
		CANCEL_MEDIA;
		
		/**
		 * Only FACEBOOK and TWITTER map to a local action. Any other service yields null, and an
		 * Action with neither an intent nor a local action does nothing in
		 * DefaultOnChoiceMadeListener.
		 */
		public static LocalAction fromSharingService(SharingService svc){
		    LocalAction la = null;
		    if(svc.equals(SharingService.FACEBOOK)){
		        la = FACEBOOK_VIA_SNAPBUCKET;
		    } else if(svc.equals(SharingService.TWITTER)){
		        la = TWITTER_VIA_SNAPBUCKET;
		    }
		    return la;
		}
	}
	
	/**
	 * Listener that is given the user's action, which then must be handled.
	 */
	public static interface OnChoiceMadeListener {
		public void onChoiceMade(Media media, int snapId, Action action);
	}
	
	/**
	 * An entry carries either an external intent or a LocalAction, and the default listener checks
	 * the intent first. The row icon uses iconDrawable if it is set, otherwise a positive
	 * iconResource.
	 */
	public static class Action {
		public Intent intent;
		public String label;
		public int iconResource;
		public Drawable iconDrawable;
		public LocalAction localAction;
		
		/**
		 * Takes the label and icon of the matching app; the intent passed in is the one that will
		 * be started for this entry.
		 */
		public static Action fromResolveInfo(PackageManager pm, ResolveInfo info, Intent intent){
			Action a = new Action();
			a.label = info.loadLabel(pm).toString();
			a.iconDrawable = info.loadIcon(pm);
			a.intent = intent;
			return a;
		}
	}
	
	public static enum DisplayMode {
		WORKING,
		FAILED,
		MEDIA_READY;

		/**
		 * FINISHED gives MEDIA_READY, and the in-progress statuses give WORKING; FAILED and any
		 * status not listed both give FAILED.
		 */
		public static DisplayMode forSnap(Snap snap){
			DisplayMode dc = null;
			switch(snap.jobStatus){
			case FAILED:
				dc = FAILED;
				break;
			case FINISHED:
				dc = MEDIA_READY;
				break;
			case PENDING:
			case UPLOADING:
			case TAGGING:
			case SHARING:
				dc = WORKING;
				break;
			default:
				dc = FAILED;
			}
			return dc;
		}
	}
	
	/**
	 * Default handler of the action choice.  Installed by the {@link MediaActionDialog} constructor.
	 */
	public static class DefaultOnChoiceMadeListener implements OnChoiceMadeListener {
		
		private Context context;
		
		public DefaultOnChoiceMadeListener(Context ctx){
			this.context = ctx;
		}

		@Override
		public void onChoiceMade(Media media, int snapId, Action action) {
			// The intent takes precedence over localAction. Its component must be set, as the
			// builder does with setComponent, or the tracking call throws NullPointerException.
			if(action.intent != null){
				context.startActivity(action.intent);
				SnapbucketTracking.trackNativeShare(action.intent.getComponent().getPackageName());
			} else if(action.localAction != null){
				switch(action.localAction){
				case CANCEL_MEDIA:
					break;
				case RETRY_MEDIA:
					break;
				case FACEBOOK_VIA_SNAPBUCKET:
					ComposeMessageActivity.startSocialActivity(
							context, ComposeMessageActivity.Mode.Facebook, media, snapId);
					break;
				case TWITTER_VIA_SNAPBUCKET:
					ComposeMessageActivity.startSocialActivity(
							context, ComposeMessageActivity.Mode.Twitter, media, snapId);
					break;
				}
			}
		}
	}
	
	/**
	 * Simple array adapter instance for showing actions.
	 */
	public static class MediaActionListAdapter extends ArrayAdapter<Action> {

		private LayoutInflater inflater;
		private Action[] actions;
		
		public MediaActionListAdapter(Context context, int textViewResourceId, List<Action> objects) {
			super(context, textViewResourceId, objects);

			this.inflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Array copy that getView uses to look up each row's Action by position.
			this.actions = objects.toArray(new Action[objects.size()]);
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent){
	      View row = convertView;
	      
	      // Reuses a recycled row when one is given and inflates a new row only when none is
	      // available.
	      if(row == null){
	        row = inflater.inflate(R.layout.media_action_dialog_row, null);
	      }
	      
	      Action action = actions[position];
	      
	      if(action != null){
	        ImageView icon = (ImageView)row.findViewById(R.id.iv_icon);
	        // Visibility is reset first because a recycled row may still have its icon hidden from
	        // an earlier action.
	        icon.setVisibility(View.VISIBLE);
	        
	        // A drawable, which comes from an installed app, wins over a resource id, which comes
	        // from a sharing service; with neither, the icon is hidden.
	        if(action.iconDrawable != null){
	          icon.setImageDrawable(action.iconDrawable);
	        } else if(action.iconResource > 0){
	          icon.setImageResource(action.iconResource);
	        } else {
	          icon.setVisibility(View.GONE);
	        }
	        
	        TextView label = (TextView)row.findViewById(R.id.tv_option);
	        label.setText(action.label);
	      }
	      
	      return row;
	    }
	}
	
	/**
	 * Builder for the Media Action dialog.  Takes a Bundle as defined by MediaActionDialog,
	 * and uses it to create the appropriate dialog.
	 */
	public static class MediaActionDialogBuilder extends AlertDialog.Builder {
		
		private DisplayMode displayMode;
		private Media media;
		private int snapId;

		private OnChoiceMadeListener onChoiceMadeListener;

		private AdapterView<ListAdapter> list;
		
		public MediaActionDialogBuilder(Activity activity, Bundle bundle, OnChoiceMadeListener choiceListener) {
			super(activity);
			// valueOf throws if the display mode key is missing or unknown; the snap id defaults
			// to 0 and the media to null when absent.
			this.displayMode = DisplayMode.valueOf(bundle.getString(ARG_DISPLAY_MODE));
			this.snapId = bundle.getInt(ARG_SNAP_ID);
			this.media = (Media)bundle.getParcelable(ARG_MEDIA);
			this.onChoiceMadeListener = choiceListener;
			// Runs last in the constructor because getActions depends on the displayMode, snapId
			// and media fields set just above.
			initViews();
		}
		
	    /**
	     *  Initializes the dialog controls.
	     */
	    protected void initViews(){
	        
	        Context ctx = context;
	              
	        LayoutInflater inflater = (LayoutInflater)
	            ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        View body = inflater.inflate(R.layout.media_action_dialog, null);
	        
	        this.list = (ListView)body.findViewById(R.id.lv_options);
	        
	        list.setAdapter(new MediaActionListAdapter(context, R.id.tv_option, getActions()));
	        
	        setTitle(R.string.media_action_dialog_title);
	        // A null listener on the cancel button means the button only closes the dialog.
	        setNegativeButton(R.string.media_action_dialog_b_cancel_text, null);
	        setView(body);
	    }
	    
	    /**
	     * When the user selects an option, the dialog is dismissed and the
	     * onChoiceMadeListener gets the selected action.
	     */
	    @Override
	    protected void onDialogReady(final AlertDialog dialog){
	      super.onDialogReady(dialog);

	      // Replaces the dialog's default listener only when the caller supplied one.
	      if(onChoiceMadeListener != null){
	    	  ((MediaActionDialog)dialog).setOnChoiceMadeListener(onChoiceMadeListener);
	      }
	      
	      list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
	          // Dismisses before dispatching, so the dialog is gone by the time the listener
	          // starts another activity.
	          dialog.dismiss();
	          
	          Action option = (Action)
	              MediaActionDialogBuilder.this.list.getAdapter().getItem(position);
	          
	          MediaActionDialog mad = (MediaActionDialog)dialog;
	          // Reads the listener from the dialog rather than the builder, so the default
	          // listener still runs when the caller gave none.
	          if(mad.getOnChoiceMadeListener() != null){
	        	  mad.getOnChoiceMadeListener().onChoiceMade(media, snapId, option);
	          }

	        }});
	    }
	    
	    @Override
	    protected AlertDialog instantiate(Context context){
	    	// Makes create() return a MediaActionDialog, which the casts in asFragment and
	    	// onDialogReady rely on.
	    	return new MediaActionDialog(context);
	    }
	    
	    /**
	     * Builds the list of actions based on the dialog's display mode.
	     */
	    protected List<Action> getActions(){
	      List<Action> options = null;
	      
	      switch(displayMode){
	      case WORKING:
	        options = getUploadingActions();
	        break;
	      case FAILED:
	        options = getFailedActions();
	        break;
	      case MEDIA_READY:
	        options = getMediaReadyActions();
	      }
	      return options;
	    }
	    
	    protected List<Action> getUploadingActions(){
	      List<Action> options = new ArrayList<Action>();
	      
	      Action cancelAction = new Action();
	      cancelAction.localAction = LocalAction.CANCEL_MEDIA;
	      cancelAction.label = Host.getString(R.string.media_action_dialog_action_cancel_text);
	      options.add(cancelAction);
	      
	      return options;
	    }
	    
	    protected List<Action> getFailedActions(){
	      List<Action> options = new ArrayList<Action>();
	      
	      Action retryAction = new Action();
	      retryAction.localAction = LocalAction.RETRY_MEDIA;
	      retryAction.label = Host.getString(R.string.media_action_dialog_action_retry_text);
	      options.add(retryAction);
	      
	      return options;
	    }
	    
	    protected List<Action> getMediaReadyActions() {
	      Intent shareIntent = new Intent(Intent.ACTION_SEND);

	      // A positive snap id means a local snap, which is loaded and shared with its own
	      // content; 0, as left by the media-only makeBundle, means remote media shared by its
	      // URL.
	      if(this.snapId > 0) {
				SnapsBO snapsBO = null;
				SnapsManagerClient client = new SnapsManagerClient(context);
	    	  Snap snap = null;
	    	  
	    	  try {
					snapsBO = client.getSnapsBO();
					snap = snapsBO.getById(snapId);
					client.close();
				} catch (SnapsBO.SnapBOException e) {
					// A failed lookup becomes an unchecked exception, which escapes the builder's
					// constructor, so no dialog is built.
					throw new RuntimeException("Unable to resolve snap " + snapId);
				}
	    	  
	    	  ShareMessageBuilder.buildBroadSnapShareIntent(context, shareIntent, snap, this.media);
	      } else {
	    	  // this is a share of a remote media file.
	    	  ShareMessageBuilder.buildUrlShareIntent(context, shareIntent, this.media);
	      }

	      PackageManager pm = context.getPackageManager();
	      // With flags 0, this returns each activity that can handle the share intent.
	      List<ResolveInfo> apps = pm.queryIntentActivities(shareIntent, 0);

	      List<Action> options = new ArrayList<Action>();
	      
	      // API share actions are added first, so they appear before the installed apps.
	      addLocalShareActions(options);
	      
	      for(ResolveInfo info : apps){
	        // Each app gets its own copy of the share intent, aimed at that app's activity, so
	        // starting it opens that app directly instead of a chooser.
	        Intent share = new Intent(shareIntent);
	        
	        share.setComponent(new ComponentName(info.activityInfo.packageName,
	            info.activityInfo.name));
	        
	        options.add(Action.fromResolveInfo(pm, info, share));
	      }
	      
	      reprioritize(options);
	      
	      return options;
	    }
	    
	    /**
	     * Adds Snapbucket-API sharing options for the services configured for
	     * the logged-in user, if any.
	     */
	    protected void addLocalShareActions(List<Action> options) {
	    	Collection<SharingService> services = null;
	    	
	    	// A logged-out user gets an empty list, so no API actions are added.
	    	if(Host.isLoggedIn()){
	    		SharingServiceProvider provider = SharingServiceProvider.getInstance(
	    		    Host.getInstance().getAppContext(), Host.getInstance().getUser());
	    	    services = provider.getConfiguredServices();
	    	} else {
	          services = Collections.emptyList();
	    	}
	    	
	    	for(SharingService svc : services){
	    	  // Only services whose mechanism is API get an entry here.
	    	  if(svc.getSharingMechanism() == SharingMechanism.API){
	    	    Action a = new Action();
	    	    a.localAction = LocalAction.fromSharingService(svc);
	    	    a.label = svc.getFriendlyName();
	    	    a.iconResource = svc.getMediaPack().getIconOnId();
	    	    options.add(a);
	    	  }
	    	}
	    }
	    
	    /**
	     * Move competing share actions to the end.
	     */
	    protected void reprioritize(List<Action> options){
	      // Each entry of the string array is compared as a package-name prefix.
	      String[] competingActions = context.getResources().getStringArray(R.array.competing_share_actions);
	      
	      if(competingActions != null){
	        List<Action> keepers = new ArrayList<Action>();
	        
	        Iterator<Action> it = options.iterator();
	        while(it.hasNext()){
	          Action check = it.next();
	          
	          for(String prefix : competingActions){
	            // Local actions have no intent and never match. Matching actions are removed and
	            // re-added at the end in their original order, so [A, X, B] with X competing
	            // becomes [A, B, X].
	            if(check.intent != null && check.intent.getComponent().getPackageName().startsWith(prefix)){
	              keepers.add(check);
	              it.remove();
	              break;
	            }
	          }
	        }
	        options.addAll(keepers);
	      }
	      
	    }
	}
	
    private MediaActionDialog(Context context) {
		super(context);
		// The default listener means a dialog built without a caller listener still acts on the
		// user's choice.
		this.onChoiceMadeListener = new DefaultOnChoiceMadeListener(context);
	}

	public void setOnChoiceMadeListener(
			OnChoiceMadeListener onChoiceMadeListener) {
		this.onChoiceMadeListener = onChoiceMadeListener;
	}

	public OnChoiceMadeListener getOnChoiceMadeListener() {
		return this.onChoiceMadeListener;
	}
}

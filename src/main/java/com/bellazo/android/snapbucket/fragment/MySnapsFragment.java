/*
 * Shows the snaps stored on the device in a list fed by a CursorLoader, which loads again whenever
 * SnapsManager reports a change to the local database. Each background load records its cursor in
 * a list guarded by a lock. onLoadFinished swaps the new cursor into the adapter and closes the
 * old one, and clearCursors then closes every other recorded cursor on the main thread. The
 * adapter turns each row into a Snap, asks the thumb cache for its image and picks a timestamp and
 * status by job status. Empty-state and login-control visibility follow from the last row count
 * and the loading flag, while a GetWorkCountTask, restarted on resume and on network changes,
 * decides whether the network notice is shown.
 */
package com.bellazo.android.snapbucket.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.ImageSource;
import com.bellazo.android.commons.cache.MediaStoreThumbCache;
import com.bellazo.android.commons.location.GeoData;
import com.bellazo.android.commons.media.MediaItem;
import com.bellazo.android.commons.media.MediaItemNotFoundException;
import com.bellazo.android.commons.media.MediaStoreProvider;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.commons.utils.TimeUtils;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.activity.CaptureActivity;
import com.bellazo.android.snapbucket.activity.LoginActivity;
import com.bellazo.android.snapbucket.activity.MediaDetailActivity;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.activity.SharedConstants;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.db.SnapsBO;
import com.bellazo.android.snapbucket.dialog.MediaActionDialog;
import com.bellazo.android.snapbucket.dialog.SharedDialogs;
import com.bellazo.android.snapbucket.env.EnvironmentBroadcastReceiver;
import com.bellazo.android.snapbucket.env.EnvironmentChangeType;
import com.bellazo.android.snapbucket.env.EnvironmentListener;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.service.SnapsSyncWorker;
import com.bellazo.android.snapbucket.service.SnapsWorker;
import com.bellazo.android.snapbucket.task.GetWorkCountTask;
import com.bellazo.android.snapbucket.util.SnapUtil;
import com.bellazo.android.snapbucket.widget.LoginControl;
import com.bellazo.api.service.model.Media;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment displays the snaps for the current user (or even the anonymous user). This is loaded via a
 * <code>CursorLoader</code> so that it will autoupdate while visible.
 * 
 */
public class MySnapsFragment extends BaseSnapbucketFragment implements EnvironmentListener, SharedConstants,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Static so the static nested loader class can log through it as well.
	 */
	private final static Logger logger = LoggerFactory.getLogger(MySnapsFragment.class);

	/**
	 * Passed to MediaDetailActivity as the source of the snap being opened.
	 */
	private static final String SOURCE = "local";
	/**
	 * Id passed to showDialogFragment and resolved to a MediaActionDialog in
	 * onCreateDialogFragment.
	 */
	private static final int DIALOG_MEDIA_ACTION = 1;

	private View root;
	private ListView listView;
	private MySnapsCursorAdapter adapter;
	/**
	 * Shown only when there is pending work, a user is present and SnapbucketApp.canTransmit() is
	 * false; see onGetWorkCountComplete.
	 */
	private View tvNetworkNotice;
	/**
	 * The task whose result still counts; onGetWorkCountComplete ignores any completed task that
	 * is no longer this one.
	 */
	private GetWorkCountTask getWorkCountTask;
	/**
	 * Obtained in onCreateView and cleared and set to null in onDestroy.
	 */
	private MediaStoreThumbCache thumbCache;
	/**
	 * False until the first onLoadFinished, which keeps the login control hidden before any data
	 * has arrived.
	 */
	private boolean hasCursorLoaded = false;
	/**
	 * Null means the count is unknown (no load yet, or the load produced a null cursor) and keeps
	 * the empty view hidden; zero shows the empty view.
	 */
	private Integer lastSnapCount = null;
	/**
	 * Written from the loader's worker thread and from onStopLoading, read on the UI thread in
	 * checkLoginControl, hence atomic.
	 */
	private AtomicBoolean cursorLoading = new AtomicBoolean();
	/**
	 * Guards cursorsLoaded between the loader thread that adds cursors and the UI thread that
	 * closes them.
	 */
	private Lock cursorLock = new ReentrantLock();
    /**
     * Every cursor produced by loadInBackground, kept until clearCursors closes it; the adapter's
     * current cursor is always left in the list.
     */
    private List<Cursor> cursorsLoaded = new ArrayList<Cursor>();

    // /////////////////////////////////////////////////////////////////////////////////////////////
	// Fragment-specific Android overrides //
	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which adds the cancel-all item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.my_snaps_fragment, container, false);

		// bindView and newView are overridden below, so these columns (and the null target ids)
		// are not used to fill rows.
		String[] cols = new String[] {"_id", "job_status", "captured",
				"modified", "display_what", "display_where",};
		// Starts with no cursor; the loader supplies one in onLoadFinished. Flag 2 is
		// CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
		this.adapter = new MySnapsCursorAdapter(getActivity(), R.layout.my_snaps_row, null, cols, null, 2);
		listView = (ListView) findViewById(R.id.lv_my_snaps);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The row's tag is the ViewData set in bindView, which carries the snap id.
				onSnapClicked(row);
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
				ViewData viewData = (ViewData) view.getTag();
				onSnapLongClick(viewData.snapId);
				// Returning true consumes the long press, so onItemClick is not also fired for it.
				return true;
			}
		});

		listView.setAdapter(adapter);
		tvNetworkNotice = findViewById(R.id.tv_network_unavailable);
		// The loading overlay stays visible until onLoadFinished hides it.
		findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);

		this.thumbCache = CacheManager.getMediaStoreThumbCache(CacheManager.CacheContext.PRIVATE);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegisterClicked();
			}
		};
		// Registration and login both end in LoginActivity; see onRegisterClicked.
		findViewById(R.id.tv_no_snaps_register).setOnClickListener(clickListener);
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginClicked();
			}
		};
		findViewById(R.id.b_no_snaps_login).setOnClickListener(clickListener);
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartSnappingClicked();
			}
		};
		findViewById(R.id.b_no_snaps_start_snapping).setOnClickListener(clickListener);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Id 0 is the only loader; onStop destroys it, so every start creates a new loader through
		// onCreateLoader and loads afresh.
		getLoaderManager().initLoader(0, null, this);

		// Initialize the "is the user logged in" text early
		if (!Host.isLoggedIn()) {
			((LoginControl) findViewById(R.id.lc_login)).setText(SnapbucketApp.getRandomLoginReason(getActivity()));
		}
	}

	@Override
	public void onResume() {
		// Every debug line below prints the time elapsed since this point, so the figures add up
		// rather than time each step alone.
		long start = System.currentTimeMillis();
		super.onResume();
		// Uses lastSnapCount from the most recent finished load; before the first load the count
		// is null and the empty view stays hidden.
		checkEmptySnapsView();

		if (logger.isDebugEnabled()) {
			logger.debug("onResume: checkEmptySnapsView() " + (System.currentTimeMillis() - start) + "ms");
		}

		// Paired with removeListener in onPause, so onEnvironmentChanged is only received while
		// the fragment is resumed.
		EnvironmentBroadcastReceiver.addListener(this);

		if (logger.isDebugEnabled()) {
			logger.debug("onResume: EnvironmentBroadcastReceiver.addListener() "
					+ (System.currentTimeMillis() - start) + "ms");
		}

		// Cancels any earlier work-count task and starts a new one.
		updateNetworkNotice();

		if (logger.isDebugEnabled()) {
			logger.debug("onResume: updateNetworkNotice() " + (System.currentTimeMillis() - start) + "ms");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("onResume: Finished in " + (System.currentTimeMillis() - start) + "ms");
		}
	}

	@Override
	public void onPause() {
		EnvironmentBroadcastReceiver.removeListener(this);
		super.onPause();
	}

	@Override
	public void onStop() {
		// The view may have been destroyed, therefore, need to reset cursor and destroy loader now.
		// Swapping the cursor to null will help keep things tidy, and destroying
		// the loader will prevent it from pounding on the database.
		adapter.swapCursor(null);
		// Destroying the loader runs its onReset, which unregisters the SnapsManager observer.
		getLoaderManager().destroyLoader(0);
		// The adapter now holds no cursor, so every recorded cursor, including the one just
		// swapped out, differs from it and is closed.
		clearCursors();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Counterpart of the cache fetched in onCreateView.
		thumbCache.clearCache();
		thumbCache = null;

		if (getWorkCountTask != null) {
			// Detaches this fragment's listener from the task before cancelling it and dropping
			// the reference.
			getWorkCountTask.setSimpleAsyncTaskListener(null);
			getWorkCountTask.cancel(false);
			getWorkCountTask = null;
		}

		super.onDestroy();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Android wiring //
	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_snaps, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Only cancel-all is handled here; every other item goes to the base class.
		switch (item.getItemId()) {
		case R.id.menu_cancel_all:
			onCancelAllClicked();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected DialogFragment onCreateDialogFragment(int id, Bundle arguments) {
		DialogFragment frag;

		switch (id) {
		case DIALOG_MEDIA_ACTION:
			// Each dialog gets a new listener bound to the current activity; its choices come back
			// to onCancelClicked and onRetryClicked.
			frag = MediaActionDialog.asFragment(getActivity(), arguments, new MySnapsOnChoiceMadeListener(
					getActivity()));
			break;
		default:
			frag = super.onCreateDialogFragment(id, arguments);
			break;
		}

		return frag;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// CursorLoader callbacks //
	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// These callbacks are invoked from loadInBackground on the loader's worker thread, which
		// is why they use runOnUiThread, an atomic flag and a lock.
		MySnapsCursorLoader reply = new MySnapsCursorLoader(getActivity()) {

			@Override
			public void onCursorLoadError(final Exception e) {
				// The error is reported on the worker thread, but the dialog has to be shown from
				// the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onUnexpectedError(e);
					}
				});
			}

			@Override
			public void onCursorLoadStateChanged(boolean loading) {
				cursorLoading.set(loading);
			}

			@Override
			public void onCursorCreated(Cursor cursor) {
                // clearCursors may be iterating the same list on the UI thread at this moment.
                cursorLock.lock();
                try {
                    cursorsLoaded.add(cursor);
                } finally {
                    cursorLock.unlock();
                }
            }
		};
		return reply;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Hides the overlay shown in onCreateView, whether or not a cursor arrived.
		findViewById(R.id.rl_loading).setVisibility(View.GONE);

		// swapCursor does not close the cursor it replaces, so the old one is closed here after
		// the adapter has let go of it.
		Cursor oldCursor = adapter.getCursor();
		adapter.swapCursor(cursor);
		// clearCursors never closes the adapter's current cursor, so the old one is normally still
		// open at this point.
		if (oldCursor != null && !oldCursor.isClosed()) {
			oldCursor.close();
		}

		hasCursorLoaded = true;
		// For example, a cursor with zero rows gives 0 and shows the empty view, while a null
		// cursor after a load error gives null and hides it.
		lastSnapCount = cursor != null ? adapter.getCount() : null;
		checkEmptySnapsView();

        // Closes and removes every recorded cursor but the new one; the old cursor closed above is
        // removed too, and closeCursor skips closing it again.
        clearCursors();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Does not close the cursor; the recorded copy is closed by clearCursors in onStop.
		adapter.swapCursor(null);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// BaseSnapbucketFragment overrides //
	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected View getRoot() {
		return root;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Event handling divisions //
	// /////////////////////////////////////////////////////////////////////////////////////////////

	protected void onCancelAllClicked() {
		// Cancels all queued work; the list updates through the loader's observer.
		SnapsWorker.cancelAll();
	}

	protected void onLoginClicked() {
		LoginActivity.startActivity(getActivity());
	}

	protected void onStartSnappingClicked() {
		CaptureActivity.startActivity(getActivity(), true);
	}

	protected void onRegisterClicked() {
		// Registration goes through the login activity
		onLoginClicked();
	}

	/**
	 * Hides the control before the first load, during a load and while the empty view shows its
	 * own login area; otherwise visibility depends only on login state.
	 */
	protected void checkLoginControl() {
		LoginControl loginControl = (LoginControl) findViewById(R.id.lc_login);

		if (!hasCursorLoaded || cursorLoading.get() || isEmptySnapsViewVisible()) {
			loginControl.setVisibility(View.GONE);
		} else if (Host.isLoggedIn()) {
			// User is logged in, we can hide the control
			loginControl.setVisibility(View.GONE);
		} else {
			// A new random reason is picked every time the control is shown.
			loginControl.setText(SnapbucketApp.getRandomLoginReason(getActivity()));
			loginControl.setVisibility(View.VISIBLE);
		}
	}

	protected boolean isEmptySnapsViewVisible() {
		return findViewById(R.id.rl_no_snaps).getVisibility() == View.VISIBLE;
	}

	protected void checkEmptySnapsView() {

		View noSnaps = findViewById(R.id.rl_no_snaps);

		// Example: null (not loaded) or 3 hides the empty view; only a known count of 0 shows it.
		if (lastSnapCount == null || lastSnapCount > 0) {
			// Either we don't know how many snaps, or we know we have some snaps we need to display
			noSnaps.setVisibility(View.GONE);
		} else {
			// We know there are no snaps, so we must display a different message depending if the user is logged
			// in or not
			boolean loggedIn = Host.isLoggedIn();
			noSnaps.setVisibility(View.VISIBLE);
			View noSnapsLogin = findViewById(R.id.rl_no_snaps_login);
			View noSnapsRegistration = findViewById(R.id.rl_no_snaps_registration);

			// Logged-in users see the empty view without its login and registration areas.
			if (loggedIn) {
				// The user is logged in but we know there are no snaps
				noSnapsLogin.setVisibility(View.GONE);
				noSnapsRegistration.setVisibility(View.GONE);
			} else {
				// The user is not logged in, thus, we display the login reason and the login and registration areas
				((TextView) findViewById(R.id.tv_no_snaps_login)).setText(SnapbucketApp
						.getRandomLoginReason(getActivity()));
				noSnapsRegistration.setVisibility(View.VISIBLE);
				noSnapsLogin.setVisibility(View.VISIBLE);
			}
		}

		// Must run after the empty view's visibility is set, since checkLoginControl reads it
		// through isEmptySnapsViewVisible.
		checkLoginControl();
	}

	/**
	 * Hands the chosen picture's uri and location to PersonalizeActivity.
	 */
	protected void notifyPictureSelected(Uri uri, GeoData geoData) {

		PersonalizeActivity.startActivity(getActivity(), uri, geoData);
	}

	private boolean confirmImageAvailable(int snapId) {
		// A snap id that getByIdFriendly cannot resolve yields null, which counts as unavailable.
		Snap snap = getSnapsBO().getByIdFriendly(snapId);
		return confirmImageAvailable(snap);
	}

	/**
	 * True only when the snap is non-null and MediaStoreProvider finds a media item for its
	 * processed queue item's URI; a not-found exception counts as false.
	 */
	private boolean confirmImageAvailable(Snap snap) {
		boolean reply;

		MediaItem mediaItem = null;

		if (snap != null) {
			try {
				mediaItem = MediaStoreProvider.getMediaItem(getActivity(), snap.processedQueueItem.getMediaUri());
			} catch (MediaItemNotFoundException e) {
				mediaItem = null;
			}
		}

		reply = mediaItem != null;

		return reply;
	}

	/**
	 * Relies on the ViewData tag that getViewData attaches during bindView.
	 */
	private int getSnapIdForRow(View row) {
		return ((ViewData) row.getTag()).snapId;
	}

	/**
	 * The detail screen opens only when the snap is still in the database and its media is still
	 * on the device; otherwise the click does nothing.
	 */
	private void onSnapClicked(View view) {
		int snapId = getSnapIdForRow(view);
		Snap snap = getSnapsBO().getByIdFriendly(snapId);
		if (snap != null) {
			if (confirmImageAvailable(snap)) {
				MediaDetailActivity.startActivity(getActivity(), SOURCE, snap);
			}
		}
	}

	public void onSnapLongClick(int snapId) {

		Snap snap = getSnapsBO().getByIdFriendly(snapId);

		if (snap != null) {
			// We have the snap, so we can long-click it
			showDialogFragment(DIALOG_MEDIA_ACTION, MediaActionDialog.makeBundle(
					MediaActionDialog.DisplayMode.forSnap(snap), snap));
		}
	}

	public void onShareSelected(Snap snap) {
		// Unlike the long press, this always uses MEDIA_READY, whatever the snap's state.
		Bundle arguments = MediaActionDialog.makeBundle(MediaActionDialog.DisplayMode.MEDIA_READY, snap);
		showDialogFragment(DIALOG_MEDIA_ACTION, arguments);
	}

	private void onCancelClicked(int snapId) {
		SnapsManager.getInstance().cancel(snapId);
	}

	private void onGetWorkCountComplete(GetWorkCountTask task) {
		// Example: a network change starts task B while task A runs; A is cancelled, and if A
		// still completes, A differs from getWorkCountTask and is ignored.
		if (task == getWorkCountTask) {
			getWorkCountTask = null;
			if (task.isSuccess() && task.getWorkCount() > 0) {
				// We have work to do, but we can't work right now. At least inform the user!
				if (Host.getInstance().getUser() != null && !SnapbucketApp.canTransmit()) {
					tvNetworkNotice.setVisibility(View.VISIBLE);
				} else {
					tvNetworkNotice.setVisibility(View.GONE);
				}
			} else {
				tvNetworkNotice.setVisibility(View.GONE);
			}
		}
	}

	private void onRetryClicked(int snapId) {
		// A signed-out user is sent to login; a signed-in user can retry only when the snap's
		// image still exists.
		if (!Host.isLoggedIn()) {
			LoginActivity.startActivity(getActivity());
		} else if (confirmImageAvailable(snapId)) {
			Snap snap = getSnapsBO().getByIdFriendly(snapId);
			if (snap != null) {
				try {
					// On success the list refreshes through the loader's observer; on failure the
					// error is logged and a toast shown.
					getSnapsBO().updateForRetry(snap);
				} catch (SnapsBO.SnapBOException e) {
					if (logger.isErrorEnabled()) {
						logger.error("Failed to retry: snapId=" + snap.id, e);
					}

					toastRetryFailed();
				}
			}
		}
	}

    /**
	 * A <code>CursorLoader</code> subclass that registers a content observer with the <code>SnapsManager</code> so
	 * that it is informed when a change has been made to the local database.
	 * 
	 */
	private static abstract class MySnapsCursorLoader extends CursorLoader {
		/**
		 * Created once per loader and registered with SnapsManager so a database change forces a
		 * new load; removed in onReset.
		 */
		private Loader<Cursor>.ForceLoadContentObserver observer;

		public MySnapsCursorLoader(Context context) {
			super(context);
		}

		@Override
		protected void onStartLoading() {
			// The null check keeps repeated start and stop cycles from registering a second
			// observer.
			if (this.observer == null) {
				this.observer = new Loader.ForceLoadContentObserver();
				SnapsManager.getInstance().registerObserver(this.observer);
			}
			super.onStartLoading();
		}

		@Override
		public Cursor loadInBackground() {
			if (logger.isDebugEnabled()) {
				logger.debug(Thread.currentThread().getName() + " - loadInBackground");
			}
			// Marks the load as running so checkLoginControl hides the login control meanwhile.
			onCursorLoadStateChanged(true);
			// Every checkOut is matched by the checkIn in the finally block, even when getMySnaps
			// throws.
			SnapsManager.getInstance().checkOut(Host.getInstance().getAppContext());
			Cursor cursor = null;
			try {
				cursor = SnapsManager.getInstance().getSnapsBO().getMySnaps();
				if (cursor != null) {
					// Calling getCount runs the query here on the worker thread instead of later
					// on the UI thread.
					cursor.getCount(); // Force it to load...
					// Recorded before it is returned, so clearCursors can close it even if it is
					// never shown or a newer load replaces it.
					onCursorCreated(cursor);
				}

			} catch (SnapsBO.SnapBOException e) {
				if (logger.isErrorEnabled()) {
					logger.error("Failed to get my snaps.", e);
				}
				// The cursor stays null in this case, so onLoadFinished receives null and
				// lastSnapCount becomes null.
				onCursorLoadError(e);
			} finally {
				SnapsManager.getInstance().checkIn();
			}

			onCursorLoadStateChanged(false);
			return cursor;
		}

		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			// A stopped load is no longer counted as loading.
			onCursorLoadStateChanged(false);
		}

		@Override
		protected void onReset() {
			// Undoes the registration made in onStartLoading; the next start registers a new
			// observer.
			if (this.observer != null) {
				SnapsManager.getInstance().unregisterObserver(this.observer);
				this.observer = null;
			}
			super.onReset();
		}

		/**
		 * Called with true and then false around each background load, and with false from
		 * onStopLoading.
		 */
		public abstract void onCursorLoadStateChanged(boolean loading);

		/**
		 * Called on the worker thread when the snaps query fails.
		 */
		public abstract void onCursorLoadError(Exception e);

		/**
		 * Called on the worker thread with each non-null cursor before it is returned.
		 */
		public abstract void onCursorCreated(Cursor cursor);

	}

	/**
	 * This is the SimpleCursorAdapter used by the ListView in this fragment.
	 * 
	 */
	private class MySnapsCursorAdapter extends SimpleCursorAdapter {

        /**
         * Rows alternate between these two colours by cursor position.
         */
        private int rowDarkColor;
        private int rowLightColor;
		/**
		 * Built from the first cursor bound and then reused, so it is correct only while every
		 * cursor from getMySnaps keeps the same column positions.
		 */
		private SnapHydrator hydrator;

		public MySnapsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
            rowDarkColor = context.getResources().getColor(R.color.list_row_dark);
            rowLightColor = context.getResources().getColor(R.color.list_row_light);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.my_snaps_row, parent, false);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows bound against a closed cursor are left as they are.
			if (!cursor.isClosed()) {
				Snap snap = getHydrator(cursor).hydrate(new Snap(), cursor);
	
				// Display the thumbnail (or default image) based on the media we need to display. If the
				// device doesn't have the media anymore, we will catch it and notify the user.
				ViewData viewData = getViewData(view, snap);
				ImageView snapImage = (ImageView) view.findViewById(R.id.iv_snap);
				MediaItem mediaItem = getMediaItem(context, snap);
				if (mediaItem == null) {
	
					snapImage.setImageResource(Host.getInstance().getThumbCachePlaceholder());
				} else {
					// The ViewData listener turns a failed fetch into renderImageNotFound for this
					// row.
					thumbCache.handleImageView(snapImage, mediaItem, viewData.thumbListener);
				}
	
				// Row views are recycled, and renderCommonElements only sets the place and time
				// when present, so old values must be cleared first.
				resetDetailsArea(view);
	
				// A signed-out user sees every snap rendered as saved, with its created time.
				if (Host.isLoggedIn()) {
					switch (snap.jobStatus) {
					case SAVED:
						renderSaved(context, view, snap);
						break;
					case PENDING:
					case UPLOADING:
					case TAGGING:
					case SHARING:
						renderWorking(context, view, snap);
						break;
					case FINISHED:
						renderFinished(context, view, snap);
						break;
					case FAILED:
						renderFailed(context, view, snap);
						break;
					}
				} else {
					renderSaved(context, view, snap);
				}
	
				// Example: position 0 is dark, position 3 is light.
				view.setBackgroundColor(cursor.getPosition() % 2 == 0 ? this.rowDarkColor : this.rowLightColor);
			}
		}

		private SnapHydrator getHydrator(Cursor cursor) {
			if (this.hydrator == null) {
				this.hydrator = new SnapHydrator(cursor);
			}
			return this.hydrator;
		}

		/**
		 * Builds the item from the display URI and the id parsed from it, with the other fields
		 * left at zero or null; no media store query is made here.
		 */
		private MediaItem getMediaItem(Context context, Snap snap) {
			Uri uri = Uri.parse(snap.displayMediaUri);
			long mediaId = MediaStoreProvider.getMediaId(uri);
			MediaItem mediaItem = new MediaItem(uri, mediaId, 0L, null, 0);

			return mediaItem;
		}

		private ViewData getViewData(final View view, Snap snap) {
			// ViewData and its listener are created once per row view; later binds of the same
			// view only update the snap id, which the listener reads back through the tag.
			ViewData viewData = (ViewData) view.getTag();
			if (viewData == null) {
				viewData = new ViewData();
				viewData.snapId = snap.id;
				viewData.thumbListener = new ImageSource.ImageSourceListener<MediaItem>() {

					@Override
					public void onFetchCanceled(MediaItem key, ImageView image) {
					}

					@Override
					public boolean onFetchCompleted(MediaItem key, ImageView image, Bitmap drawable) {
						return false;
					}

					@Override
					public void onFetchFailed(MediaItem key, ImageView image) {
						// Called when the thumb cache cannot fetch this row's image.
						renderImageNotFound(view);
					}

				};
				view.setTag(viewData);
			} else {
				viewData.snapId = snap.id;
			}

			return viewData;
		}

		private void renderSaved(Context context, View view, Snap snap) {
			// The row time is taken from created for saved snaps, modified for working and failed
			// ones, and uploaded for finished ones.
			renderCommonElements(context, view, snap, snap.created);
		}

		private void renderWorking(Context context, View view, Snap snap) {
			// Render the bottom section
			renderCommonElements(context, view, snap, snap.modified);
		}

		private void renderFailed(Context context, View view, Snap snap) {
			renderCommonElements(context, view, snap, snap.modified);
		}

		private void renderFinished(Context context, View view, Snap snap) {
			// Render the bottom section
			renderCommonElements(context, view, snap, snap.uploaded);
		}

		private void renderCommonElements(Context context, View view, Snap snap, Date time) {
			TextView titleText = (TextView) view.findViewById(R.id.tv_title);
			titleText.setText(snap.getBestTitle());

			TextView whereText = (TextView) view.findViewById(R.id.tv_details_where);
			// An empty place leaves the field invisible, as resetDetailsArea left it.
			if (StringUtils.isNotEmpty(snap.displayWhere)) {
				view.findViewById(R.id.tv_details_where).setVisibility(View.VISIBLE);
				whereText.setVisibility(View.VISIBLE);
				whereText.setText(snap.displayWhere);
			}

			TextView timeText = (TextView) view.findViewById(R.id.tv_time);
			if (time != null) {
				// Example: a time 90 seconds ago gives a duration of 90000 ms for TimeUtils to
				// format.
				long duration = System.currentTimeMillis() - time.getTime();
				String interval = TimeUtils.getDurationString(duration);
				String timeTxt = context.getString(R.string.common_time_duration, interval);
				timeText.setVisibility(View.VISIBLE);
				timeText.setText(timeTxt);
			}

			// Text and colours come from SnapUtil for the snap, replacing the defaults set in
			// resetDetailsArea.
			SnapUtil.StatusDisplayValue value = SnapUtil.getStatusDisplayValues(snap);
			TextView statusText = (TextView) view.findViewById(R.id.tv_status);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(value.textId);
			statusText.setTextColor(getResources().getColor(value.foregroundColorId));
			statusText.setBackgroundColor(getResources().getColor(value.backgroundColorId));
		}

		private void renderImageNotFound(View view) {
			// Runs once for each failed row, so several missing images clear the cache, start a
			// sync and show a toast several times.
			thumbCache.clearCache();
			ViewData viewData = (ViewData) view.getTag();
			((ImageView) view.findViewById(R.id.iv_snap)).setImageResource(R.drawable.snap_image_not_found);
			// Asks the sync worker to handle the snap whose image is missing.
			SnapsSyncWorker.start(viewData.snapId);
			toastImageNotFound();
		}

		private void resetDetailsArea(View view) {
			TextView whereText = (TextView) view.findViewById(R.id.tv_details_where);
			whereText.setText("");
			// INVISIBLE rather than GONE keeps the field's space in the row layout.
			whereText.setVisibility(View.INVISIBLE);

			TextView timeText = (TextView) view.findViewById(R.id.tv_time);
			timeText.setText("");
			timeText.setVisibility(View.INVISIBLE);

			TextView statusText = (TextView) view.findViewById(R.id.tv_status);
			statusText.setText("");
			statusText.setTextColor(getResources().getColor(R.color.my_snaps_status_fg_default));
			statusText.setBackgroundColor(getResources().getColor(R.color.my_snaps_status_bg_default));
			statusText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds the <code>Snap</code> objects based on the mapping of the columns of the give cursor. This class help us
	 * avoid having to use a ton of Cursor.getColumnIndex() calls. Since we should be only constructing the Snap objects
	 * in one place, this should help keep things tidy.
	 * 
	 */
	private static class SnapHydrator {
		/**
		 * getColumnIndex gives -1 for a column the cursor does not have.
		 */
		private int colIdIndex; 
		private int colJobStatusIndex; 
		private int colCreatedIndex;
		private int colModifiedIndex;
		private int colCapturedIndex;
		private int colUploadedIndex;
		private int colDisplayMediaUriIndex;
		private int colDisplayWhatIndex;
		private int colDisplayWhereIndex;

		public SnapHydrator(Cursor cursor) {
			colIdIndex = cursor.getColumnIndex("_id");
			colJobStatusIndex = cursor.getColumnIndex("job_status");
			colCreatedIndex = cursor.getColumnIndex("created");
			colModifiedIndex = cursor.getColumnIndex("modified");
			colCapturedIndex = cursor.getColumnIndex("captured");
			colUploadedIndex = cursor.getColumnIndex("uploaded");
			colDisplayMediaUriIndex = cursor.getColumnIndex("display_media_uri");
			colDisplayWhatIndex = cursor.getColumnIndex("display_what");
			colDisplayWhereIndex = cursor.getColumnIndex("display_where");
		}

		public Snap hydrate(Snap snap, Cursor cursor) {
			snap.id = cursor.getInt(colIdIndex);
			// valueOf throws if the stored text is null or not a JobStatus name.
			snap.jobStatus = Snap.JobStatus.valueOf(cursor.getString(colJobStatusIndex));
			// A null column gives a null Date; otherwise the value is read as milliseconds since
			// the epoch.
			snap.created = cursor.isNull(colCreatedIndex) ? null : new Date(cursor.getLong(colCreatedIndex));
			snap.modified = cursor.isNull(colModifiedIndex) ? null : new Date(cursor.getLong(colModifiedIndex));
			snap.captured = cursor.isNull(colCapturedIndex) ? null : new Date(cursor.getLong(colCapturedIndex));
			snap.uploaded = cursor.isNull(colUploadedIndex) ? null : new Date(cursor.getLong(colUploadedIndex));
			snap.displayMediaUri = cursor.getString(colDisplayMediaUriIndex);
			snap.displayWhat = cursor.getString(colDisplayWhatIndex);
			snap.displayWhere = cursor.getString(colDisplayWhereIndex);

			return snap;
		}
	}

	/**
	 * Record this in each view of the <code>ListAdapter</code> so that we don't have to generate a new listener each
	 * time the view is bound and shown.
	 * 
	 */
	private static class ViewData {
		/**
		 * Updated on every bind, so it always names the snap currently shown in the row.
		 */
		public int snapId;
		public ImageSource.ImageSourceListener<MediaItem> thumbListener;
	}

	@Override
	public void onEnvironmentChanged(EnvironmentChangeType type) {

		// Only network changes matter here; they may change whether work can be sent.
		if (type == EnvironmentChangeType.NETWORK) {
			updateNetworkNotice();
		}
	}

	/**
	 * Also reached from the loader through runOnUiThread when the snaps query fails.
	 */
	public void onUnexpectedError(Exception e) {
		if (logger.isErrorEnabled()) {
			logger.error("Unexpected error", e);
		}
		// Generic error dialog
		showDialogFragment(SharedDialogs.DIALOG_UNEXPECTED_ERROR);
	}

	private class MySnapsOnChoiceMadeListener extends MediaActionDialog.DefaultOnChoiceMadeListener {

		public MySnapsOnChoiceMadeListener(Context context) {
			super(context);
		}

		@Override
		public void onChoiceMade(Media media, int snapId, MediaActionDialog.Action action) {

			// The superclass is not called, so only these two local actions have any effect
			// through this listener; other actions do nothing here.
			if (action.localAction != null) {
				switch (action.localAction) {
				case CANCEL_MEDIA:
					onCancelClicked(snapId);
					break;
				case RETRY_MEDIA:
					onRetryClicked(snapId);
					break;

				}
			}
		}

	}

	private void toastRetryFailed() {
		Toast toast = Toast.makeText(getActivity(), R.string.my_snaps_toast_retry_failed_text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void toastImageNotFound() {
		Toast toast = Toast.makeText(getActivity(), R.string.my_snaps_toast_image_not_found_text, Toast.LENGTH_LONG);
		toast.show();
	}

	private void updateNetworkNotice() {

		if (getWorkCountTask != null) {
			// After this the old task is no longer getWorkCountTask, so its completion is ignored
			// even if it still arrives.
			getWorkCountTask.cancel(false);
		}

		getWorkCountTask = new GetWorkCountTask();
		getWorkCountTask.setSimpleAsyncTaskListener(new DefaultSimpleAsyncTaskListener() {
			@Override
			public void onPostExecute(SimpleAsyncTask task) {
				MySnapsFragment.this.onGetWorkCountComplete((GetWorkCountTask) task);
			}
		});
		getWorkCountTask.run();

	}

    /**
     * May be called from any thread; off the main thread it posts itself to the UI thread and
     * returns at once.
     */
    public void clearCursors() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            getActivity().runOnUiThread(new Runnable() {
				@Override
                public void run() {
                    clearCursors();
                }
            });
        } else {
            // no need to close the current referenced cursor.
			cursorLock.lock();
            logger.debug("Closing cursors: count=" + cursorsLoaded.size());
            try {
                for (Iterator<Cursor> it = cursorsLoaded.iterator(); it.hasNext();) {
                    Cursor cursor = it.next();
                    // The adapter's current cursor stays in the list and is closed by a later call
                    // after it has been swapped out; with no adapter nothing is removed.
                    if (adapter != null && adapter.getCursor() != cursor) {
                        closeCursor(cursor);
                        it.remove();
                    }
                }
            } finally {
				cursorLock.unlock();
            }
        }
    }

    private void closeCursor(Cursor cursor) {
        // Skips cursors that are null or already closed, such as the old cursor closed in
        // onLoadFinished.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}

/*
 * Hosts a friend picker screen that is set up from the hosting intent's extras and reports the
 * result through a listener. The static makeIntent overloads build that intent with a source tag,
 * optional preselected friends, and optional title and description string resource ids.
 * onCreateView reads each of these extras once, applies it to the picker or a view, and then
 * removes it from the intent. Each resume refreshes the sharing service provider, and the picker
 * loads friends only after that refresh completes; pausing stops the loading.
 */
package com.bellazo.android.snapbucket.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.android.commons.utils.DefaultSimpleAsyncTaskListener;
import com.bellazo.android.commons.utils.SimpleAsyncTask;
import com.bellazo.android.commons.utils.SimpleAsyncTaskListener;
import com.bellazo.android.commons.widget.FriendPicker;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.widget.NavBar;
import com.bellazo.api.service.model.Friend;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendPickerFragment extends BaseSnapbucketFragment {

    // Input

    public static final String EXTRA_TITLE       = "title";
    /**
     * Like the title extra, this carries a string resource id stored as an int, not text.
     * onCreateView resolves it with getString.
     */
    public static final String EXTRA_DESCRIPTION = "description";
    /**
     * Carries the preselected friends as a Serializable List<Friend>. onCreateView consumes it and
     * then removes it.
     */
    public static final String EXTRA_FRIENDS     = "friends";

    // Fields

    private static final Logger   logger = LoggerFactory.getLogger(FriendPickerFragment.class);

    /**
     * Receives cancel and selection events. It may stay null, in which case the back and forward
     * buttons do nothing.
     */
    private FriendPickerFragmentListener listener;
    private View                         root;
    /**
     * Assigned in onCreateView. setSharingServices and the lifecycle callbacks dereference it, so
     * none of them may run before the view exists.
     */
    private FriendPicker                 friendPicker;

    // Intents

    public static Intent makeIntent(final Context context, final Class<?> clazz, final String sourceTag,
                                    final List<Friend> selectedFriends, final int titleId, final int descriptionId) {
        // Builds on the friends overload, then adds both resource ids as int extras.
        final Intent intent = makeIntent(context, clazz, sourceTag, selectedFriends);
        intent.putExtra(EXTRA_TITLE, titleId);
        intent.putExtra(EXTRA_DESCRIPTION, descriptionId);
        return intent;
    }

    public static Intent makeIntent(final Context context, final Class<?> clazz, final String sourceTag,
                                    final List<Friend> selectedFriends) {
        final Intent intent = makeIntent(context, clazz, sourceTag);
        intent.putExtra("source", sourceTag);
        // The list is cast to Serializable, so the caller's List implementation must actually be
        // serializable (an ArrayList is), or the cast throws ClassCastException.
        intent.putExtra(EXTRA_FRIENDS, (Serializable)selectedFriends);
        return intent;
    }

    public static Intent makeIntent(final Context context, final Class<?> clazz, final String sourceTag) {
        // Builds an explicit intent for clazz and stores the tag under the literal key "source".
        final Intent intent = new Intent(context, clazz);
        intent.putExtra("source", sourceTag);
        return intent;
    }

    // Interface

    public interface FriendPickerFragmentListener {

        /**
         * Called when the back button is pressed.
         */
        void onCancelled();

        /**
         * Called when the forward button is pressed, with the picker's selection at the moment of
         * the click.
         */
        void onFriendsSelected(List<Friend> selectedFriends);

    }

    // Public Methods

    public void setFriendPickerFragmentListener(final FriendPickerFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Delegates to the picker created in onCreateView. Calling it earlier throws
     * NullPointerException.
     */
    public void setSharingServices(final SharingService[] services) {
        friendPicker.setSharingServices(services);
    }

    // BaseSnapbucketFragment Overrides

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    // Fragment Overrides

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu, and the reload item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        root = inflater.inflate(R.layout.friend_picker_fragment, container, false);
        friendPicker = (FriendPicker)root.findViewById(R.id.fp_picker);

        final Intent intent = getIntent();

        // Handle incoming friend selection
        if (intent.hasExtra(EXTRA_FRIENDS)) {
            // This is an unchecked cast; the extra must hold a List of Friend objects.
            final List<Friend> friends = (List<Friend>)intent.getSerializableExtra(EXTRA_FRIENDS);
            friendPicker.setPreselectedFriends(friends);
            // Removing the extra makes a later onCreateView on the same intent skip this block, so
            // the preselection is applied only once.
            intent.removeExtra(EXTRA_FRIENDS);
        }

        // Handle title
        if (intent.hasExtra(EXTRA_TITLE)) {
            // Because hasExtra was checked first, the fallback resource is used only if the extra
            // holds something other than an int.
            final String title = getString(intent.getIntExtra(EXTRA_TITLE, R.string.friend_picker_title));
            ((NavBar)root.findViewById(R.id.nb_nav)).setTitle(title);
            intent.removeExtra(EXTRA_TITLE);
        }

        // Handle description
        if (intent.hasExtra(EXTRA_DESCRIPTION)) {
            final String description = getString(intent.getIntExtra(EXTRA_DESCRIPTION,
                                                                   R.string.friend_picker_description_text));
            ((TextView)root.findViewById(R.id.tv_description)).setText(description);
            intent.removeExtra(EXTRA_DESCRIPTION);
        }

        // Button click
        root.findViewById(R.id.b_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        // Button click
        root.findViewById(R.id.b_forward).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onFriendsSelected(friendPicker.getSelectedFriends());
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start loading services
        final SimpleAsyncTaskListener listener = new DefaultSimpleAsyncTaskListener() {

            @Override
            public void onPostExecute(final SimpleAsyncTask task) {
                // Friend loading waits for this callback, so friends are loaded only after the
                // sharing services have been refreshed.
                onServicesRefreshed();
            }

            @Override
            public void onCancelled(final SimpleAsyncTask task) {
                // A cancelled refresh finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        };

        final SharingServiceProvider sharingServiceProvider;
        // The provider is looked up for this activity and the user currently held by Host.
        sharingServiceProvider = SharingServiceProvider.getInstance(getActivity(), Host.getInstance().getUser());
        // The listener above decides what happens when the refresh finishes: friends are loaded on
        // completion, and the activity closes on cancellation.
        sharingServiceProvider.refresh(true, listener);
    }

    private void onServicesRefreshed() {
        // Runs again after every resume, because onResume restarts the service refresh each time.
        friendPicker.loadFriends();
    }

    @Override
    public void onPause() {
        // Loading stops before super.onPause. The next onResume starts it again by way of the
        // service refresh.
        friendPicker.stopLoadingFriends();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.friend_picker, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        // Reload is delegated to the picker. Any other item goes to the superclass, so its
        // handling still applies.
        case R.id.menu_reload:
            friendPicker.reload();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

}

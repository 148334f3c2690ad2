/*
 * Shows friends in a filterable, sectioned ListView with an icon and a check mark per row, and
 * keeps the chosen ones in a FriendList. loadFriends starts an inner ApiTask, one at a time and
 * only while Host reports a login, with a comma-joined list of sharing service names. On success
 * onFriendsLoaded fills the adapter sorted by name, applies the preselected friends and clears the
 * task field; on failure the error view is shown. Row clicks toggle both the row's check and its
 * membership in the selection, which the adapter reads back when drawing rows. setSharingServices
 * must be called before loadFriends, because makeConnectionName reads the array's length.
 */
package com.bellazo.android.commons.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.cache.CacheManager;
import com.bellazo.android.commons.cache.PbWebImageCache;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.task.ApiTask;
import com.bellazo.android.commons.utils.FriendList;
import com.bellazo.api.service.UserShareFriendsStrategy;
import com.bellazo.api.service.model.Friend;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ListView and supporting controls for selecting friends for sharing content.
 * 
 *
 */
public class FriendPicker extends LinearLayout {
    private static final Logger logger = LoggerFactory.getLogger(FriendPicker.class);
    
    private SectionedListViewAdapter<Friend> adapter;
    private ListView friendList;
    private TextView searchField;
    /**
     * Selection lives here rather than in the ListView. Rows are recycled, so
     * FriendsAdapter.getView re-derives each row's check mark from this list.
     */
    private FriendList selectedFriends = new FriendList();
    /**
     * Non-null only while a load is running; reload and loadFriends check it to refuse overlapping
     * loads.
     */
    private LoadFriendsTask loadFriendsTask;
    private SharingService[] sharingServices;
    private List<Friend> preselectedFriends;
    
    public FriendPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.friend_picker_widget, this);

        adapter = new FriendsAdapter(
                context, R.layout.friend_picker_list_header, R.layout.friend_picker_list_item,
                R.id.icon_checked_text_view_checked_text_view);

        friendList = (ListView)findViewById(R.id.friend_list);
        // The loading indicator serves as the empty view until setEmptyView swaps in the
        // no-friends or error view.
        friendList.setEmptyView(findViewById(R.id.i_loading));
        // disable highlighting of selected item, we handle it
        friendList.setChoiceMode(ListView.CHOICE_MODE_NONE); 
        friendList.setFastScrollEnabled(true);
        friendList.setAdapter(adapter);

        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // FriendsAdapter.getView sets each row's tag to its Friend. Toggling first and
                // then adding or removing by the new state keeps the selection in step with the
                // visible check.
                IconCheckedTextView row = (IconCheckedTextView) view;
            	row.toggle();
                if (row.isChecked()) {
                    selectedFriends.add((Friend) row.getTag());
                } else {
                    selectedFriends.remove((Friend) row.getTag());
                }
            }
        });

        searchField = (TextView) findViewById(R.id.friend_search_box);
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is left to the adapter's Filter; the other two watcher callbacks do
                // nothing.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * A null argument becomes an empty array, so makeConnectionName joins no names instead of
     * failing on a null length.
     */
    public void setSharingServices(SharingService[] sharingServices) {
        this.sharingServices = sharingServices;
        if (this.sharingServices == null) {
            this.sharingServices = new SharingService[0];
        }
    }

    /**
     * Fills the existing FriendList instead of replacing the reference, so the list returned by
     * getSelectedFriends stays the same object. Passing null just clears the selection.
     */
    private void setSelectedFriends(List<Friend> selectedFriends) {
        this.selectedFriends.clear();
        if (selectedFriends != null) {
            this.selectedFriends.addAll(selectedFriends);
        }
    }
    public void setPreselectedFriends(List<Friend> preselectedFriends) {
		this.preselectedFriends = preselectedFriends;
	}

	/**
	 * Returns the live list, so later clicks and reloads show through any reference a caller
	 * keeps.
	 */
	public List<Friend> getSelectedFriends() {
        return selectedFriends;
    }

    /**
     * Sorts the caller's list in place before handing it to the adapter. The reset call also
     * clears the selection, so setFriends on its own drops any checked friends. A null or empty
     * list switches to the no-friends view.
     */
    public void setFriends(List<Friend> newFriends) {
        reset();
        if (newFriends != null) {
            Collections.sort(newFriends, new FriendsComparator());
            adapter.setItems(newFriends);
        }
        if (newFriends == null || newFriends.isEmpty()) {
            setEmptyView(R.id.tv_no_friends);
        }
    }

    public void showLoadError() {
        setEmptyView(R.id.i_error);
    }

    public void reset() {
        adapter.setItems(Collections.<Friend>emptyList());
        setSelectedFriends(Collections.<Friend>emptyList());
        setEmptyView(R.id.i_loading);
    }
    
    /**
     * Does nothing while a load is running, so the list is not cleared partway through a load.
     */
    public void reload() {
    	if (loadFriendsTask == null) {
    		reset();
        	loadFriends();
    	}
    }
    
    public void loadFriends() {
        // Both conditions must hold. Otherwise, including when nobody is logged in, the method
        // only logs a warning.
        if (loadFriendsTask == null && Host.isLoggedIn()) {
            loadFriendsTask = new LoadFriendsTask(Host.getInstance().getUser(), makeConnectionName());
            loadFriendsTask.run();
        } else {
            logger.warn("Already loading friends.");
        }
    }
    
    /**
     * Also called by both completion handlers; clearing the field is what lets the next
     * loadFriends or reload start.
     */
    public void stopLoadingFriends() {
        if (loadFriendsTask != null) {
            loadFriendsTask.cancel(true);
            loadFriendsTask = null;
        }
    }

    private void onFriendsLoaded(List<Friend> friends) {
        reset();
        if (friends != null) {
            setFriends(friends);
            // The preselection must be applied after setFriends, because setFriends calls reset,
            // which empties the selection.
            setSelectedFriends(preselectedFriends);
        } else {
            setEmptyView(R.id.tv_no_friends);
        }
        stopLoadingFriends();
    }

    private void onFriendsLoadFailed() {
        showLoadError();
        stopLoadingFriends();
    }

    /**
     * The old empty view is hidden before the swap; otherwise it would keep whatever visibility it
     * last had, next to the new one.
     */
    private void setEmptyView(int viewId) {
        if (friendList.getEmptyView() != null) {
            friendList.getEmptyView().setVisibility(View.GONE);
        }
        friendList.setEmptyView(findViewById(viewId));
    }

    /**
     * Two services named "a" and "b" give "a,b"; an empty array gives a name with no entries.
     */
    private String makeConnectionName() {
        String connectionNames[] = new String[sharingServices.length];
        int i = 0;
        for (SharingService sharingService : sharingServices) {
            connectionNames[i++] = sharingService.getServiceName();
        }
        return StringUtils.join(connectionNames, ",");
    }

    /**
     * createStrategy builds the request from the user and connection name, postStrategyExecute
     * keeps the returned friends, and onPostExecute routes on isSuccess to the picker's load
     * handlers.
     */
    private final class LoadFriendsTask extends ApiTask<UserShareFriendsStrategy> {

        private List<Friend> friends;
        private User user;

        private String connectionName;

        public LoadFriendsTask(User user, String connectionName) {
            this.user = user;
            this.connectionName = connectionName;
        }

        @Override
        protected UserShareFriendsStrategy createStrategy() {
            return new UserShareFriendsStrategy(user, connectionName);
        }

        @Override
        protected void postStrategyExecute(UserShareFriendsStrategy strategy) {
            friends = strategy.getFriends();
        }

        @Override
        protected void onPostExecute() {
            if (isSuccess()) {
                onFriendsLoaded(friends);
            } else {
                onFriendsLoadFailed();
            }
        }
    }

    private final class FriendsComparator implements Comparator<Friend> {

        @Override
        public int compare(Friend object1, Friend object2) {
            // A null first friend or one with no name orders before the other; a null or unnamed
            // second friend orders after a named first.
            if (object1 == null || object2 == null || object1.getName() == null
                    || object2.getName() == null) {
                if (object1 == null || object1.getName() == null) {
                    return -1;
                }
                else if (object2 == null || object2.getName() == null) {
                    return 1;
                }
                else {
                    return 0;
                }
            }

            // String.compareTo is case-sensitive, so "Zoe" sorts before "adam" because uppercase
            // letters come before lowercase.
            return object1.getName().compareTo(object2.getName());
        }
    }

    private class FriendsAdapter extends SectionedListViewAdapter<Friend> {

        /**
         * The friend icon cache, created once per adapter in the PRIVATE cache context.
         */
        private PbWebImageCache mImageCache = CacheManager.getFriendIconCache(CacheManager.CacheContext.PRIVATE);

        public FriendsAdapter(Context context, int headerLayoutId, int rowLayoutId,
                int rowTextView) {
            super(context, headerLayoutId, rowLayoutId, rowTextView, new ArrayList<Friend>(),
                    new RowValueExractor<Friend>() {
                        @Override
                        public String getRowValue(Friend object) {
                            return object.getName();
                        }
                    });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof IconCheckedTextView) {
                ImageView imageView = ((IconCheckedTextView) view).getIconImageView();

                Friend friend = (Friend) getItem(position);

                // Only friends with a non-empty image value hand the row's icon view to the cache.
                if (StringUtils.isNotEmpty(friend.getImg())) {
                    mImageCache.handleImageView(imageView, friend.getImg());
                }

                // The tag is what the item click listener reads back. The check state is
                // recomputed from selectedFriends each time, because a recycled row may still show
                // another friend's state.
                view.setTag(friend);
                ((IconCheckedTextView) view).setChecked(selectedFriends.contains(friend));
            }

            return view;
        }

    }
}

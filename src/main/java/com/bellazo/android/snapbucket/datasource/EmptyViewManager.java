/*
 * Chooses which view an AbsListView shows as its empty view, based on the load state of its
 * adapter, which must implement AsyncInitAdapter. A DataSetObserver on the current adapter calls
 * checkLoadState on every change. checkLoadState maps the open, initialized and error flags to a
 * LoadState, and updateLoadState swaps in the matching view. The login view takes priority when
 * the host reports no logged-in user. The adapter is read only at construction and in syncAdapter,
 * so syncAdapter must be called after the list gets a new adapter.
 */
package com.bellazo.android.snapbucket.datasource;

import android.database.DataSetObserver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.Debuggables;

/**
 * Shows the empty view of a list that matches the load state of its adapter.
 * For debugging, use debugCreateMenuItem() + debugMenuItemSelected() or
 * debugNextState() to cycle through the empty views.
 */
public class EmptyViewManager {
    
    /**
     * The same id is used to add the debug menu item and to recognise it when it is selected.
     */
    private static final int DEBUG_MENU_ITEM_ID = 90909090;
    
    public enum LoadState {
        UNINITIALIZED,
        LOADING,
        ERROR,
        LOADED
    }
    
    /**
     * -1 means no debug view has been shown yet, so the first debugNextState goes to index 0.
     */
    private int debugViewIndex = -1;
    
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            checkLoadState();
        }
    
        @Override
        public void onInvalidated() {
            checkLoadState();
        }
    };
    
    private View root;
    
    private View defaultView;
    
    private View loadingView;
    
    private View errorView;
    
    private View loadedView;
    
    private View loginView;
    
    /**
     * Holds the non-null views in the order default, loading, error, loaded, login. It is built
     * only when DEBUG_EMPTY_VIEWS is on.
     */
    private View[] debugViews;
    
    private AbsListView listView;
    
    private ListAdapter listAdapter;
    
    private AsyncInitAdapter asyncInitAdapter;
    
    /**
     * The list's adapter must already be an AsyncInitAdapter, because it is cast without a check.
     * Ids are looked up under root, and any lookup that finds nothing leaves that view null.
     */
    public EmptyViewManager(AbsListView listView, View root, int defaultViewId, int loadingViewId, int errorViewId, int loadedViewId, int loginViewId) {
        this.listView = listView;
        this.root = root;
        defaultView = root.findViewById(defaultViewId);
        loadingView = root.findViewById(loadingViewId);
        errorView = root.findViewById(errorViewId);
        loadedView = root.findViewById(loadedViewId);
        loginView = root.findViewById(loginViewId);
        asyncInitAdapter = (AsyncInitAdapter)listView.getAdapter();
        buildDebugViews();
        setListAdapter(listView.getAdapter()); // set listAdapter
    }
    
    /**
     * Passes -1 for the default and login ids. findViewById returns null for -1, so UNINITIALIZED
     * sets no empty view and the login check is skipped.
     */
    public EmptyViewManager(AbsListView listView, View root, int loadingViewId, int errorViewId, int loadedViewId) {
        this(listView, root, -1, loadingViewId, errorViewId, loadedViewId, -1);
    }
    
    public void setLoadedView(int loadedViewId) {
        this.loadedView = root.findViewById(loadedViewId);
    }
    
    /**
     * Re-reads the list's adapter, moves the observer if the adapter changed, and refreshes the
     * empty view immediately instead of waiting for the next data change.
     */
    public void syncAdapter() {
        setListAdapter(listView.getAdapter()); // set listAdapter
        checkLoadState();
    }
    
    /** 
     * For debugging only
     */
    public void debugNextState() {
        // Cycles from 0 to length-1 and then wraps. With four views the index goes -1, 0, 1, 2, 3,
        // 0.
        if (debugViewIndex >= 0 && debugViewIndex < debugViews.length - 1) {
            debugViewIndex++;
        } else {
            debugViewIndex = 0;
        }
        
        if (listView.getEmptyView() != null) {
            listView.getEmptyView().setVisibility(View.GONE);
        }
        listView.setEmptyView(debugViews[debugViewIndex]);
    }
    
    public void debugCreateMenuItem(Menu menu) {
        if (Debuggables.DEBUG_EMPTY_VIEWS) {
            menu.add(0, DEBUG_MENU_ITEM_ID, 0, "Next Empty State");
        }
    }
    
    public boolean debugMenuItemSelected(MenuItem item) {
        boolean rv;
        if (item.getItemId() == DEBUG_MENU_ITEM_ID) {
            ((AdapterView) listView).setAdapter(null);
            debugNextState();
            rv = true;
        } else {
            rv = false;
        }
        return rv;
    }
    
    protected void checkLoadState() {
        // States follow the adapter flags in order: not open gives UNINITIALIZED, open but not
        // initialized gives LOADING, and otherwise the error flag picks ERROR or LOADED.
        LoadState loadState = LoadState.UNINITIALIZED;
        if (!asyncInitAdapter.isOpen()) {
            loadState = LoadState.UNINITIALIZED;
        }else {
            if (!asyncInitAdapter.isInitialized()) {
                loadState = LoadState.LOADING;
            } else {
                if (asyncInitAdapter.isError()) {
                    loadState = LoadState.ERROR;
                } else {
                    loadState = LoadState.LOADED;
                }
            }
        }
        
        updateLoadState(loadState);
    }

    protected void setListAdapter(ListAdapter listAdapter) {
        // Passing the same adapter again does nothing, so the observer is never registered twice
        // on one adapter.
        if (listAdapter != this.listAdapter) {
            // Unregisters from the old adapter first, so its changes stop driving this manager.
            if (this.listAdapter != null) {
                this.listAdapter.unregisterDataSetObserver(dataSetObserver);
                this.listAdapter = null;
            }
            
            // A null adapter clears listAdapter but keeps the last asyncInitAdapter, which
            // checkLoadState still reads.
            if (listAdapter != null) {
                this.listAdapter = listAdapter;
                this.asyncInitAdapter = (AsyncInitAdapter)listAdapter;
                this.listAdapter.registerDataSetObserver(dataSetObserver);
            }
        }
    }
    
    protected void updateLoadState(EmptyViewManager.LoadState loadState) {
        // Hides the current empty view before replacing it, so the old view does not stay visible
        // next to the new one.
        if (listView.getEmptyView() != null) {
            listView.getEmptyView().setVisibility(View.GONE);
        }
        
        View emptyView;
        // The login view overrides every load state whenever it exists and the user is not logged
        // in.
        if (loginView != null && !Host.isLoggedIn()) {
        	emptyView = loginView;
        }else{
        	switch (loadState) {
            case UNINITIALIZED:
                emptyView = defaultView;
                break;
            case LOADING:
                emptyView = loadingView;
                break;
            case ERROR:
                emptyView = errorView;
                break;
            case LOADED:
                emptyView = loadedView;
                break;
            default:
                emptyView = defaultView;
            }
        }
        listView.setEmptyView(emptyView);
    }
    
    private void buildDebugViews() {
        if (Debuggables.DEBUG_EMPTY_VIEWS) {
            // Works in two passes: the first counts the non-null views to size the array, and the
            // second copies them in order.
            View views[] = { defaultView, loadingView, errorView, loadedView, loginView};
            
            // now count how many views we actually have
            int size = 0;
            for (int i = 0; i < views.length; i++) {
                if (views[i] != null) {
                    size++;
                }
            }
            
            debugViews = new View[size];
            
            // now fill in the views
            int index = 0;
            for (int i = 0; i < views.length; i++) {
                if (views[i] != null) {
                    debugViews[index] = views[i];
                    index++;
                }
            }
        }
    }

}

package com.bellazo.android.snapbucket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.bellazo.android.snapbucket.fragment.ActivityFragment;
import com.bellazo.android.snapbucket.fragment.FollowingUsersFragment;
import com.bellazo.android.snapbucket.fragment.UserMediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tabbed screens: each tab's fragment is made when the tab is first shown and kept, the chosen
 * tab survives recreation, a requested tab is honoured, and delegate dialogs come and go as
 * fragments tagged with their id.
 */
@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {

    private static TabHost tabHost(android.app.Activity a) {
        return (TabHost) a.findViewById(android.R.id.tabhost);
    }

    @Test
    public void communityMakesEachTabFragmentOnceAndKeepsTheTab() {
        ActivityController<CommunityActivity> c = Robolectric.buildActivity(CommunityActivity.class).setup();
        CommunityActivity a = c.get();
        assertEquals("activity", tabHost(a).getCurrentTabTag());
        Fragment activityTab = a.tabManager.getTabFragment("activity");
        assertTrue(activityTab instanceof ActivityFragment);
        assertNull(a.tabManager.getTabFragment("following"));

        tabHost(a).setCurrentTabByTag("following");
        assertTrue(a.tabManager.getTabFragment("following") instanceof FollowingUsersFragment);
        tabHost(a).setCurrentTabByTag("activity");
        assertSame(activityTab, a.tabManager.getTabFragment("activity"));

        tabHost(a).setCurrentTabByTag("following");
        c.recreate();
        assertEquals("following", tabHost(c.get()).getCurrentTabTag());
    }

    @Test
    public void delegateDialogIsAFragmentTaggedWithItsId() {
        CommunityActivity a = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        // The community screen sets up its first-use dialog (1000003), shown on the first resume.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("1000003"));
        a.removePresenterDialog(1000003);
        a.getSupportFragmentManager().executePendingTransactions();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("1000003"));
    }

    @Test
    public void myProfileOpensTheRequestedTab() {
        // Logged out, the local tab is the default; the request read in onResume must win.
        Intent intent = MyProfileActivity.makeIntent(RuntimeEnvironment.getApplication(), "test",
                UserProfileActivity.Tab.UPLOADED, false);
        MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
        assertEquals("uploaded", tabHost(a).getCurrentTabTag());
        assertTrue(a.tabManager.getTabFragment("uploaded") instanceof UserMediaFragment);
    }
}

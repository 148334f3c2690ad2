package com.bellazo.android.snapbucket.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.SnapbucketApp;
import com.bellazo.android.snapbucket.SnapbucketState;
import com.bellazo.android.snapbucket.activity.PersonalizeActivity;
import com.bellazo.android.snapbucket.activity.PromoteLoginActivity;
import com.bellazo.android.snapbucket.db.Snap;
import com.bellazo.android.snapbucket.service.SnapsManager;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.widget.EffectSelector;
import com.bellazo.android.snapbucket.widget.NavBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubdevice.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SaveSnapTest {

	@Test
	public void saveAStyledSnap() throws Exception {
		final PersonalizeActivity personalize = StyleSnapTest.openPersonalize();
		SnapbucketState state = SnapbucketApp.getInstance().getAppState();
		AppHost.waitFor(() -> state.getCurrentPreviewImage() != null);
		StyleSnapTest.choose((EffectSelector) personalize.findViewById(R.id.es_effects), EffectCategory.FILTERS, 1);
		AppHost.waitFor(() -> state.getCurrentPreviewImage() != null);

		((NavBar) personalize.findViewById(R.id.nb_nav)).getForwardButton().performClick();
		AppHost.waitFor(() -> Shadows.shadowOf(personalize).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(personalize).getNextStartedActivity();
		assertEquals(PromoteLoginActivity.class.getName(), next.getComponent().getClassName());

		Uri styled = state.getCurrentUri();
		System.out.println("STYLED " + styled + " media " + state.getCurrentMediaStoreUri());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(styled.getPath(), size);
		System.out.println("SIZE " + size.outWidth + "x" + size.outHeight);
		Snap snap = SnapsManager.getInstance().getSnapsBO().getById(state.getSnapId());
		System.out.println("SNAP " + snap.jobStatus + " " + snap.originalQueueItem.getUploadStatus() + " " + snap.processedQueueItem.getUploadStatus() + " " + snap.displayMediaUri);
	}
}

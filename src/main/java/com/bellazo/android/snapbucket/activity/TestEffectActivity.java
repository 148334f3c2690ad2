/*
 * Runs a single effect end to end on a fixed test image. onCreate looks up an effect set by its
 * string-resource name, measures the source image, and builds a ProcessEffectTask2 that writes a
 * JPEG into temp storage. It then runs the task directly. The task's onPostExecute override
 * decodes the result from its result URI and shows it in the preview view.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.bellazo.android.commons.utils.Image;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.storage.ImageStorage;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.task.ProcessEffectTask2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Test activity used to help integrate {@link ProcessEffectTask2}.
 */
public class TestEffectActivity extends Activity {
    private ImageStorage imageStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_effect);

        imageStorage = ImageStorage.getInstance();

        // Find the seventies set.
        SetRecord set = MasterEffectSupplier.INSTANCE.findSetByName(getString(R.string.set_seventies));
        // The image comes from a fixed file under the external storage download folder.
        Uri sourceUri = getTestImageUri();

        // Get the source image size.
        Rect sourceSize = Image.getSize(this, sourceUri);

        // Create the process effect task.
        ProcessEffectTask2 task = new ProcessEffectTask2(this, //
                imageStorage, //
                getTestImageUri(), //
                set.getSetId(), //
                sourceSize, //
                ImageStorage.StorageType.TEMP, //
                "TestEffectActivity.jpg", //
                100, //
                false) {
            @Override
            protected void onPostExecute() {
                Bitmap bitmap = null;
                InputStream in = null;
                // If the result file cannot be opened, bitmap stays null and the view is cleared.
                // The stream is closed quietly in every case.
                try {
                    in = TestEffectActivity.this.getContentResolver().openInputStream(getResultUri());
                    bitmap = BitmapFactory.decodeStream(in, null,
                            Image.highQualityARGBOptions());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(in);
                }

                ((ImageView)TestEffectActivity.this.findViewById(R.id.iv_effect_preview)).setImageBitmap(bitmap);
                ((ImageView)TestEffectActivity.this.findViewById(R.id.iv_effect_preview)).invalidate();
            }
        };

        // Run the task.
        task.run();
    }

    /**
     * The suppression covers Environment.getExternalStorageDirectory, which newer Android API
     * levels deprecate.
     */
    @SuppressWarnings("deprecation")
    private Uri getTestImageUri() {
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/Denver_union_station-small.jpeg"));
    }
}

/*
 * Runs a memory-pressure test from a single button: a click allocates memory in this process
 * through MemEater in bitmap mode and then asks ImageProcessingClient to run its malloc test. The
 * button stays disabled until the client's listener reports completion. At that point the eaten
 * memory is released and the button is enabled again.
 */
package com.bellazo.android.snapbucket.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.service.ImageProcessingClient;
import com.bellazo.android.snapbucket.service.ImageProcessingResult;
import com.bellazo.android.snapbucket.util.MemEater;

/*
 * Test screen: eats memory on the client side, then asks the image processing
 * service to run its malloc test.
 */
public class TestImageProcServiceActivity extends Activity
{
	/**
	 * Timeout handed to testMalloc on each run.
	 */
	private static final long	TIMEOUT	= 120000;
	private ImageProcessingClient imageProcessingClient;
	private MemEater memEater;
	private Button btnTestMalloc;
	
	public TestImageProcServiceActivity()
	{
		super();
		// Built in the constructor, so one MemEater serves every test run for the life of this
		// activity.
		memEater = new MemEater("Client");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_image_proc_service);
		
		btnTestMalloc = (Button)findViewById(R.id.b_test_malloc);
		btnTestMalloc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTestMallocClick();
			}
		});
	}
	
	protected void onStart()
	{
		super.onStart();
	}
	
	protected void onStop()
	{
		super.onStop();
	}
	
	private void onTestMallocClick()
	{
		// Disabled so a second run cannot overlap one in flight; only onRequestCompleted enables
		// it again.
		btnTestMalloc.setEnabled(false);
		imageProcessingClient = new ImageProcessingClient(this);
		imageProcessingClient.setImageProcessingListener(
				new ImageProcessingClient.ImageProcessingListener() {

					public void onRequestCompleted(ImageProcessingClient source,
							ImageProcessingResult result) 
					{
						memEater.release();
						btnTestMalloc.setEnabled(true);
					}
				}
		);
		
		// Memory is eaten before the request, so the test runs while this process still holds that
		// allocation.
		memEater.eat(MemEater.Mode.BITMAP);
		imageProcessingClient.testMalloc(TIMEOUT);
	}
}

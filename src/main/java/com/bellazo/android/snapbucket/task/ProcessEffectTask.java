/*
 * Applies a set's image effect to one bitmap in the background through ImageProcAsyncTask's doWork
 * hook. The constructor builds the effect up front from the SetRecord's effect creator at the
 * given width and height, so doWork and onCancelled share that one instance, and cancelling is
 * forwarded to the effect. When no effect was created, the input bitmap is returned unchanged.
 */
package com.bellazo.android.snapbucket.task;

import android.graphics.Bitmap;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.snapbucket.supplier.SetRecord;
import com.bellazo.android.snapbucket.tracking.SnapbucketTracking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessEffectTask extends ImageProcAsyncTask<Void, Void, Bitmap> {
	private static final Logger logger = LoggerFactory.getLogger(ProcessEffectTask.class);

	private ImageEffect effect;
	private Bitmap original;
	private SetRecord setRecord;
	
	public ProcessEffectTask(final Bitmap original, final SetRecord setRecord, int width, int height) {
		this.original = original;
		this.setRecord = setRecord;
		
		// The creator may yield null, which is why doWork and onCancelled both check for it.
		effect = setRecord.getEffectCreator().create(width, height);
	}
	
	public SetRecord getSetRecord() {
		return setRecord;
	}

	@Override
	protected Bitmap doWork(Void... args) throws Exception {
		if (logger.isDebugEnabled() && effect != null) {
			logger.debug("Applying " + effect.getClass().getSimpleName() + " to bitmap: "
					+ "w=" + original.getWidth() + ", h=" + original.getHeight());
		}
		
		if (effect == null) {
			logger.warn("Effect could not be created, returning original image.");
			return original;
		}
		
		Bitmap ret = effect.applyEffect(original);
		
		// success is set only after applyEffect returns, so the null-effect path above leaves it
		// unchanged.
		success = true;
		return ret;
		
	}

	@Override
	protected void onCancelled() {
		if (effect == null) {
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Cancelling: " + effect.getClass().getSimpleName());
		}
		
		effect.cancel();
	}

	@Override
	protected void trackError(Throwable error) {
		if (error instanceof OutOfMemoryError) {
			// Only OutOfMemoryError is tracked, together with the set id; other errors are ignored
			// here.
			SnapbucketTracking.trackOutOfMemory(ProcessEffectTask.class.getSimpleName(), setRecord.getSetId());
		}
	}
}

/*
 * Turns an ExerciseType into its localized activity-feed label from the app's string resources.
 * The enumerate visitor needs one callback per exercise kind, so each kind maps to its own string
 * resource, and null input is labelled as ACTIVE.
 */
package com.torbetec.android.basis.peak.data.transformer;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.Transformer;

public class ActivityFeedExerciseTypeToStringTransformer implements Transformer {

	final Resources resources;

	public ActivityFeedExerciseTypeToStringTransformer(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Convert an object of type T1 to another object of type T2
	 *
	 * @param exerciseType
	 * @return the converted object
	 */
	@Override
	public final Object transform(Object exerciseType) {
		// A null input gets the ACTIVE label instead of failing. Any other object that is not an
		// ExerciseType fails the cast below with a ClassCastException.
		if (exerciseType == null) exerciseType = ExerciseType.ACTIVE;
		return ((ExerciseType)exerciseType).enumerate(new ExerciseType.Enumeration<String>() {
			@Override
			public String onManual() { return resources.getString(R.string.feed_manual); }
			@Override
			public String onActive() { return resources.getString(R.string.feed_active); }
			@Override
			public String onRunning() { return resources.getString(R.string.feed_running); }
			@Override
			public String onWalking() { return resources.getString(R.string.feed_walking); }
			@Override
			public String onBiking() { return resources.getString(R.string.feed_biking); }
		});
	}
}

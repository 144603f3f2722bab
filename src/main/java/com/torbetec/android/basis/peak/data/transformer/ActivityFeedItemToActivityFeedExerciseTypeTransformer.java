/*
 * Classifies a v1 activity feed item into an ExerciseType by its runtime class. It tests bike,
 * walk and run in that order and falls back to ACTIVE when none of the tests match.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v1.ActivityFeedItem;
import com.torbetec.android.basis.peak.data.api.v1.BikeFeedItem;
import com.torbetec.android.basis.peak.data.api.v1.RunFeedItem;
import com.torbetec.android.basis.peak.data.api.v1.WalkFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.Transformer;

public class ActivityFeedItemToActivityFeedExerciseTypeTransformer implements Transformer {

	/**
	 * Convert an object of type T1 to another object of type T2
	 *
	 * @param activityFeedItem
	 * @return the converted object
	 */
	@Override
	public final Object transform(Object activityFeedItem) {
		ActivityFeedItem feedItem = (ActivityFeedItem)activityFeedItem;
		// Each test is true when the named feed class is the item's runtime class or a subclass of
		// it, and the first true test decides. For example, a BikeFeedItem yields BIKING.
		return (feedItem.getClass().isAssignableFrom(BikeFeedItem.class)) ? ExerciseType.BIKING :
				(feedItem.getClass().isAssignableFrom(WalkFeedItem.class)) ? ExerciseType.WALKING :
						(feedItem.getClass().isAssignableFrom(RunFeedItem.class)) ? ExerciseType.RUNNING :
								ExerciseType.ACTIVE;
	}
}

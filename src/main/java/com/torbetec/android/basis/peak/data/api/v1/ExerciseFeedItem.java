/*
 * Feed item built when the JSON type is "exercise"; adds no fields.
 */
package com.torbetec.android.basis.peak.data.api.v1;

public class ExerciseFeedItem extends ActivityFeedItem {
}

/*
 * Feed item built when the JSON type is "bike"; adds no fields.
 */
package com.torbetec.android.basis.peak.data.api.v1;

public class BikeFeedItem extends ActivityFeedItem {
}

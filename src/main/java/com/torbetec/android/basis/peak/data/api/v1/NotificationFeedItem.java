/*
 * Feed item built when the JSON type is "notification"; adds no fields.
 */
package com.torbetec.android.basis.peak.data.api.v1;

public class NotificationFeedItem extends FeedItem {
}

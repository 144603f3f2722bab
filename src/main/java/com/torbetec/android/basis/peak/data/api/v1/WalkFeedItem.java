/*
 * Feed item built when the JSON type is "walk"; adds no fields.
 */
package com.torbetec.android.basis.peak.data.api.v1;

public class WalkFeedItem extends ActivityFeedItem {}

/*
 * Feed item built when the JSON type is "run"; adds no fields.
 */
package com.torbetec.android.basis.peak.data.api.v1;

public class RunFeedItem extends ActivityFeedItem {
}

/*
 * Contract for recording a timestamped event with location, type and key/value JSON.
 */
package com.torbetec.android.basis.peak.data.db.tables;

public interface EventTableOps {
    void insertEvent(long timestamp, String location, String eventType, String keyValueJson);
}

/*
 * Contract for storing timestamped metric samples of up to four float values plus a count, and for
 * reading back the samples between two times.
 */
package com.torbetec.android.basis.peak.data.db.tables;

import java.util.List;

public interface MetricTableOps {

    interface MetricData {
        Float getFirstValue();

        Float getSecondValue();

        Integer getCount();

        Float getThirdValue();

        Float getFourthValue();
    }

    void insertMetric(long timestamp, Float firstVal, Float secondVal, Integer count, Float thirdVal, Float fourthVal);

    List<MetricData> queryMetrics(long fromTime, long toTime);
}

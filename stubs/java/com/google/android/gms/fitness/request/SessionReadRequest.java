// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A read of the sessions in a time interval, optionally one session by id, with their data. */
public final class SessionReadRequest {
    private final String sessionId;
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final List<DataType> dataTypes;

    private SessionReadRequest(Builder builder) {
        sessionId = builder.sessionId;
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
        dataTypes = Collections.unmodifiableList(builder.dataTypes);
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public static final class Builder {
        private String sessionId;
        private long startTimeMillis;
        private long endTimeMillis;
        private final List<DataType> dataTypes = new ArrayList<>();

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(startTime);
            endTimeMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public SessionReadRequest build() {
            if (startTimeMillis <= 0) {
                throw new IllegalArgumentException("Invalid start time: " + startTimeMillis);
            }
            if (endTimeMillis <= 0 || endTimeMillis < startTimeMillis) {
                throw new IllegalArgumentException("Invalid end time: " + endTimeMillis);
            }
            return new SessionReadRequest(this);
        }
    }
}

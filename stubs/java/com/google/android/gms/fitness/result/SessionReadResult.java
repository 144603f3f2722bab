// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The answer to a SessionReadRequest: the sessions found and each one's data sets. */
public final class SessionReadResult implements Result {
    private final Status status;
    private final List<Session> sessions;
    private final Map<Session, List<DataSet>> sessionDataSets;

    public SessionReadResult(List<Session> sessions, Map<Session, List<DataSet>> sessionDataSets, Status status) {
        this.status = status;
        this.sessions = Collections.unmodifiableList(sessions);
        this.sessionDataSets = sessionDataSets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    /** Throws IllegalArgumentException for a session that is not part of this result. */
    public List<DataSet> getDataSet(Session session) {
        List<DataSet> dataSets = sessionDataSets.get(session);
        if (dataSets == null) {
            throw new IllegalArgumentException("Attempting to read data for session " + session + " which was not returned");
        }
        return dataSets;
    }
}

// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The in-memory Fit history behind Fitness.HistoryApi, SessionsApi and ConfigApi. A point is kept
 * once per data type and time interval (a later insert replaces it); a session once per
 * identifier. A session's data sets go into the history, and a session read answers each
 * requested type with the history points inside the session.
 */
final class FitnessStore implements HistoryApi, SessionsApi, ConfigApi {
    static final FitnessStore INSTANCE = new FitnessStore();

    private final Map<String, DataPoint> history = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();

    private FitnessStore() {
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    @Override
    public synchronized PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        // The points are stored before this returns, and the returned result is already complete.
        // Google Fit carries out the insert asynchronously, and its PendingResult completes later.
        checkConnected(client);
        insertPoints(dataSet);
        return PendingResults.immediatePendingResult(new Status(0));
    }

    private void insertPoints(DataSet dataSet) {
        for (DataPoint point : dataSet.getDataPoints()) {
            String key = point.getDataType().getName() + "@" + point.getStartTime(TimeUnit.NANOSECONDS)
                    + "-" + point.getEndTime(TimeUnit.NANOSECONDS);
            history.remove(key);
            history.put(key, point);
        }
    }

    /** Points of the type whose end time is in [start, end], oldest first. */
    private List<DataPoint> find(DataType dataType, long startMillis, long endMillis) {
        List<DataPoint> found = new ArrayList<>();
        for (DataPoint point : history.values()) {
            long end = point.getEndTime(TimeUnit.MILLISECONDS);
            if (point.getDataType() == dataType && end >= startMillis && end <= endMillis) {
                found.add(point);
            }
        }
        Collections.sort(found, new Comparator<DataPoint>() {
            @Override
            public int compare(DataPoint a, DataPoint b) {
                return Long.compare(a.getEndTime(TimeUnit.NANOSECONDS), b.getEndTime(TimeUnit.NANOSECONDS));
            }
        });
        return found;
    }

    private static DataSet dataSet(DataType dataType, List<DataPoint> points) {
        DataSource source = points.isEmpty()
                ? new DataSource.Builder().setDataType(dataType).setType(DataSource.TYPE_DERIVED).setAppPackageName("com.google.android.gms").build()
                : points.get(0).getDataSource();
        DataSet dataSet = DataSet.create(source);
        for (DataPoint point : points) {
            if (point.getDataSource() == source) {
                dataSet.add(point);
            } else {
                DataPoint copy = dataSet.createDataPoint().setTimeInterval(point.getStartTime(TimeUnit.NANOSECONDS), point.getEndTime(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                for (Field field : dataType.getFields()) {
                    copyValue(point, field, copy, field);
                }
                dataSet.add(copy);
            }
        }
        return dataSet;
    }

    private static void copyValue(DataPoint from, Field fromField, DataPoint to, Field toField) {
        if (!from.getValue(fromField).isSet()) {
            return;
        }
        if (from.getValue(fromField).asActivity() != null) {
            to.getValue(toField).setActivity(from.getValue(fromField).asActivity());
        } else if (toField.getFormat() == Field.FORMAT_INT32) {
            to.getValue(toField).setInt(from.getValue(fromField).asInt());
        } else {
            to.getValue(toField).setFloat(from.getValue(fromField).asFloat());
        }
    }

    /**
     * One point of the output type over the input points: average, max and min of the input's
     * first field, and the sum for a field that the output shares with the input.
     */
    private static DataSet aggregate(DataType outputType, List<DataPoint> points) {
        DataSource source = new DataSource.Builder().setDataType(outputType).setType(DataSource.TYPE_DERIVED)
                .setAppPackageName("com.google.android.gms").build();
        DataSet dataSet = DataSet.create(source);
        if (points.isEmpty()) {
            return dataSet;
        }
        Field inputField = points.get(0).getDataType().getFields().get(0);
        float sum = 0;
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (DataPoint point : points) {
            float value = point.getValue(inputField).asFloat();
            sum += value;
            max = Math.max(max, value);
            min = Math.min(min, value);
            start = Math.min(start, point.getStartTime(TimeUnit.NANOSECONDS));
            end = Math.max(end, point.getEndTime(TimeUnit.NANOSECONDS));
        }
        DataPoint result = dataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.NANOSECONDS);
        for (Field field : outputType.getFields()) {
            float value;
            if (field == Field.FIELD_AVERAGE) {
                value = sum / points.size();
            } else if (field == Field.FIELD_MAX) {
                value = max;
            } else if (field == Field.FIELD_MIN) {
                value = min;
            } else if (field == inputField) {
                value = sum;
            } else {
                continue;
            }
            if (field.getFormat() == Field.FORMAT_INT32) {
                result.getValue(field).setInt((int) value);
            } else {
                result.getValue(field).setFloat(value);
            }
        }
        dataSet.add(result);
        return dataSet;
    }

    @Override
    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        checkConnected(client);
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);

        List<DataSet> dataSets = new ArrayList<>();
        for (DataType dataType : request.getDataTypes()) {
            List<DataPoint> points = find(dataType, start, end);
            // the limit keeps the latest points
            if (request.getLimit() > 0 && points.size() > request.getLimit()) {
                points = new ArrayList<>(points.subList(points.size() - request.getLimit(), points.size()));
            }
            dataSets.add(dataSet(dataType, points));
        }

        // buckets hold the aggregates of each time slice that has input data
        Map<Long, List<DataSet>> bucketData = new LinkedHashMap<>();
        long bucketDuration = request.getBucketDuration(TimeUnit.MILLISECONDS);
        for (int i = 0; i < request.getAggregatedDataTypes().size(); i++) {
            DataType inputType = request.getAggregatedDataTypes().get(i);
            DataType outputType = request.getAggregatedOutputDataTypes().get(i);
            Map<Long, List<DataPoint>> slices = new LinkedHashMap<>();
            for (DataPoint point : find(inputType, start, end)) {
                long slice = start + (point.getEndTime(TimeUnit.MILLISECONDS) - start) / bucketDuration * bucketDuration;
                if (!slices.containsKey(slice)) {
                    slices.put(slice, new ArrayList<DataPoint>());
                }
                slices.get(slice).add(point);
            }
            for (Map.Entry<Long, List<DataPoint>> slice : slices.entrySet()) {
                if (!bucketData.containsKey(slice.getKey())) {
                    bucketData.put(slice.getKey(), new ArrayList<DataSet>());
                }
                bucketData.get(slice.getKey()).add(aggregate(outputType, slice.getValue()));
            }
        }
        List<Long> sliceStarts = new ArrayList<>(bucketData.keySet());
        Collections.sort(sliceStarts);
        List<Bucket> buckets = new ArrayList<>();
        for (Long sliceStart : sliceStarts) {
            buckets.add(new Bucket(sliceStart, Math.min(sliceStart + bucketDuration, end), bucketData.get(sliceStart)));
        }
        return PendingResults.immediatePendingResult(new DataReadResult(dataSets, buckets, new Status(0)));
    }

    @Override
    public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        checkConnected(client);
        Session session = request.getSession();
        for (Iterator<Session> it = sessions.iterator(); it.hasNext(); ) {
            if (it.next().getIdentifier().equals(session.getIdentifier())) {
                it.remove();
            }
        }
        sessions.add(session);
        for (DataSet dataSet : request.getDataSets()) {
            insertPoints(dataSet);
        }
        return PendingResults.immediatePendingResult(new Status(0));
    }

    @Override
    public synchronized PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
        checkConnected(client);
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<Session> found = new ArrayList<>();
        Map<Session, List<DataSet>> data = new HashMap<>();
        for (Session session : sessions) {
            long sessionStart = session.getStartTime(TimeUnit.MILLISECONDS);
            long sessionEnd = session.getEndTime(TimeUnit.MILLISECONDS);
            boolean overlaps = sessionStart <= end && sessionEnd >= start;
            if (overlaps && (request.getSessionId() == null || request.getSessionId().equals(session.getIdentifier()))) {
                found.add(session);
                List<DataSet> dataSets = new ArrayList<>();
                for (DataType dataType : request.getDataTypes()) {
                    List<DataPoint> points = new ArrayList<>();
                    for (DataPoint point : find(dataType, sessionStart, sessionEnd)) {
                        if (point.getStartTime(TimeUnit.MILLISECONDS) >= sessionStart) {
                            points.add(point);
                        }
                    }
                    dataSets.add(dataSet(dataType, points));
                }
                data.put(session, dataSets);
            }
        }
        return PendingResults.immediatePendingResult(new SessionReadResult(found, data, new Status(0)));
    }

    /**
     * Only checks the connection and returns status 0, so the stored history and sessions stay as
     * they were. Google Fit's disableFit instead revokes the app's access to Fit.
     */
    @Override
    public PendingResult<Status> disableFit(GoogleApiClient client) {
        checkConnected(client);
        return PendingResults.immediatePendingResult(new Status(0));
    }
}

/*
 * Handles a push listing newly processed activities. The constructor parses the body as a JSON
 * array of NewActivityProcessedMessage, injects the event bus, and drops entries without a type,
 * start time or end time, reporting each one to Crashlytics. handle posts every remaining entry on
 * the bus one by one. A null or empty list is only logged, and only in debug mode.
 */
package com.torbetec.android.basis.peak.gcm;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.gcm.message.NewActivityProcessedMessage;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

import dagger.ObjectGraph;

public class NewActivtiyNotification extends GCMMessage {

    private List<NewActivityProcessedMessage> messages = null;
    @Inject Bus bus;

    public NewActivtiyNotification(String messageBody) {
        try {
            ObjectMapper jsonMapper = Global.INSTANCE.jsonMapper;
            // Timestamps are parsed in the literal yyyy-MM-dd'T'HH:mm:ss'Z' form as GMT. The
            // format is set on Global's jsonMapper itself, which the local variable only
            // references.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            jsonMapper.setDateFormat(format);
            messages = jsonMapper.readValue(messageBody, new TypeReference<ArrayList<NewActivityProcessedMessage>>() {
            });
            ObjectGraphProvider provider = (ObjectGraphProvider) Global.INSTANCE.appContext();
            ObjectGraph graph = provider.getObjectGraph();
            graph.inject(this);

            // Iterator.remove lets invalid entries be dropped while walking the list; e.g. three
            // entries with one lacking end_time leave two, plus one Crashlytics report.
            Iterator<NewActivityProcessedMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                NewActivityProcessedMessage newActivityProcessedMessage = iterator.next();
                if (newActivityProcessedMessage.type == null || newActivityProcessedMessage.end_time == null || newActivityProcessedMessage.start_time == null) {
                    String errorMsg = "start_date or end_date or type is null in NewActivityProcessedEvent. Cannot send sharing notification: messageBody=" + messageBody;
                    Crashlytics.logException(new NullPointerException(errorMsg));
                    iterator.remove();
                }
            }

        } catch (IOException e) {
            // Only IOException is caught; on a parse failure messages stays null and bus is not
            // injected, so handle takes the empty branch and never touches the bus.
            Log.error("ActivityProcessedNotification", "Could not parse DataProcessedNotification: " + messageBody, e);
            Crashlytics.logException(e);
        }

    }

    @Override
    public final void handle() {
        if (messages != null && messages.size() != 0) {
            for (NewActivityProcessedMessage message : messages) {
                bus.post(message);
            }
        } else {
            if (Global.INSTANCE.persistent.isDebugMode()) {
                Log.error("ActivityProcessedNotification", "Activity list is null or empty");
            }
        }
    }
}

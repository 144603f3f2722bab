/*
 * Defines the push message hierarchy: fromIntent reads the version, type and body extras of a GCM
 * intent and picks one concrete message class by type. Each class parses the body in its
 * constructor and shows or forwards the result in handle. Parse failures are caught inside the
 * constructors and leave the fields null, so handle quietly does nothing for an unreadable body.
 * The nested classes turn the parsed fields into an activity intent carrying the event time in
 * milliseconds and a from_notification flag, and pass it to NotifyUtil as a PendingIntent.
 */
package com.torbetec.android.basis.peak.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedNotification;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.core.Log;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GCMMessage {

    /**
     * Acts on the parsed body; subclasses check their own fields first because their constructors
     * swallow parse errors.
     */
    public abstract void handle();

    /**
     * Returns null when the version extra is not "1" or the type is not one of the five known
     * ones; both cases are logged, and GCMIntentService reports the null to Crashlytics.
     */
    public static GCMMessage fromIntent(Intent intent) {
        GCMMessage gcmMessage = null;

        String version = intent.getExtras().getString("com.torbetec.android.basis.gcm.version");

        // Only version 1 is understood; e.g. a "2" is logged and null is returned without reading
        // the type or body.
        if (!version.equals("1")) {
            Log.error("GCMMessage", "GCM message has unrecognized version number '" + version + "'.  This Android app only knows how to read message version 1");
        } else {
            String messageType = intent.getExtras().getString("com.torbetec.android.basis.gcm.message_type");
            String messageBody = intent.getExtras().getString("com.torbetec.android.basis.gcm.message_body");
            Log.debug("GCMMessage", "Creating message:  message_type=" + messageType + ", message_body=" + messageBody);
            // The message_type string selects the class, and each case passes the raw body string
            // to a constructor that does its own parsing.
            switch (messageType) {
                case "notification_show_habit":
                    gcmMessage = new ShowHabitNotification(messageBody);
                    break;

                case "notification_feed_item":
                    gcmMessage = new HabitFeedItemNotification(messageBody);
                    break;

                case "notification_unlock_habit":
                    gcmMessage = new UnlockHabitNotification(messageBody);
                    break;

                case "notification_data_processed":
                    gcmMessage = new DataProcessedNotification(messageBody);
                    break;

                case "newly_sealed_activities":
                    gcmMessage = new NewActivtiyNotification(messageBody);
                    break;

                default:
                    Log.error("GCMMessage", "Unrecognized GCM message type: " + messageType);
                    break;
            }
        }

        return gcmMessage;
    }

    /**
     * Feed-item push whose body is parsed by ActivityFeedNotification; feedNotification stays null
     * if the body is not a JSON object.
     */
    public static class HabitFeedItemNotification extends GCMMessage {
        private ActivityFeedNotification feedNotification;

        public HabitFeedItemNotification(String messageBody) {
            try {
                new StringBuilder("Message_body = ").append(messageBody);

                JSONObject jsonObject = new JSONObject(messageBody);

                feedNotification = new ActivityFeedNotification(jsonObject);

            } catch (JSONException e) {
                // On a JSON error the stack trace is printed and feedNotification stays null,
                // which makes handle a no-op.
                e.printStackTrace();
            }
        }

        @Override
        public final void handle() {
            if (feedNotification != null) {
                // The user's habit-notification preference is checked when the notification would
                // be shown, not when it is parsed.
                if (!Global.INSTANCE.persistent.isNotifyHabits()) {
                    Log.debug("GCMMessage", "Skipping notification because of user preference isNotifyHabits()");
                } else {
                    Context context = Global.INSTANCE.appContext();

                    Intent intent;
                    // The feed item may supply its own target intent; a null result falls back to
                    // MainActivity.
                    Intent createdIntent = feedNotification.createIntent(context);

                    if (createdIntent != null) {
                        intent = createdIntent;
                    } else {
                        intent = new Intent(context, MainActivity.class);
                    }

                    // CLEAR_TOP clears activities above an existing instance of the target, so
                    // that instance comes to the front.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("from_notification", true);
                    intent.putExtra("notification_type", feedNotification.getTitle());
                    // Event time is in seconds, so it is scaled to milliseconds, e.g. 1,000
                    // becomes 1,000,000.
                    intent.putExtra("com.torbetec.android.basis.intent.date_millis", feedNotification.getEventTime() * 1000L);
                    // A random request code keeps each notification's PendingIntent distinct, so
                    // with flags 0 a later notification does not reuse an earlier matching one
                    // that carries its old extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);

                    NotifyUtil.showBasisNotification(feedNotification.getTitle(), feedNotification.getMessage(), feedNotification.getHabitName(), pendingIntent);
                }
            }
        }
    }

    /**
     * Habit push with title, details, habit name and event time. A missing field makes get return
     * null and asText throw, so all fields are reset and handle shows nothing.
     */
    public static class ShowHabitNotification extends GCMMessage {
        private String title;
        private String details;
        private String habitName;
        private long eventTime;

        public ShowHabitNotification(String messageBody) {
            try {
                JsonNode jsonNode = Global.INSTANCE.jsonMapper.readValue(messageBody, JsonNode.class);
                title = jsonNode.get("notification_title").asText();
                details = jsonNode.get("notification_details").asText();
                habitName = jsonNode.get("habit_name").asText();
                eventTime = jsonNode.get("event_time").asLong();
            } catch (Exception e) {
                Log.warn("GCMMessage", "Could not parse ShowHabitNotification " + e);
                title = null;
                details = null;
                habitName = null;
                eventTime = 0;
            }
        }

        @Override
        public final void handle() {
            if (title != null && details != null && habitName != null) {
                Context context = Global.INSTANCE.appContext();
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habitName);
                // Seconds to milliseconds, computed in long arithmetic because eventTime is a
                // long.
                long habitDateMillis = eventTime * 1000;
                // For the two sleep habits the date is moved to one hour before local midnight of
                // the event's day: an event at 07:30 becomes 00:00 the same day and then 23:00 the
                // previous day.
                if (habitName.equals("consistent_bedtime") || habitName.equals("more_night_sleep")) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(habitDateMillis);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.add(Calendar.HOUR_OF_DAY, -1);
                    habitDateMillis = cal.getTimeInMillis();
                }
                intent.putExtra("com.torbetec.android.basis.intent.date_millis", habitDateMillis);
                intent.putExtra("from_notification", true);
                intent.putExtra("notification_type", title);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);

                NotifyUtil.showBasisNotification(title, details, habitName, pendingIntent);
            }
        }
    }

    /**
     * Unlock push with title, details and event time; as in ShowHabitNotification, a missing field
     * resets everything so handle shows nothing.
     */
    public static class UnlockHabitNotification extends GCMMessage {
        private String title;
        private String details;
        private long eventTime;

        public UnlockHabitNotification(String messageBody) {
            try {
                JsonNode jsonNode = Global.INSTANCE.jsonMapper.readValue(messageBody, JsonNode.class);
                title = jsonNode.get("notification_title").asText();
                details = jsonNode.get("notification_details").asText();
                eventTime = jsonNode.get("event_time").asLong();
            } catch (Exception e) {
                Log.warn("GCMMessage", "Could not parse UnlockHabitNotification " + e);
                title = null;
                details = null;
                eventTime = 0;
            }
        }

        @Override
        public final void handle() {
            if (title != null && details != null) {
                Context context = Global.INSTANCE.appContext();
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The habit name extra is the fixed value unlock_habit, not a value taken from the
                // body.
                intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", "unlock_habit");
                intent.putExtra("com.torbetec.android.basis.intent.date_millis", eventTime * 1000);
                intent.putExtra("from_notification", true);
                intent.putExtra("notification_type", title);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);

                NotifyUtil.showNotification(title, details, pendingIntent, 6);
            }
        }
    }
}

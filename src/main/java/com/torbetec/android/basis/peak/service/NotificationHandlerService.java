/*
 * Receives every notification the system posts or removes, decides whether it should reach the
 * watch, and forwards it through BGRequestManager with a type and extracted title and text.
 * onNotificationPosted filters and routes each notification: first by watch firmware and
 * connection, then by user settings and package. forwardNotification records each sent
 * notification in the static pendingNotifications map, keyed by hashNotification. That shared map
 * lets onNotificationRemoved send a dismissal to the watch, and lets onDismissNotifRequest cancel
 * the phone notification when the watch asks. onCreate must run first, because it injects and
 * registers the Otto bus that delivers the watch's requests.
 */
package com.torbetec.android.basis.peak.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Sets;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.Persistent;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.WhitelistedApp;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.events.OnAnswerCallRequestEvent;
import com.torbetec.android.ble.events.OnDismissCallRequestEvent;
import com.torbetec.android.ble.events.OnDismissNotifRequestEvent;
import com.torbetec.android.ble.requests.GenericNotificationRequest;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

/**
 * Listener for Android notifications: selected notifications are forwarded to the watch from here.
 */
public class NotificationHandlerService extends NotificationListenerService {

    /**
     * Filled by the object graph in onCreate, not in a constructor; it is null before that.
     */
    @Inject
    Bus bus;

    // well-known Android packages
    private static final HashSet<String> systemPackages = Sets.newHashSet(
            "com.android.bluetooth",
            "com.android.systemui",
            "com.policydm",
            "com.android.settings");

    // phone/voicemail packages
    private static final HashSet<String> phonePackages = Sets.newHashSet(
            "com.google.android.dialer",
            "com.android.server.telecom",
            "com.android.phone",
            "com.sonymobile.vvm3client",
            "com.lge.vvm");

    // special cases for email packages
    private static final HashSet<String> samsungEmailPackages = Sets.newHashSet("com.samsung.android.email.ui");

    // common chat packages
    private static final HashSet<String> chatPackages = Sets.newHashSet(
            "com.google.android.talk",
            "com.whatsapp",
            "com.facebook.orca",
            "com.hipchat");

    /**
     * Holds the identifiers that cancelNotification needs later. key is only captured on API 22+,
     * where cancelling by key is used.
     */
    static class NotificationData {
        public String key;
        public int notificationId;
        public String tag;
        public String packageName;
        public GenericNotificationRequest.Type type;

        public NotificationData(StatusBarNotification notification, GenericNotificationRequest.Type type) {
            if (Build.VERSION.SDK_INT >= 22) {
                this.key = notification.getKey();
            } else {
                this.key = null;
            }
            this.notificationId = notification.getId();
            this.tag = notification.getTag();
            this.packageName = notification.getPackageName();
            this.type = type;
        }
    }

    /**
     * Static, so it is shared by every instance of the service. Keys come from hashNotification,
     * so a repost of the same package and id overwrites its entry. Entries are only removed in
     * onNotificationRemoved.
     */
    private static final SparseArray<NotificationData> pendingNotifications = new SparseArray<>();

    /**
     * Static and empty until onCreate loads the localized label; it is sent as the dismiss text of
     * every forwarded notification.
     */
    private static String dismissText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        ((ObjectGraphProvider) getApplicationContext()).getObjectGraph().inject(this);
        // Injection must come first, otherwise bus is still null here and register would throw.
        bus.register(this);
        // Set here because a string resource needs a Context, and the static send paths have none
        // of their own.
        dismissText = getString(R.string.notification_dismiss);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the bus stops delivering watch requests to a
        // service that is shutting down.
        bus.unregister(this);
        super.onDestroy();
    }

    /**
     * Forward selected notifications to the watch.
     */
    @Override
    public void onNotificationPosted(final StatusBarNotification notification) {
        // Throwable is caught so that a failure for one notification is only reported to
        // Crashlytics and does not take down the listener.
        try {
            new StringBuilder("onNotificationPosted: ").append(notification);
            String pkg = notification.getPackageName();
            if (!NotificationHelper.isWatchVersionSupported()) {
                return;
            }
            if (!new BGDeviceManager().isConnected()) {
                return;
            }
            // The isOngoing check drops persistent items such as media or call-in-progress
            // notifications before any per-type routing.
            if (systemPackages.contains(pkg) || notification.isOngoing() || notification.getNotification().priority == Notification.PRIORITY_MIN) {
                // ignore system, ongoing and minimum-priority notifications
                return;
            }
            Notification notify = notification.getNotification();
            // getInt returns 0 when the extra is absent, so only notifications that declare a
            // progress maximum, or an indeterminate bar, are dropped.
            int maxProgress = notify.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            boolean indeterminate = notify.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false);
            if (maxProgress != 0 || indeterminate) {
                // ignore progress notifications
                return;
            }
            Persistent persistent = Global.INSTANCE.persistent;
            // A master switch: when it is off, no category is forwarded, whatever the per-category
            // settings are.
            if (!persistent.isWatchNotificationsAll()) {
                return;
            }
            // check notifications for each type of package
            if (persistent.isWatchNotificationsBasis() && pkg.equalsIgnoreCase("com.torbetec.android.basis.peak")) {
                // notifications posted by this application itself
                String title = getTitle(notification);
                // true means the expanded big text is preferred over the short text (see
                // extractText).
                String text = extractText(notification, true);
                forwardNotification(notification, GenericNotificationRequest.Type.HABITS, title, /* subtitle = */ null,
                        text, dismissText, /* uri = */ null);
            } else if (persistent.isWatchNotificationsPhone() && phonePackages.contains(pkg)) {
                hashNotification(notification);
                String title = getTitle(notification);
                String text = extractText(notification, true);
                if (TextUtils.isEmpty(title)) {
                    Log.warn("NotificationHandler", "No title in the notification: discarding phone notification");
                } else {
                    GenericNotificationRequest.Type type = null;
                    // "new" is tested before "missed". For example, "New voicemail" becomes
                    // VOICEMAIL, "2 missed calls" becomes MISSED_CALL, and a title with neither
                    // word is dropped without being forwarded.
                    if (title.toLowerCase().contains("new")) {
                        type = GenericNotificationRequest.Type.VOICEMAIL;
                    } else if (title.toLowerCase().contains("missed")) {
                        type = GenericNotificationRequest.Type.MISSED_CALL;
                    }
                    if (type != null) {
                        forwardNotification(notification, type, title, /* subtitle = */ null, text, dismissText, /* uri = */ null);
                    }
                }
            } else {
                // A package counts as email when it is in samsungEmailPackages or owns an activity
                // that handles ACTION_SENDTO with a mailto URI. This makes any installed mail
                // client qualify without a fixed list.
                if (persistent.isWatchNotificationsEmail() && (samsungEmailPackages.contains(pkg)
                        || hasActivityForPackage(Global.INSTANCE.appContext().getPackageManager().queryIntentActivities(
                        new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:someone@mail.example")), 0), pkg))) {
                    // skip notifications whose id hashes to zero
                    if (hashNotification(notification) == 0) {
                        return;
                    }
                    String title = getTitle(notification);
                    // false keeps the short text for email, so the expanded body is not sent.
                    String text = extractText(notification, false);
                    forwardNotification(notification, GenericNotificationRequest.Type.EMAIL, title, /* subtitle = */ null, text, dismissText, /* uri = */ null);
                    // Each branch returns after forwarding, so the categories are tried in order
                    // and the first match wins. For example, a package that is both the default
                    // SMS app and a calendar handler goes out as SMS.
                    return;
                }
                if (persistent.isWatchNotificationsMessages()) {
                    // getDefaultSmsPackage can return null, for example when no default SMS app is
                    // set, hence the null check before comparing.
                    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(Global.INSTANCE.appContext());
                    if (defaultSmsPackage != null && defaultSmsPackage.equals(pkg)) {
                        String title = getTitle(notification);
                        String text = extractText(notification, true);
                        forwardNotification(notification, GenericNotificationRequest.Type.SMS, title, /* subtitle = */ null, text, dismissText, /* uri = */ null);
                        return;
                    }
                }
                // Besides the fixed package, any app with an activity that edits calendar event
                // items is treated as a calendar.
                if (persistent.isWatchNotificationsCalendar() && (pkg.equals("com.google.android.calendar")
                        || hasActivityForPackage(Global.INSTANCE.appContext().getPackageManager().queryIntentActivities(
                        new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"), 0), pkg))) {
                    // skip notifications whose id hashes to zero
                    if (hashNotification(notification) == 0) {
                        return;
                    }
                    String title = getTitle(notification);
                    String text = extractText(notification, true);
                    forwardNotification(notification, GenericNotificationRequest.Type.CALENDAR, title, /* subtitle = */ null, text, dismissText, /* uri = */ null);
                    return;
                }
                if (persistent.isWatchNotificationsInstantMessages() && chatPackages.contains(pkg)) {
                    String title = getTitle(notification);
                    String text = extractText(notification, true);
                    // Chat messages are sent with the SMS type, so the watch shows them the same
                    // way as text messages.
                    forwardNotification(notification, GenericNotificationRequest.Type.SMS, title, /* subtitle = */ null, text, dismissText, /* uri = */ null);
                } else if (persistent.isWatchNotificationsOthers()) {
                    Realm realm = PlaygroundManager.getRealm(Global.INSTANCE.appContext());
                    RealmQuery<WhitelistedApp> qResult = realm.where(WhitelistedApp.class);
                    qResult = qResult.equalTo("packageName", pkg);
                    // Only a single matching whitelist row counts; no row, or duplicate rows for
                    // the same package, mean the notification is not sent.
                    boolean res = qResult.findAll().size() == 1;
                    // Closed before sending so the Realm instance is released whatever the result
                    // of the query.
                    realm.close();
                    if (res) {
                        // this is a registered white listed app send generic notify
                        sendGenericAppNotification(notification);
                    }
                }
            }
        } catch (Throwable e) {
            // Logs the notification's contents and wraps the cause with the StatusBarNotification
            // description, so the crash report shows which notification failed.
            Crashlytics.log(notification.getNotification().toString());
            Crashlytics.logException(new Exception(notification.toString(), e));
        }
    }

    /**
     * Triggered when a notification is removed from the list of active notifications.
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification notification) {
        try {
            new StringBuilder("onNotificationRemoved: ").append(notification);
            // Uses the same hash that forwardNotification used, so a removed notification finds
            // its forwarded record.
            int notificationId = hashNotification(notification);
            NotificationData record = pendingNotifications.get(notificationId);
            pendingNotifications.remove(notificationId);
            // Notifications that were never forwarded have no record and are still sent as a
            // dismissal with type NONE.
            GenericNotificationRequest.Type requestType = (record == null) ? GenericNotificationRequest.Type.NONE : record.type;
            if (requestType != null) {
                Log.info("NotificationHandler", "Sending notification removal for: " + notification);
                new BGRequestManager().dismissNotification(notificationId, requestType);
            }
        } catch (Throwable e) {
            Crashlytics.log(notification.getNotification().toString());
            Crashlytics.logException(new Exception(notification.toString(), e));
        }
    }

    /**
     * Builds the generic-app message. When the app's display label differs from the title, the
     * label is added as the last line; for example, title "Build done" from an app labelled
     * "Tasks" yields text ending in "\nTasks". If the package cannot be resolved, the raw package
     * name is used as the label.
     */
    private static void sendGenericAppNotification(final StatusBarNotification notification) {
        String title = getTitle(notification);
        String package_name = notification.getPackageName();
        try {
            PackageManager pm = Global.INSTANCE.appContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
            package_name = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
        String text = extractText(notification, false);
        if (!package_name.equals(title)) {
            text += "\n" + package_name;
        }
        forwardNotification(notification, GenericNotificationRequest.Type.GENERIC_APP, title, /* subtitle = */ null, text, dismissText, /* uri = */ null);
    }

    /**
     * Forward a notification to the watch and remember it for later dismissal.
     */
    private static void forwardNotification(final StatusBarNotification notification, GenericNotificationRequest.Type type, String title, String subtitle, String text, final String dismiss, final String deepLink) {
        // make a standardized id for the notification, so updates of the same notification map to the same id
        int uuid = hashNotification(notification);
        // The request is sent before the record is stored, and put replaces any earlier record
        // that had the same id.
        sendNotificationRequest(uuid, type, title, null, text, dismiss, null);
        pendingNotifications.put(uuid, new NotificationData(notification, type));
    }

    /**
     * Marks the notification silent when the ringer is in silent mode or do-not-disturb is not
     * off, so the watch can follow the phone's quiet state.
     */
    public static void sendNotificationRequest(int uuid, GenericNotificationRequest.Type type, String title, String subtitle, String text, String dismiss, String deepLink) {
        Log.info("NotificationHandler", "Sending notification: uuid=" + uuid + ", type=" + type + ", subject=" + subtitle);
        AudioManager am = (AudioManager) Global.INSTANCE.appContext().getSystemService(Context.AUDIO_SERVICE);
        boolean silent = (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || !isZenModeOff();
        new BGRequestManager().sendGenericNotification(uuid, type, title, subtitle, text, dismiss, deepLink, silent);
    }

    /**
     * Reads the global "zen_mode" setting, where 0 means do-not-disturb is off. Below API 21, or
     * when the setting is missing, it returns false, and the notification is then sent as silent.
     */
    private static boolean isZenModeOff() {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                return Settings.Global.getInt(Global.INSTANCE.appContext().getContentResolver(), "zen_mode") == 0;
            } catch (Settings.SettingNotFoundException e) {
                Log.error("NotificationHandler", null, e);
            }
        }

        return false;
    }

    /**
     * Linear scan of the resolved activities; an empty list returns false.
     */
    private static boolean hasActivityForPackage(List<ResolveInfo> resolves, String packageName) {
        for (ResolveInfo info : resolves) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extract text from the notification itself.
     */
    private static String extractText(StatusBarNotification notification, boolean extractBigText) {
        // Picks one body source in priority order: the summary text lines, then the big text (only
        // when extractBigText is true), then the plain text. Any sub text is then appended after a
        // blank line. For example, text "Hi" with sub text "Work" gives "Hi\n\nWork".
        StringBuilder sb = new StringBuilder();

        CharSequence[] textLines = notification.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        Object text = notification.getNotification().extras.get(Notification.EXTRA_TEXT);
        Object bigText = notification.getNotification().extras.get(Notification.EXTRA_BIG_TEXT);

        if (textLines != null && textLines.length > 0) {
            // this is a summary notification: expand it into multiple lines
            sb.append(joinTextLines(textLines));
        } else if (extractBigText && bigText != null && !TextUtils.isEmpty(bigText.toString())) {
            // use the expanded text, if requested and available
            sb.append(bigText);
            sb.append('\n');
        } else if (text != null && !TextUtils.isEmpty(text.toString())) {
            // otherwise use the plain notification text
            sb.append(text);
            sb.append('\n');
        }

        Object subText = notification.getNotification().extras.get(Notification.EXTRA_SUB_TEXT);
        if (subText != null && !TextUtils.isEmpty(subText.toString())) {
            // extract subtext, if available
            sb.append('\n');
            sb.append(subText);
        }

        return sb.toString();
    }

    /**
     * Each non-null line becomes a bullet, and null entries are skipped; for example, ["a", null,
     * "b"] becomes "* a\n* b\n".
     */
    private static String joinTextLines(CharSequence[] textLines) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence line : textLines) {
            if (line != null) {
                sb.append("* ");
                sb.append(line.toString());
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Generates a repeatable hash from a status bar object, so the same notification is mapped to the same id.
     */
    private static int hashNotification(StatusBarNotification notification) {
        int infoId = notification.getId();
        String pkg = notification.getPackageName();
        return (pkg + "-" + infoId).hashCode();
    }

    /**
     * Extract a subject for the notification.
     */
    private static String getTitle(StatusBarNotification notification) {
        Object title = notification.getNotification().extras.get(Notification.EXTRA_TITLE);
        // Returns null when the notification has no title; callers such as the phone branch check
        // for an empty title.
        return title == null ? null : title.toString();
    }

    /**
     * Handle a request to dismiss a notification.
     */
    @Subscribe
    public void onDismissNotifRequest(OnDismissNotifRequestEvent event) {
        new StringBuilder("onDismissNotifRequest: ").append(event);
        // An id that was never forwarded, or was already removed, has no record, and the request
        // is ignored.
        NotificationData record = pendingNotifications.get(event.getNotificationId());
        if (record != null) {
            // The record is not removed here. Cancelling makes the system call
            // onNotificationRemoved, which clears the entry and tells the watch.
            if (Build.VERSION.SDK_INT >= 22) {
                cancelNotification(record.key);
            } else {
                cancelNotification(record.packageName, record.tag, record.notificationId);
            }
        }
    }

    /**
     * Dismiss call requests from the band.
     */
    @Subscribe
    public void onDismissCallRequest(OnDismissCallRequestEvent request) {
        new StringBuilder("onDismissCallRequest: ").append(request);
        // Ends the current call after the watch requests it; any reflection failure is logged and
        // reported instead of being thrown.
        TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // endCall lives on the hidden ITelephony interface, reached by invoking the private
            // getITelephony method and then endCall through reflection.
            Method m = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("getITelephony");
            // Needed because getITelephony is not public; without it, invoke throws
            // IllegalAccessException.
            m.setAccessible(true);
            Object telephonyImpl = m.invoke(telephonyService);
            telephonyImpl.getClass().getMethod("endCall").invoke(telephonyImpl);
        } catch (Exception e) {
            Log.error("NotificationHandler", "OnDismissCallRequest Fail", e);
            Crashlytics.logException(e);
        }
    }

    @Subscribe
    public void onAnswerCallRequest(OnAnswerCallRequestEvent request) {}
}

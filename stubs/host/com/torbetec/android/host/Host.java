/*
 * Stand-in for the phone that hosts the app under Robolectric: starts the stand-in web server, points the app's
 * server-domain setting at it, opens activities the way the system would (following every startActivity), and plays
 * simple user steps on the screen shown. Used by the start command (Start) and by the tests.
 */
package com.torbetec.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.server.StandInServer;
import com.torbetec.android.watch.StandInWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class Host {

    public static final String LAUNCHER = "com.torbetec.android.basis.peak.activity.SplashActivity";

    /** The services that clients bind to; the system creates them on the first bind. */
    private static final String[] BOUND_SERVICES = {"com.torbetec.android.basis.peak.SyncService"};

    public final StandInServer server;
    /** The user's watch, switched on and advertising, not yet paired. */
    public final StandInWatch watch;
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The sync requests already run, by account and authority. */
    private final Map<String, Integer> syncsRun = new HashMap<>();
    /** Phone notifications other apps posted (post step) that the listener service has not been told are gone. */
    private final List<android.service.notification.StatusBarNotification> posted = new ArrayList<>();
    private int postedCount;
    /** Activities started for a result, with the activity that waits for it. */
    private final Map<Activity, Activity> resultTo = new HashMap<>();

    public Host() throws Exception {
        // Robolectric's clock starts near 1970; the phone's clock shows today, as the server's data does.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Mixpanel 4.6.4 masks the app's ApplicationInfo.flags in place (flags &= FLAG_DEBUGGABLE); on a phone that
        // object is the process's own copy, here it is the package manager's, so the package must be marked
        // installed again for its activities to resolve.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_HAS_CODE;
        // The phone's shared storage (Pictures, Documents, ...) is mounted, as on a phone; Robolectric's is "removed".
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Each phone runs its AsyncTasks one at a time on a thread of its own, so work that outlives one run (a watch
        // scan of the pairing screen) doesn't hold up the next one's.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }));
        // The phone's cameras (ShadowPhoneCamera): one at the back and one at the front.
        for (int facing = 0; facing < 2; facing++) {
            android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
            camera.facing = facing;
            camera.orientation = facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, camera);
        }
        server = StandInServer.start();
        // -Dwatch.name=... names the watch that the phone finds (it advertises and reports that name).
        watch = StandInWatch.start(System.getProperty("watch.name", StandInWatch.DEFAULT_NAME), StandInWatch.DEFAULT_ADDRESS, false);
        Global.INSTANCE.persistent.setServerDomain("127.0.0.1:" + server.port());
        for (String name : BOUND_SERVICES) {
            Intent intent = new Intent().setClassName(app(), name);
            shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), service(name).onBind(intent));
        }
    }

    /** The running instance of a service of the app, created as the system would on its first start or bind. */
    @SuppressWarnings("unchecked")
    public Service service(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            services.put(className, controller);
        }
        return controller.get();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens an activity by class name, as the launcher would, then follows the screens it starts. */
    public Activity launch(String className) throws Exception {
        return open(new Intent().setClassName(app(), className));
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        shown.add(Robolectric.buildActivity(type, intent).setup());
        return follow();
    }

    /** Lets queued work run, then opens every activity that was started meanwhile. */
    public Activity follow() throws Exception {
        settle(400);
        runRequestedSyncs();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            service(next.getComponent().getClassName());
            services.get(next.getComponent().getClassName()).withIntent(next).startCommand(0, services.size());
            settle(200);
        }
        // An activity started for a result hands it, once finished, to the activity that started it.
        for (Map.Entry<Activity, Activity> started : new ArrayList<>(resultTo.entrySet())) {
            if (started.getKey().isFinishing()) {
                resultTo.remove(started.getKey());
                shadowOf(started.getValue()).receiveResult(started.getKey().getIntent(),
                        shadowOf(started.getKey()).getResultCode(), shadowOf(started.getKey()).getResultIntent());
                settle(200);
            }
        }
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app().getPackageName())) {
                System.out.println("Started outside the app: " + next);
                continue;
            }
            Activity caller = shown.isEmpty() ? null : current();
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                    caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
            boolean waited = forResult != null && forResult.intent.filterEquals(next);
            if (waited) {
                shadowOf(caller).getNextStartedActivityForResult();
            }
            int index = shown.size();
            open(next);
            if (waited) {
                resultTo.put(shown.get(index).get(), caller);
            }
        }
        return current();
    }

    /** The activity on top: the last one opened that is not finishing. */
    public Activity current() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity activity = shown.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return shown.get(shown.size() - 1).get();
    }

    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // The phone's clock moves on with the real one, so delayed work (timeouts, scans) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown on top of the activity, if any. */
    public Dialog dialog() {
        // The latest dialog still shown on this activity (a picker opened from a dialog and closed leaves the dialog
        // below it on top; a hidden dialog is not shown). A finished activity's dialogs go with its window, and an
        // activity's dialogs are hidden under the activities above it.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            android.content.Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && dialog.getWindow().getDecorView().isShown() && (!(owner instanceof Activity) || owner == current())) {
                return dialog;
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /**
     * Finds a view by id name, or else a shown view whose text is exactly the given text; "A/B" is the view B inside
     * the view A (for ids that repeat on a screen).
     */
    public View find(String name) {
        if (name.contains("/")) {
            View outer = find(name.substring(0, name.indexOf('/')));
            String inner = name.substring(name.indexOf('/') + 1);
            View view = outer.findViewById(app().getResources().getIdentifier(inner, "id", app().getPackageName()));
            view = view != null ? view : findText(outer, inner);
            if (view == null) {
                throw new IllegalArgumentException("No view '" + name + "' on " + current().getClass().getSimpleName());
            }
            return view;
        }
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        View view = id != 0 ? root().findViewById(id) : null;
        if (view == null && id != 0) {
            view = current().getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            view = findText(root(), name);
        }
        if (view == null) {
            throw new IllegalArgumentException("No view '" + name + "' on " + current().getClass().getSimpleName());
        }
        return view;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays one step: click:V, type:V=text, item:V=position, menu:V (or menu:number), back, wait:ms, open:Class (V = id name or
     * text);
     * push:type=json body (a GCM push), notifications (prints those shown), notification:title or id (taps one),
     * longclick:V, swipe:V=left|right|up|down (a quick drag from V),
     * alarm:action (fires the scheduled alarms whose intent action, or receiver class, ends so), page (the WebViews shown finish loading
     * their pages), date:yyyy-MM-dd or date:HH:mm (sets the date or time picker dialog shown), account:e-mail (adds a device account),
     * drawer (opens the navigation drawer), rotate:land or port (turns the phone),
     * time:seconds (the phone's clock runs on at once), install:package=label (another app is installed), post:package=title|text (another app posts a
     * phone notification; the system hands it to the app's listener service, notification access granted),
     * watch:dismiss|answer|decline|subscribe|play|pause|next|previous|volume_up|volume_down (the user acts on the
     * watch: on its latest notification shown, or on the media player), broadcast:action?key=value&... (another app
     * sends a broadcast, e.g. a music player's state or the phone ringing; true/false values are booleans),
     * allow (taps "allow" on the permission request shown), location:lat,lon (the phone has a location fix),
     * pref:name=value (sets one of the app's settings, as a developer would, e.g. pref:developer_mode_enabled=true),
     * document:name (saves or opens the file on the documents screen the app opened).
     */
    public Activity step(String step) throws Exception {
        System.out.println("Step: " + step);
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "click":
                View view = find(arg);
                if (!view.isShown()) {
                    // As on a phone, a view that is not shown (or sits in a hidden row) can't be tapped.
                    throw new IllegalStateException("View '" + arg + "' is not shown on " + current().getClass().getSimpleName());
                }
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                break;
            case "type":
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "item":
                View listView = find(arg.substring(0, arg.indexOf('=')));
                // A list in a wrapper (a sticky-headers list) is the AdapterView inside it.
                while (!(listView instanceof AdapterView) && listView instanceof ViewGroup) {
                    listView = ((ViewGroup) listView).getChildAt(0);
                }
                AdapterView<?> list = (AdapterView<?>) listView;
                int position = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
                break;
            case "menu":
                // V may also be the number of an item that the code adds with Menu.add(group, id, ...).
                shadowOf(current()).clickMenuItem(arg.matches("\\d+") ? Integer.parseInt(arg)
                        : app().getResources().getIdentifier(arg, "id", app().getPackageName()));
                break;
            case "back":
                if (dialog() != null) {
                    dialog().dismiss();
                } else {
                    current().onBackPressed();
                }
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "open":
                return launch(arg);
            case "longclick":
                // A long press on V; on a view inside a list row it is a long press on the row, as the list takes it.
                View pressed = find(arg), row = pressed;
                while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                (row.getParent() instanceof AdapterView ? row : pressed).performLongClick();
                break;
            case "swipe":
                // A quick finger drag from the middle of V over 60% of the window, to the left, right, up or down.
                View swiped = find(arg.substring(0, arg.indexOf('=')));
                String to = arg.substring(arg.indexOf('=') + 1);
                View window = swiped.getRootView();
                int[] at = new int[2];
                swiped.getLocationInWindow(at);
                float x = at[0] + swiped.getWidth() / 2f, y = at[1] + swiped.getHeight() / 2f;
                float dx = to.equals("left") ? -0.6f * window.getWidth() : to.equals("right") ? 0.6f * window.getWidth() : 0;
                float dy = to.equals("up") ? -0.6f * window.getHeight() : to.equals("down") ? 0.6f * window.getHeight() : 0;
                long down = SystemClock.uptimeMillis();
                for (int i = 0; i <= 11; i++) {
                    float f = Math.min(i, 10) / 10f;
                    int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP
                            : android.view.MotionEvent.ACTION_MOVE;
                    android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + 5 * i, action, x + f * dx, y + f * dy, 0);
                    window.dispatchTouchEvent(event);
                    event.recycle();
                }
                break;
            case "account":
                // An account the phone's owner has on the device (as a Google account), offered by AccountManager.
                android.accounts.AccountManager.get(app()).addAccountExplicitly(new android.accounts.Account(arg, "com.google"), null, null);
                break;
            case "push":
                // A push message through the Play services stand-in, with the extras GCMMessage reads; then waits for
                // the IntentServices (GCMIntentService, and what it starts) to finish their work.
                android.os.Bundle push = new android.os.Bundle();
                push.putString("com.torbetec.android.basis.gcm.version", "1");
                push.putString("com.torbetec.android.basis.gcm.message_type", arg.substring(0, arg.indexOf('=')));
                push.putString("com.torbetec.android.basis.gcm.message_body", arg.substring(arg.indexOf('=') + 1));
                com.google.android.gms.gcm.GoogleCloudMessaging.deliver(app(), push);
                do {
                    follow();
                    for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
                        if (looper.getThread().getName().startsWith("IntentService[")) {
                            shadowOf(looper).idle();
                        }
                    }
                } while (shadowOf(app()).peekNextStartedService() != null);
                break;
            case "alarm":
                // Fires the app's scheduled alarms whose intent action ends with the text, as the alarm clock would.
                for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                        : shadowOf(app().getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
                    String action = shadowOf(alarm.operation).getSavedIntent().getAction();
                    android.content.ComponentName receiver = shadowOf(alarm.operation).getSavedIntent().getComponent();
                    if (action != null && action.endsWith(arg) || receiver != null && receiver.getClassName().endsWith(arg)) {
                        alarm.operation.send();
                    }
                }
                break;
            case "page":
                // Robolectric's WebView loads nothing: each WebView shown (dialog too) reports its last page loaded to its client.
                List<View> pending = new ArrayList<>(java.util.Collections.singletonList(current().getWindow().getDecorView()));
                if (dialog() != null) {
                    pending.add(dialog().getWindow().getDecorView());
                }
                while (!pending.isEmpty()) {
                    View shownView = pending.remove(0);
                    android.webkit.WebView web = shownView instanceof android.webkit.WebView ? (android.webkit.WebView) shownView : null;
                    if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
                        web.getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
                    }
                    for (int i = 0; shownView instanceof ViewGroup && i < ((ViewGroup) shownView).getChildCount(); i++) {
                        pending.add(((ViewGroup) shownView).getChildAt(i));
                    }
                }
                break;
            case "drawer":
                // Opens the screen's navigation drawer, as a swipe from the left edge that has come to rest would.
                ((android.support.v4.widget.DrawerLayout) find(arg.isEmpty() ? "drawer_layout" : arg))
                        .openDrawer(android.view.Gravity.START, false);
                break;
            case "date":
                if (dialog() instanceof android.app.TimePickerDialog) {
                    // date:HH:mm sets the time picker dialog shown.
                    ((android.app.TimePickerDialog) dialog()).updateTime(Integer.parseInt(arg.split(":")[0]), Integer.parseInt(arg.split(":")[1]));
                    break;
                }
                String[] ymd = arg.split("-");
                ((android.app.DatePickerDialog) dialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                        Integer.parseInt(ymd[2]));
                break;
            case "time":
                // The phone's clock runs through the seconds at once, as if the user waited (e.g. a pairing scan).
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "install":
                android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
                installed.packageName = arg.substring(0, arg.indexOf('='));
                installed.applicationInfo = new ApplicationInfo();
                installed.applicationInfo.packageName = installed.packageName;
                installed.applicationInfo.nonLocalizedLabel = arg.substring(arg.indexOf('=') + 1);
                installed.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
                shadowOf(app().getPackageManager()).installPackage(installed);
                break;
            case "post":
                // As the system does for a notification listener with access granted: the notification becomes one of
                // the listener's active ones and is handed to onNotificationPosted.
                android.provider.Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                        app().getPackageName() + "/com.torbetec.android.basis.peak.service.NotificationHandlerService");
                android.service.notification.NotificationListenerService listener = (android.service.notification.NotificationListenerService)
                        service("com.torbetec.android.basis.peak.service.NotificationHandlerService");
                String[] content = arg.substring(arg.indexOf('=') + 1).split("\\|");
                String key = shadowOf(listener).addActiveNotification(arg.substring(0, arg.indexOf('=')), ++postedCount,
                        new android.app.Notification.Builder(app(), "default").setSmallIcon(android.R.drawable.sym_def_app_icon)
                                .setContentTitle(content[0]).setContentText(content.length > 1 ? content[1] : null).build());
                for (android.service.notification.StatusBarNotification active : listener.getActiveNotifications()) {
                    if (active.getKey().equals(key)) {
                        posted.add(active);
                        listener.onNotificationPosted(active);
                    }
                }
                break;
            case "watch":
                List<StandInWatch.WatchNotification> onWatch = StandInWatch.get().getShownNotifications();
                int last = onWatch.isEmpty() ? 0 : onWatch.get(onWatch.size() - 1).id;
                if (arg.equals("dismiss")) {
                    StandInWatch.get().dismissNotification(last);
                } else if (arg.equals("answer")) {
                    StandInWatch.get().answerCall(last);
                } else if (arg.equals("decline")) {
                    StandInWatch.get().dismissCall(last);
                } else if (arg.equals("subscribe")) {
                    StandInWatch.get().subscribeMedia(1);
                } else {
                    StandInWatch.get().sendMediaCommand(StandInWatch.class.getField("MEDIA_" + arg.toUpperCase()).getInt(null));
                }
                settle(1000);
                // Notifications the listener cancelled are gone from the phone; the system tells the listener so.
                android.service.notification.NotificationListenerService notificationListener = (android.service.notification.NotificationListenerService)
                        service("com.torbetec.android.basis.peak.service.NotificationHandlerService");
                List<String> activeKeys = new ArrayList<>();
                for (android.service.notification.StatusBarNotification active : notificationListener.getActiveNotifications()) {
                    activeKeys.add(active.getKey());
                }
                for (android.service.notification.StatusBarNotification gone : new ArrayList<>(posted)) {
                    if (!activeKeys.contains(gone.getKey())) {
                        posted.remove(gone);
                        notificationListener.onNotificationRemoved(gone);
                    }
                }
                break;
            case "broadcast":
                Intent broadcast = new Intent(arg.contains("?") ? arg.substring(0, arg.indexOf('?')) : arg);
                for (String pair : arg.contains("?") ? arg.substring(arg.indexOf('?') + 1).split("&") : new String[0]) {
                    String value = pair.substring(pair.indexOf('=') + 1);
                    if (value.equals("true") || value.equals("false")) {
                        broadcast.putExtra(pair.substring(0, pair.indexOf('=')), Boolean.parseBoolean(value));
                    } else {
                        broadcast.putExtra(pair.substring(0, pair.indexOf('=')), value);
                    }
                }
                app().sendBroadcast(broadcast);
                break;
            case "rotate":
                org.robolectric.RuntimeEnvironment.setQualifiers("+" + arg);
                break;
            case "allow":
                // The user taps "allow" on the system's permission request shown over the screen: the permissions are
                // granted, and the activity, paused under the request, gets the result and resumes.
                // An activity that asked and closed at once (the photo gallery) leaves its request shown.
                Activity asking = current();
                for (int i = shown.size() - 1; i >= 0 && shadowOf(asking).getLastRequestedPermission() == null; i--) {
                    asking = shown.get(i).get();
                }
                org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
                shadowOf(app()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                for (ActivityController<? extends Activity> under : shown) {
                    if (under.get() == asking && !asking.isFinishing()) {
                        under.pause();
                        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                        under.resume();
                    }
                }
                break;
            case "location":
                // The phone's location source has a fix, latitude,longitude, for the apps that asked for updates.
                android.location.Location fix = new android.location.Location("fused");
                fix.setLatitude(Double.parseDouble(arg.substring(0, arg.indexOf(','))));
                fix.setLongitude(Double.parseDouble(arg.substring(arg.indexOf(',') + 1)));
                fix.setTime(System.currentTimeMillis());
                com.google.android.gms.location.LocationServices.pushLocation(fix);
                break;
            case "document":
                // The user saves (or opens) the file named on the system's documents screen that the app opened for
                // a result; the file is in the phone's Documents folder.
                Activity picking = current();
                java.io.File document = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOCUMENTS), arg);
                document.getParentFile().mkdirs();
                shadowOf(picking).receiveResult(shadowOf(picking).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().setData(android.net.Uri.fromFile(document)));
                break;
            case "notifications":
                for (android.service.notification.StatusBarNotification shown : notifications()) {
                    android.os.Bundle extras = shown.getNotification().extras;
                    System.out.println("Notification " + shown.getId() + ": " + extras.getCharSequence("android.title")
                            + " | " + extras.getCharSequence("android.text") + (extras.containsKey("android.textLines")
                            ? " | " + java.util.Arrays.toString(extras.getCharSequenceArray("android.textLines")) : ""));
                }
                break;
            case "notification":
                // Taps a shown notification (by its id or title): fires its content intent, cancels it if auto-cancel.
                android.service.notification.StatusBarNotification tapped = null;
                for (android.service.notification.StatusBarNotification shown : notifications()) {
                    if (arg.equals(String.valueOf(shown.getId()))
                            || arg.equals(String.valueOf(shown.getNotification().extras.getCharSequence("android.title")))) {
                        tapped = shown;
                    }
                }
                if (tapped == null) {
                    throw new IllegalArgumentException("No notification '" + arg + "'");
                }
                tapped.getNotification().contentIntent.send();
                if ((tapped.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                    app().getSystemService(android.app.NotificationManager.class).cancel(tapped.getId());
                }
                break;
            case "pref":
                // One of the app's settings (its default preferences; true/false are booleans), set as a developer would.
                String setting = arg.substring(0, arg.indexOf('=')), settingValue = arg.substring(arg.indexOf('=') + 1);
                android.content.SharedPreferences.Editor settings = android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit();
                (settingValue.matches("true|false") ? settings.putBoolean(setting, Boolean.parseBoolean(settingValue))
                        : settings.putString(setting, settingValue)).commit();
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
        return follow();
    }

    /**
     * Runs the syncs the app asked for with ContentResolver.requestSync, as the system's sync manager would: for each
     * sync adapter service of the app (intent android.content.SyncAdapter, its meta-data naming the authority and the
     * account type), a new request for a syncable account runs when it is manual or when auto-sync is on (the master
     * switch and the account's); the service is bound and its adapter runs the sync, which the host waits for.
     */
    private void runRequestedSyncs() throws Exception {
        String ns = "http://schemas.android.com/apk/res/android";
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app().getPackageName());
        for (android.content.pm.ResolveInfo info : app().getPackageManager().queryIntentServices(intent,
                android.content.pm.PackageManager.GET_META_DATA)) {
            android.content.res.XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app().getPackageManager(), intent.getAction());
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
            }
            String authority = xml.getAttributeValue(ns, "contentAuthority");
            for (android.accounts.Account account : android.accounts.AccountManager.get(app())
                    .getAccountsByType(xml.getAttributeValue(ns, "accountType"))) {
                org.robolectric.shadows.ShadowContentResolver.Status status =
                        org.robolectric.shadows.ShadowContentResolver.getStatus(account, authority, true);
                Integer run = syncsRun.put(account + authority, status.syncRequests);
                boolean manual = status.syncExtras != null && status.syncExtras.getBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL);
                if (status.syncRequests == (run == null ? 0 : run) || status.state <= 0 || !manual
                        && !(android.content.ContentResolver.getMasterSyncAutomatically()
                        && android.content.ContentResolver.getSyncAutomatically(account, authority))) {
                    continue;
                }
                Intent bind = new Intent(intent.getAction()).setClassName(app(), info.serviceInfo.name);
                java.util.concurrent.CountDownLatch finished = new java.util.concurrent.CountDownLatch(1);
                android.content.ISyncAdapter adapter = android.content.ISyncAdapter.Stub.asInterface(service(info.serviceInfo.name).onBind(bind));
                android.content.ISyncContext context = new android.content.ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(android.content.SyncResult result) {
                        System.out.println("Sync " + authority + " for " + account.name + ": " + result);
                        finished.countDown();
                    }
                };
                android.os.Bundle extras = status.syncExtras;
                // The adapter takes the call only from the system (uid 1000), on a binder thread.
                new Thread(() -> {
                    org.robolectric.shadows.ShadowBinder.setCallingIdentityForCurrentThread(org.robolectric.shadows.ShadowBinder
                            .CallingIdentity.newBuilder().setUid(android.os.Process.SYSTEM_UID).build());
                    try {
                        adapter.startSync(context, authority, account, extras);
                    } catch (android.os.RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }, "binder").start();
                for (int i = 0; i < 600 && finished.getCount() > 0; i++) {
                    settle(50);
                }
            }
        }
    }

    /** The notifications the app has posted and not cancelled. */
    public android.service.notification.StatusBarNotification[] notifications() {
        return shadowOf(app().getSystemService(android.app.NotificationManager.class)).getActiveNotifications();
    }

    /** Every text shown on the screen (dialog first), one entry a view. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), texts);
        }
        collect(current().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void close() {
        StandInWatch.stopCurrent();
        server.stop();
    }

    /** Plays the steps, separated by ";" (empty ones skipped). */
    public Activity play(String steps) throws Exception {
        return play(steps, step -> true);
    }

    /** Plays the steps, separated by ";" (empty ones skipped), after each one awaiting done, given the step played. */
    public Activity play(String steps, Predicate<String> done) throws Exception {
        for (String step : steps.trim().split("\\s*;\\s*")) {
            if (!step.isEmpty()) {
                step(step);
                await(() -> done.test(step));
            }
        }
        return current();
    }

    /** As await(seconds, done), for at most a minute. */
    public boolean await(BooleanSupplier done) throws Exception {
        return await(60, done);
    }

    /**
     * Lets the app's background work run, the phone's clock moving on with the real one, and follows the screens it
     * starts, until the condition holds or the seconds are over; tells whether it holds.
     */
    public boolean await(int seconds, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle(100);
            follow();
        }
        return done.getAsBoolean();
    }

    /** The text of a view found as find(name) finds it. */
    public String text(String name) {
        return ((TextView) find(name)).getText().toString();
    }

    /**
     * Opens the activity, the launcher (whose welcome screen leads to the login screen) or the login screen, and logs
     * the seeded user in.
     */
    public Activity logIn(String activity) throws Exception {
        launch(activity);
        return play((activity.equals(LAUNCHER) ? "click:get_started_login_view;" : "") + "type:login_email_edit="
                + StandInServer.DEMO_EMAIL + ";type:login_password_edit=" + StandInServer.DEMO_PASSWORD + ";click:Log in");
    }

    /**
     * For a test's @Before: each test's phone is new; the BLE stack's singleton outlives a test, so it forgets the
     * watch it had once an earlier scan is over, and the support library's LocalBroadcastManager, a singleton bound to
     * the first test's application, starts afresh.
     */
    public static void forgetEarlierWatch() throws Exception {
        com.torbetec.android.ble.gatt.GattClient gatt = com.torbetec.android.ble.gatt.Global.INSTANCE.gatt;
        for (int i = 0; i < 60 && (gatt.getState() == 3 || gatt.getState() == 4); i++) {
            settle(250);
        }
        gatt.forgetDevice();
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * For a test's @After: the sync service (and its connection watchdog) goes with the test's phone, or it would act
     * in the next test.
     */
    public static void stopSyncService() {
        if (Global.INSTANCE.mSyncService != null) {
            Global.INSTANCE.mSyncService.onDestroy();
            Global.INSTANCE.mSyncService = null;
        }
    }
}

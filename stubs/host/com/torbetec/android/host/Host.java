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

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Host {

    public static final String LAUNCHER = "com.torbetec.android.basis.peak.activity.SplashActivity";

    /** The services that clients bind to; the system creates them on the first bind. */
    private static final String[] BOUND_SERVICES = {"com.torbetec.android.basis.peak.SyncService"};

    public final StandInServer server;
    /** The user's watch, switched on and advertising, not yet paired. */
    public final StandInWatch watch;
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() throws Exception {
        // Robolectric's clock starts near 1970; the phone's clock shows today, as the server's data does.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Mixpanel 4.6.4 masks the app's ApplicationInfo.flags in place (flags &= FLAG_DEBUGGABLE); on a phone that
        // object is the process's own copy, here it is the package manager's, so the package must be marked
        // installed again for its activities to resolve.
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_HAS_CODE;
        server = StandInServer.start();
        watch = StandInWatch.start();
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
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            service(next.getComponent().getClassName());
            services.get(next.getComponent().getClassName()).withIntent(next).startCommand(0, services.size());
            settle(200);
        }
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app().getPackageName())) {
                System.out.println("Started outside the app: " + next);
                continue;
            }
            open(next);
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** Finds a view by id name, or else a shown view whose text is exactly the given text. */
    public View find(String name) {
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
     * Plays one step: click:V, type:V=text, item:V=position, menu:V, back, wait:ms, open:Class (V = id name or text);
     * push:type=json body (a GCM push), notifications (prints those shown), notification:title or id (taps one).
     */
    public Activity step(String step) throws Exception {
        System.out.println("Step: " + step);
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "click":
                View view = find(arg);
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                break;
            case "type":
                ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(arg.substring(0, arg.indexOf('=')));
                int position = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
                list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
                break;
            case "menu":
                shadowOf(current()).clickMenuItem(app().getResources().getIdentifier(arg, "id", app().getPackageName()));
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
            case "push":
                // A push message through the Play services stand-in, with the extras GCMMessage reads; then waits for
                // the IntentServices (GCMIntentService, and what it starts) to finish their work.
                android.os.Bundle push = new android.os.Bundle();
                push.putString("com.torbetec.android.basis.gcm.version", "1");
                push.putString("com.torbetec.android.basis.gcm.message_type", arg.substring(0, arg.indexOf('=')));
                push.putString("com.torbetec.android.basis.gcm.message_body", arg.substring(arg.indexOf('=') + 1));
                com.google.android.gms.gcm.GoogleCloudMessaging.deliver(app(), push);
                follow();
                for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
                    if (looper.getThread().getName().startsWith("IntentService[")) {
                        shadowOf(looper).idle();
                    }
                }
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
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
        return follow();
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
}

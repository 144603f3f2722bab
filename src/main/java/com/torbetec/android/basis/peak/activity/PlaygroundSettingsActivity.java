/*
 * Hosts the settings screen for optional watch "playground" features. onCreate gives each feature
 * row a title, subtitle and switch, and switch changes are written through PlaygroundManager;
 * onResume then reloads every switch from the manager's stored values. Tapping a row's text, or
 * the header, opens PlaygroundDetailActivity through startDetailActivity, with a shared-element
 * transition on API 21 and later. Watch connect and disconnect events for the current device
 * re-run updateMediaControlState on the UI thread, so the media control switch follows the
 * connection and firmware. When data management is enabled, import and export go through system
 * document pickers with request codes 0 and 1, answered in onActivityResult, and delete asks for
 * confirmation first.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.SwitchCompat;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.manager.MediaControlManager;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.EmailUtil;
import com.torbetec.android.basis.peak.util.PermissionsUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.events.WatchConnectEvent;
import com.torbetec.android.ble.events.WatchDisconnectEvent;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;

import javax.inject.Inject;

public class PlaygroundSettingsActivity extends BasisActivity implements View.OnClickListener {

    /**
     * Writes the media control choice to both PlaygroundManager (with this activity as context)
     * and MediaControlManager so the two stay in step; called by the media control switch and by
     * updateMediaControlState when the watch firmware is too old.
     */
    public final void setMediaControlEnabled(boolean isEnabled) {
        playgroundManager.setMediaControlEnabled(PlaygroundSettingsActivity.this, isEnabled);
        mediaControlManager.setMediaControlEnabled(isEnabled);
    }

    @Override
    public void onClick(View v) {
        // The header opens the detail screen with this screen's own title and subtitle views as
        // shared elements and no icon (0).
        startDetailActivity(playgroundTitle, playgroundSubTitle, 0, R.string.playground_welcome, R.string.playground);
    }

    @Subscribe
    public void onWatchConnectEvent(WatchConnectEvent event) {
        // Only events for a connected watch matter. Connect passes true, so the firmware is
        // checked again, while disconnect passes false, which always disables the switch.
        if (event.isConnected()) {
            final PlaygroundSettingsActivity self = this;
            // The event may be delivered off the main thread, so the switch update is posted with
            // runOnUiThread, which runs it directly when already on the UI thread.
            self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.updateMediaControlState(true);
                }
            });
        }
    }

    @Subscribe
    public void onWatchDisconnectEvent(WatchDisconnectEvent event) {
        if (!event.isConnected()) {
            final PlaygroundSettingsActivity self = this;
            self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.updateMediaControlState(false);
                }
            });
        }
    }


    @InjectView(R.id.playground_header) View playgroundHeader;
    @InjectView(R.id.playground_title) TextView playgroundTitle;
    @InjectView(R.id.playground_sub_title) TextView playgroundSubTitle;
    /**
     * Each feature row view contains the child views playground_text, title, sub_title and
     * feature_switch that onCreate looks up by id.
     */
    @InjectView(R.id.selfie_item) View selfieItem;
    @InjectView(R.id.distance_item) View distanceItem;
    @InjectView(R.id.media_control_item) View mediaControlItem;
    @InjectView(R.id.manual_workout_item) View manualWorkoutItem;
    @InjectView(R.id.instant_message_notification_item) View instantMessageNotificationItem;
    @InjectView(R.id.other_notification_item) View otherNotificationItem;
    /**
     * Shown or hidden together with dataManagementSeparator in onCreate, according to the
     * persistent data management flag.
     */
    @InjectView(R.id.data_management_item) View dataManagementSection;
    @InjectView(R.id.data_management_separator) View dataManagementSeparator;

    @InjectView(R.id.import_button) ImageButton importButton;
    @InjectView(R.id.delete_button) ImageButton deleteButton;
    @InjectView(R.id.export_button) ImageButton exportButton;

    /**
     * Supplied from the application's object graph in onCreate and used by every switch listener,
     * so they must be set before any toggle reaches a listener.
     */
    @Inject PlaygroundManager playgroundManager;
    @Inject WatchManager watchManager;
    @Inject Bus bus;
    @Inject MediaControlManager mediaControlManager;

    /**
     * Log tag taken from the class's simple name, used when logging the picked document URI.
     */
    private static final String TAG = PlaygroundSettingsActivity.class.getSimpleName();

    /**
     * The switch stays enabled only when animate is true, a watch is connected and its firmware is
     * at least mediaControlMinVersion. Connected with older firmware disables the
     * switch and also stores media control as off in both managers; not connected, or animate
     * false, only disables the switch and leaves the stored setting alone.
     */
    private void updateMediaControlState(boolean animate) {
        if (animate && BGDeviceManager.isConnected()) {
            // Media control needs a minimum watch firmware version
            if (watchManager.getFirmwareVersion() >= WatchManager.mediaControlMinVersion) {
                mediaControlSwitch.setEnabled(true);
                return;
            }
            mediaControlSwitch.setEnabled(false);
            setMediaControlEnabled(false);
            return;
        }
        mediaControlSwitch.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window transition APIs exist only from API 21. The same inflated transition is used for
        // both entering and leaving, and older devices skip it, just as startDetailActivity starts
        // without animation there.
        if (Build.VERSION.SDK_INT >= 21) {
            // Hook Shared Transitions Here
            Window w = getWindow();
            Transition transition = TransitionInflater.from(PlaygroundSettingsActivity.this).inflateTransition(R.transition.playground_detail_transition);
            w.setSharedElementEnterTransition(transition);
            w.setSharedElementExitTransition(transition);
        }

        // The layout must be set before the view fields and findViewById lookups below are used,
        // and the object graph injection supplies the managers and bus the listeners call.
        setContentView(R.layout.activity_playground_settings);
        ((BasisApplication) getApplication()).getObjectGraph().inject(this);
        ButterKnife.inject(this);

        showMessage(R.string.title_activity_playground_settings);
        playgroundHeader.setOnClickListener(this);

        // Gives the anonymous listeners a named reference to the activity, used as context for
        // permissions, dialogs, intents and manager calls.
        final PlaygroundSettingsActivity self = this;

        // Selfie Triggered Photo
        selfieItem.findViewById(R.id.playground_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDetailActivity(v.findViewById(R.id.title), v.findViewById(R.id.sub_title), 0, R.string.selfie_title, R.string.selfie_sub_title);
            }
        });

        // The title and subTitle locals are reused for each feature row in turn.
        TextView title = (TextView) selfieItem.findViewById(R.id.title);
        title.setText(getText(R.string.selfie_title));
        TextView subTitle = (TextView) selfieItem.findViewById(R.id.sub_title);
        subTitle.setText(getString(R.string.selfie_sub_title));
        // Switch references are kept in fields because onResume sets their checked state from
        // stored values each time the screen returns.
        selfieSwitch = (SwitchCompat) selfieItem.findViewById(R.id.feature_switch);
        selfieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without camera permission the toggle is not stored; the permission group is
                // requested with request code 1004 instead, and the switch keeps its new position
                // until onResume resets it.
                if (!PermissionsUtil.hasPermission(self, PermissionsUtil.cameraPermissions)) {
                    PermissionsUtil.requestPermissionGroup(self, 1004);
                } else {
                    playgroundManager.setPhotoFinishEnabled(isChecked);
                }
            }
        });

        // Distance Tracking
        distanceItem.findViewById(R.id.playground_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDetailActivity(v.findViewById(R.id.title), v.findViewById(R.id.sub_title), 0, R.string.distance_title, R.string.distance_sub_title);
            }
        });
        title = (TextView) distanceItem.findViewById(R.id.title);
        title.setText(getText(R.string.distance_title));
        subTitle = (TextView) distanceItem.findViewById(R.id.sub_title);
        subTitle.setText(getString(R.string.distance_sub_title));
        distanceSwitch = (SwitchCompat) distanceItem.findViewById(R.id.feature_switch);
        distanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning distance on requires Google Fit to be enabled in persistent settings;
                // otherwise an explanatory dialog is shown and the switch is forced back off.
                if (isChecked && !Global.INSTANCE.persistent.isGoogleFitEnabled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setTitle(self.getResources().getString(R.string.google_fit_required))
                            .setMessage(self.getString(R.string.enable_google_fit_for_distance))
                            .setPositiveButton(self.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                    .setCancelable(true);
                    final AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // setChecked(false) re-enters this listener with isChecked false, which takes
                    // the else branch and stores false; the next line then stores false once more.
                    distanceSwitch.setChecked(false);
                    playgroundManager.setDistanceTrackingEnabled(self, false);
                } else {
                    playgroundManager.setDistanceTrackingEnabled(self, isChecked);
                }
            }
        });

        instantMessageNotificationItem.findViewById(R.id.playground_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDetailActivity(v.findViewById(R.id.title), v.findViewById(R.id.sub_title), 0, R.string.instant_message_notification_title, R.string.instant_message_notification_sub_title);
            }
        });
        title = (TextView) instantMessageNotificationItem.findViewById(R.id.title);
        title.setText(getText(R.string.instant_message_notification_title));
        subTitle = (TextView) instantMessageNotificationItem.findViewById(R.id.sub_title);
        subTitle.setText(getString(R.string.instant_message_notification_sub_title));
        instantMessageSwitch = (SwitchCompat) instantMessageNotificationItem.findViewById(R.id.feature_switch);
        instantMessageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playgroundManager.setInstantMessageEnabled(self, isChecked);
            }
        });

        // Media Control
        mediaControlItem.findViewById(R.id.playground_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDetailActivity(v.findViewById(R.id.title), v.findViewById(R.id.sub_title), 0, R.string.media_control_title, R.string.media_control_sub_title);
            }
        });
        title = (TextView) mediaControlItem.findViewById(R.id.title);
        title.setText(getText(R.string.media_control_title));
        subTitle = (TextView) mediaControlItem.findViewById(R.id.sub_title);
        subTitle.setText(getString(R.string.media_control_sub_title));
        mediaControlSwitch = (SwitchCompat) mediaControlItem.findViewById(R.id.feature_switch);
        mediaControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMediaControlEnabled(isChecked);
            }
        });

        // Runs after the listener is attached. If the firmware check turns media control off, that
        // is stored, and the following onResume then shows the switch unchecked.
        updateMediaControlState(true);

        // Manual Workout takeover
        manualWorkoutItem.findViewById(R.id.playground_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDetailActivity(v.findViewById(R.id.title), v.findViewById(R.id.sub_title), 0, R.string.manual_workout_title, R.string.manual_workout_sub_title);
            }
        });
        title = (TextView) manualWorkoutItem.findViewById(R.id.title);
        title.setText(getText(R.string.manual_workout_title));
        subTitle = (TextView) manualWorkoutItem.findViewById(R.id.sub_title);
        subTitle.setText(getString(R.string.manual_workout_sub_title));
        manualWorkoutSwitch = (SwitchCompat) manualWorkoutItem.findViewById(R.id.feature_switch);
        manualWorkoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playgroundManager.setManualWorkoutEnabled(self, isChecked);
            }
        });

        otherNotificationItem.findViewById(R.id.playground_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDetailActivity(v.findViewById(R.id.title), v.findViewById(R.id.sub_title), 0, R.string.other_notification_title, R.string.other_notification_sub_title);
            }
        });
        title = (TextView) otherNotificationItem.findViewById(R.id.title);
        title.setText(getText(R.string.other_notification_title));
        subTitle = (TextView) otherNotificationItem.findViewById(R.id.sub_title);
        subTitle.setText(getString(R.string.other_notification_sub_title));
        otherNotificationSwitch = (SwitchCompat) otherNotificationItem.findViewById(R.id.feature_switch);
        otherNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The old value is read before writing so that AppWhitelistActivity opens only on
                // an off-to-on change. When onResume checks a switch whose stored value is already
                // true, previouslyEnabled is true and nothing opens.
                boolean previouslyEnabled = playgroundManager.isOtherNotificationEnabled(self);
                playgroundManager.setOtherNotificationEnabled(self, isChecked);
                if (isChecked && !previouslyEnabled) {
                    Intent intent = new Intent(self, AppWhitelistActivity.class);
                    self.startActivity(intent);
                }
            }
        });

        // Data management section
        if (Global.INSTANCE.persistent.isDataManagementEnabled()) {
            dataManagementSection.setVisibility(View.VISIBLE);
            dataManagementSeparator.setVisibility(View.VISIBLE);
        } else {
            dataManagementSection.setVisibility(View.GONE);
            dataManagementSeparator.setVisibility(View.GONE);
        }

        // Data management buttons
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system document picker for any openable file of any type; request code
                // 0 marks the result as an import in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 0);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(view.getContext());
                builder.setMessage(R.string.playground_db_delete_confirmation_prompt)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // The database is deleted only from the positive button, and the
                               // snackbar is anchored to the tapped delete button.
                               playgroundManager.deleteDatabase();
                               Snackbar.make(view, R.string.playground_delete_confirmation, Snackbar.LENGTH_SHORT).show();
                           }
                       })
                       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                           }
                       })
                       .create().show();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the system to create a document, suggesting the file name
                // "playground.realm"; request code 1 marks the result as an export.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, "playground.realm");
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker, or a result without data, ends here, so nothing is imported or
        // exported.
        if (resultCode != RESULT_OK || resultData == null) return;

        Uri uri = resultData.getData();
        Log.d(TAG, "Uri: " + uri.toString());

        // Codes 0 and 1 match the import and export launches in onCreate; any other code is only
        // logged and otherwise ignored.
        switch (requestCode) {
            case 0: // Import
                try {
                    playgroundManager.importDatabase(uri);
                    Snackbar.make(importButton, R.string.playground_import_confirmation, Snackbar.LENGTH_SHORT).show();
                } catch (IOException | IllegalArgumentException e) {
                    // Failures show the exception's message in a long snackbar instead of
                    // propagating; both import and export messages anchor on importButton.
                    Snackbar.make(importButton, e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
                break;

            case 1: // Export
                try {
                    playgroundManager.exportDatabase(uri);
                    Snackbar.make(importButton, R.string.playground_export_confirmation, Snackbar.LENGTH_SHORT).show();
                } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                    Snackbar.make(importButton, e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracking for screen views
        Tracking.trackEventProperty("ViewScreen", "Screen", "Playground");

        // setChecked fires a switch's listener whenever the value changes, so these calls also
        // send the stored values back through the same listener paths. For example, a stored
        // selfie value of true with camera permission missing triggers the permission request
        // here. Selfie is read through a static getter while the others take this activity.
        selfieSwitch.setChecked(PlaygroundManager.isPhotoFinishEnabled());
        distanceSwitch.setChecked(playgroundManager.isDistanceTrackingEnabled(this));
        instantMessageSwitch.setChecked(playgroundManager.isInstantMessageEnabled(this));
        otherNotificationSwitch.setChecked(playgroundManager.isOtherNotificationEnabled(this));
        mediaControlSwitch.setChecked(playgroundManager.isMediaControlEnabled(this));
        manualWorkoutSwitch.setChecked(playgroundManager.isManualWorkoutEnabled(this));

        // Runs on every resume and is matched by bus.unregister in onPause, so the two calls stay
        // balanced across repeated resume and pause cycles.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playground_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The feedback item is handled by EmailUtil.sendFeedback and consumed by returning true;
        // any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.action_feedback:
                EmailUtil.sendFeedback(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the icon, title and description resource ids as extras under fixed string keys. On
     * API 21 and later, headerImage and headerText are paired with the transition names "title"
     * and "description"; callers pass a row's title and sub_title views, and the icon is 0 at
     * every call site here.
     */
    private void startDetailActivity(View headerImage, View headerText, int resIcon, int resTitle, int resIntro) {
        Intent starter = new Intent(this, PlaygroundDetailActivity.class);
        starter.putExtra("ICON_RES_ID_EXTRA", resIcon);
        starter.putExtra("TITLE_RES_ID_EXTRA", resTitle);
        starter.putExtra("DESCRIPTION_RES_ID_EXTRA", resIntro);
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    new Pair<View, String>(headerImage, "title"),
                    new Pair<View, String>(headerText, "description"));
            ActivityCompat.startActivity(this, starter, options.toBundle());
        } else {
            startActivity(starter);
        }
    }

    /**
     * Assigned from each row's feature_switch in onCreate and null until then, so onResume and
     * updateMediaControlState rely on onCreate having run first.
     */
    private SwitchCompat selfieSwitch;
    private SwitchCompat instantMessageSwitch;
    private SwitchCompat otherNotificationSwitch;
    private SwitchCompat distanceSwitch;
    private SwitchCompat mediaControlSwitch;
    private SwitchCompat manualWorkoutSwitch;
}

/*
 * Hosts the main screen: a navigation drawer whose rows map to NavSection constants, a toolbar,
 * and a content frame that shows one fragment at a time. onCreate injects dependencies and views,
 * builds the drawer, then picks the first section from intent extras; drawer clicks, back presses,
 * retries and sync callbacks each change currentSection and then call showFragment or start
 * another activity. currentSection is the shared state: showFragment reads it for the title,
 * onResume for the checked row, onSyncSucceeded and onRetry for what to reload. The photo-finish
 * entry at index 7 can be hidden, so titles, icons and row positions shift by one past it when it
 * is disabled.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.FirmwareUpdateManager;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.MainActivityNavigation;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.fragments.DashboardFragment;
import com.torbetec.android.basis.peak.fragments.DeviceFragment;
import com.torbetec.android.basis.peak.fragments.FeedFragment;
import com.torbetec.android.basis.peak.fragments.HabitFragment;
import com.torbetec.android.basis.peak.fragments.SettingsFragment;
import com.torbetec.android.basis.peak.fragments.TimespanInteractiveChartFragment;
import com.torbetec.android.basis.peak.gcm.GCMUtil;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.service.CompletionHandler;
import com.torbetec.android.basis.peak.service.JobStatusService;
import com.torbetec.android.basis.peak.service.LocationService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.BasisCondensedTextView;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;
import com.zendesk.sdk.support.BasisSupportActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OverlayActivity implements MainActivityNavigation
{
	/**
	 * Assigned by the view injector in onCreate; it becomes the support action bar and anchors the
	 * drawer toggle.
	 */
	Toolbar toolbar;
    public ListView navigationDrawerList;

    /**
     * Injected fields are package-visible because MainActivity$$InjectAdapter assigns them
     * directly; they are null until the object graph injects this activity in onCreate.
     */
    @Inject
    JobStatusService jobStatusService;

    @Inject
    Handler handler;

    @Inject
    UserService userService;

    @Inject
    FirmwareUpdateManager firmwareUpdateManager;

    @Inject
    IGattClient gattClient;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Drawer titles after filterNavSections; entry 0 is the default toolbar title set in onCreate.
     */
    private String[] navSectionTitles;
    private FragmentManager fragmentManager;

    /**
     * Ordinals are used as indexes in the unfiltered drawer order, in iconIds and in title_pages,
     * so reordering the constants changes which row, icon and title each one maps to.
     */
    public enum NavSection {
        RECALL,
        DASHBOARD,
        HABITS,
        ACTIVITY_FEED,
        CHART_VIEW,
        DEVICE,
        PLAYGROUND,
        PHOTO_FINISH,
        SETTINGS,
        HELP,
        LOGOUT,
        SLEEP;

        /**
         * Maps an index among the visible drawer rows, header excluded, to the constant with that
         * ordinal; the receiver's own value does not affect the result. Example with photo finish
         * disabled: index 7 becomes 8 and gives SETTINGS, while index 6 stays PLAYGROUND. Returns
         * null when no ordinal matches.
         */
        public final NavSection getNavSection(int position, Context context) {
            // The photo finish entry is hidden from the drawer when disabled, so later positions shift by one
            if (position >= 7 && !PlaygroundManager.getInstance().isPhotoFinishEnabled()) {
                position++;
            }

            for (NavSection navSection : values()) {
                if (position == navSection.ordinal()) {
                    return navSection;
                }
            }

            return null;
        }
    }

    /**
     * Tap counters for the developer shortcuts; each opens its history screen on the fifth counted
     * tap and then resets.
     */
    private int promptClickCount = 0;
    private int connectionClickCount = 0;

    static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Every branch of the routing in onCreate assigns this before onResume reads its ordinal.
     */
    NavSection currentSection;
    private DrawerAdapter drawerAdapter;
    private BGDeviceManager bgDeviceManager;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bgDeviceManager = new BGDeviceManager();

        // The layout must be set before ButterKnife.inject, which looks up the toolbar and drawer
        // list in it; object graph injection fills the @Inject fields that the drawer toggle and
        // the sync callbacks use later.
        setContentView(R.layout.main_layout);
	    ((BasisApplication) getApplication()).getObjectGraph().inject(this);

	    ButterKnife.inject(this);

        // Filtered the same way as DrawerAdapter's titles, so entry 0 matches the first drawer
        // row.
        navSectionTitles = filterNavSections(getResources().getStringArray(R.array.nav_drawer_sections));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        {
            // The header is added before setAdapter and is not selectable, so each list position
            // is one more than the section row index; onItemClick subtracts the header count and
            // setItemChecked calls add one. headerView is also captured by the toggle to show the
            // last sync time.
            final View headerView = getLayoutInflater().inflate(R.layout.drawer_header, null);
            navigationDrawerList.addHeaderView(headerView, null, false);
            drawerAdapter = new DrawerAdapter(MainActivity.this);
            drawerAdapter.reloadSections();
            navigationDrawerList.setAdapter(drawerAdapter);
            navigationDrawerList.setOnItemClickListener(new DrawerItemClickListener());
            // Register with GCM again whenever the app version changed
            if (!Global.INSTANCE.persistent.getRegisteredAppVersion().equals(Global.INSTANCE.getVersionName()))
            {
                // Registration runs off the main thread because it does network I/O; an
                // IOException is only logged and the activity carries on.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            GCMUtil.registerDevice(MainActivity.this);
                        } catch (IOException exception) {
                            Log.warn(TAG, null, exception);
                        }
                        return null;
                    }

                }.execute(null, null, null);
            }

            fragmentManager = getSupportFragmentManager();

            // We are using the toolbar as ActionBar
            setSupportActionBar(toolbar);

            // Set the title of the nav drawer default here
            ActivityUtil.setSupportActionBarTitle(this, navSectionTitles[0]);

            // Set the logo in the toolbar
            final ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can be null, so the logo is set only when a bar exists.
            if (actionBar != null) {
                actionBar.setLogo(R.drawable.icon_heart_red_logo);
            }

            // Both callbacks invalidate the options menu so that onPrepareOptionsMenu can hide the
            // refresh and date items while the drawer is open.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // User info arrives asynchronously; the transformer posts the header update to
                    // the handler so the TextView is changed on the handler's thread, and it
                    // returns null as its own result.
                    userService.getUserInfo().then(new Transformer() {
                        @Override
                        public Object transform(Object result) {
                            final WebUserInfo info = (WebUserInfo) result;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A last sync equal to the join time is shown as no data;
                                    // otherwise last_synced is in seconds and is turned into
                                    // milliseconds for Date, e.g. 60 becomes 60000.
                                    if (info.last_synced != info.profile.joined) {
                                        Date date = new Date(TimeUnit.SECONDS.toMillis(info.last_synced));
                                        TextView tv = (TextView) headerView.findViewById(R.id.last_sync_textview);
                                        tv.setText(ProfileUtil.buildFormattedDateHtml(getString(R.string.last_sync_preface), date));
                                    } else {
                                        TextView tv = (TextView) headerView.findViewById(R.id.last_sync_textview);
                                        tv.setText(String.format(getString(R.string.last_sync_not_data)));
                                    }
                                }
                            });
                            return null;
                        }
                    },
                            null);
                    invalidateOptionsMenu();
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
        }

        Intent intent = getIntent();

        // Was this from a notification?
        boolean fromNotification = intent.getBooleanExtra("from_notification", false);
        boolean fromStackedNotification = false;
        if (fromNotification) {
            // The properties carry the notification type for the click-through event; a
            // JSONException is only logged and the event is still tracked.
            JSONObject properties = new JSONObject();
            try {
                final String notificationType = intent.getStringExtra("notification_type");
	            properties.put("NotificationType", notificationType);
                // Only the stacked type changes the routing below; other types are tracked and
                // nothing more.
                if (notificationType.equals("stacked")) {
                    fromStackedNotification = true;
                }
            } catch (final JSONException e) {
                Log.warn(TAG, null, e);
            }
            Global.INSTANCE.mixPanel.track("NteClickthrough", properties);
        }

        // -1 marks an absent sleep day; sleepStartTime is passed on as read, including -1.
        long sleepSelectedDay = intent.getLongExtra("sleepSelectedDay", -1);
        long sleepStartTime = intent.getLongExtra("sleepStartTime", -1);
        String habitTemplate = intent.getStringExtra("com.torbetec.android.basis.intent.habit_template_name");
        boolean fromFirmwareUpdate = intent.getBooleanExtra("from_firmware_update", false);
        boolean fromBluetoothDisabled = intent.getBooleanExtra("extra_bluetooth_disabled", false);
        boolean fromDevice = intent.getBooleanExtra("device_section", false);
        boolean fromHelp = intent.getBooleanExtra("DISPLAY_HELP", false);

        // The first match wins: stacked notification, then any of the three device extras, then
        // sleep day, habit template, help, and otherwise the dashboard.
        if (fromStackedNotification) {
            navigateBack();
            Global.INSTANCE.basisNotificationManager.clearNotifications();
        } else if (fromFirmwareUpdate || fromBluetoothDisabled || fromDevice) {
            currentSection = NavSection.DEVICE;
            showFragment(DeviceFragment.class);
        } else {
            if (sleepSelectedDay != -1) {
                currentSection = NavSection.SLEEP;
                showDateRange(sleepSelectedDay, sleepStartTime);
            } else if (habitTemplate != null) {
                currentSection = NavSection.HABITS;
                showFragment(HabitFragment.class);
                Global.INSTANCE.basisNotificationManager.clearNotifications();
            } else if (fromHelp) {
                // The dashboard is committed first with its own title, then currentSection becomes
                // HELP and the support activity starts above it, so on return the dashboard
                // content sits under a checked help row.
                currentSection = NavSection.DASHBOARD;
                showDashboard();

                currentSection = NavSection.HELP;
                Tracking.trackEventProperty("NavMenuSelect", "Target", "Help");
                openSupport();
            } else {
                // 512 (0x200) marks the cached day summaries dirty, so they are fetched again.
                Global.INSTANCE.web.markDirtyCache(512);
                currentSection = NavSection.DASHBOARD;
                showDashboard();
            }
        }

        String resultMessage = getIntent().getStringExtra("HABITS_HOME_ALERT_MESSAGE");
        if (resultMessage != null) {
            // Shown after routing whichever section was chosen; the OK button has no listener and
            // only dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.goal_saved))
                    .setMessage(resultMessage)
                    .setPositiveButton(getString(R.string.ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();            
        }
    }

    /**
     * Copies the items, dropping index 7 when photo finish is disabled: 11 entries give 10, and
     * former entry 8 moves to index 7. DrawerAdapter.getView filters the icons with the same rule
     * so titles and icons stay aligned.
     */
    public final String[] filterNavSections(String[] items)
    {
        List<String> filtered = new ArrayList<>();
        for (int i = 0; i < items.length; i++)
        {
            if (i == 7)
            {
                if (PlaygroundManager.getInstance().isPhotoFinishEnabled())
                {
                    filtered.add(items[i]);
                }
            }
            else
            {
                filtered.add(items[i]);
            }
        }
        return filtered.toArray(new String[0]);
    }

    @Override public void onResume() {
        super.onResume();

        // Reloading on every resume makes the drawer reflect the current photo-finish setting.
        drawerAdapter.reloadSections();
        // When not logged in, the activity logs out and finishes instead of updating the drawer.
        if (!Global.INSTANCE.persistent.isLoggedIn()) {
            ProfileUtil.logout(this);
            finish();
        } else {

            drawerLayout.closeDrawer(navigationDrawerList);
            // List position is ordinal plus one for the header, minus one past the hidden
            // photo-finish row: SETTINGS (8) with photo finish disabled checks position 8, and
            // DASHBOARD (1) checks position 2.
            navigationDrawerList.setItemChecked(currentSection.ordinal() + 1
                    - (currentSection.ordinal() > 7 && !PlaygroundManager.getInstance().isPhotoFinishEnabled() ? 1 : 0), true);
            Global.INSTANCE.mixPanel.track("NavAppLaunch", new JSONObject());
        }
    }

    private class DrawerItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NavSection lastSection = currentSection;
            // Subtracting the header count turns the list position into a row index for
            // getNavSection; with one header, position 2 gives index 1, which is DASHBOARD.
            currentSection = currentSection.getNavSection(position - navigationDrawerList.getHeaderViewsCount(), getApplicationContext());
            drawerLayout.closeDrawer(navigationDrawerList);

            // Each case tracks the choice, then shows a fragment or starts another activity.
            switch (currentSection) {
            case DASHBOARD: Tracking.trackEventProperty("NavMenuSelect", "Target", "Dashboard"); showDashboard(); break;
            case HABITS: Tracking.trackEventProperty("NavMenuSelect", "Target", "Habits"); showFragment(HabitFragment.class); break;
            case ACTIVITY_FEED: Tracking.trackEventProperty("NavMenuSelect", "Target", "ActivityFeed"); navigateBack(); break;
            // Opens an external web page through an ACTION_VIEW intent; currentSection stays
            // RECALL.
            case RECALL: Tracking.trackEventProperty("NavMenuSelect", "Target", "ProductRecall"); MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/learn-more"))); break;
            // showFragment reads currentSection for the title before it is restored, so the chart
            // gets its own title while back and retry act as for the previous section.
            case CHART_VIEW: Tracking.trackEventProperty("NavMenuSelect", "Target", "Charting"); showFragment(TimespanInteractiveChartFragment.class); currentSection = lastSection; break;
            case DEVICE: Tracking.trackEventProperty("NavMenuSelect", "Target", "Device"); showFragment(DeviceFragment.class); break;
            case PLAYGROUND: Tracking.trackEventProperty("NavMenuSelect", "Target", "Playground"); openPlayground(); break;
            case PHOTO_FINISH: Tracking.trackEventProperty("NavMenuSelect", "Target", "PhotoFinish"); openPhotoFinish(); break;
            case SETTINGS: Tracking.trackEventProperty("NavMenuSelect", "Target", "Settings"); showFragment(SettingsFragment.class); break;
            case HELP: Tracking.trackEventProperty("NavMenuSelect", "Target", "Help"); openSupport(); break;
            // Re-checks the previous section's row so the logout row is not left highlighted while
            // the confirmation is open; currentSection remains LOGOUT.
            case LOGOUT: Tracking.trackEventProperty("NavMenuSelect", "Target", "Logout"); navigationDrawerList.setItemChecked(lastSection.ordinal() + 1 - (lastSection.ordinal() > 7 && !PlaygroundManager.getInstance().isPhotoFinishEnabled() ? 1 : 0), true); ProfileUtil.showLogoutConfirmation(MainActivity.this); break;
            default: { }
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after onCreate so the toggle icon matches the drawer's restored open or closed
        // state.
        drawerToggle.syncState();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Returns only the toggle's answer, so items the toggle does not consume are reported as
        // unhandled and never reach super.
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Each item may be absent from the current menu, hence the null checks before hiding it.
        boolean isNavDrawerOpen = drawerLayout.isDrawerOpen(navigationDrawerList);
        MenuItem refreshItem = menu.findItem(R.id.option_refresh);

        if (refreshItem != null) {
            refreshItem.setVisible(!isNavDrawerOpen);
        }

        MenuItem jumpToTodayItem = menu.findItem(R.id.option_jump_to_today);

        if (jumpToTodayItem != null) {
            jumpToTodayItem.setVisible(!isNavDrawerOpen);
        }

        MenuItem selectDateItem = menu.findItem(R.id.option_select_date);

        if (selectDateItem != null) {
            selectDateItem.setVisible(!isNavDrawerOpen);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every section change ends here. A finishing activity does nothing, a logged-out user is sent
     * to logout, and a connected watch with supported firmware leads to MIGUpdateActivity instead
     * of any fragment; only otherwise is the requested fragment shown.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass) {
        if (isFinishing())
        	return;

        if (!Global.INSTANCE.persistent.isLoggedIn()) {
            ProfileUtil.logout(this);
            finish();
        } else {
            if (BGDeviceManager.isConnected() && WatchManager.isFirmwareSupported())
            {
                // The first redirect only clears the first-try flag; later redirects are tracked
                // and shown to the user as retries.
                if (Global.INSTANCE.persistent.isFirstTryOobe())
                {
                    Global.INSTANCE.persistent.setFirstTryOobe(false);
                }
                else
                {
                    Tracking.trackEvent("OOBEFirmwareUpdateRetry");
                    Toast.makeText(this, R.string.oobe_firmware_retry, Toast.LENGTH_LONG).show();
                }
                Intent i = new Intent(this, MIGUpdateActivity.class);
                startActivity(i);
                finish();
            }
            else
            {
                // title_pages is indexed by ordinal rather than by filtered row, so it needs an
                // entry at every ordinal that reaches this line.
                setTitle(getResources().getStringArray(R.array.title_pages)[currentSection.ordinal()]);
                Fragment fragment;

                try {
                    // newInstance needs a public no-argument constructor on the fragment class;
                    // the "content frame" tag is the one onActivityResult looks up.
                    fragment = fragmentClass.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "content frame").commit();
                } catch (InstantiationException e) {
                    Log.error(TAG, "Exception while creating fragment with class '" + fragmentClass + "'", e);
                } catch (IllegalAccessException e) {
                    Log.error(TAG, "Exception while creating fragment with class '" + fragmentClass + "'", e);
                } catch (IllegalStateException e) {
                    //catch the error so it doesn't crash the app
                    Crashlytics.logException(e);
                    Log.error(TAG, null, e);
                } catch (Exception e) {
                    Log.error(TAG, null, e);
                }
            }
        }
    }

    /**
     * Supplies one row per filtered title; getCount reads sectionTitles, so reloadSections must
     * run before the list is drawn, as onCreate does before setAdapter.
     */
    private class DrawerAdapter extends BaseAdapter {
        private class ViewHolder {
            ImageView icon;
            BasisCondensedTextView title;
        }
        
        private String[] sectionTitles;
        private MainActivity activity;
        private Context context;
                
        /**
         * Icons in unfiltered section order; index 7 is the photo-finish icon, removed by the same
         * rule as its title.
         */
        private int[] iconIds = { R.drawable.sidenav_icon_alert, R.drawable.sidenav_icon_dashboard, R.drawable.sidenav_icon_habits,
										R.drawable.sidenav_icon_activityfeed, R.drawable.sidenav_icon_charting, R.drawable.sidenav_icon_device,
                                        R.drawable.sidenav_icon_playground, R.drawable.sidenav_icon_photo_finish, R.drawable.sidenav_icon_settings,
                                        R.drawable.sidenav_icon_help, R.drawable.sidenav_icon_logout };

        public DrawerAdapter(Context context) {
            super();
            activity = MainActivity.this;
            this.context = context;
        }

        public void reloadSections() {
            sectionTitles = activity.filterNavSections(getResources().getStringArray(R.array.nav_drawer_sections));
            notifyDataSetChanged();
        }

        @Override public int getCount() {
            return sectionTitles.length;
        }

        @Override public Object getItem(int position) {
            return sectionTitles[position];
        }

        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override public int getItemViewType(int position) {
            // The tinted first row is recycled only for position 0
            return position == 0 ? 0 : 1;
        }

        @Override public long getItemId(int position) {
            // Ids come from the title strings, so they stay the same across reloads as long as the
            // titles do.
            return sectionTitles[position].hashCode();
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            
            // A row is inflated only when there is no view to recycle; the ViewHolder kept in the
            // tag saves later findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.drawer_list_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.nav_drawer_icon);
                holder.title = (BasisCondensedTextView) view.findViewById(R.id.nav_drawer_title);

                // Only a freshly inflated row for position 0 is tinted; getItemViewType keeps that
                // row from being recycled for other positions.
                if (position == 0)
                	view.setBackgroundColor(getResources().getColor(R.color.basis_red));

                view.setTag(holder);
            } else {
                view = convertView;
            }
            
            holder = (ViewHolder) view.getTag();
            //Filter the icons the same way as the section titles so that they match up with the entries
            int[] icons = iconIds;
	        List<Integer> filtered = new ArrayList<>();
	        for (int i = 0; i < icons.length ; i++)
	        {
                if (i == 7)
		        {
                    if (PlaygroundManager.getInstance().isPhotoFinishEnabled())
                    {
                        filtered.add(icons[i]);
                    }
		        }
		        else
		        {
			        filtered.add(icons[i]);
		        }
	        }
	        // The filtered icon list is rebuilt on each call and indexed like sectionTitles; with
	        // photo finish disabled, position 7 gets the settings icon.
	        holder.icon.setImageResource(filtered.toArray(new Integer[0])[position]);
            holder.title.setText(sectionTitles[position]);
            
            return view;
        }
    }

    public final void openPlayground() {
        // Set before the activity starts so that onResume checks this row when the user comes
        // back.
        this.currentSection = NavSection.PLAYGROUND;
        startActivity(new Intent(this, PlaygroundSettingsActivity.class));
	}

    public final void openPhotoFinish() {
        this.currentSection = NavSection.PHOTO_FINISH;
        // Starts SelfieActivity with a custom action; currentSection is set first so onResume
        // checks the photo-finish row on return.
        Intent intent = new Intent(this, SelfieActivity.class);
        intent.setAction("selfie_gallery_action");
        startActivity(intent);
    }

    /**
     * Shows the activity feed; the checked row is ordinal plus one for the header, and
     * ACTIVITY_FEED (3) comes before index 7, so position 4 needs no photo-finish adjustment.
     */
    @Override
    public final void navigateBack()
    {
         this.currentSection = NavSection.ACTIVITY_FEED;
         navigationDrawerList.setItemChecked(currentSection.ordinal() + 1, true);
          showFragment(FeedFragment.class);
    }

    @Override 
    public final void showDateRange(Long timestamp, Long start){
        // Starts the sleep screen instead of showing a fragment; CLEAR_TOP closes activities above
        // an existing sleep screen in the task. The values are passed on unchanged under the
        // millis keys.
        Intent intent = new Intent(this, SleepPortraitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("arg_sleep_day_millis", timestamp);
        intent.putExtra("arg_sleep_start_millis", start);
        startActivity(intent);
    }

    /**
     * Goes through ActivityUtil to the support action bar, so the setTitle calls in showFragment
     * change the toolbar title.
     */
    @Override public void setTitle(CharSequence title) {
	    ActivityUtil.setSupportActionBarTitle(this, title);
    }

    public void onClickNextSyncPrompt(View view) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (Global.INSTANCE.persistent.isDeveloperModeEnabled()) {
            // The counter is compared before it is incremented, so taps 0 to 4 open sync history
            // on the fifth and reset it; taps with developer mode off are not counted.
            if (promptClickCount++ == 4) {
                Intent intent = new Intent(this, SyncHistoryActivity.class);
                startActivity(intent);
                promptClickCount = 0;
            }
        }
    }

    public void onClickConnectionPrompt(View view) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (Global.INSTANCE.persistent.isDeveloperModeEnabled()) {
            // Same five-tap rule as the sync prompt, with its own counter, opening connection
            // history.
            if (connectionClickCount++ == 4) {
                Intent intent = new Intent(this, ConnectionHistoryActivity.class);
                startActivity(intent);
                connectionClickCount = 0;
            }
        }
    }

    public void onClickTestNotifications(View view) {
        // Opens the notification test screen only when developer mode is on.
        if (Global.INSTANCE.persistent.isDeveloperModeEnabled()) {
            Intent intent = new Intent(this, NotificationTestActivity.class);
            startActivity(intent);
        }
    }

	// handle back navigation between sections while inside MainActivity
    @Override public void onBackPressed() {
        switch (currentSection) {
            case DASHBOARD: {
                finish();
                break;
            }
            // Any other section returns to the dashboard and checks its row, position 2; only the
            // dashboard leaves the activity.
            default: {
                currentSection = NavSection.DASHBOARD;
	            navigationDrawerList.setItemChecked(currentSection.ordinal() + 1, true);
                showDashboard();
            }
        }
    }

    private void showDashboard() {
        // After the fragment transaction, the analytics people object shows a pending in-app
        // notification if one is available.
        showFragment(DashboardFragment.class);

        Global.INSTANCE.mixPanel.getPeople().showNotificationIfAvailable(this);
    }

    /**
     * Polls job status after a sync while dashboard or habits is current. When the last status is
     * "processing" the method runs again 5000 ms later and reads currentSection afresh, so polling
     * stops once the user leaves those sections. Example: ["queued", "processing"] repeats, while
     * an empty array or ["done"] does not.
     */
    @Override protected final void onSyncSucceeded() {
        if (currentSection.equals(NavSection.DASHBOARD)) {
            jobStatusService.getJobStatus(new CompletionHandler<String[], Exception>() {
                @Override
                public final void onResult(String[] result) {
                    // Only the last element counts; the length check keeps an empty result from
                    // being indexed.
                    boolean isProcessing = result.length > 0 && "processing".equals(result[result.length - 1]);
                    if (isProcessing) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onSyncSucceeded();
                            }
                        }, 5000L);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (currentSection.equals(NavSection.DASHBOARD)) {

                                }
                            }
                        });
                    }
                }

                @Override
                public final void onError(Exception exception) {
                }
            });
        }
        else if (currentSection.equals(NavSection.HABITS)) {
            jobStatusService.getJobStatus(new CompletionHandler<String[], Exception>() {
                @Override
                public final void onResult(String[] result) {
                    boolean isProcessing = result.length > 0 && "processing".equals(result[result.length - 1]);
                    if (isProcessing) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onSyncSucceeded();
                            }
                        }, 5000L);
                    } else {
                        // Habits are reloaded on the handler's thread, and only if the user is
                        // still on habits when the post runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //reload habits
                                if (currentSection.equals(NavSection.HABITS)) {
                                    showFragment(HabitFragment.class);
                                }
                            }
                        });
                    }
                }

                @Override
                public final void onError(Exception exception) {
                }
            });
        }
    }

    /**
     * Reloads the content of the current section; sections not listed, such as settings or help,
     * do nothing.
     */
    @Override
    public final void onRetry()
    {
        switch (this.currentSection)
        {
        case DASHBOARD:
            showDashboard();
            break;
        case ACTIVITY_FEED:
            navigateBack();
            break;
        case HABITS:
            showFragment(HabitFragment.class);
            break;
        case DEVICE:
            showFragment(DeviceFragment.class);
            break;
        }
    }

    /**
     * Support opens as a separate activity; setting currentSection is left to the callers.
     */
    private void openSupport()
    {
        startActivity(new Intent(this, BasisSupportActivity.class));
    }

    @Override
    protected void onActivityResult(final int reqCode, int resultCode, Intent data)
    {
        // Results for request code 1 go to the settings fragment if it is shown
        if (reqCode == 1)
        {
            Fragment fragment = fragmentManager.findFragmentByTag("content frame");
            if (fragment instanceof SettingsFragment)
            {
                fragment.onActivityResult(reqCode, resultCode, data);
                // Return right away so nothing else is done.
                return;
            }
        }
        // Any other request code, or request 1 while a different fragment is shown, goes to the
        // superclass.
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1002 is the location permission the settings' geolocation switch asks for:
        // once granted, location tracking starts.
        if (requestCode == 1002)
        {
            LocationService.startIfPermitted(this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}

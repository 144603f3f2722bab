/*
 * Lets the user view and edit a list of whitelisted apps, stored as package names in
 * WhitelistedApp Realm objects. onStart builds the whitelist adapter from Realm, dropping records
 * whose package is no longer installed. It also builds a picker adapter that loads the installed
 * apps that can be offered in an AsyncTask. Choosing an app in the picker dialog writes a Realm
 * record and moves the app into the whitelist. A row's delete button deletes the record and moves
 * the app back into the picker. Both lists are kept sorted by label, the adapters are rebuilt on
 * every start, and onStop closes the Realm and cancels the load.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.WhitelistedApp;
import com.torbetec.android.basis.peak.util.ActivityUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows the user to view/manage the list of whitelisted apps.
 */
public class AppWhitelistActivity extends ListActivity {
    private static final String TAG = AppWhitelistActivity.class.getSimpleName();

    /**
     * This is the picker dialog's list, not the activity's own list, which gets the whitelist
     * adapter.
     */
    private ListView listView;
    private AppWhitelistAdapter whitelistAdapter;
    private PickerAdapter pickerAdapter;
    private FloatingActionButton fab;
    private Dialog pickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppWhitelistActivity activity = this;
        setContentView(R.layout.activity_app_whitelist);
        ActivityUtil.setActionBarTitle(this, this.getResources().getString(R.string.notification_whitelist));

        // Setup picker dialog
        final Dialog dialog = new Dialog(this);
        pickerDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_picker);
        // The dialog's layout reuses the android.R.id.list id, so it is looked up in the dialog,
        // not the activity.
        listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The app is taken out of the picker first, so it cannot be chosen twice while the
                // dialog stays open.
                ApplicationInfo app = (ApplicationInfo) pickerAdapter.getItem(position);
                pickerAdapter.items.remove(app);
                pickerAdapter.notifyDataSetInvalidated();
                whitelistAdapter.realm.beginTransaction();
                WhitelistedApp whiteListedApp = whitelistAdapter.realm.createObject(WhitelistedApp.class);
                whiteListedApp.setPackageName(app.packageName);
                // The Realm record is committed before the in-memory whitelist changes, so the
                // stored list and the shown list agree once this returns.
                whitelistAdapter.realm.commitTransaction();
                whitelistAdapter.apps.add(app);
                Collections.sort(whitelistAdapter.apps, new AppLabelComparator(activity));
                // Adding the package name keeps later picker loads, which check this set, from
                // offering the app again.
                whitelistAdapter.packageNames.add(app.packageName);
                whitelistAdapter.notifyDataSetInvalidated();
                dialog.cancel();
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button stays hidden until the picker's background load finishes; onPostExecute shows
        // it.
        fab.setVisibility(View.GONE);
        // The button is attached to the activity's own list, not to the dialog's list.
        fab.attachToListView((ListView) findViewById(android.R.id.list));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapters are rebuilt on every start because onStop closes their Realm and cancels
        // the picker load.
        whitelistAdapter = new AppWhitelistAdapter();
        setListAdapter(whitelistAdapter);
        pickerAdapter = new PickerAdapter();
        listView.setAdapter(pickerAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (whitelistAdapter != null) {
            // The Realm opened by the whitelist adapter is closed here; the next onStart opens a
            // new one.
            whitelistAdapter.realm.close();
        }
        if (pickerAdapter != null) {
            // Cancelling makes the background loop stop at its next check, and a cancelled
            // AsyncTask does not run onPostExecute.
            pickerAdapter.loadTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (pickerDialog != null) {
            // Dismissing the dialog before the activity is destroyed keeps its window from
            // outliving the activity.
            pickerDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Holds the whitelisted apps in label order, with their package names in a set that the
     * picker's background task reads.
     */
    class AppWhitelistAdapter extends BaseAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        private PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> apps;
        Set<String> packageNames;
        Realm realm = PlaygroundManager.getRealm(AppWhitelistActivity.this);

        AppWhitelistAdapter() {
            realm.beginTransaction();
            RealmResults<WhitelistedApp> results = realm.where(WhitelistedApp.class).findAll();
            apps = new ArrayList<>(results.size());
            // The set is synchronized because the picker's doInBackground reads it on another
            // thread while clicks can change it.
            packageNames = Collections.synchronizedSet(new HashSet<String>(results.size()));
            List<WhitelistedApp> invalid = new ArrayList<>(results.size());
            for (WhitelistedApp app : results) {
                try {
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                    apps.add(appInfo);
                    packageNames.add(appInfo.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // A stored package that is no longer installed raises NameNotFoundException;
                    // its record is kept aside and deleted below.
                    invalid.add(app);
                }
            }

            for (WhitelistedApp app : invalid) {
                // Deletion happens after the loop, not during the iteration over the query
                // results.
                app.removeFromRealm();
            }

            // The read, the lookups and the deletions all happen inside one Realm transaction.
            realm.commitTransaction();

            Collections.sort(apps, new AppLabelComparator(AppWhitelistActivity.this));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Rows are not clickable; the only action is the delete button wired up in getView.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the package name's hash, which matches hasStableIds returning true.
            return apps.get(position).packageName.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row and holder are made only when no recycled view is passed in; the holder
            // also serves as the delete button's listener.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_whitelist_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.name = (TextView) convertView.findViewById(R.id.app_name);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_button);
                holder.deleteButton.setOnClickListener(holder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ApplicationInfo app = apps.get(position);
            // The position is refreshed on every bind so that a recycled row's delete button
            // removes the app now shown in it.
            holder.position = position;
            holder.name.setText(app.loadLabel(packageManager));
            holder.icon.setImageDrawable(app.loadIcon(packageManager));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Offers the installed apps that are not yet whitelisted; the list starts empty and is filled
     * by a task started in the constructor.
     */
    class PickerAdapter extends BaseAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> items = new ArrayList<>();
        AsyncTask<Void, Void, List<ApplicationInfo>> loadTask;

        PickerAdapter() {
            final PickerAdapter picker = this;

            loadTask = new AsyncTask<Void, Void, List<ApplicationInfo>>() {
                @Override
                protected List<ApplicationInfo> doInBackground(Void... params) {
                    List<String> assistApps = new ArrayList<>();
                    Intent assistIntent = new Intent();
                    assistIntent.setAction(Intent.ACTION_ASSIST);
                    // Packages with an activity that handles ACTION_ASSIST are collected so they
                    // can be offered even if they are system apps.
                    for (ResolveInfo info : packageManager.queryIntentActivities(assistIntent, PackageManager.GET_RESOLVED_FILTER)) {
                        assistApps.add(info.activityInfo.packageName);
                    }
                    List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    List<ApplicationInfo> result = new ArrayList<>(apps.size());
                    String currentApp = getActivity().getPackageName();

                    for (ApplicationInfo app : apps) {
                        // On cancellation the loop stops early; the partial result is never shown,
                        // because onPostExecute is skipped.
                        if (isCancelled()) {
                            break;
                        }

                        boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                        boolean isAssistApp = assistApps.contains(app.packageName);
                        boolean isCurrentApp = currentApp.equals(app.packageName);

                        // Example: a system assist app that is not yet whitelisted is offered, and
                        // a system app that does not handle assist is skipped. This app itself is
                        // skipped unless it handles assist.
                        if (!getActivity().whitelistAdapter.packageNames.contains(app.packageName)
                                && (isAssistApp || !(isCurrentApp || isSystem))) {
                            result.add(app);
                        } else if (isSystem) {
                            new StringBuilder("Skipping system app: ").append(app.packageName);
                        } else {
                            new StringBuilder("Skipping already whitelisted app: ").append(app.packageName);
                        }
                    }

                    Collections.sort(result, new AppLabelComparator(getActivity()));

                    return result;
                }

                @Override
                protected void onPostExecute(List<ApplicationInfo> result) {
                    super.onPostExecute(result);
                    // The whole list is replaced on the UI thread once loading is done.
                    picker.items = result;
                    picker.notifyDataSetChanged();
                    getActivity().fab.setVisibility(View.VISIBLE);
                }
            }.execute();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).packageName.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_picker_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.name = (TextView) convertView.findViewById(R.id.app_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ApplicationInfo app = items.get(position);
            holder.name.setText(app.loadLabel(packageManager));
            holder.icon.setImageDrawable(app.loadIcon(packageManager));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        final AppWhitelistActivity getActivity() {
            return AppWhitelistActivity.this;
        }
    }

    /**
     * Caches a row's views and, in whitelist rows, handles the delete button using the position
     * bound last.
     */
    class ViewHolder implements View.OnClickListener {
        private AppWhitelistActivity activity = AppWhitelistActivity.this;
        TextView name;
        ImageView icon;
        ImageView deleteButton;
        int position;

        @Override
        public void onClick(View v) {
            final PickerAdapter picker = activity.pickerAdapter;
            final AppWhitelistAdapter whitelist = activity.whitelistAdapter;
            // The app is removed from the whitelist by the row's position, then its package name
            // is removed from the shared set.
            ApplicationInfo app = whitelist.apps.remove(position);
            whitelist.packageNames.remove(app.packageName);
            whitelist.realm.beginTransaction();
            RealmQuery<WhitelistedApp> query = whitelist.realm.where(WhitelistedApp.class);
            query.equalTo("packageName", app.packageName);
            RealmResults<WhitelistedApp> results = query.findAll();
            if (!results.isEmpty()) {
                // Only the first record with that package name is deleted.
                results.get(0).removeFromRealm();
            }
            whitelist.realm.commitTransaction();
            whitelist.notifyDataSetChanged();
            picker.items.add(app);
            // The app is returned to the picker and the picker list is sorted again by label.
            Collections.sort(picker.items, new AppLabelComparator(activity));
            picker.notifyDataSetInvalidated();
        }
    }

    /**
     * Orders ApplicationInfo objects by their labels, which it loads through the activity's
     * package manager.
     */
    static class AppLabelComparator implements Comparator {

        @Override
            public int compare(Object first, Object second) {
                PackageManager packageManager = activity.getPackageManager();
                ApplicationInfo firstApp = (ApplicationInfo) first;
                ApplicationInfo secondApp = (ApplicationInfo) second;
                // String.compareTo compares UTF-16 code units, so uppercase letters sort before
                // lowercase ones, for example "Zoo" before "apple".
                return firstApp.loadLabel(packageManager).toString().compareTo( secondApp.loadLabel(packageManager).toString());

            }

            private AppWhitelistActivity activity;

        AppLabelComparator(AppWhitelistActivity activity) {
            this.activity = activity;
        }
    }
}

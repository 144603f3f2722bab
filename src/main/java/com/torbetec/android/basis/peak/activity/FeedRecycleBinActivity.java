/*
 * Lists soft-deleted workouts and lets the user restore them one at a time. On creation the
 * activity binds its RecyclerView and gives it an adapter. In its constructor, the adapter queries
 * Realm for rows flagged as deleted and keeps detached copies, newest update first, capped at 100.
 * Each row shows a display name, a start time and the last update time. Tapping a row's undo icon
 * clears the deleted flag on the stored workout inside a write transaction, stamps a new update
 * time, requests a data sync and drops the row from the list.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.WorkoutType;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.syncadapter.SyncAdapter;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.core.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedRecycleBinActivity extends BasisActivity {
    private static final String TAG = FeedRecycleBinActivity.class.getSimpleName();

    RecyclerView recyclerView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_recycle_bin);
        // Injection has to follow setContentView, because the list view is looked up in the
        // inflated content.
        ButterKnife.inject(this);

        showMessage(R.string.recycle_bin_activity_title);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DeletedFeedItemAdapter adapter = new DeletedFeedItemAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action bar's home/up button behaves like the back key; other items go to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    // Show deleted feed items in reverse chronologic order (by updated date)
    class DeletedFeedItemAdapter extends RecyclerView.Adapter<DeletedFeedItemAdapter.ViewHolder> {

        // Copies of deleted feed items (by updated date, newer first), at most 100
        List<Workout> workouts;

        /**
         * The parent is passed only so that the row's layout params resolve; attachToRoot is false
         * because the RecyclerView attaches rows itself.
         */
        @Override public DeletedFeedItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.recycle_bin_item, parent, false);
            return new ViewHolder(v);
        }

        @Override public void onBindViewHolder(DeletedFeedItemAdapter.ViewHolder viewHolder, int i) {
            // The label falls back in three steps. A non-empty workout name wins. Otherwise the
            // type "sleep" maps to the sleep string. Otherwise the type is looked up as an API
            // name, and a type with no match shows the unknown string.
            Workout workout = workouts.get(i);
            String typeName;
            String workoutName = workout.getName();
            if (TextUtils.isEmpty(workoutName)) {
                String workoutType = workout.getType();
                if ("sleep".equals(workoutType)) {
                    typeName = getString(R.string.sleep);
                } else {
                    WorkoutType workoutentityType = WorkoutType.fromApiName(workoutType);
                    typeName = workoutentityType != null? getString(workoutentityType.mLabel) : getString(R.string.unknown);
                }
            } else {
                typeName =  workoutName;
            }
            viewHolder.typeName.setText(typeName);
            // Both times are shown as a slash-formatted date followed by the time of day, both
            // taken from the same Date value.
            viewHolder.startTime.setText(DateUtil.formatDateSlashes(workout.getStartTime()) + " " + DateUtil.formatTime(workout.getStartTime()));
            viewHolder.updatedTime.setText(DateUtil.formatDateSlashes(workout.getUpdateDate()) + " " + DateUtil.formatTime(workout.getUpdateDate()));
        }

        @Override public int getItemCount() {
            return workouts.size();
        }

        /**
         * Builds a detached snapshot so that binding never reads live Realm objects; the realm
         * obtained here is closed once the copies are made.
         */
        DeletedFeedItemAdapter() {
            // Get a realm instance in this thread
            Realm realm = PlaygroundManager.getRealm(FeedRecycleBinActivity.this);
            // Only rows with deleted set to true are read; sorting on updateDate with false as the
            // second argument orders them descending.
            RealmResults<Workout> result = realm.where(Workout.class).equalTo("deleted", true).findAll();
            result.sort("updateDate", false);
            workouts = new ArrayList<Workout>(Math.max(result.size(), 100));
            int count = 0;
            for (Workout workout : result) {
                workouts.add(new Workout(workout));
                count++;
                // Copying stops after the 100th row, so older deleted items beyond that are never
                // listed and cannot be restored from this screen.
                if (count >= 100) { break; }
            }
            realm.close();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView typeName;
            TextView startTime;
            TextView updatedTime;
            ImageView undoDelete;

            public ViewHolder(View v) {
                super(v);
                // Fields are bound from this row view before the click listener is attached;
                // otherwise undoDelete would still be null.
                ButterKnife.inject(this, v);
                undoDelete.setOnClickListener(this);
            }

            @Override public void onClick(View view) {
                // undo delete("un-delete") the feed item
                int pos = getPosition();
                if (pos < 0 || pos >= workouts.size()) {
                    Log.error(TAG, "Index out of bound: position=" + pos +
                            ", list size=" + workouts.size());
                    return;
                }

                // Set deleted to false
                Realm realm = PlaygroundManager.getRealm(FeedRecycleBinActivity.this);
                // The restore uses a fresh realm, separate from the copies. The stored row is
                // fetched by the copy's id and changed inside one write transaction, which is then
                // committed and the realm closed.
                realm.beginTransaction();
                Workout workout = realm.where(Workout.class)
                        .equalTo("id", workouts.get(pos).getId())
                        .findAll()
                        .get(0);
                workout.setDeleted(false);
                long current = System.currentTimeMillis();
                // Truncates the time to whole seconds; for example, 1234567 ms becomes 1234567 -
                // 567 = 1234000 ms.
                Date updatedDate = new Date(current - current % 1000); // drop milliseconds
                workout.setUpdateDate(updatedDate);
                realm.commitTransaction();
                realm.close();

                // Sync the updated feed item
                SyncAdapter.requestDataSync();

                // The copy is removed at the position that was just restored, which keeps the list
                // index aligned with the adapter position notified next.
                workouts.remove(pos);
                // This only triggers the rebind for this item, not all subsequent items
                // Need to call notifyItemRangeRemoved to rebind all subsequent items if that is desirable
                notifyItemRemoved(pos);
            }
        }
    }
}

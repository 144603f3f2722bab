/*
 * Lists the sync service's recorded results, newest first, under a summary of the success rate.
 * refreshHistory reads the results from Global.INSTANCE.mSyncService and refills the adapter. It
 * runs on every resume, after the clear menu item, and whenever the service reports a result
 * through the listener that is registered between onResume and onPause. SyncResultArrayAdapter
 * renders each result's outcome, timings and byte counts, and tapping a failed row opens that
 * result's error dialog.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ISyncService;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SyncResult;
import com.torbetec.android.basis.peak.SyncResultList;

/** An activity for viewing the sync history. **/
public class SyncHistoryActivity extends OverlayActivity
{
    /**
     * Renders one SyncResult per row. Besides the context, the constructor's arguments are
     * ignored, and getView inflates the row layout itself.
     */
    private class SyncResultArrayAdapter extends ArrayAdapter<SyncResult>
    {
        private SyncHistoryActivity activity = SyncHistoryActivity.this;

        public SyncResultArrayAdapter(Context context, int resource, int textViewResourceId)
        {
            super(context, R.layout.sync_history_item, R.layout.sync_history_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SyncResult i = this.getItem(position);

            // A recycled row is reused as it is. Every field below is set again for each position,
            // so no value carries over from the previous item.
            if (convertView == null)
            {
                convertView = this.activity.getLayoutInflater().inflate(R.layout.sync_history_item, parent, false);
            }

            ImageView icon = (ImageView)convertView.findViewById(R.id.sync_history_item_icon);
            TextView dateText = (TextView)convertView.findViewById(R.id.sync_history_item_date);
            TextView resultText = (TextView)convertView.findViewById(R.id.sync_history_item_result);
            TextView reasonText = (TextView)convertView.findViewById(R.id.sync_history_item_reason);
            TextView lastStepText = (TextView)convertView.findViewById(R.id.sync_history_item_last_step);
            TextView totalTimeText = (TextView)convertView.findViewById(R.id.sync_history_total_time);
            TextView transferDuration = (TextView)convertView.findViewById(R.id.sync_history_transfer_duration);
            TextView bytesTransferred = (TextView)convertView.findViewById(R.id.sync_history_bytes_transferred);
            TextView bytesToUpload = (TextView)convertView.findViewById(R.id.sync_history_bytes_to_upload);
            TextView uploadDuration = (TextView)convertView.findViewById(R.id.sync_history_upload_duration);
            TextView bytesUploaded = (TextView)convertView.findViewById(R.id.sync_history_bytes_uploaded);

            // Any result code other than SUCCESS gets the failure icon and red text.
            if(i.resultCode == SyncResult.SUCCESS)
            {
                icon.setImageResource(R.drawable.sync_success);
                resultText.setTextColor(this.activity.getResources().getColor(R.color.win_green));
            }
            else
            {
                icon.setImageResource(R.drawable.sync_failed);
                resultText.setTextColor(this.activity.getResources().getColor(R.color.miss_red));
            }

            lastStepText.setText("Last Step: " + i.getStepName());

            if (i.startTime != null)
                dateText.setText(DateFormat.format("MMM-dd h:mm:ssaa", i.startTime));
            else
                dateText.setText("not tracked");

            resultText.setText(i.getDescription(this.activity));

            // message is dereferenced directly, so it has to be non-null; an empty message hides
            // the reason line.
            if (!i.message.isEmpty())
            {
                reasonText.setVisibility(View.VISIBLE);
                reasonText.setText("Sync blocked because: " + i.message);
            }
            else
                reasonText.setVisibility(View.GONE);

            totalTimeText.setText(String.format("%.2f -- total seconds spent in sync", i.getDuration()));
            // Each nullable counter and duration falls back to 0 when it is unset.
            transferDuration.setText(String.format("%.2f -- seconds spent transferring data from watch", i.fromValue == null ? 0 : i.fromValue));
            bytesTransferred.setText(String.format("%d -- bytes of data transferred from the watch", i.syncCount == null ? 0 : i.syncCount));
            bytesToUpload.setText(String.format("%d -- bytes in the compressed data file", i.recordCount == null ? 0 : i.recordCount));
            uploadDuration.setText(String.format("%.2f -- seconds spent uploading the data file to the cloud", i.toValue == null ? 0 : i.toValue));
            bytesUploaded.setText(String.format("%d -- bytes uploaded to the cloud", i.uploadCount == null ? 0 : i.uploadCount));

            return convertView;
        }
    }

    private class RowClickListener implements AdapterView.OnItemClickListener
    {
        private SyncHistoryActivity activity = SyncHistoryActivity.this;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The cast holds because onCreate attaches a SyncResultArrayAdapter to this list, and
            // refreshHistory attaches it again after briefly detaching it.
            SyncResultArrayAdapter adapter = (SyncResultArrayAdapter) parent.getAdapter();

            SyncResult result = adapter.getItem(position);

            // Only rows for failed syncs respond to a tap.
            if(result != null && result.resultCode != SyncResult.SUCCESS)
            {
                result.showErrorDialog(activity, SyncResult.dialogFlags);
            }

        }
    }

    /**
     * A sync result adapter.
     */
    private SyncResultArrayAdapter resultAdapter;

    /**
     * A sync listener.
     */
    private ISyncService.Listener syncListener;

    /**
     * A history list view.
     */
    private ListView historyList;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the title
        showMessage(R.string.sync_history_title);

        setContentView(R.layout.sync_history);

        this.historyList = (ListView) findViewById(R.id.sync_history_list);

        this.resultAdapter = new SyncResultArrayAdapter(this, R.layout.sync_history_item, R.layout.sync_history_item);

        historyList.setAdapter(this.resultAdapter);

        // onResult goes through runOnUiThread, so refreshHistory touches the views on the UI
        // thread no matter which thread the service reports on.
        this.syncListener = new ISyncService.Listener()
        {
            @Override
            public final void onResult(final SyncResult result)
            {
                runOnUiThread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshHistory();
                            }
                        }
                );
            }
        };

        this.historyList.setOnItemClickListener(new RowClickListener());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        // If the service is null, no listener is registered, and the list updates only on the next
        // resume or menu action.
        super.onResume();

        // Load sync result history
        refreshHistory();

        // Add our listener to the service
        if (Global.INSTANCE.mSyncService != null)
            Global.INSTANCE.mSyncService.addListener(this.syncListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Remove our listener
        if (Global.INSTANCE.mSyncService != null)
            Global.INSTANCE.mSyncService.removeListener(this.syncListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.sync_history_options, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case android.R.id.home:
                handled = true;
                this.finish();
                break;

            case R.id.sync_history_option_clear:
                handled = true;
                // The service's result list is cleared in place, after which the refresh shows the
                // "not run" summary.
                if (Global.INSTANCE.mSyncService != null)
                    Global.INSTANCE.mSyncService.syncResults.clear();
                refreshHistory();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Refresh the history.
     */
    final void refreshHistory()
    {
        TextView summaryView = (TextView) this.findViewById(R.id.sync_history_summary);

        if(Global.INSTANCE.mSyncService != null)
        {
            final int t = Global.INSTANCE.mSyncService.syncResults.size();
            if(t > 0) {
                final int s = Global.INSTANCE.mSyncService.syncResults.countSucceeded();
                // The percentage uses integer division, so it rounds down: 2 of 3 gives 200/3 =
                // 66. t is checked to be above 0 first, so the division cannot fail.
                summaryView.setText(String.format("Sync has completed successfully %d out of %d times (%d%% success).", s, t, s * 100 / t));
            } else {
                summaryView.setText("Sync has not run since the last time history was reset.");
            }

            // While the adapter is detached, the clear and each add notify no list view; it is
            // attached once after the loop. An adapter that is already empty stays attached.
            if(!this.resultAdapter.isEmpty()) {
                this.historyList.setAdapter(null);
                this.resultAdapter.clear();
            }

            SyncResultList results = Global.INSTANCE.mSyncService.syncResults;

            // Add the sync results in reverse order, latest first.
            for(int i = results.size() - 1; i >= 0; i--) {
                resultAdapter.add(results.get(i));
            }

            if(this.historyList.getAdapter() == null) {
                this.historyList.setAdapter(this.resultAdapter);
            }
        }
        else
        {
            // Without a service, the list keeps whatever rows it already had; only the summary
            // text changes.
            summaryView.setText("Sync has not run since the last time history was reset.");
        }
    }
}

package com.torbetec.android.basis.peak.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SyncService;

/**
 * Developer screen listing the watch connection states ConnectionManager recorded, newest first,
 * one row per state change with its time. States are only recorded while the connection history
 * setting is on; the list is read again on every resume.
 */
public class ConnectionHistoryActivity extends BasisActivity {

    private ArrayAdapter<String> historyAdapter;
    private TextView summaryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(R.string.connection_history_title);

        setContentView(R.layout.connection_history);
        final ListView historyList = (ListView) findViewById(R.id.connection_history_list);
        summaryView = (TextView) getLayoutInflater().inflate(R.layout.connection_history_header, historyList, false);
        historyList.addHeaderView(summaryView, null, false);
        historyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        historyList.setAdapter(historyAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        historyAdapter.clear();
        for (Pair<Long, String> entry : SyncService.getConnectionHistory()) {
            historyAdapter.add(DateFormat.format("MMM-dd h:mm:ssaa", entry.first) + "  " + entry.second);
        }
        summaryView.setText(historyAdapter.isEmpty()
                ? "No connection changes recorded."
                : historyAdapter.getCount() + " connection changes, latest first.");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

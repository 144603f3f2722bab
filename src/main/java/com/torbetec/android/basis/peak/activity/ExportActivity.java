package com.torbetec.android.basis.peak.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Exports the user's minute data (heart rate, steps, calories, skin temperature, GSR) as a CSV
 * file the user picks with the system's "save as" screen. Each export covers the time since the
 * last one (export_last_timestamp), or the last seven days when there was none, and records its
 * end as the new last export. The screen closes when done.
 */
public class ExportActivity extends BasisActivity {

    private static final int REQUEST_CREATE_DOCUMENT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(R.string.export_title);
        setContentView(R.layout.export);

        if (savedInstanceState == null) {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, "basis-export.csv");
            startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREATE_DOCUMENT) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                new ExportTask(data.getData()).execute();
            } else {
                finish();
            }
        }
    }

    class ExportTask extends AsyncTask<Void, Void, Boolean> {

        private final Uri uri;

        ExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final long end = System.currentTimeMillis();
            long start = Global.INSTANCE.persistent.getExportLastTimestamp();
            if (start < 0) {
                start = end - TimeUnit.DAYS.toMillis(7);
            }
            try {
                final WebChartData chartData = Global.INSTANCE.web.newCaller().getChartData(start / 1000, end / 1000);
                final OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    out.write("time,heartrate,steps,calories,skin_temp,gsr\n".getBytes("UTF-8"));
                    final WebChartData.AllMetrics metrics = chartData.metrics;
                    final int samples = metrics != null ? chartData.greatestNumberOfSamples() : 0;
                    for (int i = 0; i < samples; i++) {
                        final String row = DateFormat.format("yyyy-MM-dd kk:mm:ss", chartData.getTimestamp(i)) + ","
                                + value(metrics.heartrateValueForIndex(i)) + ","
                                + value(metrics.stepsValueForIndex(i)) + ","
                                + value(metrics.calorieValueForIndex(i)) + ","
                                + value(metrics.skintempValueForIndex(i)) + ","
                                + value(metrics.gsrValueForIndex(i)) + "\n";
                        out.write(row.getBytes("UTF-8"));
                    }
                } finally {
                    out.close();
                }
                Global.INSTANCE.persistent.setExportLastTimestamp(end);
                return true;
            } catch (IOException | AuthenticationException e) {
                Log.warn("ExportActivity", "Export failed", e);
                return false;
            }
        }

        private String value(Float value) {
            return value != null ? value.toString() : "";
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Toast.makeText(ExportActivity.this, success ? R.string.export_done : R.string.export_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}

// Stand-in for Zendesk's SupportActivity (com.zendesk.sdk.support): the Zendesk SDK loads its help
// center from the Zendesk service, which can't be reached here; this plain support screen shows a
// help text instead. The app's BasisSupportActivity extends it.
package com.zendesk.sdk.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/** The help center screen: a title in the action bar and a scrollable help text. */
public class SupportActivity extends AppCompatActivity {

    protected static final String HELP_TITLE = "Help";
    protected static final String HELP_TEXT = "Help center\n\n"
            + "Keep the watch charged and near the phone, with Bluetooth on, so it can sync.\n\n"
            + "To sync now, open Device and tap Sync.\n\n"
            + "If the watch does not connect, turn Bluetooth off and on again, then set up the watch "
            + "again from Device.\n\n"
            + "For anything else, contact support by e-mail.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(HELP_TITLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getHelpText());

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    /** The text shown on the screen. */
    protected CharSequence getHelpText() {
        return HELP_TEXT;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

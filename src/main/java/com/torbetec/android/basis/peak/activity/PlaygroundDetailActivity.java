/*
 * Shows a detail card for a playground item, filled from resource ids passed as extras in the
 * launching intent. On Lollipop and later it sets shared-element enter and exit transitions and
 * gives the icon, title and description transition names. A tap outside the card finishes the
 * activity, while a tap on the card itself is consumed.
 */
package com.torbetec.android.basis.peak.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;

public class PlaygroundDetailActivity extends BasisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window transitions need API 21, so older devices show the card without shared-element
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.playground_detail_transition);
            // One transition serves both directions, so opening and closing animate the same way.
            window.setSharedElementEnterTransition(transition);
            window.setSharedElementExitTransition(transition);
        }
        setContentView(R.layout.activity_playground_detail);

        final PlaygroundDetailActivity activity = this;

        // The content root catches taps outside the card and closes the screen, like a dialog
        // dismissed by an outside touch.
        getWindow().getDecorView()
                .findViewById(android.R.id.content)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
        // Giving the card a click listener makes it consume its own taps, so only taps outside it
        // reach the content listener that finishes.
        findViewById(R.id.playground_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { /* block clicks from hitting the content view */ }
        });

        ImageView icon = (ImageView) findViewById(R.id.playground_dialog_icon);
        // 0 is the default when the extra is absent and is never a valid resource id, so it means
        // no icon, and the icon is hidden.
        int iconId = getIntent().getIntExtra("ICON_RES_ID_EXTRA", 0);
        if (iconId != 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
            // Transition names are set only on views that receive content, so an empty view never
            // takes part in the shared-element animation.
            ViewCompat.setTransitionName(icon, "icon");
        } else {
            icon.setVisibility(View.GONE);
        }

        // Unlike the icon, the title and description stay visible with their layout text when no
        // id is passed.
        int titleId = getIntent().getIntExtra("TITLE_RES_ID_EXTRA", 0);
        if (titleId != 0) {
            TextView title = (TextView) findViewById(R.id.playground_dialog_title);
            title.setText(titleId);
            ViewCompat.setTransitionName(title, "title");
        }

        int descId = getIntent().getIntExtra("DESCRIPTION_RES_ID_EXTRA", 0);
        if (descId != 0) {
            TextView description = (TextView) findViewById(R.id.playground_dialog_description);
            description.setText(descId);
            ViewCompat.setTransitionName(description, "description");
        }
    }
}

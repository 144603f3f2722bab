/*
 * Builds one slide of an update slideshow. newInstance packs a header, a subtext, an image
 * resource id and two flags into the arguments. onCreateView reads them back, fills the header,
 * subtext and image views of the update_slide_show layout, and shows or hides the keep-nearby
 * view. The fragment must be created through newInstance, or given the same arguments, because
 * onCreateView dereferences getArguments without a check.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;

public class FrmUpdateSlideShowFragment extends BasisFragmentCompat {

    /**
     * migImage must be a drawable resource id, because onCreateView passes it straight to
     * setImageResource.
     */
    public static final FrmUpdateSlideShowFragment newInstance(String header, String subtext, int migImage, boolean isDiam, boolean isNearby) {
        final FrmUpdateSlideShowFragment f = new FrmUpdateSlideShowFragment();
        // The capacity of 1 is only an initial size; the bundle grows to hold all five entries.
        final Bundle args = new Bundle(1);
        args.putString("EXTRA_MESSAGE", header);
        args.putString("EXTRA_SUB_MESSAGE", subtext);
        args.putInt("EXTRA_IMG_ID", migImage);
        args.putBoolean("EXTRA_SHOW_DIAM", isDiam);
        args.putBoolean("EXTRA_SHOW_NEARBY", isNearby);
        f.setArguments(args);

        return f;
    }

    /**
     * The empty public constructor lets the framework recreate the fragment, and the arguments
     * bundle restores its content.
     */
    public FrmUpdateSlideShowFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String message = getArguments().getString("EXTRA_MESSAGE");
        String subMessage = getArguments().getString("EXTRA_SUB_MESSAGE");
        int res_id = getArguments().getInt("EXTRA_IMG_ID");
        boolean showDiam = getArguments().getBoolean("EXTRA_SHOW_DIAM");
        boolean showNearby = getArguments().getBoolean("EXTRA_SHOW_NEARBY");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.update_slide_show, container, false);

        TextView message_txt = (TextView) view.findViewById(R.id.header_slide_txt);
        message_txt.setText(message);
        TextView submessage_txt = (TextView) view.findViewById(R.id.header_slide_subtxt);
        submessage_txt.setText(subMessage);
        ImageView image_mig = (ImageView) view.findViewById(R.id.mig_img);
        image_mig.setImageResource(res_id);


        // INVISIBLE keeps the view's space in the layout, so the slide's layout does not shift
        // when the view is hidden.
        view.findViewById(R.id.keep_nearby).setVisibility(showNearby ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}

package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * LinearLayout that adds every item of a ListAdapter as a child view.
 */
public class PseudoListView extends LinearLayout implements View.OnClickListener {

    private ListAdapter adapter;
    private OnItemClickListener itemClickListener;

    public PseudoListView( Context context ) {
        super(context);
    }

    public PseudoListView( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    public PseudoListView( Context context, AttributeSet attrs, int defStyleAttrs ) {
        super(context, attrs, defStyleAttrs);
    }

    /**
     * Sets the adapter
     */
    public final void setAdapter( ListAdapter adapter ) {
        // Builds every item at once with no view recycling, so this suits short lists only. A null
        // adapter throws.
        this.adapter = adapter;
        this.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, this);
            // Each child sends its clicks to this view, which turns them into item positions.
            v.setOnClickListener(this);
            this.addView(v);
        }
    }

    /**
     * Sets the onItemClickListener
     */
    public final void setOnItemClickListener( OnItemClickListener itemClickListener ) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Reports the index of the clicked child to the listener.
     */
    @Override
    public void onClick( View v ) {
        if (itemClickListener != null) {
            // Looks up the position by matching the clicked child.
            for (int i = 0; i < this.getChildCount(); i++) {
                if (this.getChildAt(i).equals(v)) {
                    itemClickListener.onItemClick(PseudoListView.this, i);
                }
            }
        }
    }

    /**
     * Return the current adapter.
     */
    public final ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * OnItemClickListener is a callback for when an item is clicked.
     */
    public static interface OnItemClickListener {
        void onItemClick( PseudoListView parent, int position );
    }
}

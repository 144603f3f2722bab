/*
 * Shows a two-row list for an ActivityHighlight: one row for the exercise and one for the sleep. A
 * missing part is replaced by its placeholder row. The row list is rebuilt from the highlight on
 * every count, item and view call, so it reflects the highlight's fields at call time. Each row
 * kind is an enum constant that knows its view type and builds or rebinds its own view. The
 * adapter passes itself in so the exercise row can use the inherited distance binding.
 */
package com.torbetec.android.basis.peak.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter;
import com.torbetec.android.basis.peak.view.ActivityFeedCell;
import com.torbetec.android.basis.peak.view.BasisCondensedTextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityHighlightsAdapter extends ActivityFeedCellAdapter {

    private final LayoutInflater inflater;
    private final ActivityHighlight highlight;
    private final ChartableActivityFeedItemPresenter itemPresenter;

    public ActivityHighlightsAdapter(ChartableActivityFeedItemPresenter itemPresenter,
                                     LayoutInflater inflater, ActivityHighlight highlight) {
        this.itemPresenter = itemPresenter;
        this.inflater = inflater;
        this.highlight = highlight;
    }

    @Override
    public int getCount() {
        // Always 2, since every branch of buildItems adds exactly two entries.
        return buildItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getListItem(position);
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 covers both real rows, while 1 and 2 are the exercise and sleep placeholders.
        // Every getViewType value must stay below this count.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getListItem(position).getViewType();
    }

    public final HighlightListItem getListItem(int position) {
        // A fresh list is built per call, so any position other than 0 or 1 makes get throw.
        return buildItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getListItem(position).getView(inflater, itemPresenter, convertView, parent, highlight, this);
    }

    private List<HighlightListItem> buildItems() {
        List<HighlightListItem> list = new ArrayList<HighlightListItem>();

        // When both parts exist, the later one goes on top. Because after is strict, equal times
        // put sleep first.
        if (highlight.exercise != null && highlight.sleep != null) {
            if (highlight.exercise.getStartTime().after(highlight.sleep.getDate())) {
                list.add(HighlightListItem.EXERCISE);
                list.add(HighlightListItem.SLEEP);
            } else {
                list.add(HighlightListItem.SLEEP);
                list.add(HighlightListItem.EXERCISE);
            }
        } else if (highlight.exercise != null) {
            list.add(HighlightListItem.EXERCISE);
            list.add(HighlightListItem.SLEEP_PLACEHOLDER);
        } else if (highlight.sleep != null) {
            list.add(HighlightListItem.SLEEP);
            list.add(HighlightListItem.EXERCISE_PLACEHOLDER);
        } else {
            list.add(HighlightListItem.EXERCISE_PLACEHOLDER);
            list.add(HighlightListItem.SLEEP_PLACEHOLDER);
        }

        return list;
    }

    public enum HighlightListItem {
        /**
         * EXERCISE and SLEEP share view type 0, so a recycled view may come from the other kind.
         * The header label text is set on every bind, so a reused view shows this kind's
         * label.
         */
        EXERCISE {
            @Override
            public final View getView(LayoutInflater inflater, ChartableActivityFeedItemPresenter itemPresenter,
                                      View convertView, ViewGroup parent, ActivityHighlight highlight, ActivityFeedCellAdapter adapter) {
                View view = convertView;
                // Bold styling and visibility are applied only on inflation, because both real row
                // kinds style the label the same way. The label text differs, so it is reset on
                // every bind below.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.feed_item, parent, false);

                    ButterKnife.inject(view);

                    final BasisCondensedTextView headerLabel = ((ActivityFeedCell) view).activityHighlightLabel;
                    headerLabel.setText(R.string.highlight_activity_highlights);
                    headerLabel.setTypeface(headerLabel.getTypeface(), Typeface.BOLD);
                    headerLabel.setVisibility(View.VISIBLE);
                }
                ((ActivityFeedCell) view).activityHighlightLabel.setText(R.string.highlight_activity_highlights);
                // A new feed item wraps the exercise on every bind.
                final ChartableActivityFeedItem activity = new ChartableActivityFeedItem(highlight.exercise);

                // The receiver returned here is not kept. A Google Fit result reaches the
                // adapter's onDistanceResult for this cell.
                adapter.bindDistance((ActivityFeedCell) view, activity);
                return itemPresenter.bind(activity, (ActivityFeedCell) view);
            }

            @Override
            public final int getViewType() {
                return 0;
            }
        },

        EXERCISE_PLACEHOLDER {
            @Override
            public final View getView(LayoutInflater inflater, ChartableActivityFeedItemPresenter itemPresenter,
                                      View convertView, ViewGroup parent, ActivityHighlight highlight, ActivityFeedCellAdapter adapter) {
                View view = convertView;

                // Placeholders carry no data, so a recycled view of this type is returned
                // unchanged.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.activity_missing, parent, false);


                    // This layout is not injected, so the label is found by id to make it bold.
                    final TextView headerLabel = (TextView) view.findViewById(R.id.activity_highlight_label);
                    headerLabel.setTypeface(headerLabel.getTypeface(), Typeface.BOLD);
                }

                return view;
            }

            @Override
            public final int getViewType() {
                return 1;
            }
        },

        SLEEP {
            @Override
            public final View getView(LayoutInflater inflater, ChartableActivityFeedItemPresenter itemPresenter,
                                      View convertView, ViewGroup parent, ActivityHighlight highlight, ActivityFeedCellAdapter adapter) {
                View view = convertView;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.feed_item, parent, false);

                    ButterKnife.inject(view);

                    final BasisCondensedTextView headerLabel = ((ActivityFeedCell) view).activityHighlightLabel;
                    headerLabel.setText(R.string.highlight_sleep_highlights);
                    headerLabel.setTypeface(headerLabel.getTypeface(), Typeface.BOLD);
                    headerLabel.setVisibility(View.VISIBLE);
                }

                ((ActivityFeedCell) view).activityHighlightLabel.setText(R.string.highlight_sleep_highlights);
                // Sleep rows skip bindDistance and go straight to the presenter.
                return itemPresenter.bind(new ChartableActivityFeedItem(highlight.sleep), (ActivityFeedCell) view);
            }

            @Override
            public final int getViewType() {
                return 0;
            }
        },

        SLEEP_PLACEHOLDER {
            @Override
            public final View getView(LayoutInflater inflater, ChartableActivityFeedItemPresenter itemPresenter,
                                      View convertView, ViewGroup parent, ActivityHighlight highlight, ActivityFeedCellAdapter adapter) {
                View view = convertView;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.sleep_missing, parent, false);


                    final TextView headerLabel = (TextView) view.findViewById(R.id.sleep_highlight_label);
                    headerLabel.setTypeface(headerLabel.getTypeface(), Typeface.BOLD);
                }

                return view;
            }

            @Override
            public final int getViewType() {
                return 2;
            }
        };

        /**
         * Each constant reuses convertView when given, or else inflates its own layout. The list
         * passes only views of the same getViewType for reuse, which is why EXERCISE and SLEEP can
         * share views.
         */
        public abstract View getView(LayoutInflater inflater, ChartableActivityFeedItemPresenter itemPresenter,
                                     View convertView, ViewGroup parent, ActivityHighlight highlight, ActivityFeedCellAdapter adapter);

        /**
         * Must be between 0 and getViewTypeCount() - 1.
         */
        public abstract int getViewType();
    }
}

/*
 * Flattens a list of ActivityFeedDay objects into one scrolling list of feed rows, with a sticky
 * header for each day. A flat position is mapped to its day by walking the days and summing item
 * counts, skipping null days and null item lists; getItemAt, getHeaderId and removeItem all rely
 * on this walk. getView reuses row views through a Holder tag and cancels any distance request
 * still pending for a recycled row. It then sets selection, distance and presenter data. The
 * adapter also remembers one selected position and the first non-sleep row view, posting a
 * listener callback when that view is recorded.
 */
package com.torbetec.android.basis.peak.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.CancellableDistanceReceiver;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter;
import com.torbetec.android.basis.peak.presenters.DaySummaryStatisticsPresenter;
import com.torbetec.android.basis.peak.presenters.FeedDayHeaderPresenter;
import com.torbetec.android.basis.peak.view.ActivityFeedCell;
import com.torbetec.android.basis.peak.view.ActivityFeedHeaderCell;

import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ActivityFeedDayAdapter extends ActivityFeedCellAdapter implements StickyListHeadersAdapter {

    private static final String classTag = ActivityFeedDayAdapter.class.getSimpleName();

    private final LayoutInflater inflater;
    private final List<ActivityFeedDay> days;
    private final ChartableActivityFeedItemPresenter itemPresenter;
    private final FeedDayHeaderPresenter headerPresenter;
    /**
     * -1 means no row is selected. Only updateSelection changes it.
     */
    private int selectedPosition = -1;
    private FirstItemLoadedListener firstItemListener;
    /**
     * Assigned only once, the first time position 0 is bound with a non-sleep item, and never
     * cleared here.
     */
    private View firstItemView = null;

    public ActivityFeedDayAdapter(ChartableActivityFeedItemPresenter itemPresenter,
                                  LayoutInflater inflater, List<ActivityFeedDay> days, FeedDayHeaderPresenter headerPresenter) {
        this.itemPresenter = itemPresenter;
        this.inflater = inflater;
        this.days = days;
        this.headerPresenter = headerPresenter;
    }

    public final void setFirstItemLoadedListener(FirstItemLoadedListener firstItemLoadedListener) {
        this.firstItemListener = firstItemLoadedListener;
    }

    /**
     * Adds each day's item count until the running total passes position. For example, days of 3
     * and 2 items map positions 0–2 to the first day and 3–4 to the second. Null days, null lists
     * and empty days are never returned, and a position past the end yields null.
     */
    private ActivityFeedDay getDayAt(int position) {
        ActivityFeedDay returnedDay = null;

        int startingPosition = 0;
        for (ActivityFeedDay day : days) {
            if (day != null && day.getItems() != null) {
                if (day.getItems().size() + startingPosition > position) {
                    returnedDay = day;
                    break;
                } else {
                    startingPosition += day.getItems().size();
                }
            }
        }

        return returnedDay;
    }

    @Override
    public int getCount() {
        int count = 0;

        // Uses the same skipping rule as getDayAt, so every counted position resolves to a day.
        if (days != null) {
            for (ActivityFeedDay day : days) {
                if (day != null && day.getItems() != null) {
                    count += day.getItems().size();
                }
            }
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public final ChartableActivityFeedItem getItemAt(int position) {
        ActivityFeedDay day = getDayAt(position);

        ChartableActivityFeedItem returnedItem = null;

        if (day != null && day.getItems() != null) {
            int startingPosition = 0;

            // Re-sums the sizes of the earlier days to find where this day starts. With days of 3
            // and 2 items, position 4 gives start 3 and index 1 in the second day. indexOf finds
            // the first equal entry.
            for (int count = 0; count < days.indexOf(day); count++) {
                ActivityFeedDay aDay = days.get(count);
                if (aDay != null && aDay.getItems() != null) {
                    startingPosition += aDay.getItems().size();
                }
            }

            int actualPosition = position - startingPosition;
            // Any offset outside the day's list yields null.
            if (actualPosition >= 0 && actualPosition < day.getItems().size()) {
                returnedItem = day.getItems().get(actualPosition);
            }
        }

        return returnedItem;
    }

    @Override
    public long getItemId(int position) {
        // Ids are flat positions, so they shift whenever removeItem drops a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ActivityFeedCell activityFeedCell;
        Holder holder;

        if (convertView == null) {
            // The wrapper layout is inflated, but the feed cell is its child with id feed_item,
            // and injection and the Holder target that child.
            convertView = inflater.inflate(R.layout.feed_item_swipe_dismiss_undo, parent, false);

            View feedItemView = convertView.findViewById(R.id.feed_item);
            ButterKnife.inject(feedItemView);

            activityFeedCell = (ActivityFeedCell) feedItemView;

            holder = new Holder();
            holder.cell = activityFeedCell;
            holder.dualChartView = feedItemView.findViewById(R.id.dual_chart_view);
            // The Holder stored as the tag lets recycled views skip the lookups. updateSelection
            // also reads this tag.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            activityFeedCell = holder.cell;
        }

        // A spacer shows under the last row of each day, meaning the list's final row or a row
        // whose next row belongs to another day. For the final row, the || short-circuit avoids
        // asking about a position past the end.
        boolean showSpacer = position + 1 == getCount() ||
                getHeaderId(position) != getHeaderId(position + 1);
        activityFeedCell.spacer.setVisibility(showSpacer ? View.VISIBLE : View.GONE);

        // Cancel any pending distance async tasks.
        if (holder.distanceReceiver != null) {
            // Without this, a late result for the row's previous item could write its distance
            // into this reused cell.
            holder.distanceReceiver.cancel();
        }

        // Update selection of cell.
        final ChartableActivityFeedItem activity = getItemAt(position);


        // Selection is stored by position, so a recycled view is marked only when its new position
        // is the selected one.
        boolean selected = selectedPosition == position;

        // Passing false resets the selected state and alpha left from a previous item without
        // changing selectedPosition.
        updateSelection(position, convertView, selected);

        // Update distance, interacts with a manager to get distance from data, then calls back to onDistanceResult.
        holder.distanceReceiver = bindDistance(activityFeedCell, activity);

        // Only the first bind of position 0 records the view. A sleep item there leaves it unset,
        // so a later bind can still record it. The listener runs later from the view's message
        // queue, not inside getView.
        if (firstItemView == null && position == 0 && !activity.getApiName().equals("sleep")) {
            firstItemView = activityFeedCell;
            if (firstItemListener != null) {
                firstItemView.post(new Runnable() {
                    @Override
                    public void run() {
                        firstItemListener.onComplete();
                    }
                });
            }

        }


        // The presenter binds last, after spacer, selection and distance are set.
        itemPresenter.bind(activity, activityFeedCell);
        return convertView;
    }

    public final View getFirstItemView() {
        return firstItemView;
    }

    @Override
    public final View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header belongs to the day that contains this flat position.
        final ActivityFeedDay day = getDayAt(position);
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.feed_header, parent, false);
            ButterKnife.inject(view);
        }

        ActivityFeedHeaderCell headerCell = (ActivityFeedHeaderCell) view;

        headerCell.feedHeaderDayOfWeek.setText(headerPresenter.getDayHeader(day.getDate()));

        // A new presenter is built on every header bind from the day's score, active minutes and
        // total minutes.
        final DaySummaryStatisticsPresenter daySummaryStatisticsPresenter =
                new DaySummaryStatisticsPresenter(day.getScore(), day.getActiveMinutes(), day.getTotalMinutes());

        headerCell.heartrateSummary.setText(daySummaryStatisticsPresenter.getValueHtml());
        headerCell.stepsSummary.setText(daySummaryStatisticsPresenter.getPrimaryText());
        headerCell.caloriesSummary.setText(daySummaryStatisticsPresenter.getSecondaryText());

        return view;
    }

    @Override

    public final long getHeaderId(int position) {
        // Rows of the same day share their day's index as header id, which is also what the spacer
        // test compares. A position past the end gives indexOf(null), which is -1 unless days
        // holds a null entry.
        return days.indexOf(getDayAt(position));
    }

    public final void updateSelection(int position, View selectionView, boolean isSelected) {
        // selectedPosition changes only when selecting or when clearing with -1. Deselecting some
        // other position leaves it unchanged.
        if (isSelected || position == -1) {
            selectedPosition = position;
        }

        // Views without a Holder tag are ignored, so only rows built by getView are styled.
        if (selectionView != null && selectionView.getTag() != null) {
            Holder h = (Holder) selectionView.getTag();
            h.dualChartView.setSelected(isSelected);

            // Without a selector background, show the selection through alpha.
            if (h.dualChartView.getBackground() == null) {
                h.dualChartView.setAlpha(isSelected ? 0.5f : 1.0f);
            }
        }
    }

    /**
     * Follows the same walk as getDayAt and removes the item in place. A day left empty is dropped
     * so no header remains without rows. The constructor's list is changed directly, no observer
     * is notified here, and a position past the end removes nothing.
     */
    public final void removeItem(int position) {
        int startingPosition = 0;

        Iterator<ActivityFeedDay> iterator = days.iterator();
        while (iterator.hasNext()) {
            ActivityFeedDay day = iterator.next();
            if (day != null && day.getItems() != null) {
                if (day.getItems().size() + startingPosition > position) {
                    List<ChartableActivityFeedItem> items = day.getItems();
                    items.remove(position - startingPosition);
                    if (items.isEmpty()) {
                        iterator.remove();
                    }
                    break;
                } else {
                    startingPosition += day.getItems().size();
                }
            }
        }
    }

    /**
     * Per-row cache kept as the view tag. distanceReceiver holds the row's pending request so the
     * next bind can cancel it.
     */
    class Holder {
        ActivityFeedCell cell;
        View dualChartView;
        CancellableDistanceReceiver distanceReceiver;
    }

    /**
     * Called at most once per adapter, via a post on the first non-sleep view bound at position 0,
     * and only if a listener was set by then.
     */
    public interface FirstItemLoadedListener {
        public void onComplete();
    }
}

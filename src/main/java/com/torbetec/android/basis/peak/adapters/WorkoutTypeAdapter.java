/*
 * Offers a row of workout type icons, one for each type except ACTIVE, with one type selected at a
 * time. The selected item gets a red background and the others get the theme's selectable
 * background. A click moves the selection and rebinds the old and new items so their backgrounds
 * swap. It then calls the listener, and callers read selectedType or selectedPosition for the
 * choice.
 */
package com.torbetec.android.basis.peak.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.WorkoutType;

import java.util.ArrayList;
import java.util.List;

public class WorkoutTypeAdapter extends RecyclerView.Adapter {

    public WorkoutType selectedType;
    public OnClickListener listener;
    public List<WorkoutType> workoutTypes = new ArrayList<WorkoutType>(WorkoutType.values().length);
    /**
     * Index into workoutTypes of the selected item, kept in step with selectedType.
     */
    public int selectedPosition = 0;
    /**
     * The theme's selectableItemBackground resource, resolved on first use; -1 means it is not
     * resolved yet.
     */
    private int selectableBackgroundResId = -1;

    public class WorkoutTypeViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public WorkoutType workoutType;
        /**
         * Adapter position set at bind time; the click handler uses it as the new selection.
         */
        public int position;
        public WorkoutTypeViewHolder(View itemView) {
            super(itemView);
            final WorkoutTypeViewHolder viewHolder = this;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    selectedType = viewHolder.workoutType;

                    int oldSelectedPosition = selectedPosition;
                    selectedPosition = position;
                    // Both the old and new positions are rebound so one loses the red background
                    // and the other gains it; clicking the selected item rebinds it twice.
                    notifyItemChanged(oldSelectedPosition);
                    notifyItemChanged(selectedPosition);

                    // listener must be set before any click, since it is called without a null
                    // check.
                    listener.onItemClick();
                }
            });
            icon = (ImageView) itemView.findViewById(R.id.workout_type_icon);
        }
    }

    public interface OnClickListener {
        void onItemClick();
    }

    public WorkoutTypeAdapter() {
        // Keeps the enum order minus ACTIVE, and the first remaining type starts selected; this
        // needs at least one type other than ACTIVE.
        for (WorkoutType workoutType : WorkoutType.values()) {
            if (workoutType != WorkoutType.ACTIVE) {
                workoutTypes.add(workoutType);
            }
        }
        selectedPosition = 0;
        selectedType = workoutTypes.get(selectedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = (LayoutInflater)parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View statsView = layoutInflater.inflate(R.layout.workout_type_item, parent, false);

        return new WorkoutTypeViewHolder(statsView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WorkoutTypeViewHolder viewHolder = (WorkoutTypeViewHolder)holder;
        viewHolder.position = position;
        WorkoutType workoutType = workoutTypes.get(position);

        final int iconResId = workoutType.mIconFeed;
        final Context context = viewHolder.itemView.getContext();
        final Resources resources = context.getResources();
        if (position == selectedPosition) {
            viewHolder.itemView.setBackgroundResource(R.drawable.button_red_bg);
        } else {
            if (selectableBackgroundResId == -1) {
                // Resolved from the theme once and cached, and the TypedArray is recycled after
                // reading.
                TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.selectableItemBackground});
                selectableBackgroundResId= a.getResourceId(0, 0);
                a.recycle();
            }
            viewHolder.itemView.setBackgroundResource(selectableBackgroundResId);
        }
        viewHolder.icon.setImageDrawable(resources.getDrawable(iconResId));
        // Stored so the click handler knows which type this view now shows.
        viewHolder.workoutType = workoutType;
    }

    @Override
    public int getItemCount() {
        return workoutTypes.size();
    }
}

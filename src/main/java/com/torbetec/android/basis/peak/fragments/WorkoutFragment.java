/*
 * Shows a dialog to create a new workout or edit an existing one: type, date, start and end time,
 * duration in minutes, name and description. onCreate injects dependencies from the application's
 * object graph and reads an optional ActivityFeedExercise argument. onCreateView binds the views,
 * installs the listeners, and fills the fields either from that exercise or with a default of the
 * hour ending now. The Calendars startCalendar and endCalendar hold the chosen interval; the date
 * picker, the time pickers through OnTimeSetListener, and the duration watcher all rewrite them
 * and the text fields that mirror them. The OK button checks the interval and hands a new Workout
 * to the target fragment or activity.
 */
package com.torbetec.android.basis.peak.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.adapters.WorkoutTypeAdapter;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.WorkoutType;
import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.SnackbarUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.util.WorkoutUtil;
import com.torbetec.android.core.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class WorkoutFragment extends DialogFragment {

    /**
     * Set in onCreate from the object graph. It is read only when editing an exercise that has no
     * WorkoutType, to turn its ExerciseType into a default name.
     */
    @Inject
    Transformer<ExerciseType, String> exerciseNameTransformer;

    /**
     * These view fields are assigned by ButterKnife in onCreateView and are null before that
     * point.
     */
    RecyclerView mTypeRecyclerView;
    EditText mDateEditText;
    EditText mDurationEditText;
    EditText mStartTimeEditText;
    EditText mEndTimeEditText;
    EditText mNameEditText;
    EditText mDescription;
    Button mOkButton;
    TextView mDialogTitle;

    /**
     * selectedType and selectedPosition are set in onCreateView (edit or create branch) and read
     * again on save, so a type must be selected before OK is pressed.
     */
    private final WorkoutTypeAdapter workoutTypeAdapter = new WorkoutTypeAdapter();
    /**
     * Null when there are no arguments or no "ActivityFeedExercise" entry. Null means create mode
     * and non-null means edit mode throughout onCreateView.
     */
    private ActivityFeedExercise activityFeedExercise;
    /**
     * Both Calendars are changed in place and never replaced, so OnTimeSetListener, which keeps
     * references to them, always sees the current interval.
     */
    final Calendar startCalendar = Calendar.getInstance();
    final Calendar endCalendar = Calendar.getInstance();
    /**
     * Upper bound for the duration field, read from resources in onCreate and enforced by the
     * duration watcher.
     */
    private int maxDurationMinutes;

    /**
     * May be implemented by the target fragment or the host activity; when both implement it, the
     * activity receives the callback.
     */
    public interface InteractionListener {
        void onWorkoutSaved(WorkoutFragment dialog, Workout workout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BasisApplication application;
        // The cast fails when the host application is not a BasisApplication; that case is logged
        // to Crashlytics and rethrown as IllegalArgumentException.
        try {
            application = (BasisApplication) getActivity().getApplication();
        } catch (ClassCastException e) {
            IllegalArgumentException exception = new IllegalArgumentException(
                    "DialogFragment is not called from a BasisApplication");
            Crashlytics.logException(exception);
            throw exception;
        }
        // Must run before onCreateView, which reads exerciseNameTransformer.
        application.getObjectGraph().inject(this);

        if (getArguments() != null) {
            activityFeedExercise =
                    getArguments().getParcelable("ActivityFeedExercise");
        }
        maxDurationMinutes = getResources().getInteger(R.integer.max_workout_duration_min);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.workout_fragment, container, false);
        // The window resizes instead of being covered when the soft keyboard opens over the form
        // fields.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Window features must be requested before content is set on the dialog's window, and
        // DialogFragment sets that content after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Fills every m* view field through WorkoutFragment$$ViewInjector; all the code below
        // depends on it.
        ButterKnife.inject(this, view);

        // Lets the anonymous listeners call isAdded on this fragment.
        final WorkoutFragment fragment = this;
        // Picking a type overwrites the name field with that type's label, replacing any name
        // already typed.
        workoutTypeAdapter.listener = new WorkoutTypeAdapter.OnClickListener() {
            @Override
            public void onItemClick() {
                mNameEditText.setText(workoutTypeAdapter.selectedType.mLabel);
            }
        };

        // Uses one row laid out horizontally, so the workout types scroll sideways.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, LinearLayoutManager.HORIZONTAL, false);
        mTypeRecyclerView.setLayoutManager(layoutManager);
        mTypeRecyclerView.setAdapter(workoutTypeAdapter);

        // One listener serves both time fields. Each click re-points its targetView and calendar
        // before the picker opens.
        final OnTimeSetListener timeSetListener = new OnTimeSetListener(startCalendar, endCalendar, mDurationEditText);

        mDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that arrive after the fragment is detached are ignored, since getActivity
                // would then be null.
                if (!fragment.isAdded()) {
                    return;
                }
                // A blank duration becomes "0". The duration watcher then runs and sets the end
                // equal to the start.
                if (TextUtils.isEmpty(mDurationEditText.getText().toString())) {
                    mDurationEditText.setText("0");
                }
                DatePickerDialog dateDialog = new DatePickerDialog(
                        getActivity(),
                        R.style.Theme_Basis_Dialog_Alert_Native,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // set(year, month, day) changes only the date, keeping start's
                                // hour and minute.
                                startCalendar.set(year, monthOfYear, dayOfMonth);
                                // Compares clock times only. If start's hour:minute is later than
                                // end's, the interval crosses midnight and the end goes on the
                                // picked day plus one. For example, start 23:30 and end 00:15 put
                                // the end on the following day. Calendar is lenient by default, so
                                // day+1 on the 31st rolls into the next month.
                                if ((startCalendar.get(Calendar.HOUR_OF_DAY) > endCalendar.get(Calendar.HOUR_OF_DAY)) ||
                                    ((startCalendar.get(Calendar.HOUR_OF_DAY) == endCalendar.get(Calendar.HOUR_OF_DAY)) &&
                                     (startCalendar.get(Calendar.MINUTE) > endCalendar.get(Calendar.MINUTE)))) {
                                    endCalendar.set(year, monthOfYear, dayOfMonth+1);
                                } else {
                                    endCalendar.set(year, monthOfYear, dayOfMonth);
                                }
                                mDateEditText.setText(DateUtil.formatMonthDayYear(startCalendar.getTime()));
                            }
                        },
                        startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)
                );
                dateDialog.show();
            }
        });

        mDurationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String textString = mDurationEditText.getText().toString();
                int minutes = 0;
                try {
                    // An empty field counts as 0. Non-numeric or out-of-range text throws, resets
                    // the field to "0" and returns. That reset runs this watcher again with "0".
                    minutes = (TextUtils.isEmpty(textString) ? 0 : Integer.valueOf(textString));
                } catch (NumberFormatException e) {
                    mDurationEditText.setText("0");
                    return;
                }

                // Over the limit, the keyboard is hidden, a snackbar shows the limit in whole
                // hours, and the duration is reset to 0. toHours truncates, so a 90-minute limit
                // would read as 1 hour.
                if (minutes > maxDurationMinutes) {
                    // close soft keyboard
                    InputMethodManager inputManager = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            mDurationEditText.getWindowToken(), 0);

                    SnackbarUtil.makeSnackbar(
                            mDurationEditText,
                            String.format(
                                    getString(R.string.max_workout_duration),
                                    TimeUnit.MINUTES.toHours(maxDurationMinutes)),
                            0
                    ).show();

                    minutes = 0;
                    // This setText runs the watcher again with "0". The outer call then continues
                    // with minutes already at 0, so both passes leave end equal to start.
                    mDurationEditText.setText("0");
                }

                // The end is always rebuilt from the start plus the typed minutes. For example,
                // start 14:00 with "90" gives end 15:30, and a late start can push the end onto
                // the next day.
                endCalendar.setTimeInMillis(
                        startCalendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(minutes));
                mEndTimeEditText.setText(DateUtil.formatCalendarTime(endCalendar));
            }
        });

        // When the duration field loses focus while empty, it is filled with "0".
        mDurationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (! b) {
                    if (TextUtils.isEmpty(mDurationEditText.getText().toString())) {
                        mDurationEditText.setText("0");
                    }
                }
            }
        });

        mStartTimeEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!fragment.isAdded()) {
                    return;
                }

                if (TextUtils.isEmpty(mDurationEditText.getText().toString())) {
                    mDurationEditText.setText("0");
                }

                // Editing start time: the listener writes into startCalendar and shows the result
                // in this field.
                timeSetListener.targetView = (EditText) v;
                timeSetListener.calendar = startCalendar;
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getActivity(),
                        R.style.Theme_Basis_Dialog_Alert_Native,
                        timeSetListener,
                        startCalendar.get(Calendar.HOUR_OF_DAY),
                        startCalendar.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(getActivity()));
                timePickerDialog.show();
            }
        });

        mEndTimeEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!fragment.isAdded()) {
                    return;
                }

                if (TextUtils.isEmpty(mDurationEditText.getText().toString())) {
                    mDurationEditText.setText("0");
                }

                // Editing end time: the same listener now writes into endCalendar.
                timeSetListener.targetView = (EditText) v;
                timeSetListener.calendar = endCalendar;
                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        getActivity(),
                        R.style.Theme_Basis_Dialog_Alert_Native,
                        timeSetListener,
                        endCalendar.get(Calendar.HOUR_OF_DAY),
                        endCalendar.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(getActivity()));
                timePickerDialog.show();
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fragment.isAdded()) {
                    return;
                }

                if (TextUtils.isEmpty(mDurationEditText.getText().toString())) {
                    mDurationEditText.setText("0");
                }

                // If the end lies in the future, an error is shown and the end's date is moved
                // back to the start's date, keeping its clock time. The duration is refreshed and
                // nothing is saved.
                if (endCalendar.getTimeInMillis() > System.currentTimeMillis()) {
                    SnackbarUtil.makeSnackbarFromResource(v, R.string.end_after_now_workout_error, 0).show();
                    endCalendar.set(startCalendar.get(Calendar.YEAR),
                                    startCalendar.get(Calendar.MONTH),
                                    startCalendar.get(Calendar.DAY_OF_MONTH));
                    // Setting the duration text also runs the duration watcher, which rebuilds the
                    // end from the start plus the shown minutes.
                    mDurationEditText.setText(formatDurationText(startCalendar, endCalendar));
                    return;
                }

                // The interval must last at least one whole minute. durationMinutes truncates, so
                // 59 seconds counts as 0 and is rejected.
                if (startCalendar == null || endCalendar == null
                        || durationMinutes(startCalendar, endCalendar) <= 0) {
                    SnackbarUtil.makeSnackbarFromResource(v, R.string.less_than_minimum_duration, 0)
                            .show();
                    mDurationEditText.requestFocus();
                    return;
                }

                Workout workout = new Workout();
                workout.setName(mNameEditText.getText().toString());
                workout.setDescription(mDescription.getText().toString());
                // Stores the type's API name, not its display label.
                workout.setType(workoutTypeAdapter.selectedType.mApiName);
                workout.setDay(DateUtil.toIntDate(startCalendar));
                workout.setStartTime(startCalendar.getTime());
                workout.setEndTime(endCalendar.getTime());

                // Edit mode keeps the exercise's name as the workout id, or makes a new id when
                // that name is empty. A view type of 2 is saved as source 1, and any other view
                // type is saved unchanged as the source.
                if (activityFeedExercise != null) {
                    String peakId = activityFeedExercise.getName();
                    workout.setId(TextUtils.isEmpty(peakId)
                                          ? WorkoutUtil.newWorkoutId()
                                          : peakId);
                    workout.setActivityId(activityFeedExercise.getActivityId());
                    if (activityFeedExercise.getViewType() == 2) {
                        workout.setSource(1);
                    } else {
                        // maintain the original source
                        workout.setSource(activityFeedExercise.getViewType());
                    }

                    // maintain the original timezone
                    workout.setStartTimeZone(activityFeedExercise.getStartTimeZone().getID());
                    workout.setEndTimeZone(activityFeedExercise.getEndTimeZone().getID());

                    Tracking.trackEvent("WorkoutsEditSaved");
                } else {
                    // Create mode: a fresh id, no activity id, source 0, and the device's default
                    // time zone for both the start and the end.
                    workout.setId(WorkoutUtil.newWorkoutId());
                    workout.setActivityId(null);

                    workout.setSource(0);
                    String timezoneId = TimeZone.getDefault().getID();
                    workout.setStartTimeZone(timezoneId);
                    workout.setEndTimeZone(timezoneId);

                    Tracking.trackEvent("WorkoutsCreateNewSaved");

                }

                // The activity is checked after the target fragment, so it takes precedence. If
                // neither implements the listener, only a warning is logged and the workout is not
                // delivered. The dialog is not dismissed here.
                InteractionListener listener = null;
                Fragment targetFragment = getTargetFragment();
                if (targetFragment instanceof InteractionListener) {
                    listener = (InteractionListener) targetFragment;
                }
                FragmentActivity activity = getActivity();
                if (activity instanceof InteractionListener) {
                    listener = (InteractionListener) activity;
                }
                if (listener != null) {
                    listener.onWorkoutSaved(fragment, workout);
                } else {
                    Log.warn("WorkoutFragment",
                            "Neither the target fragment nor the activity implement InteractionListener");
                }
            }
        });

        if (activityFeedExercise != null) {
            int workoutTypeIndex = 0;
            WorkoutType type = activityFeedExercise.getWorkoutType();
            // The API name to match comes from the WorkoutType when present, otherwise from the
            // ExerciseType's apiName.
            String exerciseTypeName = type != null
                    ? type.mApiName
                    : activityFeedExercise.getType().apiName;
            // A linear scan; workoutTypeIndex tracks the list position of each entry. With no
            // match, selectedType and selectedPosition keep whatever values the adapter already
            // had.
            for (WorkoutType workoutType : workoutTypeAdapter.workoutTypes) {
                // Match on the API name, not the display label
                if (workoutType.mApiName.equals(exerciseTypeName)) {
                    workoutTypeAdapter.selectedType = workoutType;
                    workoutTypeAdapter.selectedPosition = workoutTypeIndex;
                    break;
                }
                workoutTypeIndex++;
            }

            startCalendar.setTime(activityFeedExercise.getStartTime());
            endCalendar.setTime(activityFeedExercise.getEndTime());

            // A subtitle on the exercise is used as its custom name
            String title = activityFeedExercise.getSubtitle();
            if (! TextUtils.isEmpty(title)) {
                mNameEditText.setText(title);
                // Places the cursor after the custom name.
                mNameEditText.setSelection(title.length());
            } else if (type != null) {
                // If no custom title, use the workout name
                mNameEditText.setText(type.mLabel);
            } else {
                // With neither a subtitle nor a WorkoutType, the name comes from the injected
                // transformer applied to the exercise's ExerciseType.
                mNameEditText.setText(exerciseNameTransformer.transform(
                        activityFeedExercise.getType()));
            }
            title = activityFeedExercise.getDescription();
            mDescription.setText(TextUtils.isEmpty(title) ? "" : title);

        } else {
            // Create mode defaults to the first type and an interval ending now that starts one
            // hour earlier.
            workoutTypeAdapter.selectedPosition = 0;
            workoutTypeAdapter.selectedType = WorkoutType.values()[0];
            endCalendar.setTimeInMillis(System.currentTimeMillis());
            startCalendar.setTime(endCalendar.getTime());
            startCalendar.add(Calendar.HOUR, -1);

            mNameEditText.setText(workoutTypeAdapter.selectedType.mLabel);
        }
        // Scrolls the type list so the selected entry is visible.
        layoutManager.scrollToPosition(workoutTypeAdapter.selectedPosition);
        mDateEditText.setText(DateUtil.formatMonthDayYear(startCalendar.getTime()));
        mStartTimeEditText.setText(DateUtil.formatCalendarTime(startCalendar));
        mEndTimeEditText.setText(DateUtil.formatCalendarTime(endCalendar));
        mNameEditText.requestFocus();
        // The listeners are already installed, so this runs the duration watcher, which sets end
        // to start plus the whole minutes. A sub-minute remainder in the interval is dropped:
        // start 13:00:00 and end 14:00:40 give "60" and an end of 14:00:00.
        mDurationEditText.setText(formatDurationText(startCalendar, endCalendar));

        Tracking.trackEvent("WorkoutsViewDidLoad");

        if (activityFeedExercise != null) {
            Tracking.trackEvent("EditWorkoutAction");
            mDialogTitle.setText(getString(R.string.edit_workout));
        } else {
            Tracking.trackEvent("CreateWorkoutAction");
            mDialogTitle.setText(getString(R.string.add_a_workout));
        }


        return view;
    }
    /**
     * Static, so it holds no reference to the fragment, only to the two shared Calendars, the
     * duration view, and the per-click target field.
     */
    static class OnTimeSetListener implements TimePickerDialog.OnTimeSetListener {

        EditText targetView;
        Calendar calendar;
        private Calendar startCalendar;
        private Calendar endCalendar;
        private TextView durationView;

        public OnTimeSetListener(Calendar startCalendar, Calendar endCalendar, TextView duractionView) {
            this.startCalendar = startCalendar;
            this.endCalendar = endCalendar;
            this.durationView = duractionView;
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // Only the hour and minute change; the date and seconds stay as they were.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            targetView.setText(DateUtil.formatCalendarTime(calendar));
            if ((startCalendar.get(Calendar.HOUR_OF_DAY) > endCalendar.get(Calendar.HOUR_OF_DAY)) ||
                    ((startCalendar.get(Calendar.HOUR_OF_DAY) == endCalendar.get(Calendar.HOUR_OF_DAY)) &&
                        (startCalendar.get(Calendar.MINUTE) > endCalendar.get(Calendar.MINUTE)))) {
                // When the end's clock time is before the start's, the end moves to the start's
                // next day. The start's year, month and day are all copied.
                endCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)+1);
            } else {
                // In the same-day case the end's date is reset to the start's date, which undoes
                // any earlier move to the next day.
                endCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH));
            }

            // Writing the duration text runs the fragment's duration watcher, which rebuilds the
            // end from the start plus these minutes.
            durationView.setText(formatDurationText(startCalendar, endCalendar));
        }
    }

    /**
     * Whole minutes as decimal text, negative when the end is before the start.
     */
    private static String formatDurationText(Calendar startCal, Calendar endCal) {
        return String.valueOf(durationMinutes(startCal, endCal));
    }

    /**
     * toMinutes truncates toward zero: 90.5 minutes gives 90, and −30 seconds gives 0.
     */
    private static long durationMinutes(Calendar startCal, Calendar endCal) {
        return TimeUnit.MILLISECONDS.toMinutes(endCal.getTimeInMillis() -
                                               startCal.getTimeInMillis());
    }
}

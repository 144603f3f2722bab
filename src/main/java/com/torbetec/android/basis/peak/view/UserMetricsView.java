/*
 * Shows a registration form for height, weight, date of birth, gender and unit preference, and
 * keeps the chosen values in metric fields (centimetres, kilograms, seconds since the epoch)
 * whatever units are on screen. Tapping height, weight or birth date opens a picker dialog whose
 * callback writes the metric field, sets the field's text and clears any error that validate drew.
 * Switching the unit radio group reformats the shown text from those metric fields, and
 * setUserInfo fills everything from a record given in inches, pounds and seconds. validate marks
 * empty fields in red and returns their positions, while the getters hand back the metric values.
 */
package com.torbetec.android.basis.peak.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.TypefaceUtil;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.PriorityQueue;

/**
 * View used to display and edit user info (height, weight, date of birth, gender and units).
 */
public class UserMetricsView extends LinearLayout {
    /**
     * Labels beside each input; showError turns one red and the matching picker callback sets it
     * back to light grey.
     */
    private TextView heightLabel;
    private TextView weightLabel;
    private TextView dobLabel;
    private TextView genderLabel;
    private TextView unitLabel;
    private TextView weightMessage;
    private RadioGroup genderGroup;
    private RadioGroup unitGroup;
    private RadioButton usUnitButton;
    private RadioButton metricUnitButton;
    private RadioButton femaleButton;
    private RadioButton maleButton;
    private EditText heightEdit;
    private EditText weightEdit;
    private EditText dobEdit;
    /**
     * Positions last chosen in the height and weight lists, passed to the next dialog as its
     * checked item; -1, the start value, checks no item.
     */
    private int heightIndex = -1;
    private int weightIndex = -1;

    /**
     * Built on the first date-picker opening and then reused, so later openings start at the last
     * picked day.
     */
    private Calendar dobCalendar;
    /**
     * Scratch calendar used by the date picker to compute first its latest and then its earliest
     * allowed date.
     */
    private Calendar dobLimitCalendar;
    /**
     * Height in centimetres, 0 while unset; the unit listener, both pickers, getDefaultHeight
     * callers and getHeightCm all read it.
     */
    private float heightCm;
    /**
     * Weight in kilograms, 0 while unset.
     */
    private float weightKg;
    /**
     * Birth date in seconds since the epoch; 0 means unset and makes validate flag the field.
     */
    private long dobSeconds;
    /**
     * Set once the date callback has handled a pick for the current opening of the date picker.
     */
    private boolean dateSelected;

    /**
     * Inflates the layout into this view, wires the three picker listeners and the unit listener,
     * chooses default units from the locale, then applies the font picked by the FontType
     * attribute.
     */
    public UserMetricsView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.user_metrics, this, true);

        // In the layout editor only the inflated layout is shown; the lookups, listeners and
        // Global access are skipped.
        if (isInEditMode()) {
            return;
        }
        heightLabel = (TextView) findViewById(R.id.register_height_text);
        weightLabel = (TextView) findViewById(R.id.register_weight_text);
        dobLabel = (TextView) findViewById(R.id.register_dob_text);
        genderLabel = (TextView) findViewById(R.id.gender);
        unitLabel = (TextView) findViewById(R.id.unit_preference);
        weightMessage = (TextView) findViewById(R.id.weight_message);
        genderGroup = (RadioGroup) findViewById(R.id.register_radio_gender);
        unitGroup = (RadioGroup) findViewById(R.id.register_radio_unit_preference);
        usUnitButton = (RadioButton) findViewById(R.id.register_unit_us);
        metricUnitButton = (RadioButton) findViewById(R.id.register_unit_metric);
        femaleButton = (RadioButton) findViewById(R.id.register_gender_female);
        maleButton = (RadioButton) findViewById(R.id.register_gender_male);
        heightEdit = (EditText) findViewById(R.id.register_height_edit);
        heightEdit.setOnClickListener(new HeightClickListener());
        weightEdit = (EditText) findViewById(R.id.register_weight_edit);
        // The Google Fit weight only decides the message and whether the field is editable; it is
        // not copied into weightKg here. Above 4 with Fit enabled the field is disabled and gets
        // no click listener; a smaller positive value shows the red warning.
        float googleWeight = Global.INSTANCE.persistent.getGoogleFitWeight();
        if (googleWeight > 4 && Global.INSTANCE.persistent.isGoogleFitEnabled()) {
            weightEdit.setEnabled(false);
            weightMessage.setText(R.string.weight_google_entered);
        } else {
            if (googleWeight > 0.0f && Global.INSTANCE.persistent.isGoogleFitEnabled()) {
                weightMessage.setText(R.string.weight_google_questionable);
                weightMessage.setTextColor(Color.RED);
                // The scaled density is multiplied in here, so the size is given in pixels.
                weightMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 6 * getResources().getDisplayMetrics().scaledDensity);
            } else {
                weightMessage.setText(R.string.weight_google_not_entered);
            }
            // The weight picker is attached only in this branch, so a disabled field never opens
            // it.
            weightEdit.setOnClickListener(new WeightClickListener());
            weightEdit.setEnabled(true);
        }
        dobEdit = (EditText) findViewById(R.id.register_dob_edit);
        dobEdit.setOnClickListener(new DateClickListener());

        // Captured so the anonymous listener can look up the checked button inside this view.
        final UserMetricsView self = this;
        // Unit preference is changed. Should update height and weight.
        unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final RadioButton checkedRadioButton = (RadioButton) self.findViewById(checkedId);
                // A button tagged "imperial" selects feet and pounds; any other tag is treated as
                // metric.
                if (checkedRadioButton.getTag().equals("imperial")) {
                    if (heightCm > 0) {
                        // Turns stored centimetres into feet and inches. For example, 178 cm is
                        // 70.08 in, which rounds to 70 in and shows as 5 ft 10 in.
                        final int totalInches = Math.round(heightCm / 2.54f);
                        heightEdit.setText(String.format(
                                getContext().getString(R.string.feet_inches_decimal_format), totalInches / 12, totalInches % 12));
                    }
                    if (weightKg > 0) {
                        // For example 77 kg times 2.20462 is 169.76 lb, written through the
                        // lbs_float_format string.
                        float weightLbs = weightKg * 2.20462f;
                        weightEdit.setText(String.format(getContext().getString(R.string.lbs_float_format), weightLbs));
                    }
                    heightEdit.setHint(R.string.height_ft);
                    weightEdit.setHint(R.string.weight_lbs);
                } else {
                    if (heightCm > 0) {
                        heightEdit.setText(String.format(getContext().getString(R.string.cm_float_format), heightCm));
                    }
                    if (weightKg > 0) {
                        // Weight is rounded to whole kilograms for display only; for example 77.11
                        // kg shows as 77 while weightKg keeps the fraction.
                        weightEdit.setText(String.format(getContext().getString(R.string.kg_float_format), (float) Math.round(weightKg)));
                    }
                    heightEdit.setHint(R.string.height_cms);
                    weightEdit.setHint(R.string.weight_kgs);
                }
            }
        });

        // Only exactly Locale.US gets imperial; every other locale, other English ones included,
        // gets metric. The unit listener is already registered, so this first check sets the
        // hints, and with heightCm and weightKg still 0 it writes no text.
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.US)) {
            usUnitButton.setChecked(true);
        } else {
            metricUnitButton.setChecked(true);
        }

        final Resources resources = context.getResources();
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FontType);
        Typeface font;
        int textSize_textsize;
        int radioButtonTextSize;

        // Reads index 0 of the FontType attributes with 1 as the default; CONDENSED selects the
        // extra-light face and its sizes, and every other value falls to the book face.
        switch (FontType.getFont(attributes.getInt(0, 1))) {
            default:
                font = TypefaceUtil.getCondBookTypeface(context, attrs);
                textSize_textsize = resources.getDimensionPixelSize(R.dimen.condensed_book_unit_preference_textsize);
                radioButtonTextSize = resources.getDimensionPixelSize(R.dimen.condensed_book_radiobutton_textsize);
                break;
            case CONDENSED:
                font = TypefaceUtil.getCondExtraLightTypeface(context, attrs);
                textSize_textsize = resources.getDimensionPixelSize(R.dimen.condensed_unit_preference_textsize);
                radioButtonTextSize = resources.getDimensionPixelSize(R.dimen.condensed_radiobutton_textsize);
                break;
        }
        // Recycled once its value is read; the TypedArray must not be used after this.
        attributes.recycle();

        // Sizes are set only on the gender and unit labels and their radio buttons; the edits and
        // the other labels keep their layout sizes and just take the typeface.
        genderLabel.setTypeface(font);
        genderLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize_textsize);
        femaleButton.setTypeface(font);
        femaleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, radioButtonTextSize);
        maleButton.setTypeface(font);
        maleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, radioButtonTextSize);
        dobEdit.setTypeface(font);
        dobLabel.setTypeface(font);
        unitLabel.setTypeface(font);
        unitLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize_textsize);
        usUnitButton.setTypeface(font);
        usUnitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, radioButtonTextSize);
        metricUnitButton.setTypeface(font);
        metricUnitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, radioButtonTextSize);
        heightEdit.setTypeface(font);
        heightLabel.setTypeface(font);
        weightEdit.setTypeface(font);
        weightLabel.setTypeface(font);
    }

    /**
     * Returns the tag of the checked gender button, where "M" is what setUserInfo and
     * getDefaultHeight treat as male. A gender must be checked: with none the id is -1 and
     * findViewById finds no view.
     */
    public final String getGender() {
        RadioButton genderRadioButton = (RadioButton) findViewById(genderGroup.getCheckedRadioButtonId());
        return genderRadioButton.getTag().toString();
    }

    /**
     * Returns the tag of the checked unit button, "imperial" for feet and pounds; one button is
     * always checked after the constructor runs.
     */
    public final String getUnitPreference() {
        RadioButton unitPreferenceRadioButton = (RadioButton) findViewById(unitGroup.getCheckedRadioButtonId());
        return unitPreferenceRadioButton.getTag().toString();
    }

    /**
     * Kilograms; once the weight dialog has opened this may be the estimate written there, even if
     * no item was picked.
     */
    public final float getWeight() {
        return weightKg;
    }

    public final float getHeightCm() {
        return heightCm;
    }

    /**
     * Seconds since the epoch, or 0 when no date has been accepted.
     */
    public final long getDob() {
        return dobSeconds;
    }

    /**
     * Returns without change when the record, its anatomy or its settings is null. The record
     * gives height in inches, weight in pounds and birth date in seconds, all converted here to
     * the view's metric fields.
     */
    public final void setUserInfo(final WebUserInfo userInfo) {
        if (userInfo == null || userInfo.anatomy == null || userInfo.settings == null) {
            return;
        }

        dobSeconds = userInfo.anatomy.dob;
        Date date = new Date();
        date.setTime(dobSeconds * 1000);
        dobEdit.setText(DateUtil.formatMonthDayYear(date));
        // True when the settings ask for imperial units; anything else means metric.
        boolean units = userInfo.settings.units.equals("imperial");

        // Checking a unit button can fire the unit listener at once, before heightCm and weightKg
        // hold the new values, and fires nothing if that button was already checked, so the block
        // below formats the fields itself.
        usUnitButton.setChecked(units);
        metricUnitButton.setChecked(!units);
        boolean male = userInfo.anatomy.gender.equals("M");
        maleButton.setChecked(male);
        femaleButton.setChecked(!male);
        // For example 70 in becomes 177.8 cm and 170 lb becomes 77.11 kg.
        heightCm = userInfo.anatomy.height * 2.54f;
        weightKg = userInfo.anatomy.weight / 2.20462f;

        if (units) {
            if (heightCm > 0) {
                // Round trip of the example: 177.8 / 2.54 is 70 in, shown as 5 and 10 through
                // feet_inches_decimal_format.
                final int totalInches = Math.round(heightCm / 2.54f);
                heightEdit.setText(String.format(getContext().getString(R.string.feet_inches_decimal_format), totalInches / 12, totalInches % 12));
            }
            if (weightKg > 0) {
                float weightLbs = weightKg * 2.20462f;
                weightEdit.setText(String.format(getContext().getString(R.string.lbs_float_format), weightLbs));
            }
            heightEdit.setHint(R.string.height_ft);
            weightEdit.setHint(R.string.weight_lbs);
        } else {
            if (heightCm > 0) {
                heightEdit.setText(String.format(getContext().getString(R.string.cm_float_format), heightCm));
            }
            if (weightKg > 0) {
                weightEdit.setText(String.format(getContext().getString(R.string.kg_float_format), (float) Math.round(weightKg)));
            }
            heightEdit.setHint(R.string.height_cms);
            weightEdit.setHint(R.string.weight_kgs);
        }
    }

    /**
     * Flags height and weight when their text is blank and the birth date when dobSeconds is 0,
     * marking each with showError and queuing its label's window y. The queue's natural order puts
     * the smallest y, the topmost failing field, at its head; an empty queue means all three are
     * set. Marks are not cleared here; the picker callbacks hide them.
     */
    public final PriorityQueue<Integer> validate() {
        PriorityQueue<Integer> errors = new PriorityQueue<Integer>();
        if (isEmpty(heightEdit)) {
            heightEdit.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            showError(heightEdit, heightLabel, R.id.register_height_error, R.string.register_height_error_message);
            int[] position = new int[2];
            // Fills x then y in window coordinates; only y is kept.
            heightLabel.getLocationInWindow(position);
            errors.add(position[1]);
        }

        if (isEmpty(weightEdit)) {
            weightEdit.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            showError(weightEdit, weightLabel, R.id.register_weight_error, R.string.register_weight_error_message);
            int[] position = new int[2];
            weightLabel.getLocationInWindow(position);
            errors.add(position[1]);
        }
        if (dobSeconds == 0) {
            dobEdit.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            showError(dobEdit, dobLabel, R.id.register_dob_error, R.string.register_dob_error_message);
            int[] position = new int[2];
            dobLabel.getLocationInWindow(position);
            errors.add(position[1]);
        }
        return errors;
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    private static boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().equals("");
    }

    /**
     * Swaps in the error background, turns the label red and reveals the error text view with the
     * given message; the picker callbacks undo all three.
     */
    private void showError(EditText editText, TextView textView, int errorId, int errorString) {
        editText.setBackgroundResource(R.drawable.background_edit_text_error);
        textView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        TextView errorTextView = (TextView) findViewById(errorId);
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(getResources().getString(errorString));
    }

    /**
     * Gives a default height in centimetres for the pickers: 163 when the checked gender tag is
     * anything but "M", and 177 when it is "M" or no gender is checked.
     */
    private int getDefaultHeight() {
        RadioButton genderRadioButton = (RadioButton) findViewById(genderGroup.getCheckedRadioButtonId());
        final String gender = (genderRadioButton != null) ? genderRadioButton.getTag().toString() : null;
        return (gender != null && !gender.equals("M")) ? 163 : 177;
    }

    /**
     * Lists every whole height from 12 to 110 in, or from 30 to 280 cm, in a single-choice dialog
     * and stores the tapped one as centimetres.
     */
    public class HeightClickListener implements View.OnClickListener {
        /**
         * Lets the anonymous dialog callback reach this view's fields.
         */
        final UserMetricsView getOuter() {
            return UserMetricsView.this;
        }

        public void onClick(View v) {
            Tracking.trackEvent("NUXRegHeight");
            EditText editText = (EditText) v;
            if (editText != null) {
                editText.setTextColor(getResources().getColor(R.color.grey_text));
                editText.setHintTextColor(getResources().getColor(R.color.light_grey));
            }

            final int checkedId = unitGroup.getCheckedRadioButtonId();
            final boolean isImperial = ((RadioButton) findViewById(checkedId)).getTag().equals("imperial");
            // The stored height is truncated to whole centimetres; 0 means unset and falls back to
            // the gender default.
            int height = (int) heightCm;
            if (height == 0) {
                height = getDefaultHeight();
            }

            final CharSequence[] heightItems;
            final CharSequence[] heightItemValues;
            if (isImperial) {
                final int minHeight = 12;                   // 1'
                final int maxHeight = 110;                  // 9' 2"
                final int HEIGHT_NUM_ITEMS = maxHeight - minHeight + 1;
                // For example 177 cm / 2.54 = 69.69 rounds to 70 in; item i holds 12 + i inches,
                // so 70 in is item 58.
                final int defaultHeight = Math.round(height / 2.54f);
                heightItems = new CharSequence[HEIGHT_NUM_ITEMS];
                heightItemValues = new CharSequence[HEIGHT_NUM_ITEMS];
                for (int h = minHeight, i = 0; i < HEIGHT_NUM_ITEMS; i++, h++) {
                    heightItems[i] = String.format(getContext().getString(R.string.feet_inches_decimal_format), h / 12, h % 12);
                    heightItemValues[i] = String.valueOf(h);
                    // Item i + 1 holds h + 1, so a match points heightIndex at the item equal to
                    // the default; with no match heightIndex keeps its last value.
                    if (defaultHeight == h + 1) {
                        heightIndex = i + 1;
                    }
                }
            } else {
                final int minHeight = 30;                   // 30 cm
                final int maxHeight = 280;                  // 280 cm
                final int HEIGHT_NUM_ITEMS = maxHeight - minHeight + 1;
                // Metric items hold 30 + i cm, so the 177 cm default is item 147.
                final int defaultHeight = height;
                heightItems = new CharSequence[HEIGHT_NUM_ITEMS];
                heightItemValues = new CharSequence[HEIGHT_NUM_ITEMS];
                for (int h = minHeight, i = 0; i < HEIGHT_NUM_ITEMS; i++, h++) {
                    heightItems[i] = String.format(getContext().getString(R.string.cm_decimal_format), h);
                    heightItemValues[i] = String.valueOf(h);
                    if (defaultHeight == h + 1) {
                        heightIndex = i + 1;
                    }
                }
            }

            final HeightClickListener listener = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // There is no confirm button: a tap runs the handler below, which stores the value and
            // closes the dialog.
            builder.setTitle(R.string.register_height).setSingleChoiceItems(heightItems, heightIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Undoes the marks showError may have set on the height field.
                    listener.getOuter().heightEdit.setBackgroundResource(R.drawable.background_edit_text);
                    listener.getOuter().heightLabel.setTextColor(listener.getOuter().getResources().getColor(R.color.light_grey));

                    View errorView = listener.getOuter().findViewById(R.id.register_height_error);
                    errorView.setVisibility(View.GONE);

                    listener.getOuter().heightEdit.setText(heightItems[item]);
                    if (isImperial) {
                        // The dialog's values are in inches; store the rounded centimetre value.
                        listener.getOuter().heightCm = Math.round(Float.parseFloat(heightItemValues[item].toString()) * 2.54f);
                    } else {
                        listener.getOuter().heightCm = Float.parseFloat(heightItemValues[item].toString());
                    }
                    // Kept for the next opening, where the list loop overwrites it whenever the
                    // stored height matches an item.
                    listener.getOuter().heightIndex = item;
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Lists every whole weight from 9 to 1433 lb, or from 4 to 650 kg, in a single-choice dialog
     * and stores the tapped one as kilograms.
     */
    public class WeightClickListener implements View.OnClickListener {
        final UserMetricsView getOuter() {
            return UserMetricsView.this;
        }

        public void onClick(View v) {
            Tracking.trackEvent("NUXRegWeight");
            EditText editText = (EditText) v;
            if (editText != null) {
                editText.setTextColor(getResources().getColor(R.color.grey_text));
                editText.setHintTextColor(getResources().getColor(R.color.light_grey));
            }

            final int checkedId = unitGroup.getCheckedRadioButtonId();
            final boolean isImperial = ((RadioButton) findViewById(checkedId)).getTag().equals("imperial");
            final int WEIGHT_NUM_ITEMS;
            float weight = weightKg;

            // Estimate a default weight from the height when none is set.
            if (weight == 0.0f) {
                // Dividing by 100 gives metres; weight is estimated as 25 times metres squared, so
                // 1.77 × 1.77 × 25 = 78.32, truncated to 78 kg, or 66 kg for the 163 cm default.
                float cmHeight = heightCm / 100.0f;
                if (cmHeight == 0.0f) {
                    cmHeight = getDefaultHeight() / 100.0f;
                }
                weight = (int) (cmHeight * cmHeight * 25.0f);
                // The estimate is written to weightKg, so getWeight returns it from here on even
                // if the dialog closes without a pick.
                weightKg = weight;
            }

            final CharSequence[] weightItems;
            final CharSequence[] weightItemValues;
            if (isImperial) {
                final int minWeight = 9;
                final int maxWeight = 1433;
                WEIGHT_NUM_ITEMS = maxWeight - minWeight + 1;
                // For example 78 kg × 2.20462 = 171.96 rounds to 172 lb; item i holds 9 + i
                // pounds, so 172 is item 163.
                final int defaultWeight = Math.round(weight * 2.20462f);
                weightItems = new CharSequence[WEIGHT_NUM_ITEMS];
                weightItemValues = new CharSequence[WEIGHT_NUM_ITEMS];
                for (int w = minWeight, i = 0; i < WEIGHT_NUM_ITEMS; i++, w++) {
                    weightItems[i] = String.format(getContext().getString(R.string.lbs_decimal_format), w);
                    weightItemValues[i] = String.valueOf(w);
                    if (defaultWeight == w + 1) {
                        weightIndex = i + 1;
                    }
                }
            } else {
                final int minWeight = 4;
                final int maxWeight = 650;
                WEIGHT_NUM_ITEMS = maxWeight - minWeight + 1;
                // Metric items hold 4 + i kg, so a 78 kg default is item 74.
                final int defaultWeight = Math.round(weight);
                weightItems = new CharSequence[WEIGHT_NUM_ITEMS];
                weightItemValues = new CharSequence[WEIGHT_NUM_ITEMS];
                for (int w = minWeight, i = 0; i < WEIGHT_NUM_ITEMS; i++, w++) {
                    weightItems[i] = String.format(getContext().getString(R.string.kg_decimal_format), w);
                    weightItemValues[i] = String.valueOf(w);
                    if (defaultWeight == w + 1) {
                        weightIndex = i + 1;
                    }
                }
            }

            final WeightClickListener listener = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.register_weight).setSingleChoiceItems(weightItems, weightIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    listener.getOuter().weightEdit.setBackgroundResource(R.drawable.background_edit_text);
                    listener.getOuter().weightLabel.setTextColor(listener.getOuter().getResources().getColor(R.color.light_grey));

                    View errorView = listener.getOuter().findViewById(R.id.register_weight_error);
                    errorView.setVisibility(View.GONE);

                    listener.getOuter().weightEdit.setText(weightItems[item]);
                    if (isImperial) {
                        // Pounds are converted back unrounded, for example 172 / 2.20462 = 78.02
                        // kg.
                        listener.getOuter().weightKg = Float.parseFloat(weightItemValues[item].toString()) / 2.20462f;
                    } else {
                        listener.getOuter().weightKg = Float.parseFloat(weightItemValues[item].toString());
                    }
                    listener.getOuter().weightIndex = item;
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Opens a date picker limited to the last 120 years and stores the picked day as seconds,
     * refusing days less than 13 years ago.
     */
    public class DateClickListener implements View.OnClickListener {
        final UserMetricsView getOuter() {
            return UserMetricsView.this;
        }

        public void onClick(View v) {
            Tracking.trackEvent("NUXRegDOB");
            // Cleared on each opening so the first onDateSet of this opening is handled.
            dateSelected = false;
            EditText editText = (EditText) v;
            if (editText != null) {
                editText.setTextColor(getResources().getColor(R.color.grey_text));
                editText.setHintTextColor(getResources().getColor(R.color.light_grey));
            }

            if (dobCalendar == null) {
                dobCalendar = Calendar.getInstance();
                // Set date in calendar to the dob if one is set
                if (dobSeconds != 0) {
                    dobCalendar.setTimeInMillis(dobSeconds * 1000);
                } else {
                    // Otherwise default to 30 years before the current date
                    dobCalendar.add(Calendar.YEAR, -30);
                }
            }

            final DateClickListener listener = this;

            DatePickerDialog dob = new DatePickerDialog(getContext(), R.style.Theme_Basis_Dialog_Alert_Native,
                    new DatePickerDialog.OnDateSetListener() {
                        // The error is hidden before the guard below, so this part runs on every
                        // callback.
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            listener.getOuter().dobEdit.setBackgroundResource(R.drawable.background_edit_text);
                            listener.getOuter().dobLabel.setTextColor(listener.getOuter().getResources().getColor(R.color.light_grey));

                            View errorView = listener.getOuter().findViewById(R.id.register_dob_error);
                            errorView.setVisibility(View.GONE);
                            // Only handle the first callback after the picker was opened
                            if (!listener.getOuter().dateSelected) {
                                listener.getOuter().dateSelected = true;
                                // Set date in calendar to input user selected date
                                listener.getOuter().dobCalendar.set(Calendar.YEAR, year);
                                listener.getOuter().dobCalendar.set(Calendar.MONTH, month);
                                listener.getOuter().dobCalendar.set(Calendar.DAY_OF_MONTH, day);
                                // Reset time to start of calendar day
                                listener.getOuter().dobCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                listener.getOuter().dobCalendar.set(Calendar.MINUTE, 0);
                                listener.getOuter().dobCalendar.set(Calendar.SECOND, 0);
                                listener.getOuter().dobCalendar.set(Calendar.MILLISECOND, 0);

                                // Compared with this moment 13 years back; someone born exactly 13
                                // years ago today is stored at midnight, which is before the
                                // current time, so the day is accepted.
                                Calendar userValidationDobCalendar = Calendar.getInstance();
                                //Sets the latest date allowed for the dob as 13 years ago
                                userValidationDobCalendar.add(Calendar.YEAR, -13);

                                //If the date selected is after the latest date allowed, show the age disclaimer
                                if (listener.getOuter().dobCalendar.after(userValidationDobCalendar)) {
                                    // The padding is in pixels, not density-independent units.
                                    TextView ageDisclaimer = new TextView(getContext());
                                    ageDisclaimer.setPadding(40, 40, 40, 40);
                                    SpannableString clickable_text = new SpannableString(getResources().getString(R.string.register_age_disclaimer));
                                    // Linkify turns web addresses in the message into link spans,
                                    // and LinkMovementMethod lets taps on them open.
                                    Linkify.addLinks(clickable_text, Linkify.WEB_URLS);
                                    ageDisclaimer.setText(clickable_text);
                                    ageDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
                                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
                                    dlgAlert.setView(ageDisclaimer);
                                    dlgAlert.setPositiveButton(getResources().getString(android.R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    // Neither back nor an outside touch closes it, only OK;
                                    // dobSeconds and the text stay unchanged, though dobCalendar
                                    // keeps the refused day for the next opening.
                                    dlgAlert.setCancelable(false);
                                    AlertDialog dialog = dlgAlert.create();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();

                                } else {
                                    //Sets the date in seconds of the calendar
                                    listener.getOuter().dobSeconds = listener.getOuter().dobCalendar.getTimeInMillis() / 1000;
                                    // The field shows the same midnight that was just stored in
                                    // dobSeconds.
                                    listener.getOuter().dobEdit.setText(DateUtil.formatMonthDayYear(listener.getOuter().dobCalendar.getTime()));
                                }
                            }
                        }
                    }, dobCalendar.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH));
            //Set the maximum date to be the current date
            dobLimitCalendar = Calendar.getInstance();
            DatePicker picker = dob.getDatePicker();
            // The latest date is read before the same calendar is moved back 120 years for the
            // earliest, so these two steps must keep this order.
            picker.setMaxDate(dobLimitCalendar.getTimeInMillis());

            //Set the minimum date to be 120 years ago
            dobLimitCalendar.add(Calendar.YEAR, -120);
            picker.setMinDate(dobLimitCalendar.getTimeInMillis());

            //Set the date in the date picker
            picker.updateDate(dobCalendar.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH));

            // The picker opens on dobCalendar's day within the limits just set.
            dob.show();
        }
    }
}

/*
 * Draws one activity feed chart cell: a map backdrop, two mirrored vertical bar charts meeting at
 * the center, an activity icon, and value/label text pairs in the outer quarters. initViews
 * creates every child in code, onMeasure takes the height from barCount, and onLayout places each
 * child by hand. bindExercise fills the cell with heart-rate and calorie series plus an optional
 * static map loaded through Picasso. bindSleep fills it with REM and deep-sleep percentages.
 * bindExercise restores the labels and colors that bindSleep may have changed, and
 * openSelfieActivity starts SelfieActivity with the id and type stored by the last bind.
 */
package com.torbetec.android.basis.peak.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.SelfieActivity;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivitySleep;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.MapUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityFeedDualChartView extends ViewGroup {
	private static final String TAG = ActivityFeedDualChartView.class.getSimpleName();

	private TextView lightSleepLabel;
	private TextView nappingLabel;
	private VerticalBarChartView leftBarChart;
	private VerticalBarChartView rightBarChart;
	private TextView leftValueText;
	private TextView leftLabelText;
	private TextView rightValueText;
	private TextView rightLabelText;
	private ImageView mapImage;
	private ImageView activityIcon;
	/**
	 * bindExercise sets activityId and activityType, bindSleep clears them, and openSelfieActivity
	 * passes them on as intent extras.
	 */
	private String activityId;
	private String activityType;
	/**
	 * Number of bars. It sets the chart height in computeChartHeight and how many sleep values
	 * bindSleep adds. It stays zero until setBarCount is called.
	 */
	private int barCount;
	/**
	 * The background the view had when it was built, kept so a bind can restore it after a map has
	 * replaced it.
	 */
	private Drawable defaultBackground;

	public ActivityFeedDualChartView(final Context context) {
		super(context, null, 0);

		initViews(context);

	}

	public ActivityFeedDualChartView(final Context context, final AttributeSet attrs) {
		super(context, attrs, 0);

		initViews(context);
	}

	public ActivityFeedDualChartView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);
	}

	/**
	 * Children are added in drawing order, so the map goes first and sits behind the charts, icon
	 * and labels. The background is read first, before any bind can change it.
	 */
	private void initViews(final Context context) {
		defaultBackground = getBackground();

		mapImage = new ImageView(context);
		mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// In the layout editor the map and icon get sample drawables so the preview shows
		// something.
		if (isInEditMode()) {
			mapImage.setImageDrawable(getResources().getDrawable(R.drawable.image_charging));
		}
		addView(mapImage);

		leftBarChart = new VerticalBarChartView(context);
		addView(leftBarChart);

		rightBarChart = new VerticalBarChartView(context);
		addView(rightBarChart);
		
		activityIcon = new ImageView(context);
		if (isInEditMode()) {
			activityIcon.setImageDrawable(getResources().getDrawable(R.drawable.feed_cycling));
		}
		addView(activityIcon);

		// getDimension returns pixels, so dividing by density gives a dp figure, and the cast
		// drops the fraction; for example, 30px at density 2.0 gives 15. setTextSize later reads
		// that number in scaled pixels.
		final int valueTextSize = (int) (getResources().getDimension(R.dimen.feed_value_text_size) / getResources().getDisplayMetrics().density);
		final int labelTextSize = (int) (getResources().getDimension(R.dimen.feed_value_label_text_size) / getResources().getDisplayMetrics().density);
		leftValueText = createLabel(context, "120", valueTextSize);
		leftValueText.setTypeface(leftValueText.getTypeface(), Typeface.NORMAL);
		addView(leftValueText);
		leftLabelText = createLabel(context, "left label", labelTextSize);
		addView(leftLabelText);
		rightValueText = createLabel(context, "120", valueTextSize);
		rightValueText.setTypeface(rightValueText.getTypeface(), Typeface.NORMAL);
		addView(rightValueText);
		rightLabelText = createLabel(context, "right label", labelTextSize);
		rightLabelText.setAllCaps(true);
		addView(rightLabelText);

		// The napping and light-sleep labels use a fixed size of 15 and stay hidden until
		// bindSleep finds both sleep percentages at zero.
		nappingLabel = createLabel(context, getContext().getString(R.string.sleep_feed_item_napping), 15);
		nappingLabel.setAllCaps(true);
		nappingLabel.setTypeface(nappingLabel.getTypeface(), Typeface.NORMAL);
		nappingLabel.setTextColor(getResources().getColor(R.color.dark_grey));
		nappingLabel.setVisibility(View.GONE);
		addView(nappingLabel);

		lightSleepLabel = createLabel(context, getContext().getString(R.string.sleep_feed_item_light_sleep), 15);
		lightSleepLabel.setTypeface(lightSleepLabel.getTypeface(), Typeface.NORMAL);
		lightSleepLabel.setTextColor(getResources().getColor(R.color.progress_in_progress_yellow));
		lightSleepLabel.setVisibility(View.GONE);
		addView(lightSleepLabel);
	}
	
	/**
	 * Logs the tracking event, then opens SelfieActivity with the id and type from the last bind.
	 * After bindSleep or a null exercise, both extras are null. FLAG_ACTIVITY_NEW_TASK starts it
	 * as a new task.
	 */
	public final void openSelfieActivity(final Activity activity) {
        Tracking.trackEvent("ActivityFeedPhotoFinishClickthrough");

        final Intent activityId = new Intent(activity, SelfieActivity.class)
                .putExtra("activity_id_extra", this.activityId)
                .putExtra("activity_type_extra", this.activityType)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(activityId);
        
	}

	/**
	 * Returning false shows pressed state on children at once, with no delay.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * The height is the larger of the minimum chart height and barCount bars. For example, with a
	 * 10px bar height and 24 bars, 240px beats a 160px minimum. With barCount 0, the minimum
	 * height alone is used.
	 */
	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		setMeasuredDimension(widthSpec, (int) (Math.max(
				getResources().getDimension(R.dimen.feed_chart_min_height),
				computeChartHeight())));
	}

	private float computeChartHeight() {
		return getResources().getDimension(R.dimen.feed_chart_bar_height) * barCount;
	}

	/**
	 * Every label is a BasisCondensedTextView, so it gets the condensed typeface; the size
	 * argument is applied through setTextSize in scaled pixels.
	 */
	private TextView createLabel(final Context context, final String defaultText, final int textSizeDp) {
		final TextView view = new BasisCondensedTextView(context, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setText(defaultText);
		view.setTextSize(textSizeDp);
		view.setTextColor(getResources().getColor(R.color.basis_black));
		return view;
	}

	/**
	 * The map fills the whole view, the two bar charts take the middle half of the width, and the
	 * icon and text pairs are centered in a top band as tall as feed_chart_min_height.
	 */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

		mapImage.layout(0, 0, right - left, bottom - top);
		
		final float buttonRadius = getResources().getDimension(R.dimen.selfie_fab_margin);
		final float fabShadow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP 
				? 0 : getResources().getDimension(R.dimen.fab_shadow_size);
		
		final int halfWidth = Math.round((right - left) / 2f);

		// This offset centers the bars vertically. For example, a measured height of 300 and a
		// chart height of 240 give 30 above and below. A chart taller than the view gives a
		// negative number, which is clamped to 0.
		int offset = Math.max(0, Math.round((getMeasuredHeight() - computeChartHeight()) / 2));
		// The left chart runs from the quarter mark to the center and the right chart from the
		// center to the three-quarter mark, so the two meet in the middle.
		leftBarChart.layout(Math.round((right - left) / 4f), offset, halfWidth, bottom - top - offset);
		rightBarChart.layout(halfWidth, offset, Math.round((right - left) * 3f / 4f), bottom - top - offset);

		final float iconConstraining = getResources().getDimension(R.dimen.feed_chart_min_height);
		final int centerHorizontal = Math.round((right - left) / 2f);
		final int centerVertical = (int) (iconConstraining / 2f);
		// activityIcon must have a drawable by layout time; initViews supplies one only in edit
		// mode, and other callers set one through getActivityIcon.
		final int iconWidth = activityIcon.getDrawable().getIntrinsicWidth();
		final int iconHeight = activityIcon.getDrawable().getIntrinsicHeight();
		activityIcon.layout(Math.round((centerHorizontal - iconWidth / 2f)), Math.round((centerVertical - iconHeight / 2f)), 
				Math.round((centerHorizontal + iconWidth / 2f)), Math.round((centerVertical + iconHeight / 2f)));

		final int leftMapWidth = Math.round((right - left) / 4f);
		// The left value/label pair is centered in the leftmost quarter and the right pair in the
		// rightmost quarter, both within the top band.
		layoutLabelPair(left, top, leftMapWidth, (int)(top + iconConstraining), leftValueText, leftLabelText);
		final int rightMapWidth = Math.round((right - left) * 3f / 4f);
		layoutLabelPair(rightMapWidth, top, right, (int)(top + iconConstraining), rightValueText, rightLabelText);

		// The napping and light-sleep labels are centered across the full width as one stacked
		// pair.
		layoutLabelPair(left, top, right, bottom + 200, nappingLabel, lightSleepLabel);
	}

	/**
	 * Stacks two texts around the center of a band. For example, for a band 0..160 with a top text
	 * 40 tall and a bottom text 20 tall, the content is 60, so the top text spans 50..90 and the
	 * bottom text spans 90..110. The vertical center is half the band's height, counted from zero
	 * rather than from top.
	 */
	private static void layoutLabelPair(final int left, final int top, final int right, final int bottom, final TextView top_text, final TextView bottom_text) {
		final float xcenter = left + (right - left) / 2f;
		final float ycenter = (bottom - top) / 2f;

		// The raw sizes are passed as measure specs with zero mode bits, which means UNSPECIFIED,
		// so each text measures to its natural size.
		top_text.measure(right - left, bottom - top);
		bottom_text.measure(right - left, bottom - top);

		final int contentHeight = top_text.getMeasuredHeight() + bottom_text.getMeasuredHeight();
		final int bottomCenter = Math.round(ycenter - contentHeight / 2f + top_text.getMeasuredHeight());
		top_text.layout(
				Math.round(xcenter - top_text.getMeasuredWidth() / 2f),
				Math.round(ycenter - contentHeight / 2f),
				Math.round(top_text.getMeasuredWidth() / 2f + xcenter),
				bottomCenter);

		bottom_text.layout(
				Math.round(xcenter - bottom_text.getMeasuredWidth() / 2f),
				bottomCenter,
				Math.round(xcenter + bottom_text.getMeasuredWidth() / 2f),
				bottomCenter + bottom_text.getMeasuredHeight());
	}

	/**
	 * This only stores the count and does not request a new layout. Call it before bindSleep,
	 * because that method reads barCount to decide how many bars to fill.
	 */
	public final void setBarCount(final int barCount) {
		this.barCount = barCount;
	}

	public final void bindExercise(final ActivityFeedExercise activity, final WebChartData chart) {

		final Float avgHeartrate;
		final Float calories;

		// A null exercise clears the stored id and type and leaves the heart-rate and calorie
		// values empty.
		if (activity == null) {
			activityId = null;
			activityType = null;
			avgHeartrate = null;
			calories = null;
		} else {
		    avgHeartrate = activity.getAvgHeartRate();
			calories = activity.getCalories();

			// The id sent by openSelfieActivity is the type's apiName with the start time appended
			// by ActivityUtil.suffixWithDate.
			activityId = ActivityUtil.suffixWithDate(
					activity.getType().apiName,
					activity.getStartTime().getTime());
			activityType = activity.getType().apiName;

			PlaygroundManager.activityDurations.get(activity.getType().apiName);
		}

		// A map is shown only when the feed map setting is on, chart data exists, and neither
		// coordinate is zero. The request uses mapImage's current size, which is the size from the
		// last layout.
		if (Global.INSTANCE.persistent.isGeoPrefEnabled() && chart != null && chart.longitude != 0 && chart.latitude != 0) {
			final String url = MapUtil.buildStaticMapUrl(
					chart.latitude,
					chart.longitude,
					mapImage.getWidth(),
					mapImage.getHeight(),
					640,
					13,
					1);
			if (url != null) {
				// While the map loads, and if the load fails, the default background shows in
				// mapImage. OverlayTransformation darkens the loaded map.
				Picasso.with(getContext()).load(url).placeholder(defaultBackground)
						.error(defaultBackground).transform(new OverlayTransformation()).into(mapImage);
				mapImage.setVisibility(View.VISIBLE);
				// The view's own background is cleared so the map alone serves as the backdrop.
				setBackgroundResource(0);
			} else {
				mapImage.setVisibility(View.GONE);
				setBackground(defaultBackground);
			}
		} else {
			mapImage.setVisibility(View.GONE);
			setBackground(defaultBackground);
		}

		// A reused view may still show bindSleep's state, so the sleep labels are hidden and the
		// colors and labels are reset for exercise.
		lightSleepLabel.setVisibility(View.GONE);
		nappingLabel.setVisibility(View.GONE);

		leftValueText.setTextColor(getResources().getColor(R.color.basis_black));
		rightValueText.setTextColor(getResources().getColor(R.color.basis_black));

		leftLabelText.setText(getResources().getString(R.string.average_abbr));
		leftLabelText.setTextColor(getResources().getColor(R.color.basis_black));
		leftLabelText.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.rhr_label_heart_padding));
		leftLabelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heartrate, 0, 0, 0);
		// The right label has no text, only the calorie icon.
		rightLabelText.setText("");
		rightLabelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.calories, 0, 0, 0);

		final List<Float> calors;
		final List<Float> hearts;
		// With no chart, both series are empty lists, so the bar charts get no values.
		if (chart != null) {
			calors = chart.metrics.calories.values;
			hearts = chart.metrics.heartrate.values;
		} else {
			calors = new ArrayList<>();
			hearts = new ArrayList<>();
		}

		// The average heart rate is rounded to a whole number, so 72.6 shows as 73; with no value
		// the text is empty.
		leftValueText.setText(avgHeartrate != null ? String.valueOf(Math.round(avgHeartrate)) : "");
		NumberFormat nfmt = NumberFormat.getNumberInstance(Locale.getDefault());
		// Calories are rounded and then formatted in the default locale; for example, 1234.4
		// becomes 1234 and shows as 1,234 in a US locale.
		rightValueText.setText(calories != null ? nfmt.format(Integer.parseInt(String.valueOf(Math.round(calories )))) : "");
		// Heart rate is drawn in red growing to the left, and calories in orange growing to the
		// right.
		leftBarChart.setData(hearts, VerticalBarChartView.Direction.TO_LEFT, R.color.basis_red, 200f);
		rightBarChart.setData(calors, VerticalBarChartView.Direction.TO_RIGHT, R.color.basis_orange, 20f);
	}

	/**
	 * Sleep has no selfie target, so the id and type are cleared, and there is no map, so the
	 * default background comes back.
	 */
	public final void bindSleep(final ActivitySleep sleep) {
		activityId = null;
		activityType = null;
		mapImage.setVisibility(View.GONE);
		setBackground(defaultBackground);

		leftLabelText.setText(getResources().getString(R.string.sleep_rem));
		leftLabelText.setTextColor(getResources().getColor(R.color.sleep_rem));
		leftLabelText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		rightLabelText.setText(getResources().getString(R.string.sleep_chart_deep));
		rightLabelText.setTextColor(getResources().getColor(R.color.sleep_deep));
		rightLabelText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);


		final ArrayList<Float> remVals = new ArrayList<>();
		final ArrayList<Float> deepVals = new ArrayList<>();

		if (sleep != null) {
			// When both percentages are zero, the values show "--" in light grey and the
			// light-sleep and napping labels appear. No bars are added in this case.
			if (sleep.deepPercent == 0f && sleep.remPercent == 0f) {
				leftValueText.setText("--");
				leftValueText.setTextColor(getResources().getColor(R.color.light_grey));
				leftLabelText.setTextColor(getResources().getColor(R.color.light_grey));

				rightValueText.setText("--");
				rightValueText.setTextColor(getResources().getColor(R.color.light_grey));
				rightLabelText.setTextColor(getResources().getColor(R.color.light_grey));

				lightSleepLabel.setVisibility(View.VISIBLE);
				nappingLabel.setVisibility(View.VISIBLE);
			} else {
				// Percentages are rounded to whole numbers, so a remPercent of 22.6 shows as
				// "23%".
				leftValueText.setText(String.format("%d%%", Math.round(sleep.remPercent)));
				rightValueText.setText(String.format("%d%%", Math.round(sleep.deepPercent)));
				leftValueText.setTextColor(getResources().getColor(R.color.basis_black));
				rightValueText.setTextColor(getResources().getColor(R.color.basis_black));
				// Every bar gets the same percentage, so each chart draws barCount bars of equal
				// length. With barCount 0, both charts stay empty.
				for (int i = 0; i < barCount; i++) {
					remVals.add(sleep.remPercent);
					deepVals.add(sleep.deepPercent);
				}

				lightSleepLabel.setVisibility(View.GONE);
				nappingLabel.setVisibility(View.GONE);
			}
		} else {
			// A null sleep blanks both values and leaves the sleep labels' visibility as it was.
			leftValueText.setText("");
			rightValueText.setText("");
		}

		leftBarChart.setData(remVals, VerticalBarChartView.Direction.TO_LEFT, R.color.sleep_rem, 50f);
		rightBarChart.setData(deepVals, VerticalBarChartView.Direction.TO_RIGHT, R.color.sleep_deep, 50f);
	}
	
	/**
	 * Callers set the activity icon through this view, and onLayout needs that drawable to size
	 * the icon.
	 */
	public final ImageView getActivityIcon() {
		return activityIcon;
	}

	/**
	 * A Picasso transformation that copies the map into a mutable ARGB_8888 bitmap, recycles the
	 * source as Picasso's contract requires when a new bitmap is returned, and paints a
	 * translucent black layer over the whole image.
	 */
	private static class OverlayTransformation implements Transformation {

		@Override
		public final Bitmap transform(final Bitmap source) {
			final Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
			source.recycle();
			final Canvas canvas = new Canvas(result);

			final Paint paint = new Paint();
			paint.setColor(Color.argb(35, 0, 0, 0)); // black, about 14% opacity
			canvas.drawRect(0f, 0f, result.getWidth(), result.getHeight(), paint);

			return result;
		}

		/**
		 * Picasso uses this key to cache transformed images, and it is the same for every map.
		 */
		@Override
		public final String key() {
			return String.valueOf(Color.argb(35, 0, 0, 0)); // black, about 14% opacity
		}
	} 
}

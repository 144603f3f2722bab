/*
 * Draws a sleep timeline as a custom view: five horizontal rows for REM, light, deep,
 * interruptions and toss-and-turn, with a bar for each recognized stage and a tick for each
 * toss-and-turn event. One of two public setters stores the data and picks a mode. The compact
 * mode shows a seven-row legend with value pairs. The night mode shows nine rows with a date band,
 * start and end times, icons, a quality label, an arc and an hour scale. In both modes
 * layoutStages then converts seconds and minutes into pixel rectangles and paths held in fields,
 * and onDraw only paints what layout left behind. Layout therefore needs the real view size, so
 * onSizeChanged reruns it once when the view first gets a height after data was set.
 */
package com.torbetec.android.basis.peak.view.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.TypefaceUtil;
import com.torbetec.android.basis.peak.web.data.WebActivityContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class SleepChart extends View {

    /**
     * Field initializers run after the View constructor, so getResources() is already usable while
     * these dimensions are read.
     */
    private final int cornerRadius = (int)getResources().getDimension(R.dimen.sleep_chart_corner_radius);
    private final int leftMargin = (int)getResources().getDimension(R.dimen.sleep_chart_left_margin);
    private final int rightMargin = (int)getResources().getDimension(R.dimen.sleep_chart_right_margin);
    private final int textLeftMargin = (int)getResources().getDimension(R.dimen.sleep_chart_text_left_margin);
    private final int textRightMargin = (int)getResources().getDimension(R.dimen.sleep_chart_text_right_margin);
    private final int hourScaleHeight = (int)getResources().getDimension(R.dimen.sleep_chart_hour_scale_height);
    /**
     * Parallel arrays indexed 0 to 4 in row order: REM, light, deep, interruptions, toss-and-turn.
     * onDraw's legend loop reads all three at the same index, so they must keep this length and
     * the same order as the row mapping in layoutStages.
     */
    private String[] legendLabels = new String[] { getResources().getString(R.string.sleep_rem), getResources().getString(R.string.sleep_chart_light), getResources().getString(R.string.sleep_chart_deep), getResources().getString(R.string.sleep_chart_interruptions), getResources().getString(R.string.sleep_chart_toss_turn) };
    private int[] legendBgColors = new int[] { getResources().getColor(R.color.sleep_rem_bg), Color.WHITE, getResources().getColor(R.color.sleep_deep_bg), Color.WHITE , Color.WHITE};
    private int[] legendColors = new int[] { getResources().getColor(R.color.sleep_rem), getResources().getColor(R.color.sleep_light), getResources().getColor(R.color.sleep_deep), getResources().getColor(R.color.sleep_interruptions), getResources().getColor(R.color.sleep_tossturn) };
    private Paint fillPaint = new Paint();
    private Paint remPaint;
    private Paint lightPaint;
    private Paint deepPaint;
    private Paint interruptionPaint;
    private Paint lightSeparatorPaint;
    private Paint textPaint;
    private Paint smallTextPaint;
    private Paint darkSeparatorPaint;
    private Paint tossTurnPaint;
    private Paint unknownPaint;
    private Paint gapPaint;

    /**
     * Number of equal rows the view height is split into; it stays zero until a setter runs, and
     * onDraw uses that to skip drawing.
     */
    private int rowCount;
    /**
     * Row index of the REM row; the other four legend rows follow directly below it.
     */
    private int startRow;
    private int rowHeight;
    private int chartWidth;

    /**
     * Top pixel of the REM row. hourWidth and timeOffset below are the pixel widths of one hour
     * and of the minutes past the hour at the start time.
     */
    private int baselineY;
    private int hourWidth;
    private int timeOffset;
    private Path guidePath;
    private Rect textBounds;

    private String summaryText;
    private String dateText;
    private Bitmap asleepIcon;
    private Bitmap awakeIcon;
    /**
     * Right edge of the last laid-out stage bar, used to place the awake icon and the end-time
     * label.
     */
    private long endX;

    private List<RectF> remRects;
    private List<RectF> lightRects;
    private List<RectF> deepRects;
    private List<RectF> interruptionRects;
    private List<RectF> unknownRects;
    private List<RectF> gapRects;
    private List<Path> stageBoundaries;
    private List<Path> tossTurnPaths;
    private Path tickPath;
    private String[] hourLabels;

    /**
     * Set after onSizeChanged's single re-layout, so later size changes do not lay out again.
     */
    private boolean layoutDone;
    private Path curvePath;
    private ArrayList<Pair<String, String>> legendValues;
    private Paint curvePaint;

    private String startText;
    private String endText;


    public SleepChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize fill paint
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        // Initialize REM paint
        remPaint = new Paint();
        remPaint.setStyle(Paint.Style.FILL);
        remPaint.setAntiAlias(true);
        remPaint.setColor(getResources().getColor(R.color.sleep_rem));

        // Initialize light paint
        lightPaint = new Paint();
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setAntiAlias(true);
        lightPaint.setColor(getResources().getColor(R.color.sleep_light));

        // Initialize deep paint
        deepPaint = new Paint();
        deepPaint.setStyle(Paint.Style.FILL);
        deepPaint.setAntiAlias(true);
        deepPaint.setColor(getResources().getColor(R.color.sleep_deep));

        // Initialize interruption paint
        interruptionPaint = new Paint();
        interruptionPaint.setStyle(Paint.Style.FILL);
        interruptionPaint.setAntiAlias(true);
        interruptionPaint.setColor(getResources().getColor(R.color.sleep_interruptions));

        // Initialize dashed light separator paint
        lightSeparatorPaint = new Paint();
        lightSeparatorPaint.setStyle(Paint.Style.STROKE);
        lightSeparatorPaint.setStrokeWidth(1.f);
        lightSeparatorPaint.setColor(getResources().getColor(R.color.light_separator));
        // Draws 5 px and skips 5 px; this paint draws the separator through the toss-and-turn row.
        PathEffect pathEffect = new DashPathEffect(new float[]{5, 5}, 0);
        lightSeparatorPaint.setPathEffect(pathEffect);

        // Initialize dark separator paint
        darkSeparatorPaint = new Paint();
        darkSeparatorPaint.setStyle(Paint.Style.STROKE);
        darkSeparatorPaint.setStrokeWidth(1.f);
        darkSeparatorPaint.setColor(getResources().getColor(R.color.dark_separator));

        // Initialize toss and turn paint
        tossTurnPaint = new Paint();
        tossTurnPaint.setStyle(Paint.Style.STROKE);
        tossTurnPaint.setStrokeWidth(1.f);
        tossTurnPaint.setColor(getResources().getColor(R.color.sleep_tossturn));
        tossTurnPaint.setAntiAlias(true);

        // Initialize unknown paint
        unknownPaint = new Paint();
        unknownPaint.setStyle(Paint.Style.FILL);
        unknownPaint.setColor(getResources().getColor(R.color.sleep_unknown));
        unknownPaint.setAntiAlias(true);

        // Initialize gap paint
        gapPaint = new Paint();
        // The shader tiles the gap drawable in both directions, so gap rects of any size show a
        // repeating pattern.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_gap);
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        gapPaint.setStyle(Paint.Style.FILL);
        gapPaint.setShader(shader);
        gapPaint.setAntiAlias(true);

        // Initialize text paint
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_small_textsize));
        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_small_textsize));

        // The layout editor preview keeps the default typeface; the custom typefaces are loaded
        // only at run time.
        if (!isInEditMode()) {
            textPaint.setTypeface(TypefaceUtil.getCondExtraLightTypeface(context, attrs));
            smallTextPaint.setTypeface(TypefaceUtil.getCondBookTypeface(context, attrs));
        }
        textPaint.setColor(getResources().getColor(R.color.grey_text));
        smallTextPaint.setColor(getResources().getColor(R.color.grey_text));

        guidePath = new Path();

        textBounds = new Rect();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until a setter runs, the rect and path lists are still null, so drawing stops here.
        if (rowCount == 0) return;

        int height;

        // curvePath is non-null only in night mode, where setNightSleep also loads both icons, so
        // their heights are available in this block.
        if (curvePath != null) {
            // Draw start and end time labels.
            // Text sizes stay on textPaint between calls, so each block sets its own size before
            // measuring or drawing.
            textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_time_textsize));
            textPaint.getTextBounds(startText, 0, startText.length(), textBounds);
            // This variable holds half the text width, so the label is centered on leftMargin. Its
            // bottom sits one text height above the icon tops, which are at baselineY minus twice
            // the icon height.
            height = textBounds.width() / 2;
            canvas.drawText(startText, leftMargin - height, baselineY - ((asleepIcon.getHeight()) << 1) - textBounds.height(), textPaint);

            textPaint.getTextBounds(endText, 0, endText.length(), textBounds);
            height = textBounds.width() / 2;
            canvas.drawText(endText, endX - height, baselineY - ((awakeIcon.getHeight()) << 1) - textBounds.height(), textPaint);

            // Draw summary label.
            textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_large_textsize));
            textPaint.getTextBounds(summaryText, 0, summaryText.length(), textBounds);
            height = textBounds.width() / 2;
            canvas.drawText(summaryText, getWidth() / 2 - height, baselineY - (asleepIcon.getHeight()), textPaint);

            // Draw day label background.
            int dateTextHeight = (int)(rowHeight * 1.25);
            fillPaint.setColor(getResources().getColor(R.color.dark_beige));
            canvas.drawRect(0, 0, getWidth(), dateTextHeight, fillPaint);

            // Draw day label inside background.
            textPaint.getTextBounds(dateText, 0, dateText.length(), textBounds);
            // textBounds.top is negative (the ascent), so this centers the text vertically. For a
            // 50 px band and a top of -20 the value is 15 and the baseline lands at 35, so the
            // glyphs span 15 to 35.
            height = (textBounds.top + dateTextHeight) / 2;
            int width = textBounds.width() / 2;
            canvas.drawText(dateText, getWidth() / 2 - width, dateTextHeight - height, textPaint);

            // Draw curve.
            canvas.drawPath(curvePath, curvePaint);
        }

        // Draw asleep icon.
        if (asleepIcon != null) {
            // Both icons have their top two icon heights above the REM row. The asleep icon sits a
            // third of its width left of the chart start, and the awake icon is centered on the
            // end of the last stage.
            canvas.drawBitmap(asleepIcon, leftMargin - asleepIcon.getWidth()/3, baselineY - ((asleepIcon.getHeight()) << 1), null);
        }
        // Draw awake icon.
        if (awakeIcon != null) {
            canvas.drawBitmap(awakeIcon, endX - awakeIcon.getWidth()/2, baselineY - ((awakeIcon.getHeight()) << 1), null);
        }


        // Draw legend rows.
        int rowY = baselineY;
        // The five legend rows start at baselineY and step down by rowHeight. After the loop, rowY
        // is the bottom of the toss-and-turn row, which the hour scale builds on.
        for (int i = 0; i < 5; i++) {
            // Set row background color.
            fillPaint.setColor(legendBgColors[i]);

            // Measure text.
            textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_view_medium_textsize));
            textPaint.getTextBounds(legendLabels[i], 0, legendLabels[i].length(), textBounds);
            smallTextPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_small_textsize));
            // This second measurement overwrites textBounds, so the vertical placement below comes
            // from smallTextPaint's bounds.
            smallTextPaint.getTextBounds(legendLabels[i], 0, legendLabels[i].length(), textBounds);
            // Centers the text vertically in the row: with rowHeight 40 and a top of -16 this is
            // 12, the baseline lands at rowY + 28, and the glyphs span rowY + 12 to rowY + 28.
            height = (rowHeight + textBounds.top) / 2;

            // Draw text.
            textPaint.setColor(legendColors[i]);
            // Night mode shows the stage names. Compact mode shows each pair instead, with the
            // second value at the left margin and the first starting textRightMargin from the
            // right edge, so it needs at least five pairs.
            if (curvePath != null) {
                canvas.drawText(legendLabels[i], textLeftMargin, rowY + height - textBounds.top, textPaint);
            } else if (legendValues != null) {
                // Draw value texts at both sides.
                Pair<String, String> legendValues = this.legendValues.get(i);

                canvas.drawText(legendValues.second, textLeftMargin, rowY + height - textBounds.top, textPaint);

                canvas.drawText(legendValues.first, getWidth() - textRightMargin, rowY + height - textBounds.top, textPaint);
            }

            // Add guide line.
            textPaint.setColor(getResources().getColor(R.color.grey_text));
            guidePath.moveTo(leftMargin,rowY + rowHeight / 2);
            guidePath.lineTo(getWidth(), rowY + rowHeight / 2);

            // Draw separator.
            if (i == 4) {
                // Only the toss-and-turn row gets the dashed centerline, and the toss-and-turn
                // ticks drawn later cross it.
                canvas.drawLine(leftMargin, rowY + rowHeight / 2, getWidth() - rightMargin, rowY + rowHeight / 2, lightSeparatorPaint);
            }

            rowY += rowHeight;
        }

        // Later lists paint over earlier ones, so stage boundaries and toss-and-turn ticks stay
        // visible over gap and unknown areas.
        for (RectF rect : remRects) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, remPaint);
        }
        for (RectF rect : lightRects) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, lightPaint);
        }
        for (RectF rect : deepRects) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, deepPaint);
        }
        for (RectF rect : interruptionRects) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, interruptionPaint);
        }
        for (RectF rect : unknownRects) {
            canvas.drawRect(rect, unknownPaint);
        }
        for (RectF rect : gapRects) {
            canvas.drawRect(rect, gapPaint);
        }
        for (Path path : stageBoundaries) {
            canvas.drawPath(path, darkSeparatorPaint);
        }
        for (Path path : tossTurnPaths) {
            canvas.drawPath(path, tossTurnPaint);
        }


        // Draw separator.
        if (curvePath != null) {
            // The scale line sits hourScaleHeight below the bottom of the toss-and-turn row, and
            // its ticks hang below it by the same height.
            int scale_y = rowY + hourScaleHeight;
            canvas.drawLine(0, scale_y, getWidth(), scale_y, darkSeparatorPaint);

            // Draw hour scale.
            textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_hour_textsize));
            int index = 0;
            for (String hour : hourLabels) {
                // Draw text.
                textPaint.getTextBounds(hour, 0, hour.length(), textBounds);
                // Each label is centered on its tick at leftMargin + index - timeOffset, where
                // index is the count of hours so far times hourWidth. Because the first label
                // names the hour in progress at the start, leftMargin 40, hourWidth 120 and
                // timeOffset 60 put ticks at -20, 100, 220 and so on.
                int lineX = leftMargin + index - timeOffset - textBounds.width() / 2;
                // A label whose left edge is within one text width of either side is skipped along
                // with its tick, so a first tick at -20 is not drawn.
                if ((lineX > textBounds.width()) && (lineX < getWidth() - textBounds.width() - 4)) {
                    // Draw tick marks.
                    tickPath.moveTo(leftMargin + index - timeOffset, scale_y);
                    tickPath.lineTo(leftMargin + index - timeOffset, scale_y + hourScaleHeight);
                    canvas.drawPath(tickPath, darkSeparatorPaint);

                    // Draw label.
                    canvas.drawText(hour, lineX, scale_y - (textBounds.top << 1), textPaint);
                }
                index += hourWidth;
            }
        }
    }

    /**
     * Compact mode uses seven rows with REM in row 1, leaving one row above and one below the five
     * legend rows, and draws no curve, icons or date texts. Times are epoch seconds.
     */
    public final void setSleepStages(long startTime, long endTime, List<WebActivityContent.SleepStage> stages, List<WebActivityContent.SleepEvent> events, String timeZoneId, ArrayList<Pair<String, String>> legendValues) {
        // Save data.
        this.rowCount = 7;
        this.startRow = 1;
        this.startTime = startTime;
        this.endTime = endTime;
        this.stages = stages;
        this.events = events;
        this.legendValues = legendValues;
        // Clearing curvePath switches both layoutStages and onDraw to compact mode.
        this.curvePath = null;
        layoutStages(startTime, endTime, stages, events, timeZoneId);
    }

    /**
     * Night mode uses nine rows with REM in row 3. That leaves three rows above for the date band,
     * arc, icons and time labels, and one row below for the hour scale. Times are epoch seconds,
     * multiplied by 1000 for date formatting.
     */
    public final void setNightSleep(Date night, long startTime, long endTime, List<WebActivityContent.SleepStage> stages, List<WebActivityContent.SleepEvent> events, String qualityName, String timeZoneId) {
        // Save data.
        this.rowCount = 9;
        this.startRow = 3;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZoneId = timeZoneId;
        this.stages = stages;
        this.events = events;

        asleepIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_asleep);
        awakeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_awake);
        // A non-null curvePath marks night mode; layoutStages fills it in.
        curvePath = new Path();

        // Create label texts.
        Date beginDate = new Date(startTime * 1000);
        this.startText = DateUtil.formatTimeInZone(startTime * 1000, timeZoneId);
        this.endText = DateUtil.formatTimeInZone(endTime * 1000, timeZoneId);
        this.summaryText = qualityName;
        // DateUtil picks the weekday label from the start date, the night date and the sleep_night
        // string; the month-day part is upper-cased.
        this.dateText = DateUtil.formatWeekdayLabel(beginDate, night, getResources().getString(R.string.sleep_night)) +
                " " + DateUtil.formatMonthDay(night).toUpperCase();

        layoutStages(startTime, endTime, stages, events, timeZoneId);
    }

    /**
     * Rebuilds every rect and path list from scratch, so repeated calls do not add to old shapes.
     * It reads getWidth and getHeight, so before the view is measured every size comes out zero
     * and onSizeChanged must run it again.
     */
    private void layoutStages(long startTime, long endTime, List<WebActivityContent.SleepStage> stages, List<WebActivityContent.SleepEvent> events, String timeZoneId) {
        // Save data.
        this.timeZoneId = timeZoneId;

        // Initialize draw bound lists.
        remRects = new ArrayList<>();
        lightRects = new ArrayList<>();
        deepRects = new ArrayList<>();
        interruptionRects = new ArrayList<>();
        stageBoundaries = new ArrayList<>();
        tossTurnPaths = new ArrayList<>();
        unknownRects = new ArrayList<>();
        gapRects = new ArrayList<>();

        tickPath = new Path();

        // Compute row and chart size.
        rowHeight = getHeight() / rowCount;
        chartWidth = getWidth() - leftMargin - rightMargin;
        baselineY = rowHeight * startRow;

        // Compute number of hours for scale.
        Date startDate = new Date(startTime * 1000);
        Date endDate = new Date(endTime * 1000);
        // At least two hour labels are built, even for short spans.
        int hourCount = DateUtil.hoursBetween(startDate, endDate);
        if (hourCount < 2) {
            // Minimum two hours scale.
            hourCount = 2;
        }


        // Get start minutes to compute initial offset.
        Calendar calendarCompute = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId), Locale.getDefault());
        calendarCompute.setTime(startDate);
        int startMinutes = calendarCompute.get(Calendar.MINUTE);

        // Build hour scale labels.
        hourLabels = new String[hourCount];
        Date hour = startDate;
        for (int i = 0; i < hourCount; i++) {
            // Labels start with the hour that contains the start time and step one hour at a time.
            hourLabels[i] = DateUtil.formatHourInZone(hour, this.timeZoneId);
            hour = new DateTime(hour).plusHours(1).toDate();
        }

        // Compute stage layout.
        double minuteWidth = chartWidth / (float) ((endTime - startTime) / 60);
        timeOffset = (int)Math.round(startMinutes * minuteWidth);
        hourWidth = (int)Math.round(60 * minuteWidth);
        long x = leftMargin;
        long startY = 0;
        long endY = 0;
        RectF rect = null;
        // previousRow is read only once previousStage is set, so this starting value never reaches
        // a boundary.
        int previousRow = 1;
        WebActivityContent.SleepStage previousStage = null;
        for (WebActivityContent.SleepStage stage : stages) {
            // Get row offset.
            int row = startRow;

            // Compute stage width.
            long width = Math.round(stage.minutes * minuteWidth);
            long endX = x + width;
            // Overwritten for each stage, so after the loop it holds the end of the last stage.
            this.endX = endX;

            // Create stage rect.
            if (stage.type.equals("rem")) {
                rect = new RectF(x, row * rowHeight + (rowHeight - rowHeight / 2) / 2, endX + 1, (row + 1) * rowHeight - (rowHeight - rowHeight / 2) / 2);
                remRects.add(rect);
            } else if (stage.type.equals("light")) {
                row++;
                rect = new RectF(x, row * rowHeight + (rowHeight - rowHeight / 2) / 2, endX + 1, (row + 1) * rowHeight - (rowHeight - rowHeight / 2) / 2);
                lightRects.add(rect);
            } else if (stage.type.equals("deep")) {
                row++;
                row++;
                rect = new RectF(x, row * rowHeight + (rowHeight - rowHeight / 2) / 2, endX + 1, (row + 1) * rowHeight - (rowHeight - rowHeight / 2) / 2);
                deepRects.add(rect);
            } else if (stage.type.equals("interruption")) {

                row++;
                row++;
                row++;
                rect = new RectF(x, row * rowHeight + (rowHeight - rowHeight / 2) / 2, endX + 1, (row + 1) * rowHeight - (rowHeight - rowHeight / 2) / 2);
                interruptionRects.add(rect);
            } else if (stage.type.equals("unknown")) {
                rect = new RectF(x, row * rowHeight, endX, (row + 3) * rowHeight);
                unknownRects.add(rect);
            } else if (stage.type.equals("gap")) {
                rect = new RectF(x, row * rowHeight, endX, (row + 5) * rowHeight);
                gapRects.add(rect);
            }

            // Add boundary line between stages.
            Path boundaries = new Path();
            // A boundary is added only between consecutive stages that both have a rect and where
            // neither is unknown. Stepping down, it runs from the previous bar's bottom to the new
            // bar's top; otherwise it runs from the previous bar's top to the new bar's bottom.
            // With rowHeight 40, going from REM in row 3 to deep in row 5 gives a line from 150 to
            // 210.
            if ((rect != null) && (previousStage != null) && !previousStage.type.equals("unknown") && !stage.type.equals("unknown")) {
                if (row - previousRow > 0) {
                    startY = (previousRow + 1) * rowHeight - (rowHeight - rowHeight / 2) / 2;
                    endY = (long)rect.top;
                } else {
                    startY = previousRow * rowHeight + (rowHeight - rowHeight / 2) / 2;
                    endY = (long)rect.bottom;
                }
                boundaries.moveTo(x, startY);
                boundaries.lineTo(x, endY);
                stageBoundaries.add(boundaries);
            }
            previousRow = row;
            previousStage = stage;

            x += width;
        }

        // Toss-and-turn ticks sit in the fifth legend row.
        int row = startRow;
        row += 4;
        // Ticks cover the middle third of the row: rowHeight 42 gives radius_y 14 and height_y 14,
        // so a tick spans 14 to 28 px into the row.
        int radius_y = rowHeight / 3;
        int height_y = (rowHeight - radius_y) / 2;

        for (WebActivityContent.SleepEvent event : events) {
            // Compute event x offset.
            long width = Math.round((event.time.timestamp - startTime) / 60L * minuteWidth);
            long currentX =  leftMargin + width;

            if (event.type.equals("toss_and_turn")) {
                // Add toss and turn vertical line.
                Path line = new Path();
                line.moveTo(currentX, row * rowHeight + height_y);
                line.lineTo(currentX, (row + 1) * rowHeight - height_y);
                tossTurnPaths.add(line);
            }
        }

        // The arc runs from 10 px past leftMargin plus the asleep icon's width to 10 px before the
        // awake icon. Its ends sit 2.25 rows down, and its control point sits one row down, midway
        // between the ends. A quadratic curve peaks halfway between its ends and its control
        // point, so the top is at 1.625 rows, below the 1.25-row date band.
        if (curvePath != null) {
            curvePaint = new Paint();
            curvePaint.setColor(getResources().getColor(R.color.brown_text));
            curvePaint.setStyle(Paint.Style.STROKE);
            curvePaint.setStrokeWidth(1.f);
            curvePaint.setDither(true);
            curvePaint.setStrokeCap(Paint.Cap.ROUND);
            curvePaint.setAntiAlias(true);

            int baseline = (int)(rowHeight * 2.25);
            int startPoint = leftMargin + asleepIcon.getWidth() + 10;
            int endPoint = (int)endX - awakeIcon.getWidth() - 10;
            float halfDistance = (endPoint + startPoint) / 2;
            float midBaseline = rowHeight;
            curvePath.reset();
            curvePath.moveTo(startPoint, baseline);
            curvePath.quadTo(halfDistance, midBaseline, endPoint, baseline);
        }

        // Requests a redraw so onDraw paints the new shapes.
        invalidate();
    }

    /**
     * Inputs are kept so onSizeChanged can rerun layout once the view has a size.
     */
    private List<WebActivityContent.SleepStage> stages;
    private List<WebActivityContent.SleepEvent> events;
    private String timeZoneId;
    private long startTime;
    private long endTime;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-layout if needed.
        if ((h > 0) && !layoutDone && (stages != null)) {
            layoutStages(startTime, endTime, stages, events, timeZoneId);
            layoutDone = true;
        }
    }
}

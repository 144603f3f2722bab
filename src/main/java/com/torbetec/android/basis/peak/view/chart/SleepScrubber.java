/*
 * Draws a touch-driven tooltip over a sleep chart. layoutStages turns each sleep stage into a
 * full-height vertical band whose width is proportional to its minutes. onTouchEvent hit-tests the
 * finger against those bands and works out the labels, the popup box, a dashed stem and a pointer
 * triangle, storing them in fields. onDraw paints only from those fields. A lift, a touch on no
 * band or a touch on a "gap" stage clears the box, and layoutStages must run after the view has a
 * size and before touches, because touch handling reads the bands, scrubRight and pixelsPerMinute
 * that it sets.
 */
package com.torbetec.android.basis.peak.view.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.SleepUtil;
import com.torbetec.android.basis.peak.util.TypefaceUtil;
import com.torbetec.android.basis.peak.web.data.WebActivityContent.SleepStage;

import java.util.ArrayList;
import java.util.List;

public class SleepScrubber extends View {
    /**
     * Popup box geometry and the pointer triangle size come from dimension resources, converted to
     * whole pixels once per instance.
     */
    private final int boxWidth = (int)getResources().getDimension(R.dimen.sleep_scrubber_box_width);
    private final int boxMargin = (int)getResources().getDimension(R.dimen.sleep_scrubber_box_margin);
    private final int boxPadding = (int)getResources().getDimension(R.dimen.sleep_scrubber_box_padding);
    private final int boxStroke = (int)getResources().getDimension(R.dimen.sleep_scrubber_box_stroke);
    private final int triangleWidth = (int)getResources().getDimension(R.dimen.sleep_scrubber_triangle_width);
    private final int triangleHeight = (int)getResources().getDimension(R.dimen.sleep_scrubber_triangle_height);

    /**
     * The left and right margins bound the stage bands horizontally; the top margin is only used
     * to ignore touches above the chart.
     */
    private int chartLeftMargin = (int)getResources().getDimension(R.dimen.sleep_chart_left_margin);
    private final int chartRightMargin = (int)getResources().getDimension(R.dimen.sleep_chart_right_margin);
    private int chartTopMargin = (int)getResources().getDimension(R.dimen.sleep_chart_top_margin);

    /**
     * Bands built by layoutStages in stage order and scanned first-match by onTouchEvent; null
     * until layoutStages runs.
     */
    private List<SleepRectangle> rectangles;

    private int chartWidth;

    /**
     * Right edge in pixels of the last band laid out; it is the right limit both for accepted
     * touches and for the popup box.
     */
    private long scrubRight;

    private Path stemPath;
    private Path trianglePath;

    private Paint fillPaint = new Paint();
    private Paint trianglePaint;
    private Paint dashPaint;
    private Paint borderPaint;
    private Paint smallTextPaint;
    private Paint timeTextPaint;

    private int stageColor;

    private Bitmap clockIcon;


    // touch data
    private int touchX;
    private int touchY;

    /**
     * A ninth of the view height at layout time; the box spans rows 0.5 to 3 and the stem rows 3
     * to 8.
     */
    private int rowHeight;

    private boolean skipDraw;

    /**
     * Horizontal scale from layoutStages, used in reverse to turn a touch offset inside a band
     * back into minutes.
     */
    private double pixelsPerMinute;

    private String stageLabel;
    private String timeLabel;
    private String durationLabel;
    /**
     * Reused by onDraw to measure label heights without allocating on every frame.
     */
    private Rect textBounds;
    private Rect highlightRect;

    private String dateFormat;

    /**
     * Pairs a stage with its band; bounds spans the full view height, so in practice the hit test
     * depends on x.
     */
    private static class SleepRectangle {
        public SleepStage stage;
        private RectF bounds;

        SleepRectangle(SleepStage stage, RectF bounds) {
            this.stage = stage;
            this.bounds = bounds;
        }
    }

    public SleepScrubber(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);

        trianglePaint = new Paint();
        trianglePaint.setStyle(Paint.Style.FILL);
        trianglePaint.setColor(getResources().getColor(R.color.dark_separator));
        trianglePaint.setAntiAlias(true);

        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(2);
        dashPaint.setColor(getResources().getColor(R.color.dark_separator));
        // Dash pattern of 10 pixels on and 10 off for the stem.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        dashPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(boxStroke);
        borderPaint.setAntiAlias(true);


        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(getResources().getDimension(R.dimen.sleep_small_textsize));

        timeTextPaint = new Paint();
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextSize(getResources().getDimension(R.dimen.sleep_time_textsize));

        // The layout editor preview skips the custom typefaces and uses the default one.
        if (!isInEditMode()) {
            smallTextPaint.setTypeface(TypefaceUtil.getCondBookTypeface(context, attrs));
            timeTextPaint.setTypeface(TypefaceUtil.getCondExtraLightTypeface(context, attrs));
        }
        smallTextPaint.setColor(getResources().getColor(R.color.grey_text));
        timeTextPaint.setColor(getResources().getColor(R.color.grey_text));

        // Its size positions the time row: both the text baseline and the icon bottom are set from
        // its height.
        clockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_clock);

        textBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A skipped frame draws no highlight; a lift or a miss also clears highlightRect, so the
        // box does not come back on a later draw.
        if (skipDraw) {
            skipDraw = false;
        } else if (highlightRect != null) {
            canvas.drawRect(highlightRect, fillPaint);

            // The bottom line is drawn at boxStroke width, relying on the constructor or the last
            // step of the previous draw having left borderPaint at that width.
            borderPaint.setColor(getResources().getColor(R.color.dark_separator));
            canvas.drawLine(highlightRect.left, highlightRect.bottom, highlightRect.right, highlightRect.bottom, borderPaint);
            borderPaint.setStrokeWidth(1);
            canvas.drawLine(highlightRect.left, highlightRect.top, highlightRect.left, highlightRect.bottom, borderPaint);
            canvas.drawLine(highlightRect.right, highlightRect.top, highlightRect.right, highlightRect.bottom, borderPaint);

            int boxLeft = highlightRect.left + boxPadding;
            int boxRight = highlightRect.right - boxPadding;
            int boxHeight = highlightRect.bottom - highlightRect.top;
            // The box is split into three equal rows: stage name, duration in the stage color,
            // and, below a divider at two thirds, the clock icon and time. This local rowHeight
            // shadows the field.
            int rowHeight = boxHeight / 3;

            borderPaint.setStrokeWidth(1);
            canvas.drawLine(boxLeft, highlightRect.top + rowHeight * 2, boxRight, highlightRect.top + rowHeight * 2, borderPaint);

            // Restoring boxStroke here is what the next frame's bottom line depends on; the top
            // edge takes the stage color.
            borderPaint.setStrokeWidth(boxStroke);
            borderPaint.setColor(stageColor);
            canvas.drawLine(highlightRect.left, highlightRect.top, highlightRect.right, highlightRect.top, borderPaint);

            canvas.drawPath(stemPath, dashPaint);
            canvas.drawPath(trianglePath, trianglePaint);

            // Reset to grey because the duration label below leaves the paint in stageColor.
            smallTextPaint.setColor(getResources().getColor(R.color.grey_text));
            smallTextPaint.getTextBounds(stageLabel, 0, stageLabel.length(), textBounds);
            // The baseline is the row middle plus half the text height, which roughly centers the
            // text; for example, top 20, rowHeight 30 and text height 12 give 20 + 15 + 6 = 41.
            int stageY = highlightRect.top + rowHeight / 2 + textBounds.height() / 2;
            canvas.drawText(stageLabel, boxLeft, stageY, smallTextPaint);

            // The time row is centered by the icon height rather than the text height, and the
            // icon is drawn with its bottom on the text baseline; the text starts 12 pixels right
            // of the icon.
            int timeY = highlightRect.top + rowHeight * 2 + rowHeight / 2 + clockIcon.getHeight()/ 2;
            canvas.drawText(timeLabel, boxLeft + clockIcon.getWidth() + 12, timeY, timeTextPaint);
            canvas.drawBitmap(clockIcon, boxLeft, timeY - clockIcon.getHeight(), null);

            smallTextPaint.getTextBounds(durationLabel, 0, durationLabel.length(), textBounds);
            int durationY = highlightRect.top + rowHeight + rowHeight / 2 + textBounds.height() / 2;
            smallTextPaint.setColor(stageColor);
            canvas.drawText(durationLabel, boxLeft, durationY, smallTextPaint);
        }

    }

    /**
     * Rebuilds rectangles from scratch on each call from getWidth and getHeight, so a call before
     * layout yields zero-sized bands. Example: width 1000 with 40-pixel margins gives chartWidth
     * 920; an 8-hour span (28800 s) is 480 minutes, about 1.917 pixels per minute, so a 60-minute
     * first stage spans x 40 to 155 (round(115.0) + 40).
     */
    public final void layoutStages(long dayStartTimestamp, long dayEndTimestamp, List<SleepStage> stages, String dateFormat) {
        int x = chartLeftMargin;
        this.dateFormat = dateFormat;
        rowHeight = getHeight() / 9;
        chartWidth = getWidth() - chartLeftMargin - chartRightMargin;

        // Seconds become whole minutes here: the division is on longs, so leftover seconds are
        // dropped before the conversion to float.
        float duration = (dayEndTimestamp - dayStartTimestamp) / 60;
        double horizontalRatio = chartWidth / duration;
        pixelsPerMinute = horizontalRatio;

        rectangles = new ArrayList<>();
        for (SleepStage stage : stages) {
            // Each band's right edge is rounded on its own and becomes the next band's left edge,
            // so the bands abut with no gaps or overlaps.
            scrubRight = Math.round(stage.minutes * horizontalRatio) + x;

            RectF bounds = new RectF(x, 0, scrubRight, getHeight());
            rectangles.add(new SleepRectangle(stage, bounds));
            x = (int)scrubRight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed;
        // Lifting the finger always consumes the event and removes the box.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            consumed = true;
            skipDraw = true;
            highlightRect = null;
            invalidate();
        } else {

            // Every other action, including down and move, repositions the box.
            touchX = (int)event.getX();
            touchY = (int)event.getY();

            // check the touch lies within the chart area
            if (touchX >= chartLeftMargin && touchX <= scrubRight && touchY >= chartTopMargin) {
                consumed = true;

                // find the sleep stage touched
                SleepRectangle match = null;
                float tx = event.getX();
                float ty = event.getY();
                for (SleepRectangle rect : rectangles) {
                    // RectF.contains excludes the right edge, so a touch exactly at scrubRight
                    // passes the range check but matches no band and clears the box.
                    if (rect.bounds.contains(tx, ty)) {
                        match = rect;
                        break;
                    }
                }

                if (match == null || match.stage.type.equals("gap")) {
                    skipDraw = true;
                    highlightRect = null;
                    invalidate();
                } else {
                    durationLabel = DateUtil.formatDuration((long)match.stage.minutes);
                    stageLabel = SleepUtil.getSleepTitle(match.stage.type, getContext());
                    stageColor = getResources().getColor(SleepUtil.getSleepColor(match.stage.type));

                    float stageStart = match.bounds.left;
                    // The offset into the band is converted back to minutes. Example: at about
                    // 1.917 pixels per minute, a touch 20 pixels into the band gives round(10.43)
                    // = 10 minutes, which adds 600 seconds to the stage start timestamp; that
                    // timestamp is in seconds and is multiplied by 1000 for formatting.
                    long eventMinutes = Math.round((event.getX() - stageStart) / pixelsPerMinute);
                    long eventTimestamp = match.stage.start_time.timestamp + eventMinutes * 60;

                    timeLabel = DateUtil.formatTimeInZone(eventTimestamp * 1000, dateFormat);

                    // The box is centered on the finger. It is then shifted so its right edge sits
                    // at scrubRight + boxMargin, then shifted to start at chartLeftMargin -
                    // boxMargin; the left check runs last, so it wins when both apply. Example:
                    // boxWidth 200, touchX 60 and chartLeftMargin 40 give left -40, which is
                    // clamped to 40 - boxMargin.
                    int rectangleLeft = touchX - boxWidth / 2;
                    int rectangleTop = rowHeight / 2;
                    int rectangleRight = touchX + boxWidth / 2;
                    int rectangleBottom = (rowHeight * 3) - boxMargin;
                    if (rectangleRight > scrubRight) {
                        rectangleLeft = (int)scrubRight - boxWidth + boxMargin;
                        rectangleRight = (int)scrubRight + boxMargin;
                    }
                    if (chartLeftMargin > rectangleLeft) {
                        rectangleLeft = chartLeftMargin - boxMargin;
                        rectangleRight = chartLeftMargin - boxMargin + boxWidth;
                    }
                    highlightRect = new Rect(rectangleLeft, rectangleTop, rectangleRight, rectangleBottom);

                    // The dashed stem runs from row 3 plus 10 pixels, just below the box area,
                    // down to row 8 plus 10.
                    stemPath = new Path();
                    stemPath.moveTo(touchX, rowHeight * 3 + 10);
                    stemPath.lineTo(touchX, rowHeight * 8 + 10);

                    trianglePath = new Path();
                    // The pointer base is 2 * triangleWidth wide around the finger, clipped to the
                    // box edges so it never overhangs a clamped box; the apex hangs triangleHeight
                    // below the box bottom.
                    float triangleLeft = touchX - triangleWidth;
                    if (triangleLeft < rectangleLeft) {
                        triangleLeft = rectangleLeft;
                    }
                    float triangleRight = touchX + triangleWidth;
                    if (triangleRight > rectangleRight) {
                        triangleRight = rectangleRight;
                    }
                    trianglePath.moveTo(triangleLeft, rectangleBottom);
                    trianglePath.lineTo(touchX, rectangleBottom + triangleHeight);
                    trianglePath.lineTo(triangleRight, rectangleBottom);
                    trianglePath.lineTo(triangleLeft, rectangleBottom);

                    invalidate();
                }
            } else {
                // Touches outside the band range or above the top margin are returned unconsumed.
                consumed = false;
            }
        }

        return consumed;
    }
}

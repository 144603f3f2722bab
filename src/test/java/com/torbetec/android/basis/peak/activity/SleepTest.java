/*
 * Tests the sleep screens in portrait and landscape by reading what their chart views draw, not
 * only their visible texts. Drawing is a Canvas that records drawn strings and the colours of
 * rounded rectangles, and counts one stage's bars by comparing those colours with the colour
 * SleepUtil gives for that stage. nightThreeDaysAgo logs in, picks a date in the portrait screen
 * and waits for that night to load; both tests start there.
 */
package com.torbetec.android.basis.peak.activity;

import static com.torbetec.android.basis.peak.fragments.ChartTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.SleepUtil;
import com.torbetec.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SleepTest {

    /** What a view draws: its texts, and the colours of its rounded stage bars. */
    static class Drawing extends Canvas {
        /**
         * Only the drawText(String, float, float, Paint) overload is overridden, so only text
         * drawn through it is recorded.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Holds the paint colour of each rounded rectangle drawn, in drawing order.
         */
        final List<Integer> bars = new ArrayList<>();

        Drawing(View view) {
            // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still gets a 1×1
            // bitmap. The draw call comes after super, once both lists are initialised.
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            bars.add(paint.getColor());
        }

        int bars(View view, String stage) {
            // Counts the recorded bars whose colour equals that stage's colour.
            return Collections.frequency(bars, view.getResources().getColor(SleepUtil.getSleepColor(stage)));
        }
    }

    /** Opens the night that began three evenings ago (the stand-in's day -2 sleep) through the date picker. */
    static Host nightThreeDaysAgo() throws Exception {
        Host host = new Host();
        logIn(host);
        host.launch("com.torbetec.android.basis.peak.activity.SleepPortraitActivity");
        host.step("menu:option_select_date");
        host.step("date:" + LocalDate.now().minusDays(3));
        host.step("click:OK");
        // "70%" showing is taken as the sign that the chosen night has loaded.
        assertTrue(host.await(() -> host.visibleTexts().contains("70%")));
        return host;
    }

    @Test
    public void portraitShowsTheStagesAndMetricsOfANight() throws Exception {
        Host host = nightThreeDaysAgo();
        List<String> texts = host.visibleTexts();
        // Asleep at 12:10a and up at 7:15a gives 7 hrs 5 min.
        assertTrue(texts.toString(), texts.containsAll(List.of("12:10a", "7:15a", "7 hrs 5 min")));
        View chart = host.find("sleep_chart");
        Drawing drawing = new Drawing(chart);
        assertEquals(3, drawing.bars(chart, "rem"));
        assertEquals(4, drawing.bars(chart, "light"));
        assertEquals(2, drawing.bars(chart, "deep"));
        assertEquals(2, drawing.bars(chart, "interruption"));
        assertTrue(drawing.texts.toString(), drawing.texts.contains("1 hr 30 min"));

        // Tapping the Deep stage shows its total time, then back returns to the night.
        host.step("click:Deep");
        assertTrue(host.visibleTexts().contains("1 hr 20 min"));
        host.step("back");
        // The next night: the stand-in's day -1 sleep.
        host.step("click:dateSelectorRight");
        // The next night has loaded once "85%" shows.
        assertTrue(host.await(() -> host.visibleTexts().contains("85%")));
        assertTrue(host.visibleTexts().contains("7 hrs 35 min"));
        host.close();
    }

    @Test
    public void landscapeShowsTheWholeNightAndScrubsItsStages() throws Exception {
        Host host = nightThreeDaysAgo();
        host.step("rotate:land");
        // After rotating, tapping the chart opens the landscape screen.
        host.step("click:sleep_chart");
        assertEquals(SleepLandscapeActivity.class, host.current().getClass());
        View chart = host.find("sleep_chart");
        // The chart loads asynchronously, so this waits until it draws all three REM bars.
        assertTrue(host.await(() -> new Drawing(chart).bars(chart, "rem") == 3));
        assertTrue(new Drawing(chart).texts.contains("7 hrs 5 min"));

        View scrubber = host.find("sleep_scrubber");
        // Two pixels inside the chart's left margin, and two above the bottom of the scrubber,
        // touches the night's first stage.
        float x = scrubber.getResources().getDimension(R.dimen.sleep_chart_left_margin) + 2;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; a single
        // ACTION_DOWN is enough to place the scrubber.
        scrubber.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, scrubber.getHeight() - 2, 0));
        // The first stage of that night: 30 minutes of light sleep.
        assertTrue(new Drawing(scrubber).texts.containsAll(List.of("Light", "30 min")));
        host.close();
    }
}

/*
 * Tests the charts that hand data to scripts in web pages: a chart section showing twelve hours of
 * a picked day, and a feed exercise that shows a static chart and then the interactive one. Each
 * test logs in through logIn and drives the screens with Host steps. It then uses script to read
 * the last JavaScript that Robolectric's WebView shadow recorded for a GraphView or
 * ShadyPlainDecoratedChartView, and unpacks that call with arguments. Row dates are compared as
 * day-plus-time strings ending in Z, and the server's request log is checked for the matching
 * metrics query.
 */
package com.torbetec.android.basis.peak.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torbetec.android.basis.peak.activity.ExerciseInteractiveChartActivity;
import com.torbetec.android.basis.peak.chart.ShadyPlainDecoratedChartView;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.host.Host;

import intel.poc.GraphView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    /** Logs the seeded user in through the login screen; no watch is paired, so the pairing screen is left. */
    public static void logIn(Host host) throws Exception {
        host.logIn("com.torbetec.android.basis.peak.activity.LoginActivity");
        // No watch is paired, so login ends on MIGScanActivity; the cancel and stop steps need
        // that screen to be current.
        assertTrue(host.await(() -> host.current().getClass().getSimpleName().equals("MIGScanActivity")));
        host.play("click:cancel_scan_button;click:Stop setup");
    }

    /** The last script the bridge handed to the page in the first web view of that type under the root. */
    static String script(View root, Class<? extends WebView> type) {
        // Depth-first, in child order. A matching view answers with its own last script and its
        // children are not searched. The first non-null result wins, so a matching view that has
        // evaluated nothing returns null and the search goes on to later siblings.
        if (type.isInstance(root)) {
            return shadowOf((WebView) root).getLastEvaluatedJavascript();
        }
        // The instanceof check in the condition makes a non-group child end the loop at once, so
        // that child returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            String found = script(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The arguments of a call like newDataReceived("id","[rows]",...): JSON literals, so a JSON array. */
    static JSONArray arguments(String call) throws Exception {
        // Wraps the text between the first '(' and the last ')' in brackets, so
        // newDataReceived("id","[rows]") becomes ["id","[rows]"]. Callers take element 1, which is
        // itself a JSON string of rows, and parse it a second time.
        return new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]");
    }

    @Test
    public void chartSectionHandsThePageTheRowsOfThePickedDay() throws Exception {
        Host host = new Host();
        logIn(host);
        host.step("item:nav_left_drawer=5");
        host.step("page");
        LocalDate day = LocalDate.now().minusDays(2);
        host.step("click:activity_date");
        host.step("date:" + day);
        host.step("click:OK");
        // The range label ending ", 12:00a - 12:00p" shows that the chart now covers midnight to
        // noon of the picked day.
        assertTrue(host.await(() -> host.visibleTexts().stream().anyMatch(text -> text.endsWith(", 12:00a - 12:00p"))));

        String call = script(host.current().getWindow().getDecorView(), GraphView.class);
        assertTrue(call, call.startsWith("newDataReceived("));
        JSONArray rows = new JSONArray(arguments(call).getString(1));
        // Twelve hours of minutes, decimated to every eighth.
        assertEquals(90, rows.length());
        assertEquals(day + " 00:00Z", rows.getJSONObject(0).getString("date"));
        // The last row, index 89, is minute 89 × 8 = 712 after midnight, which is 11:52.
        assertEquals(day + " 11:52Z", rows.getJSONObject(89).getString("date"));
        assertTrue(Float.parseFloat(rows.getJSONObject(45).getString("heart_rate")) > 40);
        // The expected query uses the epoch seconds of local midnight on that day and ends 12 ×
        // 3600 = 43200 seconds later.
        long start = day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        assertTrue(host.server.requests().contains("GET /api/metrics?start=" + start + "&end=" + (start + 12 * 3600)));
        assertTrue(host.visibleTexts().contains("AVG"));
        host.close();
    }

    @Test
    public void exerciseFromFeedShowsStaticChartThenInteractiveChart() throws Exception {
        Host host = new Host();
        logIn(host);
        host.step("item:nav_left_drawer=4");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        long walk = yesterday.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        StickyListHeadersListView feed = (StickyListHeadersListView) host.find("feed_listview");
        assertTrue(host.await(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 8));
        int position = 0;
        // Walks the feed to the item whose exercise starts yesterday at 08:00 local time. Items
        // whose applyExercise(null) is null have no exercise and are skipped.
        while (((ChartableActivityFeedItem) feed.getAdapter().getItem(position)).applyExercise(null) == null
                || ((ChartableActivityFeedItem) feed.getAdapter().getItem(position)).applyExercise(null).getStartTime().getTime() != walk) {
            position++;
        }
        host.step("item:feed_listview=" + position);
        host.step("page");
        assertTrue(host.await(() -> String.valueOf(script(host.dialog().getWindow().getDecorView(), ShadyPlainDecoratedChartView.class))
                .startsWith("zoomToActivity")));
        // The static chart zooms to the walk's span, with both ends written as the day, the time
        // and Z: 08:00 to 08:30.
        assertEquals("zoomToActivity(\"" + yesterday + " 08:00Z\",\"" + yesterday + " 08:30Z\")",
                script(host.dialog().getWindow().getDecorView(), ShadyPlainDecoratedChartView.class));

        host.step("click:See chart");
        assertEquals(ExerciseInteractiveChartActivity.class, host.current().getClass());
        host.step("page");
        assertTrue(host.await(() -> String.valueOf(script(host.current().getWindow().getDecorView(), GraphView.class))
                .startsWith("newDataReceived(")));
        JSONArray rows = new JSONArray(arguments(script(host.current().getWindow().getDecorView(), GraphView.class)).getString(1));
        // Six hours either side of the walk's middle, 08:15.
        assertEquals(yesterday + " 02:15Z", rows.getJSONObject(0).getString("date"));
        assertTrue(host.visibleTexts().stream().anyMatch(text -> text.endsWith(", 8:00a for 30 min")));
        host.close();
    }
}

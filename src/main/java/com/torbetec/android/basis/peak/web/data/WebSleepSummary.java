/*
 * Holds one sleep summary's per-stage minutes, interruption counts, tossing and quality inside a
 * content wrapper; its int fields read 0 when never set.
 */
package com.torbetec.android.basis.peak.web.data;

public class WebSleepSummary {

    public class Content {
        public int quality;
        public int deep_minutes;
        public int light_minutes;
        public int interruption_minutes;
        public int interruptions;
        public int rem_minutes;
        public int toss_and_turn;
    }

    public Content content;
}

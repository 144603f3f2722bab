/*
 * Holds sleep trend figures inside a content and sleep wrapper, each metric a boxed Float that
 * stays null when absent.
 */
package com.torbetec.android.basis.peak.web.data;

public class WebSleepTrend {

    public class Content {
        public class Sleep {
            public Float minutes;
            public Float interruptions;
            public Float quality;
            public Float toss_and_turn;
        }

        public Sleep sleep;
    }

    public Content content;

    /**
     * Only true when both wrappers and all four metrics are non-null, so a missing value is never
     * mistaken for 0.
     */
    public boolean isValid() {
        return content != null && content.sleep != null &&
                content.sleep.minutes != null && content.sleep.interruptions != null &&
                content.sleep.quality != null && content.sleep.toss_and_turn != null;
    }
}

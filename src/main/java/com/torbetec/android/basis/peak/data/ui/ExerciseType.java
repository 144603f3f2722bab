/*
 * Lists the exercise kinds, giving each its API name, a string resource for its label and a
 * drawable for its chart icon. fromApiName maps an API string back to a constant, with the legacy
 * name for moderate activity also mapping to ACTIVE. enumerate dispatches each constant to one
 * matching callback of an Enumeration, so callers can branch on the type without a switch.
 */
package com.torbetec.android.basis.peak.data.ui;

import com.torbetec.android.basis.peak.R;

public enum ExerciseType {

    BIKING("bike", R.string.chart_activity_bike,R.drawable.activity_detail_icon_biking) {
        @Override
        public <T> T enumerate(Enumeration<T> resolve) {
            return resolve.onBiking();
        }
    },
    WALKING("walk", R.string.chart_activity_walk,R.drawable.activity_detail_icon_walking) {
        @Override
        public <T> T enumerate(Enumeration<T> resolve) {
            return resolve.onWalking();
        }
    },
    RUNNING("run", R.string.chart_activity_run,R.drawable.activity_detail_icon_running) {
        @Override
        public <T> T enumerate(Enumeration<T> resolve) {
            return resolve.onRunning();
        }
    },
    ACTIVE("moderate_activity", R.string.chart_activity_title_exercise,R.drawable.activity_detail_icon_active) {
        @Override
        public <T> T enumerate(Enumeration<T> resolve) {
            return resolve.onActive();
        }
    },
    MANUAL("manual", R.string.chart_activity_manual,R.drawable.activity_detail_icon_workout) {
        @Override
        public <T> T enumerate(Enumeration<T> resolve) {
            return resolve.onManual();
        }
    };

    /**
     * No constant carries this name, so fromApiName("sleep") returns null.
     */
    public static final String SLEEP_TYPE = "sleep";

    @SuppressWarnings("WeakerAccess")
    public static final String LEGACY_ACTIVE_API_NAME = "medium_exertion";

    public int localizedStringId;
    public int mChartAltIcon;
    public String apiName;

    ExerciseType(String apiName, int localizedStringId,int chartAltIcon) {
        this.apiName = apiName;
        this.localizedStringId = localizedStringId;
        this.mChartAltIcon = chartAltIcon;
    }

    public static ExerciseType fromApiName(String name) {
        // The legacy name short-circuits to ACTIVE. Any other name is matched against each
        // constant's apiName, for example "run" gives RUNNING. An unknown name or null falls
        // through to null.
        if (!LEGACY_ACTIVE_API_NAME.equals(name)) {
            for (ExerciseType t : values()) {
                if (t.apiName != null && t.apiName.equals(name)) {
                    return t;
                }
            }
        } else {
            return ACTIVE;
        }
        return null;
    }

    /**
     * One callback per constant; adding a constant needs a new method here and an override that
     * calls it.
     */
    public interface Enumeration<T> {
        T onBiking();

        T onWalking();

        T onRunning();

        T onActive();

        T onManual();
    }

    /**
     * Abstract so that every constant must supply its own dispatch; the result is whatever the
     * chosen callback returns.
     */
    public abstract <T> T enumerate(Enumeration<T> enumeration);
}

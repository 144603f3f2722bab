/*
 * Jackson target for a list of body-state activities, each with a type, calories, a duration,
 * start and end dates and a list of substates. Public field names match the JSON keys directly,
 * except Substate.type, which reads the "state" key. Both nested classes define value equality
 * over all their fields with null-safe checks, so whole activities, including their substate
 * lists, can be compared or used as map keys.
 */
package com.torbetec.android.basis.peak.data.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.torbetec.android.basis.peak.util.ActivityUtil;

import java.util.List;

public class BodystatesActivitiesResponse {

    public List<BodystateActivity> bodystates_activities;

    public static class BodystateActivity {
        public String type;
        public long calories;
        public long duration;
        public java.util.Date start_time;
        public java.util.Date end_time;
        public List<Substate> substates;

        /**
         * Delegates to ActivityUtil to suffix the type with the start date; no other field affects
         * the result.
         */
        public String getId() {
            return ActivityUtil.suffixWithDate(this.type, this.start_time);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("type", type)
                    .add("calories", calories)
                    .add("duration", duration)
                    .add("start_time", start_time)
                    .add("end_time", end_time)
                    .add("substates", substates)
                    .toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BodystateActivity)) return false;

            BodystateActivity that = (BodystateActivity) o;

            // Primitive fields are compared first; the reference fields below treat two nulls as
            // equal and null against non-null as different.
            if (calories != that.calories) return false;
            if (duration != that.duration) return false;
            if (end_time != null ? !end_time.equals(that.end_time) : that.end_time != null)
                return false;
            if (start_time != null ? !start_time.equals(that.start_time) : that.start_time != null)
                return false;
            // List equality compares substates element by element in order, using Substate.equals.
            if (substates != null ? !substates.equals(that.substates) : that.substates != null)
                return false;
            if (type != null ? !type.equals(that.type) : that.type != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Mixes the same six fields that equals checks, so equal activities hash alike.
            int result = type != null ? type.hashCode() : 0;
            // Folds the 64-bit value into an int by xoring its high and low halves: calories of
            // 4294967301 (2^32 + 5) gives 5 xor 1 = 4.
            result = 31 * result + (int) (calories ^ (calories >>> 32));
            result = 31 * result + (int) (duration ^ (duration >>> 32));
            result = 31 * result + (start_time != null ? start_time.hashCode() : 0);
            result = 31 * result + (end_time != null ? end_time.hashCode() : 0);
            result = 31 * result + (substates != null ? substates.hashCode() : 0);
            return result;
        }
    }

    public static class Substate {
        /**
         * Reads the JSON key "state" into this field.
         */
        @JsonProperty("state")
        public String type;
        public java.util.Date start_time;
        public java.util.Date end_time;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("type", type)
                    .add("start_time", start_time)
                    .add("end_time", end_time)
                    .toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Substate)) return false;

            Substate substate = (Substate) o;

            if (end_time != null ? !end_time.equals(substate.end_time) : substate.end_time != null)
                return false;
            if (start_time != null ? !start_time.equals(substate.start_time) : substate.start_time != null)
                return false;
            if (type != null ? !type.equals(substate.type) : substate.type != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same multiply-by-31 scheme as BodystateActivity, over the three fields that
            // equals uses.
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (start_time != null ? start_time.hashCode() : 0);
            result = 31 * result + (end_time != null ? end_time.hashCode() : 0);
            return result;
        }
    }
}

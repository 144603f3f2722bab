/*
 * A habit score that is either a FloatScore (a plain number) or a ClockScore (an hour and minute
 * pair), chosen by the JSON shape. When Jackson reads a score, factory picks the subtype from the
 * raw value: an Integer or Double gives a FloatScore, and an ArrayList gives a ClockScore. Each
 * subtype serializes back to the same shape it was read from. compareTo only orders scores of the
 * same subtype. clone and add together let a caller step a copy through a range of goal values
 * without changing the original.
 */
package com.torbetec.android.basis.peak.web.data;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.torbetec.android.basis.peak.util.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * WebHabitScore is a so-called "sum-type", also known as unions or variants.
 *
 * We need it because web service returns different Javascript types for
 * different habits (arrays, integers, doubles), and you can do more with
 * the value than just retrieve it. This addresses that issue.
 */

public abstract class WebHabitScore implements JsonSerializable, Cloneable, Comparable<WebHabitScore> {
    /**
     * Primitive FloatScore objects -- the common case.
     */

    @SuppressWarnings("SpellCheckingInspection")
    public static class FloatScore extends WebHabitScore {
        public Float value;

        @Override
        public FloatScore clone() {
            // Sharing the Float is harmless because Float is immutable; add on either copy boxes a
            // new Float and leaves the other as it was.
            FloatScore retval = new FloatScore();
            retval.value = value;
            return retval;
        }

        @Override
        public int compareTo(WebHabitScore another) {
            // Mixing subtypes is rejected with IllegalArgumentException instead of failing later
            // on a cast.
            if (! (another instanceof FloatScore)) {
                throw new IllegalArgumentException("Can't compare FloatScore to anything other than other FloatScore");
            }
            Float anotherFloat = ((FloatScore) another).value;
            return value.compareTo(anotherFloat);
        }

        @Override
        public void add(float delta) {
                    value += delta;
        }

        @Override
        public void serialize(JsonGenerator generator, SerializerProvider serializerProvider) throws IOException {
            // A bare JSON number is read back by factory as a Double, so a round trip yields a
            // FloatScore again.
            generator.writeNumber(value.floatValue());
        }

        @Override
        @SuppressLint("DefaultLocale")  // we don't care about the locale for now
        public String toString() {
            // The value is rounded to no decimals, half up; for example 7.5 prints as "8" and
            // 10000.0 as "10000".
            return String.format("%.0f", value);
        }
    }

    /**
     * Time (e.g. for bedtimes, get-up times, etc)
     */

    public static class ClockScore extends WebHabitScore {
        public Integer hours;
        public Integer minutes;

        @Override
        public ClockScore clone() {
            ClockScore retval = new ClockScore();
            retval.hours = hours;
            retval.minutes = minutes;
            return retval;
        }

        @Override
        public int compareTo(WebHabitScore another) {
            if (! (another instanceof ClockScore)) {
                throw new IllegalArgumentException("Can't compare ClockScore to anything other than other ClockScore");
            }
            ClockScore anotherClockScore = (ClockScore) another;
            // Hours decide the order first and minutes only break ties; for example 22:50 sorts
            // before 23:05, and 23:05 before 23:10.
            int hourCompare = hours.compareTo(anotherClockScore.hours);
            return hourCompare == 0 ? minutes.compareTo(anotherClockScore.minutes) : hourCompare;
        }

        /**
         * Only a single carry is handled, and minutes are reduced by 60; e.g. 50
         * plus 15 gives hours+1 and minutes 5. Hours never wrap past 23.
         */
        @Override
        public void add(float delta) {
            // The cast truncates any fraction, so a delta of 30.9 adds 30 minutes.
            minutes += (int) delta;
            if (minutes >= 60) {
                minutes -= 60;
                hours++;
            }
        }

        @Override
        public void serialize(JsonGenerator generator, SerializerProvider serializerProvider) throws IOException {
            // The two-element [hours, minutes] array is the shape factory turns back into a
            // ClockScore.
            generator.writeStartArray();
            generator.writeNumber(hours.intValue());
            generator.writeNumber(minutes.intValue());
            generator.writeEndArray();
        }

        @Override
        public String toString() {
            return DateUtil.formatHourMinute(getCalendar().getTime());
        }

        public Calendar getCalendar() {
            // The calendar starts at the current date and time in the default zone. Only the hour
            // and minute are replaced, so the date is today and the seconds and milliseconds keep
            // their current values.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            return calendar;
        }
    }

    // Behavior in class:
    public abstract void add(float delta);

    @Override
    public abstract int compareTo(WebHabitScore another);

    @Override public abstract WebHabitScore clone();

    @Override public abstract void serialize(JsonGenerator generator, SerializerProvider serializerProvider) throws IOException;
    @Override
    public void serializeWithType(JsonGenerator generator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) throws IOException {
        // Type information is ignored, so the value is written exactly as in plain serialize, with
        // no type wrapper.
        serialize(generator, serializerProvider);
    }

    // Factory methods:

    @JsonCreator public static WebHabitScore factory(Object value) {
        // When Jackson reads an untyped value, small integers arrive as Integer, decimals as
        // Double and arrays as ArrayList. Any other type, such as a Long, a String or a JSON
        // object, makes this return null.
        WebHabitScore retval = null;
        if (value instanceof Integer) {
            FloatScore scoreValue = new FloatScore();
            retval = scoreValue;
            scoreValue.value = ((Integer) value).floatValue();
        } else if (value instanceof Double) {
            FloatScore scoreValue = new FloatScore();
            retval = scoreValue;
            scoreValue.value = ((Double) value).floatValue();
        } else if (value instanceof ArrayList) {
            @SuppressWarnings("unchecked")
            ArrayList<Number> pair = (ArrayList<Number>) value;
            ClockScore scoreValue = new ClockScore();
            retval = scoreValue;
            // The first element is taken as hours and the second as minutes. Both must be Integers
            // for these casts to work.
            scoreValue.hours = (Integer) pair.get(0);
            scoreValue.minutes = (Integer) pair.get(1);
        }
        return retval;
    }


}

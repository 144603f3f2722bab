/*
 * Models a habit: its template (type, goal step and goal limits), lock, active and quota flags,
 * per-day records keyed by integer, and a committed goal beside a pending goal that can be
 * stepped. incrementGoal and decrementGoal first ask isAtMaxGoal or isAtMinGoal. They then route
 * through getFormattedGoalValue, which dispatches on the template's Type through the Enumeration
 * visitor to either float arithmetic or minute arithmetic on an HH:mm string. Only
 * pendingGoalValue, hasBeenEdited and the points status can change after construction; the other
 * fields are final references. Day, Type and Result are the nested value types the habit holds or
 * reads.
 */
package com.torbetec.android.basis.peak.data.ui;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Habit implements Serializable {
    /**
     * One day's outcome, display text and progress. Equality and hashing use only result and
     * actualValue, so two days that differ only in progress are equal and hash alike.
     */
    public static class Day implements Serializable {
        private final Result result;
        private final String actualValue;
        private final float progress;

        public Day(Result result, String actualValue, float progress) {
            this.result = result;
            this.actualValue = actualValue;
            this.progress = progress;
        }

        public Result getResult() {
            return result;
        }

        public String getActualValue() {
            return actualValue;
        }

        public float getProgress() {
            return progress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Day)) return false;

            Day that = (Day) o;

            // Null-safe text comparison: two null values match, but null against non-null does
            // not.
            if (actualValue != null ? !actualValue.equals(that.actualValue) : that.actualValue != null) return false;
            if (result != that.result) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Mixes result and then actualValue with the usual 31 multiplier, leaving out progress
            // just as equals does.
            int result1 = result != null ? result.hashCode() : 0;
            result1 = 31 * result1 + (actualValue != null ? actualValue.hashCode() : 0);
            return result1;
        }
    }

    /**
     * Each constant overrides enumerate to call the Enumeration method of the same name, which
     * gives a switch the compiler checks. A new constant must implement enumerate, and a new
     * interface method must be added to every visitor, such as the one in getFormattedGoalValue.
     */
    public enum Type {
        WEAR_IT {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.wearIt();
            }
        },
        GET_MORE_SLEEP {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.getMoreSleep();
            }
        },
        MOVE_IT {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.moveIt();
            }
        },
        DONT_BE_A_SITTER {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.dontBeASitter();
            }
        },
        CONSISTENT_BEDTIME {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.consistentBedtime();
            }
        },
        REGULAR_RISING {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.regularRising();
            }
        },
        STEP_IT_UP {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.stepItUp();
            }
        },
        MORNING_LAP {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.morningLap();
            }
        },
        AFTERNOON_LAP {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.afternoonLap();
            }
        },
        EVENING_LAP {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.eveningLap();
            }
        },
        LETS_RIDE {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.letsRide();
            }
        },
        RUN_CLUB {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.runClub();
            }
        },
        MORE_CALORIES {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.moreCalories();
            }
        };

        /**
         * Returns whatever the matching visitor method returns, so one visitor can map a type to
         * any result type T.
         */
        public abstract <T> T enumerate(Enumeration<T> enumeration);

        public static interface Enumeration<T> {
            T wearIt();

            T getMoreSleep();

            T moveIt();

            T dontBeASitter();

            T consistentBedtime();

            T regularRising();

            T stepItUp();

            T morningLap();

            T afternoonLap();

            T eveningLap();

            T letsRide();

            T runClub();

            T moreCalories();
        }
    }

    /**
     * A per-day outcome that uses the same visitor scheme as Type, plus a text name for each
     * constant.
     */
    public enum Result implements Serializable {

        IN_PROGRESS {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.inProgress();
            }
        },
        WIN {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.win();
            }
        },
        LOSE {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.lose();
            }
        },
        NODATA {
            @Override
            public final <T> T enumerate(Enumeration<T> enumeration) {
                return enumeration.noData();
            }
        };
        
        /**
         * Filled once in the static block below, which runs after all four constants exist. Every
         * constant gets an entry, so getName returns non-null for each current constant.
         */
        private final static Map<Result, String> resultName = new EnumMap<Result, String>(Result.class);

        static {
            resultName.put(IN_PROGRESS, "InProgress");
            resultName.put(WIN, "Succeeded");
            resultName.put(LOSE, "Failed");
            resultName.put(NODATA, "NoData");
        }

        public String getName() {
            return resultName.get(this);
        }

        public abstract <T> T enumerate(Enumeration<T> enumeration);

        public static interface Enumeration<T> {
            T inProgress();

            T win();

            T lose();

            T noData();
        }

    }

    /**
     * Pattern for 24-hour clock goals such as "22:30". It is used both to parse and to print them,
     * so a stepped value keeps the same form.
     */
    public final static String BACKEND_TIME_FORMAT = "HH:mm";
    public final static int NO_QUOTA = -1;

    /**
     * Supplies the Type, the goal step and the goal limits. getType and every goal method read it,
     * so it must be non-null before they are called.
     */
    private final HabitTemplate template;
    private final boolean locked;
    private final boolean active;
    private final boolean quotaMet;
    private final String id;
    /**
     * Stored as the given reference, not copied.
     */
    private final Map<Integer, Day> days;
    private final int quota;
    /**
     * The committed goal; nothing in this class changes it.
     */
    private final Comparable goalValue;
    /**
     * Starts from the constructor argument and is the only goal value the step methods replace.
     */
    private Comparable pendingGoalValue;
    /**
     * Null until setHabitPointStatus is called; it is not part of equals or hashCode.
     */
    private HabitPointsStatus mHabitPointsStatus;
    /**
     * Becomes true on the first step that actually moves the pending goal. Nothing here resets it,
     * and it takes part in equals and hashCode.
     */
    private boolean hasBeenEdited;

    public Habit(HabitTemplate template, boolean locked, boolean active, boolean quotaMet, String id,
                 Map<Integer, Day> days, int quota, Comparable goalValue, Comparable pendingGoalValue) {

        this.template = template;
        this.locked = locked;
        this.active = active;
        this.quotaMet = quotaMet;
        this.id = id;
        this.days = days;
        this.quota = quota;
        this.goalValue = goalValue;
        this.pendingGoalValue = pendingGoalValue;
        hasBeenEdited = false;
    }

    public void setHabitPointStatus(HabitPointsStatus habitPointsStatus) {
        mHabitPointsStatus = habitPointsStatus;
    }

    /**
     * template is not compared; id is compared and takes part in hashCode, so habits that differ
     * only in id are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Habit)) return false;

        Habit habit = (Habit) o;

        if (active != habit.active) return false;
        if (id != null ? !id.equals(habit.id) : habit.id != null) return false;
        if (hasBeenEdited != habit.hasBeenEdited) return false;
        if (locked != habit.locked) return false;
        if (quota != habit.quota) return false;
        if (quotaMet != habit.quotaMet) return false;
        if (days != null ? !days.equals(habit.days) : habit.days != null) return false;
        if (goalValue != null ? !goalValue.equals(habit.goalValue) : habit.goalValue != null) return false;
        if (pendingGoalValue != null ? !pendingGoalValue.equals(habit.pendingGoalValue) : habit.pendingGoalValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with template and points status left out, so equal
        // habits hash alike.
        int result = (locked ? 1 : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (quotaMet ? 1 : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (days != null ? days.hashCode() : 0);
        result = 31 * result + quota;
        result = 31 * result + (goalValue != null ? goalValue.hashCode() : 0);
        result = 31 * result + (pendingGoalValue != null ? pendingGoalValue.hashCode() : 0);
        result = 31 * result + (hasBeenEdited ? 1 : 0);
        return result;
    }

    public HabitTemplate getTemplate() {
        return template;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isQuotaMet() {
        return quotaMet;
    }

    public String getId() {
        return id;
    }
    
    /**
     * Delegates to the template; a null template throws NullPointerException here.
     */
    public Type getType() {
        return template.getType();
    }

    public Map<Integer, Day> getDays() {
        return days;
    }

    public int getQuota() {
        return quota;
    }

    public Comparable getGoalValue() {
        return goalValue;
    }

    public Comparable getPendingGoalValue() {
        return pendingGoalValue;
    }

    public HabitPointsStatus getHabitPointsStatus() {
        return mHabitPointsStatus;
    }

    /**
     * Parses HH:mm text into epoch milliseconds for that clock time on the formatter's base day,
     * in the default time zone. Any exception thrown while parsing is caught and 0 is returned
     * instead of failing.
     */
    protected long getDurationFromFormattedClock(String val) {
        SimpleDateFormat formatter = new SimpleDateFormat(BACKEND_TIME_FORMAT);
        long duration = 0;
        try {
            duration = formatter.parse(val).getTime();
        } catch (Exception ignored) {
        }

        return duration;
    }

    /**
     * At the minimum this does nothing. Otherwise it marks the habit as edited and moves the
     * pending goal down by one goal step; for example, with step 2 a pending 8.0 becomes 6.0.
     */
    public void decrementGoal() {
        if (!isAtMinGoal()) {
            hasBeenEdited = true;
            // Negating the step reuses the same formatter that incrementGoal uses.
            final int delta = -template.getGoalStep();
            pendingGoalValue = getFormattedGoalValue(pendingGoalValue, delta);
        }
    }

    /**
     * Mirrors decrementGoal with the positive step and is guarded by isAtMaxGoal. A clock goal
     * never reaches a limit, so "23:30" with step 30 becomes "00:00" and can keep rising.
     */
    public void incrementGoal() {
        if (!isAtMaxGoal()) {
            hasBeenEdited = true;
            final int delta = template.getGoalStep();
            pendingGoalValue = getFormattedGoalValue(pendingGoalValue, delta);
        }
    }

    /**
     * The goalValue parameter hides the field; both callers pass pendingGoalValue. The two clock
     * types cast it to String and shift it in minutes. Every other type reads its text as a float
     * and adds delta, so the result is a Float even when the input was a String such as "7".
     */
    private Comparable getFormattedGoalValue(final Comparable goalValue,
                                             final int delta) {
        return getType().enumerate(new Type.Enumeration<Comparable>() {

            @Override
            public final Comparable wearIt() {
                // Float.valueOf throws NumberFormatException if the goal's text is not a number.
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable getMoreSleep() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable moveIt() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable dontBeASitter() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable consistentBedtime() {
                // Needs a String pending value; any other type throws ClassCastException here.
                return parseClockGoalWithDelta((String) goalValue, delta);
            }

            @Override
            public final Comparable regularRising() {
                return parseClockGoalWithDelta((String) goalValue, delta);
            }

            @Override
            public final Comparable stepItUp() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable morningLap() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable afternoonLap() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable eveningLap() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable letsRide() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable runClub() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }

            @Override
            public final Comparable moreCalories() {
                return parseNumberGoalWithDelta(Float.valueOf(goalValue.toString()), delta);
            }
        });
    }

    /**
     * Shifts a clock time by delta minutes: it parses to milliseconds, adds delta times 60000, and
     * formats back. Only hours and minutes are printed, so the day wraps: "23:50" with delta 15
     * gives "00:05", and "00:10" with delta -20 gives "23:50". Parsing and formatting share the
     * default time zone, so its offset cancels out.
     */
    private String parseClockGoalWithDelta(String goalValue, final int delta) {
        SimpleDateFormat formatter = new SimpleDateFormat(BACKEND_TIME_FORMAT);
        long duration = getDurationFromFormattedClock(goalValue);

        duration += TimeUnit.MINUTES.toMillis(delta);

        String formattedClock = formatter.format(new Date(duration));

        return formattedClock;
    }

    /**
     * The boxed argument is unboxed, summed and reboxed into a new Float, so the caller's object
     * is untouched; 7.5 with delta -1 gives 6.5.
     */
    private Float parseNumberGoalWithDelta(Float f, final int delta) {
        f += delta;
        return f;
    }

    /**
     * Numeric goals are compared as floats against goalMin. Clock habits are never at a limit, so
     * they step without bound and wrap around the day. Other non-numeric values are parsed from
     * their text and compared as floats against goalMin.
     */
    public boolean isAtMinGoal() {
        // A Number and the minimum are both compared as floats read from their text, so an Integer
        // 5 against a minimum of 5 counts as at the minimum.
        if (pendingGoalValue instanceof Number) {
            Float currValue = Float.valueOf(pendingGoalValue.toString());
            Float minValue = Float.valueOf(template.getGoalMin().toString());
            return currValue <= minValue;
        } else {
            if (getType() == Type.CONSISTENT_BEDTIME || getType() == Type.REGULAR_RISING) {
                return false;
            } else {
                // A non-number here, such as the String "4.0", must parse as a float. Against a
                // minimum of 5 the compareTo result is negative, so it is at the minimum.
                Float currValue = Float.valueOf(pendingGoalValue.toString());
                int valueDifference = currValue.compareTo(Float.valueOf(String.valueOf(template.getGoalMin())));
                return valueDifference <= 0;
            }
        }
    }

    /**
     * Mirrors isAtMinGoal against goalMax: it is true when the pending value is at or above the
     * maximum, and false for the two clock types unless their value is a Number. With a maximum of
     * 10, a pending 10.0 returns true and 9.0 returns false.
     */
    public boolean isAtMaxGoal() {
        if (pendingGoalValue instanceof Number) {
            Float currValue = Float.valueOf(pendingGoalValue.toString());
            Float maxValue = Float.valueOf(template.getGoalMax().toString());
            return currValue >= maxValue;
        } else {
            if (getType() == Type.CONSISTENT_BEDTIME || getType() == Type.REGULAR_RISING) {
                return false;
            } else {
                Float currValue = Float.valueOf(pendingGoalValue.toString());
                int valueDifference = currValue.compareTo(Float.valueOf(String.valueOf(template.getGoalMax())));
                return valueDifference >= 0;
            }
        }
    }

    public boolean hasBeenEdited() {
        return hasBeenEdited;
    }
}

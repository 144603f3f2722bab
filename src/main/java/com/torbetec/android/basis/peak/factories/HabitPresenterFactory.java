package com.torbetec.android.basis.peak.factories;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.presenters.CaloriesGoalHabitPresenter;
import com.torbetec.android.basis.peak.presenters.CountGoalHabitPresenter;
import com.torbetec.android.basis.peak.presenters.DontBeASitterHabitPresenter;
import com.torbetec.android.basis.peak.presenters.DurationGoalHabitPresenter;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;
import com.torbetec.android.basis.peak.presenters.TimeGoalHabitPresenter;

import javax.inject.Inject;

/**
 * Produces {@link HabitPresenter} object instances for the associated {@link
 * Habit Habits} based on their {@link Habit.Type}. This class is responsible for
 * mapping the {@link Habit} to a {@link HabitPresenter} by examining the type
 * of the model object only. It doesn't inspect anything about the state or
 * progress within the data provided, just gives it to the proper presenter to
 * display.
 */
public class HabitPresenterFactory {

    /**
     * An empty injectable constructor lets Dagger create the factory without any dependencies.
     */
    @Inject
    public HabitPresenterFactory() {

    }

    /**
     * The presenter is picked from the habit's type alone; the habit is handed to it unchanged.
     * Every Habit.Type constant must have a case in the enumeration, so a new type needs a
     * matching presenter here.
     */
    public final HabitPresenter createPresenter(final Habit habit) {
        // Several types share one presenter class: duration goals cover runClub, letsRide, moveIt,
        // getMoreSleep and wearIt, count goals cover the three laps and stepItUp, and time goals
        // cover regularRising and consistentBedtime.
        return habit.getType().enumerate(new Habit.Type.Enumeration<HabitPresenter>() {
            @Override
            public final HabitPresenter moreCalories() {
                return new CaloriesGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter runClub() {
                return new DurationGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter letsRide() {
                return new DurationGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter eveningLap() {
                return new CountGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter afternoonLap() {
                return new CountGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter morningLap() {
                return new CountGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter stepItUp() {
                return new CountGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter regularRising() {
                return new TimeGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter consistentBedtime() {
                return new TimeGoalHabitPresenter(habit);
            }

            // dontBeASitter is the only type with a presenter of its own.
            @Override
            public final HabitPresenter dontBeASitter() {
                return new DontBeASitterHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter moveIt() {
                return new DurationGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter getMoreSleep() {
                return new DurationGoalHabitPresenter(habit);
            }

            @Override
            public final HabitPresenter wearIt() {
                return new DurationGoalHabitPresenter(habit);
            }
        });
    }
}

/*
 * Contract for reading habits (all of them, from a day, or on a day) and for saving, updating,
 * deleting or syncing one habit, each as a Promise. Sync yields a WebHabit.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.data.WebHabit;

import java.util.Date;
import java.util.List;

public interface HabitService {

    Promise<List<Habit>> getHabitsFrom(Date day);

    Promise<List<Habit>> getHabits();

    Promise<List<Habit>> getHabitsOn(Date day);

    Promise<Void> saveHabit(Habit habit);

    Promise<Void> updateHabit(Habit habit);

    Promise<Void> deleteHabit(Habit habit);

    Promise<WebHabit> syncHabit(Habit habit);
}

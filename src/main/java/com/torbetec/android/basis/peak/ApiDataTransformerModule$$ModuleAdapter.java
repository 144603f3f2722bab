/*
 * Registers each @Provides method of ApiDataTransformerModule with a Dagger 1 object graph as a
 * binding stored under a string key that spells out the provided type. getBindings puts the nine
 * bindings into the graph's map, and all of them share one module instance. The graph then calls
 * attach, so the three bindings with parameters can request the bindings they depend on;
 * afterwards get() calls the matching module method with the resolved arguments. Both habit
 * bindings depend on the String-to-Habit.Type key registered here, and the ExerciseType-to-String
 * binding needs a Resources binding from elsewhere in the graph. No binding caches what get()
 * returns.
 */
package com.torbetec.android.basis.peak;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.data.api.v1.ActivityFeedItem;
import com.torbetec.android.basis.peak.data.api.v1.SleepFeedItem;
import com.torbetec.android.basis.peak.data.api.v2.DayResponse;
import com.torbetec.android.basis.peak.data.api.v2.HabitTemplate;
import com.torbetec.android.basis.peak.data.api.v2.HabitsWeek;
import com.torbetec.android.basis.peak.data.api.v2.Highlight;
import com.torbetec.android.basis.peak.data.api.v2.Status;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.util.CheckedTransformer;
import com.torbetec.android.basis.peak.util.Transformer;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.text.ParseException;
import java.util.Map;

import javax.inject.Provider;

/**
 * Exposes the {@code @Provides} methods of {@link ApiDataTransformerModule} as bindings.
 */
public final class ApiDataTransformerModule$$ModuleAdapter extends ModuleAdapter<ApiDataTransformerModule> {
  /**
   * There are no entry points for member injection, no static injections and no included modules;
   * these arrays are empty and are only handed to the ModuleAdapter constructor.
   */
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ApiDataTransformerModule$$ModuleAdapter() {
    // complete=false because Resources comes from CommonModule in the graph this module joins;
    // library=true lets bindings go unused without failing validation.
    super(ApiDataTransformerModule.class, INJECTS, STATIC_INJECTIONS,
        false /* overrides */,
        INCLUDES,
        false /* complete */,
        true /* library */);
  }

  /**
   * Builds a module instance with its implicit no-argument constructor, for a graph that is given
   * the module class rather than an instance.
   */
  @Override public final ApiDataTransformerModule newModule() {
    return new ApiDataTransformerModule();
  }

  /**
   * Each key is the fully qualified generic type, with nested types spelled with '$' as in
   * Habit$Type and HabitsWeek$Content$Habit. An injection point or attach call must request
   * exactly the same string, spacing included, to reach the binding. The module passed in is the
   * graph's instance, so every adapter calls the same object.
   */
  @Override public final void getBindings(Map<String, Binding<?>> map, ApiDataTransformerModule module) {
    map.put("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v1.ActivityFeedItem, com.torbetec.android.basis.peak.data.ui.ExerciseType>", new ActivityFeedItemTypeTransformerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v1.SleepFeedItem, com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep>", new SleepFeedItemToActivityFeedSleepTransformerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.DayResponse, com.torbetec.android.basis.peak.data.ui.ActivityFeedDay>", new DayResponseToActivityFeedDayTransformerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.ui.ExerciseType, java.lang.String>", new ActivityFeedItemStringTransformerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Highlight, com.torbetec.android.basis.peak.data.ui.ActivityHighlight>", new HighlightListReducerProvidesAdapter(module));
    // Both habit adapters also request this key in attach, so in this graph it is what
    // HabitTransformer and HabitTemplateToHabitTransformer receive as their type lookup.
    map.put("com.torbetec.android.basis.peak.util.Transformer<java.lang.String, com.torbetec.android.basis.peak.data.ui.Habit$Type>", new HabitIdStringToHabitTypeTransformerProvidesAdapter(module));
    // This is the only CheckedTransformer key; ParseException is its third type argument and so is
    // part of the key that a requester must spell out.
    map.put("com.torbetec.android.basis.peak.util.CheckedTransformer<com.torbetec.android.basis.peak.data.api.v2.HabitsWeek$Content$Habit, com.torbetec.android.basis.peak.data.ui.Habit, java.text.ParseException>", new HabitNouveauToHabitTransformerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.HabitTemplate, com.torbetec.android.basis.peak.data.ui.Habit>", new HabitTemplateToHabitTransformerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Status, com.torbetec.android.basis.peak.data.ui.HabitPointsStatus>", new StatusTransformerProvidesAdapter(module));
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v1.ActivityFeedItem, com.torbetec.android.basis.peak.data.ui.ExerciseType>} key
   */
  public static final class ActivityFeedItemTypeTransformerProvidesAdapter extends Binding<Transformer<ActivityFeedItem, ExerciseType>>
      implements Provider<Transformer<ActivityFeedItem, ExerciseType>> {
    /**
     * The module instance that get() delegates to; each adapter in this class keeps the one
     * getBindings gave it.
     */
    private final ApiDataTransformerModule module;

    public ActivityFeedItemTypeTransformerProvidesAdapter(ApiDataTransformerModule module) {
      // The arguments are the provide key, matching the string used in getBindings; a null members
      // key, as this binding injects no fields; singleton false, so the graph does not keep the
      // first value and calls get() again for each request; and the providing method's name, which
      // identifies where the binding came from.
      super("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v1.ActivityFeedItem, com.torbetec.android.basis.peak.data.ui.ExerciseType>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.activityFeedItemTypeTransformer()");
      this.module = module;
      // Sets the library flag on this binding itself, in step with the module-level flag.
      setLibrary(true);
    }

    /**
     * No attach override is needed here, because activityFeedItemTypeTransformer has no parameters
     * and there is nothing to link before get().
     */
    @Override public final Transformer<ActivityFeedItem, ExerciseType> get() {
      // Each call reaches the module, which constructs a new
      // ActivityFeedItemToActivityFeedExerciseTypeTransformer, so two injection points get two
      // distinct instances.
      return module.activityFeedItemTypeTransformer();
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v1.SleepFeedItem, com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep>} key
   */
  public static final class SleepFeedItemToActivityFeedSleepTransformerProvidesAdapter extends Binding<Transformer<SleepFeedItem, ActivityFeedSleep>>
      implements Provider<Transformer<SleepFeedItem, ActivityFeedSleep>> {
    private final ApiDataTransformerModule module;

    public SleepFeedItemToActivityFeedSleepTransformerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v1.SleepFeedItem, com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.sleepFeedItemToActivityFeedSleepTransformer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final Transformer<SleepFeedItem, ActivityFeedSleep> get() {
      // Has no dependencies and yields a new SleepFeedItemToActivityFeedSleepTransformer on every
      // call.
      return module.sleepFeedItemToActivityFeedSleepTransformer();
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.DayResponse, com.torbetec.android.basis.peak.data.ui.ActivityFeedDay>} key
   */
  public static final class DayResponseToActivityFeedDayTransformerProvidesAdapter extends Binding<Transformer<DayResponse, ActivityFeedDay>>
      implements Provider<Transformer<DayResponse, ActivityFeedDay>> {
    private final ApiDataTransformerModule module;

    public DayResponseToActivityFeedDayTransformerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.DayResponse, com.torbetec.android.basis.peak.data.ui.ActivityFeedDay>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.dayResponseToActivityFeedDayTransformer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final Transformer<DayResponse, ActivityFeedDay> get() {
      // Has no dependencies and yields a new DayResponseToActivityFeedDayTransformer on every
      // call.
      return module.dayResponseToActivityFeedDayTransformer();
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.ui.ExerciseType, java.lang.String>} key
   */
  public static final class ActivityFeedItemStringTransformerProvidesAdapter extends Binding<Transformer<ExerciseType, String>>
      implements Provider<Transformer<ExerciseType, String>> {
    private final ApiDataTransformerModule module;
    /**
     * Set in attach rather than in the constructor; get() dereferences it, so calling get() before
     * attach throws NullPointerException.
     */
    private Binding<Resources> resources;

    public ActivityFeedItemStringTransformerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.ui.ExerciseType, java.lang.String>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.activityFeedItemStringTransformer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final void attach(Linker linker) {
      // Requests the binding under the class name of Resources, naming the module as the one that
      // requires it and using this class's loader for the lookup. requestBinding returns an
      // untyped Binding, so the cast is unchecked and only the key guarantees the type.
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", ApiDataTransformerModule.class, getClass().getClassLoader());
    }

    @Override public final Transformer<ExerciseType, String> get() {
      // Reads Resources from its binding on every call and passes it to the module, which wraps it
      // in a new ActivityFeedExerciseTypeToStringTransformer.
      return module.activityFeedItemStringTransformer(resources.get());
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Highlight, com.torbetec.android.basis.peak.data.ui.ActivityHighlight>} key
   */
  public static final class HighlightListReducerProvidesAdapter extends Binding<Transformer<Highlight, ActivityHighlight>>
      implements Provider<Transformer<Highlight, ActivityHighlight>> {
    private final ApiDataTransformerModule module;

    public HighlightListReducerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Highlight, com.torbetec.android.basis.peak.data.ui.ActivityHighlight>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.highlightListReducer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final Transformer<Highlight, ActivityHighlight> get() {
      // The key names Highlight to ActivityHighlight, while the module method is
      // highlightListReducer; that method returns a new HighlightTransformer on each call.
      return module.highlightListReducer();
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<java.lang.String, com.torbetec.android.basis.peak.data.ui.Habit$Type>} key
   */
  public static final class HabitIdStringToHabitTypeTransformerProvidesAdapter extends Binding<Transformer<String, Habit.Type>>
      implements Provider<Transformer<String, Habit.Type>> {
    private final ApiDataTransformerModule module;

    public HabitIdStringToHabitTypeTransformerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.Transformer<java.lang.String, com.torbetec.android.basis.peak.data.ui.Habit$Type>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.habitIdStringToHabitTypeTransformer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final Transformer<String, Habit.Type> get() {
      // Returns a new HabitIdStringToHabitTypeTransformer per call, so each habit adapter that
      // resolves to this binding gets its own instance.
      return module.habitIdStringToHabitTypeTransformer();
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.CheckedTransformer<com.torbetec.android.basis.peak.data.api.v2.HabitsWeek$Content$Habit, com.torbetec.android.basis.peak.data.ui.Habit, java.text.ParseException>} key
   */
  public static final class HabitNouveauToHabitTransformerProvidesAdapter extends Binding<CheckedTransformer<HabitsWeek.Content.Habit, Habit, ParseException>>
      implements Provider<CheckedTransformer<HabitsWeek.Content.Habit, Habit, ParseException>> {
    private final ApiDataTransformerModule module;
    /**
     * Bound to the same key as the field of HabitTemplateToHabitTransformerProvidesAdapter. Its
     * name matches the module method's parameter, but only the key decides which binding fills it.
     */
    private Binding<Transformer<String, Habit.Type>> habitOldIdToHabitTypeTransformer;

    public HabitNouveauToHabitTransformerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.CheckedTransformer<com.torbetec.android.basis.peak.data.api.v2.HabitsWeek$Content$Habit, com.torbetec.android.basis.peak.data.ui.Habit, java.text.ParseException>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.habitNouveauToHabitTransformer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final void attach(Linker linker) {
      // The key must use '$' in Habit$Type, as getBindings does; a dotted Habit.Type would name a
      // different key.
      habitOldIdToHabitTypeTransformer = (Binding<Transformer<String, Habit.Type>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<java.lang.String, com.torbetec.android.basis.peak.data.ui.Habit$Type>", ApiDataTransformerModule.class, getClass().getClassLoader());
    }

    @Override public final CheckedTransformer<HabitsWeek.Content.Habit, Habit, ParseException> get() {
      // Trace of one call: the linked binding's get() runs habitIdStringToHabitTypeTransformer()
      // on the module and yields a new HabitIdStringToHabitTypeTransformer, which
      // habitNouveauToHabitTransformer then wraps in a new HabitTransformer. ParseException
      // belongs to the returned transformer's conversion; this method throws nothing checked.
      return module.habitNouveauToHabitTransformer(habitOldIdToHabitTypeTransformer.get());
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.HabitTemplate, com.torbetec.android.basis.peak.data.ui.Habit>} key
   */
  public static final class HabitTemplateToHabitTransformerProvidesAdapter extends Binding<Transformer<HabitTemplate, Habit>>
      implements Provider<Transformer<HabitTemplate, Habit>> {
    private final ApiDataTransformerModule module;
    /**
     * Filled in attach with the String-to-Habit.Type binding, and null until then.
     */
    private Binding<Transformer<String, Habit.Type>> habitIdStringToHabitTypeTransformer;

    public HabitTemplateToHabitTransformerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.HabitTemplate, com.torbetec.android.basis.peak.data.ui.Habit>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.habitTemplateToHabitTransformer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final void attach(Linker linker) {
      habitIdStringToHabitTypeTransformer = (Binding<Transformer<String, Habit.Type>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<java.lang.String, com.torbetec.android.basis.peak.data.ui.Habit$Type>", ApiDataTransformerModule.class, getClass().getClassLoader());
    }

    @Override public final Transformer<HabitTemplate, Habit> get() {
      // Links the same way as the HabitTransformer adapter, but the module wraps the type lookup
      // in a new HabitTemplateToHabitTransformer, a plain Transformer with no checked exception.
      return module.habitTemplateToHabitTransformer(habitIdStringToHabitTypeTransformer.get());
    }
  }

  /**
   * A {@code Binding} for the {@code com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Status, com.torbetec.android.basis.peak.data.ui.HabitPointsStatus>} key
   */
  public static final class StatusTransformerProvidesAdapter extends Binding<Transformer<Status, HabitPointsStatus>>
      implements Provider<Transformer<Status, HabitPointsStatus>> {
    private final ApiDataTransformerModule module;

    public StatusTransformerProvidesAdapter(ApiDataTransformerModule module) {
      super("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Status, com.torbetec.android.basis.peak.data.ui.HabitPointsStatus>", null, false, "com.torbetec.android.basis.peak.ApiDataTransformerModule.statusTransformer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public final Transformer<Status, HabitPointsStatus> get() {
      // Has no dependencies and yields a new StatusToHabitPointsStatusTransformer on every call.
      return module.statusTransformer();
    }
  }
}

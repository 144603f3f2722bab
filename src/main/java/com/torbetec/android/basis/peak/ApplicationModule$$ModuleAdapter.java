/*
 * Registers each provider method of ApplicationModule with Dagger 1's object graph. getBindings
 * puts one Binding per key into the graph's map, and every one of them holds the single module
 * instance. When the Linker links a binding it calls attach, which requests the bindings of that
 * provider's parameters by their string keys. Later, get() reads a value from each of those
 * bindings and passes them, in parameter order, to the matching module method. Bindings built with
 * the singleton flag are exactly those whose module method is @Singleton, so the graph keeps one
 * instance of each; the others call their module method on every request.
 */
package com.torbetec.android.basis.peak;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;

import com.torbetec.android.basis.peak.adapters.HabitsListAdapter;
import com.torbetec.android.basis.peak.adapters.PartialActivityFeedDayAdapter;
import com.torbetec.android.basis.peak.adapters.PartialActivityHighlightsAdapter;
import com.torbetec.android.basis.peak.chart.ChartViewInterface;
import com.torbetec.android.basis.peak.chart.StaticChartRenderer;
import com.torbetec.android.basis.peak.data.api.v2.HabitTemplate;
import com.torbetec.android.basis.peak.data.api.v2.Highlight;
import com.torbetec.android.basis.peak.data.api.v2.Status;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.manager.ActivitySharingManager;
import com.torbetec.android.basis.peak.manager.MediaControlManager;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter;
import com.torbetec.android.basis.peak.presenters.FeedDayHeaderPresenter;
import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.DbDataService;
import com.torbetec.android.basis.peak.service.EmailVerificationService;
import com.torbetec.android.basis.peak.service.EndOFLifeDateService;
import com.torbetec.android.basis.peak.service.FirmwareService;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.service.HighlightService;
import com.torbetec.android.basis.peak.service.JobStatusService;
import com.torbetec.android.basis.peak.service.RemoteActivityService;
import com.torbetec.android.basis.peak.service.RemoteChartDataService;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.service.SummaryService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.gatt.IGattClient;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import intel.poc.JavascriptBridge;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = { "members/com.torbetec.android.basis.peak.activity.SplashActivity", "members/com.torbetec.android.basis.peak.activity.MainActivity", "members/android.content.res.Resources", "members/android.view.LayoutInflater", "members/com.torbetec.android.basis.peak.activity.LoginActivity", "members/com.torbetec.android.basis.peak.activity.MIGScanActivity", "members/com.torbetec.android.basis.peak.activity.MIGUpdateActivity", "members/com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartWithSummaryFragment", "com.torbetec.android.ble.gatt.IGattClient", "members/com.torbetec.android.ble.BGRequestManager", "java.util.concurrent.ExecutorService", "com.torbetec.android.basis.peak.service.UserService", "members/com.torbetec.android.basis.peak.SyncService", "members/com.torbetec.android.basis.peak.RecursivePartialWakeLock", "members/com.torbetec.android.basis.peak.activity.GetStartedActivity", "members/com.torbetec.android.basis.peak.activity.HabitDetailActivity", "members/com.torbetec.android.basis.peak.activity.SleepLandscapeActivity", "members/com.torbetec.android.basis.peak.activity.SyncHistoryActivity", "members/com.torbetec.android.basis.peak.activity.UserRegistrationActivity", "com.torbetec.android.basis.peak.service.FirmwareService", "members/com.fasterxml.jackson.databind.ObjectMapper", "members/com.torbetec.android.basis.peak.fragments.FeedFragment", "members/android.os.Handler", "members/com.torbetec.android.basis.peak.fragments.DashboardFragment", "members/com.torbetec.android.basis.peak.fragments.RecallFragment", "members/com.torbetec.android.basis.peak.fragments.FeedDetailStaticChartDialogFragment", "members/com.torbetec.android.basis.peak.fragments.TimespanInteractiveChartFragment", "members/com.torbetec.android.basis.peak.activity.ExerciseInteractiveChartActivity", "members/com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartFragment", "members/com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment", "members/com.torbetec.android.basis.peak.fragments.HabitFragment", "members/com.torbetec.android.basis.peak.adapters.HabitsListAdapter", "members/com.torbetec.android.basis.peak.activity.AddHabitActivity", "members/com.torbetec.android.basis.peak.activity.SleepPortraitActivity", "members/com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter", "members/com.torbetec.android.basis.peak.fragments.DeviceFragment", "members/com.torbetec.android.basis.peak.activity.SleepLandscapeActivity", "members/com.torbetec.android.basis.peak.googlefit.GoogleFitIntegrationService", "members/com.torbetec.android.basis.peak.activity.PlaygroundSettingsActivity", "members/com.torbetec.android.basis.peak.manager.WatchManager", "members/com.torbetec.android.basis.peak.fragments.SelfieCameraFragment", "members/com.torbetec.android.basis.peak.gcm.DataProcessedNotification", "members/com.torbetec.android.basis.peak.fragments.SettingsFragment", "members/com.torbetec.android.basis.peak.service.SyncWatchdogReceiver", "members/com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity", "members/com.torbetec.android.basis.peak.util.ProfileUtil", "members/com.torbetec.android.basis.peak.manager.PlaygroundManager", "members/com.torbetec.android.basis.peak.BasisApplication", "members/com.torbetec.android.basis.peak.manager.WatchManager", "members/com.torbetec.android.basis.peak.activity.FeedItemSharingActivity", "members/com.torbetec.android.basis.peak.gcm.NewActivtiyNotification", "members/com.torbetec.android.basis.peak.manager.ActivitySharingManager", "members/com.torbetec.android.basis.peak.broadcast.LocaleChangeReceiver", "members/intel.poc.GraphFilterBridgeLib", "members/intel.poc.JavascriptBridge", "members/com.torbetec.android.basis.peak.chart.ShadyPlainDecoratedChartView", "members/com.torbetec.android.basis.peak.service.DbDataService", "members/com.torbetec.android.basis.peak.manager.MediaControlManager", "members/com.torbetec.android.basis.peak.manager.PlaygroundManager", "members/com.torbetec.android.basis.peak.syncadapter.SyncAdapter", "members/com.torbetec.android.basis.peak.fragments.WorkoutFragment", "members/com.torbetec.android.basis.peak.service.NotificationHandlerService", };
  /**
   * Empty: this module requests static-field injection for no class.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * Empty: no other module is pulled in through this one, so the graph holds only the bindings
   * listed in getBindings plus those of its other modules.
   */
  private static final Class<?>[] INCLUDES = { };

  public ApplicationModule$$ModuleAdapter() {
    // Per the inline labels: these bindings do not override others, and complete = false because
    // Application, Context, Handler, Resources, the inflater and the transformers come from
    // CommonModule and ApiDataTransformerModule in the graph this module joins.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  /**
   * getBindings receives a module object and passes it to every adapter, so all provider calls go
   * through one ApplicationModule; the shown module declares no fields of its own.
   */
  @Override public ApplicationModule newModule() {
    return new ApplicationModule();
  }

  @Override public void getBindings(Map<String, Binding<?>> map, ApplicationModule module) {
    // Unscoped, so every request for a Date calls the module again and gets the time of that
    // request.
    map.put("java.util.Date", new DateProvidesAdapter(module));
    map.put("com.torbetec.android.ble.gatt.IGattClient", new GattClientProvidesAdapter(module));
    map.put("com.torbetec.android.ble.BGRequestManager", new BgRequestManagerProvidesAdapter(module));
    map.put("com.torbetec.android.ble.BGDeviceManager", new DeviceManagerProvidesAdapter(module));
    map.put("java.util.concurrent.ExecutorService", new ExecutorServiceProvidesAdapter(module));
    // These five bindings share the ExecutorService type and differ only by the @Named qualifier
    // in the key. A consumer that asks for ExecutorService without a name gets the one-thread
    // "Default" pool bound just above instead.
    map.put("@javax.inject.Named(value=databaseExecutor)/java.util.concurrent.ExecutorService", new DatabaseExecutorProvidesAdapter(module));
    map.put("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", new BackgroundExecutorProvidesAdapter(module));
    map.put("@javax.inject.Named(value=cachedNetworkExecutor)/java.util.concurrent.ExecutorService", new CachedBackgroundExecutorProvidesAdapter(module));
    map.put("@javax.inject.Named(value=syncServiceExecutor)/java.util.concurrent.ExecutorService", new SyncServiceExecutorProvidesAdapter(module));
    map.put("@javax.inject.Named(value=firmwareUpdateExecutor)/java.util.concurrent.ExecutorService", new FirmwareUpdateExecutorProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.UserService", new UserServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.JobStatusService", new JobStatusServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper", new ProvideBluetoothManagerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.chart.ChartViewInterface", new ChartViewInterfaceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.chart.StaticChartRenderer", new StaticChartRendererProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.RemoteChartDataService", new RemoteChartDataServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.RemoteActivityService", new RemoteActivityServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.DbDataService", new DbDataServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.ChartDataService", new ChartDataServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.RecursivePartialWakeLock", new RecursivePartialWakeLockProvidesAdapter(module));
    // The "$" is the binary-name spelling of the nested type WebController.Caller, the same
    // spelling used by the two adapters that request a Provider of it.
    map.put("com.torbetec.android.basis.peak.web.WebController$Caller", new WebControllerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.FirmwareService", new FirmwareServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.wrappers.PersistentWrapper", new PersistentWrapperProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.ReconnectManager", new ReconnectManagerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.FirmwareUpdateManager", new FirmwareUpdateManagerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.ActivityService", new ActivityServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.adapters.PartialActivityFeedDayAdapter", new PartialActivityFeedDayAdapterProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.presenters.FeedDayHeaderPresenter", new FeedDayHeaderPresenterProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.EmailVerificationService", new EmailVerificationServiceProvidesAdapter(module));
    // The key is HighlightService, but the module method that builds it is named feedService,
    // which is where the adapter's name comes from.
    map.put("com.torbetec.android.basis.peak.service.HighlightService", new FeedServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter", new ChartableActivityFeedItemPresenterProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.adapters.PartialActivityHighlightsAdapter", new PartialActivityHighlightItemAdapterProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.ChartDataSummarizer", new ChartDataSummarizerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.adapters.HabitsListAdapter", new HabitsListAdapterProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.HabitService", new HabitServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.StatusService", new StatusServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.EndOFLifeDateService", new EndOFLifeDateServiceProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.service.SummaryService", new SummaryServiceProvidesAdapter(module));
    map.put("com.squareup.otto.Bus", new EventBusProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.manager.PlaygroundManager", new PlaygroundManagerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.manager.WatchManager", new WatchManagerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.manager.MediaControlManager", new MediaControlManagerProvidesAdapter(module));
    map.put("com.torbetec.android.basis.peak.manager.ActivitySharingManager", new ActivitySharingManagerProvidesAdapter(module));
    map.put("intel.poc.JavascriptBridge", new JavascriptBridgeProvidesAdapter(module));
  }

  /**
   * Provides {link ApplicationModule#javascriptBridge()}.
   */
  public static final class JavascriptBridgeProvidesAdapter extends Binding<JavascriptBridge> implements Provider<JavascriptBridge> {
    /**
     * The module object whose provider method builds the value. Set once in the constructor and
     * shared with every other adapter created in getBindings.
     */
    private final ApplicationModule module;
    /**
     * Filled in by attach and null before it, so get() depends on the Linker having linked this
     * binding first.
     */
    private Binding<Application> application;

    public JavascriptBridgeProvidesAdapter(ApplicationModule module) {
      // Arguments to Binding: the key this binding provides; null because it provides values
      // rather than injecting members; true to make it a singleton; and the text the Linker names
      // as the requester in its messages.
      super("intel.poc.JavascriptBridge", null, true, "com.torbetec.android.basis.peak.ApplicationModule.javascriptBridge()");
      this.module = module;
      // Marks the binding as library, so graph validation does not report it when nothing in the
      // graph depends on it.
      setLibrary(true);
    }

    /**
     * The Linker calls this during linking. requestBinding may return a binding that is not linked
     * yet, and the Linker links it before values are read. The class loader lets the Linker load
     * the key's type when no module binds that key.
     */
    @Override public void attach(Linker linker) {
      // Requests Application rather than Context. The key has no entry in this module's
      // getBindings map.
      application = (Binding<Application>) linker.requestBinding("android.app.Application", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Because of the singleton flag, the graph keeps the first bridge this returns.
     * StaticChartRenderer and any other consumer therefore receive the same JavascriptBridge.
     */
    @Override public JavascriptBridge get() {
      return module.javascriptBridge(application.get());
    }
  }

  /**
   * Provides {link ApplicationModule#activitySharingManager()}.
   */
  public static final class ActivitySharingManagerProvidesAdapter extends Binding<ActivitySharingManager> implements Provider<ActivitySharingManager> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ActivitySharingManagerProvidesAdapter(ApplicationModule module) {
      // The singleton flag matches @Singleton on activitySharingManager, so one manager serves the
      // whole graph.
      super("com.torbetec.android.basis.peak.manager.ActivitySharingManager", null, true, "com.torbetec.android.basis.peak.ApplicationModule.activitySharingManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Context is not bound in this module's map; it comes from another module of the graph.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * The module method wraps the Context in a new ActivitySharingManager. Caching by the
     * singleton binding means this runs once per graph.
     */
    @Override public ActivitySharingManager get() {
      return module.activitySharingManager(context.get());
    }
  }

  /**
   * Provides {link ApplicationModule#mediaControlManager()}.
   */
  public static final class MediaControlManagerProvidesAdapter extends Binding<MediaControlManager> implements Provider<MediaControlManager> {
    private final ApplicationModule module;
    private Binding<Context> context;
    private Binding<Bus> eventBus;
    private Binding<WatchManager> watchManager;
    private Binding<PlaygroundManager> playgroundManager;

    public MediaControlManagerProvidesAdapter(ApplicationModule module) {
      // As in every adapter, the last argument is only text the Linker uses when it reports on
      // this binding.
      super("com.torbetec.android.basis.peak.manager.MediaControlManager", null, true, "com.torbetec.android.basis.peak.ApplicationModule.MediaControlManager()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Bus, WatchManager and PlaygroundManager are all singleton bindings in this module, so this
     * manager shares those instances with every other consumer.
     */
    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ApplicationModule.class, getClass().getClassLoader());
      watchManager = (Binding<WatchManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.WatchManager", ApplicationModule.class, getClass().getClassLoader());
      playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Reading watchManager resolves PlaygroundManager as part of building the WatchManager. The
     * separate playgroundManager binding then returns that same cached instance, so
     * PlaygroundManager.init runs only once even though the value is requested twice.
     */
    @Override public MediaControlManager get() {
      return module.mediaControlManager(context.get(), eventBus.get(), watchManager.get(), playgroundManager.get());
    }
  }

  /**
   * Provides {link ApplicationModule#watchManager()}.
   */
  public static final class WatchManagerProvidesAdapter extends Binding<WatchManager> implements Provider<WatchManager> {
    private final ApplicationModule module;
    private Binding<Context> context;
    private Binding<Bus> eventBus;
    private Binding<PlaygroundManager> playgroundManager;
    /**
     * Holds the named one-thread pool, not the unnamed default executor.
     */
    private Binding<ExecutorService> syncServiceExecutor;

    public WatchManagerProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.manager.WatchManager", null, true, "com.torbetec.android.basis.peak.ApplicationModule.watchManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ApplicationModule.class, getClass().getClassLoader());
      playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", ApplicationModule.class, getClass().getClassLoader());
      // The @Named qualifier is part of the key string. A request for plain
      // "java.util.concurrent.ExecutorService" would get the "Default" pool instead.
      syncServiceExecutor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=syncServiceExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * All four arguments are singletons, and so is this binding. The WatchManager is built once
     * with the shared bus, playground manager and sync executor.
     */
    @Override public WatchManager get() {
      return module.watchManager(context.get(), eventBus.get(), playgroundManager.get(), syncServiceExecutor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#playgroundManager()}.
   */
  public static final class PlaygroundManagerProvidesAdapter extends Binding<PlaygroundManager> implements Provider<PlaygroundManager> {
    private final ApplicationModule module;
    private Binding<Context> context;
    private Binding<Bus> eventBus;

    public PlaygroundManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag set, matching @Singleton on playgroundManager.
      super("com.torbetec.android.basis.peak.manager.PlaygroundManager", null, true, "com.torbetec.android.basis.peak.ApplicationModule.playgroundManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * The module method fetches PlaygroundManager's own shared instance and calls init with
     * Context and Bus before returning it. The singleton binding keeps init to one call per graph,
     * even with three adapters requesting this key.
     */
    @Override public PlaygroundManager get() {
      return module.playgroundManager(context.get(), eventBus.get());
    }
  }

  /**
   * Provides {link ApplicationModule#eventBus()}.
   */
  public static final class EventBusProvidesAdapter extends Binding<Bus> implements Provider<Bus> {
    /**
     * No dependencies, so attach is not overridden and Binding's empty attach applies.
     */
    private final ApplicationModule module;

    public EventBusProvidesAdapter(ApplicationModule module) {
      super("com.squareup.otto.Bus", null, true, "com.torbetec.android.basis.peak.ApplicationModule.eventBus()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Singleton: everything injected with Bus in this graph registers on, and posts to, one bus.
     */
    @Override public Bus get() {
      return module.eventBus();
    }
  }

  /**
   * Provides {link ApplicationModule#summaryService()}.
   */
  public static final class SummaryServiceProvidesAdapter extends Binding<SummaryService> implements Provider<SummaryService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;

    public SummaryServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton, so each injection point gets its own RemoteSummaryService. All of them
      // share the one networkBackgroundExecutor pool.
      super("com.torbetec.android.basis.peak.service.SummaryService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.summaryService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Thirteen bindings in this adapter request networkBackgroundExecutor, and this is one of
      // them. They all submit their work to the same four-thread pool.
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * The executor read here is the cached singleton pool. The service around it is new on each
     * call.
     */
    @Override public SummaryService get() {
      return module.summaryService(executor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#endOFLifeDateService()}.
   */
  public static final class EndOFLifeDateServiceProvidesAdapter extends Binding<EndOFLifeDateService> implements Provider<EndOFLifeDateService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;

    public EndOFLifeDateServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; the key's class name is spelled "EndOFLifeDateService" and must match the
      // requester's type exactly.
      super("com.torbetec.android.basis.peak.service.EndOFLifeDateService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.endOFLifeDateService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Same shared network pool as the other remote services.
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Builds a RemoteEOLDateService around the shared network pool.
     */
    @Override public EndOFLifeDateService get() {
      return module.endOFLifeDateService(executor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#statusService()}.
   */
  public static final class StatusServiceProvidesAdapter extends Binding<StatusService> implements Provider<StatusService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;
    private Binding<Transformer<Status, HabitPointsStatus>> statusTransformer;

    public StatusServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; a new RemoteStatusService per injection.
      super("com.torbetec.android.basis.peak.service.StatusService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.statusService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
      // A generic key spells out its type arguments, separated by ", " inside angle brackets. It
      // has to match the key another module uses to bind Transformer<Status, HabitPointsStatus>,
      // or the Linker cannot resolve it.
      statusTransformer = (Binding<Transformer<Status, HabitPointsStatus>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Status, com.torbetec.android.basis.peak.data.ui.HabitPointsStatus>", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Passes the pool and the Status-to-HabitPointsStatus transformer, in that order, as the
     * module method expects.
     */
    @Override public StatusService get() {
      return module.statusService(executor.get(), statusTransformer.get());
    }
  }

  /**
   * Provides {link ApplicationModule#habitService()}.
   */
  public static final class HabitServiceProvidesAdapter extends Binding<HabitService> implements Provider<HabitService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;
    private Binding<Transformer<String, Habit.Type>> habitTypeTransformer;
    private Binding<Transformer<HabitTemplate, Habit>> habitTemplateTransformer;

    public HabitServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; this binding is requested by HabitsListAdapterProvidesAdapter.
      super("com.torbetec.android.basis.peak.service.HabitService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.habitService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
      // Habit$Type is the binary name of the nested type Habit.Type inside the generic key.
      habitTypeTransformer = (Binding<Transformer<String, Habit.Type>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<java.lang.String, com.torbetec.android.basis.peak.data.ui.Habit$Type>", ApplicationModule.class, getClass().getClassLoader());
      // The second transformer maps API HabitTemplate objects to UI Habit objects; it is a
      // different key from the String-to-Habit.Type one above.
      habitTemplateTransformer = (Binding<Transformer<HabitTemplate, Habit>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.HabitTemplate, com.torbetec.android.basis.peak.data.ui.Habit>", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * The two transformers are passed in the order of the module method's parameters: the type
     * transformer first, then the template transformer.
     */
    @Override public HabitService get() {
      return module.habitService(executor.get(), habitTypeTransformer.get(), habitTemplateTransformer.get());
    }
  }

  /**
   * Provides {link ApplicationModule#habitsListAdapter()}.
   */
  public static final class HabitsListAdapterProvidesAdapter extends Binding<HabitsListAdapter> implements Provider<HabitsListAdapter> {
    private final ApplicationModule module;
    private Binding<Handler> handler;
    private Binding<Context> context;
    private Binding<HabitService> habitService;
    private Binding<StatusService> statusService;
    /**
     * A plain Date rather than a Provider<Date>. The list adapter receives one timestamp, taken at
     * the moment it is built.
     */
    private Binding<Date> now;
    private Binding<HabitPresenterFactory> habitPresenterFactory;
    private Binding<PersistentWrapper> wrapper;

    public HabitsListAdapterProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.adapters.HabitsListAdapter", null, false, "com.torbetec.android.basis.peak.ApplicationModule.habitsListAdapter()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      handler = (Binding<Handler>) linker.requestBinding("android.os.Handler", ApplicationModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      habitService = (Binding<HabitService>) linker.requestBinding("com.torbetec.android.basis.peak.service.HabitService", ApplicationModule.class, getClass().getClassLoader());
      statusService = (Binding<StatusService>) linker.requestBinding("com.torbetec.android.basis.peak.service.StatusService", ApplicationModule.class, getClass().getClassLoader());
      now = (Binding<Date>) linker.requestBinding("java.util.Date", ApplicationModule.class, getClass().getClassLoader());
      // HabitPresenterFactory has no entry in getBindings. The Linker resolves it from another
      // module of the graph, or from the type itself through the class loader.
      habitPresenterFactory = (Binding<HabitPresenterFactory>) linker.requestBinding("com.torbetec.android.basis.peak.factories.HabitPresenterFactory", ApplicationModule.class, getClass().getClassLoader());
      // PersistentWrapper is unscoped, so this adapter gets its own new wrapper.
      wrapper = (Binding<PersistentWrapper>) linker.requestBinding("com.torbetec.android.basis.peak.wrappers.PersistentWrapper", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Reads all seven bindings in the module method's parameter order. The Date, StatusService and
     * PersistentWrapper values come from unscoped bindings, so each is created new for this
     * adapter.
     */
    @Override public HabitsListAdapter get() {
      return module.habitsListAdapter(handler.get(), context.get(), habitService.get(), statusService.get(), now.get(), habitPresenterFactory.get(), wrapper.get());
    }
  }

  /**
   * Provides {link ApplicationModule#chartDataSummarizer()}.
   */
  public static final class ChartDataSummarizerProvidesAdapter extends Binding<ChartDataSummarizer> implements Provider<ChartDataSummarizer> {
    private final ApplicationModule module;

    public ChartDataSummarizerProvidesAdapter(ApplicationModule module) {
      // Not a singleton, and with no dependencies there is no attach override.
      super("com.torbetec.android.basis.peak.ChartDataSummarizer", null, false, "com.torbetec.android.basis.peak.ApplicationModule.chartDataSummarizer()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The module method returns a new ChartDataSummarizer on every request.
     */
    @Override public ChartDataSummarizer get() {
      return module.chartDataSummarizer();
    }
  }

  /**
   * Provides {link ApplicationModule#partialActivityHighlightItemAdapter()}.
   */
  public static final class PartialActivityHighlightItemAdapterProvidesAdapter extends Binding<PartialActivityHighlightsAdapter> implements Provider<PartialActivityHighlightsAdapter> {
    private final ApplicationModule module;
    private Binding<ChartableActivityFeedItemPresenter> presenter;
    private Binding<LayoutInflater> inflater;

    public PartialActivityHighlightItemAdapterProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.adapters.PartialActivityHighlightsAdapter", null, false, "com.torbetec.android.basis.peak.ApplicationModule.partialActivityHighlightItemAdapter()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The presenter binding is unscoped, so each factory built here holds a presenter of its
      // own.
      presenter = (Binding<ChartableActivityFeedItemPresenter>) linker.requestBinding("com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter", ApplicationModule.class, getClass().getClassLoader());
      // LayoutInflater is not bound in this module; it comes from elsewhere in the graph.
      inflater = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Returns a factory, not a list adapter. The presenter and inflater read here are captured by
     * it and reused for every ActivityHighlightsAdapter it creates.
     */
    @Override public PartialActivityHighlightsAdapter get() {
      return module.partialActivityHighlightItemAdapter(presenter.get(), inflater.get());
    }
  }

  /**
   * Provides {link ApplicationModule#chartableActivityFeedItemPresenter()}.
   */
  public static final class ChartableActivityFeedItemPresenterProvidesAdapter extends Binding<ChartableActivityFeedItemPresenter> implements Provider<ChartableActivityFeedItemPresenter> {
    private final ApplicationModule module;
    private Binding<Resources> resources;
    private Binding<Handler> handler;
    private Binding<ChartDataService> chartDataService;
    private Binding<ActivityService> activityService;
    /**
     * Transformer from ExerciseType to String, keyed with both type arguments in the string below.
     */
    private Binding<Transformer<ExerciseType, String>> exerciseTransformer;

    public ChartableActivityFeedItemPresenterProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter", null, false, "com.torbetec.android.basis.peak.ApplicationModule.chartableActivityFeedItemPresenter()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", ApplicationModule.class, getClass().getClassLoader());
      handler = (Binding<Handler>) linker.requestBinding("android.os.Handler", ApplicationModule.class, getClass().getClassLoader());
      // ChartDataService resolves to the singleton DbDataService. The ActivityService requested
      // next also holds that same object, so the presenter reaches one data service through two
      // references.
      chartDataService = (Binding<ChartDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ChartDataService", ApplicationModule.class, getClass().getClassLoader());
      // ActivityService is unscoped, so each presenter gets a new WorkoutActivityService built on
      // the database pool.
      activityService = (Binding<ActivityService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ActivityService", ApplicationModule.class, getClass().getClassLoader());
      exerciseTransformer = (Binding<Transformer<ExerciseType, String>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.ui.ExerciseType, java.lang.String>", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Five values are passed in parameter order: Resources, Handler, ChartDataService,
     * ActivityService and the exercise transformer.
     */
    @Override public ChartableActivityFeedItemPresenter get() {
      return module.chartableActivityFeedItemPresenter(resources.get(), handler.get(), chartDataService.get(), activityService.get(), exerciseTransformer.get());
    }
  }

  /**
   * Provides {link ApplicationModule#feedService()}.
   */
  public static final class FeedServiceProvidesAdapter extends Binding<HighlightService> implements Provider<HighlightService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;
    private Binding<Transformer<Highlight, ActivityHighlight>> highlightTransformer;

    public FeedServiceProvidesAdapter(ApplicationModule module) {
      // The requester text names feedService, the module method behind the HighlightService key.
      super("com.torbetec.android.basis.peak.service.HighlightService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.feedService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
      // Transformer from API Highlight objects to UI ActivityHighlight objects, resolved from
      // another module.
      highlightTransformer = (Binding<Transformer<Highlight, ActivityHighlight>>) linker.requestBinding("com.torbetec.android.basis.peak.util.Transformer<com.torbetec.android.basis.peak.data.api.v2.Highlight, com.torbetec.android.basis.peak.data.ui.ActivityHighlight>", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * The module method returns a RemoteHighlightService built on the shared network pool.
     */
    @Override public HighlightService get() {
      return module.feedService(executor.get(), highlightTransformer.get());
    }
  }

  /**
   * Provides {link ApplicationModule#emailVerificationService()}.
   */
  public static final class EmailVerificationServiceProvidesAdapter extends Binding<EmailVerificationService> implements Provider<EmailVerificationService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;

    public EmailVerificationServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; a new RemoteEmailVerificationService is built per injection.
      super("com.torbetec.android.basis.peak.service.EmailVerificationService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.emailVerificationService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Same shared network pool as the other remote services.
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Only the executor is needed to build the service.
     */
    @Override public EmailVerificationService get() {
      return module.emailVerificationService(executor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#feedDayHeaderPresenter()}.
   */
  public static final class FeedDayHeaderPresenterProvidesAdapter extends Binding<FeedDayHeaderPresenter> implements Provider<FeedDayHeaderPresenter> {
    private final ApplicationModule module;
    private Binding<Resources> resources;
    /**
     * Holds a binding of a Provider, not of a Date. The Linker serves
     * "javax.inject.Provider<java.util.Date>" by wrapping the unscoped Date binding, so each call
     * on the provider yields the current time rather than the time of injection.
     */
    private Binding<Provider<Date>> dateProvider;

    public FeedDayHeaderPresenterProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.presenters.FeedDayHeaderPresenter", null, false, "com.torbetec.android.basis.peak.ApplicationModule.feedDayHeaderPresenter()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", ApplicationModule.class, getClass().getClassLoader());
      // The key is the Provider type itself; Date's own key is requested inside the Linker's
      // wrapper.
      dateProvider = (Binding<Provider<Date>>) linker.requestBinding("javax.inject.Provider<java.util.Date>", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Hands the presenter the provider object itself, so the presenter can read the time whenever
     * it needs it.
     */
    @Override public FeedDayHeaderPresenter get() {
      return module.feedDayHeaderPresenter(resources.get(), dateProvider.get());
    }
  }

  /**
   * Provides {link ApplicationModule#partialActivityFeedDayAdapter()}.
   */
  public static final class PartialActivityFeedDayAdapterProvidesAdapter extends Binding<PartialActivityFeedDayAdapter> implements Provider<PartialActivityFeedDayAdapter> {
    private final ApplicationModule module;
    private Binding<ChartableActivityFeedItemPresenter> presenter;
    private Binding<LayoutInflater> inflater;
    /**
     * A FeedDayHeaderPresenter is built new for each factory this binding produces.
     */
    private Binding<FeedDayHeaderPresenter> headerPresenter;

    public PartialActivityFeedDayAdapterProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.adapters.PartialActivityFeedDayAdapter", null, false, "com.torbetec.android.basis.peak.ApplicationModule.partialActivityFeedDayAdapter()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Requests the same unscoped presenter key as the highlights factory, but each adapter
      // receives its own instance.
      presenter = (Binding<ChartableActivityFeedItemPresenter>) linker.requestBinding("com.torbetec.android.basis.peak.presenters.ChartableActivityFeedItemPresenter", ApplicationModule.class, getClass().getClassLoader());
      inflater = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", ApplicationModule.class, getClass().getClassLoader());
      headerPresenter = (Binding<FeedDayHeaderPresenter>) linker.requestBinding("com.torbetec.android.basis.peak.presenters.FeedDayHeaderPresenter", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Builds the factory once per request. The three collaborators read here are shared by every
     * ActivityFeedDayAdapter that the factory later creates.
     */
    @Override public PartialActivityFeedDayAdapter get() {
      return module.partialActivityFeedDayAdapter(presenter.get(), inflater.get(), headerPresenter.get());
    }
  }

  /**
   * Provides {link ApplicationModule#activityService()}.
   */
  public static final class ActivityServiceProvidesAdapter extends Binding<ActivityService> implements Provider<ActivityService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;
    private Binding<DbDataService> dbDataService;
    private Binding<ChartDataService> chartDataService;
    /**
     * PlaygroundManager is a singleton, so the activity service sees the same manager as
     * WatchManager and MediaControlManager.
     */
    private Binding<PlaygroundManager> playgroundManager;

    public ActivityServiceProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.service.ActivityService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.activityService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // databaseExecutor is requested only by this binding; the other services in this adapter use
      // networkBackgroundExecutor.
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=databaseExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
      dbDataService = (Binding<DbDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.DbDataService", ApplicationModule.class, getClass().getClassLoader());
      chartDataService = (Binding<ChartDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.ChartDataService", ApplicationModule.class, getClass().getClassLoader());
      playgroundManager = (Binding<PlaygroundManager>) linker.requestBinding("com.torbetec.android.basis.peak.manager.PlaygroundManager", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * dbDataService and chartDataService come back as the same singleton object, because the
     * ChartDataService provider returns its DbDataService argument.
     */
    @Override public ActivityService get() {
      return module.activityService(executor.get(), dbDataService.get(), chartDataService.get(), playgroundManager.get());
    }
  }

  /**
   * Provides {link ApplicationModule#firmwareUpdateManager()}.
   */
  public static final class FirmwareUpdateManagerProvidesAdapter extends Binding<FirmwareUpdateManager> implements Provider<FirmwareUpdateManager> {
    private final ApplicationModule module;
    /**
     * Holds the one-thread firmwareUpdateExecutor, so the work this manager posts there runs one
     * task at a time, in the order it was submitted.
     */
    private Binding<ExecutorService> executor;
    /**
     * The wake lock is a singleton shared by every FirmwareUpdateManager.
     */
    private Binding<RecursivePartialWakeLock> wakeLock;
    private Binding<IGattClient> gattClient;
    private Binding<BGRequestManager> requestManager;
    private Binding<UserService> userService;
    private Binding<FirmwareService> firmwareService;
    private Binding<BGDeviceManager> deviceManager;

    public FirmwareUpdateManagerProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.FirmwareUpdateManager", null, false, "com.torbetec.android.basis.peak.ApplicationModule.firmwareUpdateManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The key names the firmware pool explicitly; no other binding in this adapter requests it.
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=firmwareUpdateExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
      wakeLock = (Binding<RecursivePartialWakeLock>) linker.requestBinding("com.torbetec.android.basis.peak.RecursivePartialWakeLock", ApplicationModule.class, getClass().getClassLoader());
      gattClient = (Binding<IGattClient>) linker.requestBinding("com.torbetec.android.ble.gatt.IGattClient", ApplicationModule.class, getClass().getClassLoader());
      requestManager = (Binding<BGRequestManager>) linker.requestBinding("com.torbetec.android.ble.BGRequestManager", ApplicationModule.class, getClass().getClassLoader());
      userService = (Binding<UserService>) linker.requestBinding("com.torbetec.android.basis.peak.service.UserService", ApplicationModule.class, getClass().getClassLoader());
      // FirmwareService is unscoped and itself requests a BGRequestManager, separate from the one
      // requested on the line above.
      firmwareService = (Binding<FirmwareService>) linker.requestBinding("com.torbetec.android.basis.peak.service.FirmwareService", ApplicationModule.class, getClass().getClassLoader());
      deviceManager = (Binding<BGDeviceManager>) linker.requestBinding("com.torbetec.android.ble.BGDeviceManager", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Not a singleton. Each injection creates a new FirmwareUpdateManager that shares the
     * singleton executor, wake lock and BGDeviceManager. BGRequestManager, UserService and
     * FirmwareService are new objects, and IGattClient is read from its global field again. For
     * example, the BGRequestManager passed here and the one inside this manager's FirmwareService
     * are two different objects.
     */
    @Override public FirmwareUpdateManager get() {
      return module.firmwareUpdateManager(executor.get(), wakeLock.get(), gattClient.get(), requestManager.get(), userService.get(), firmwareService.get(), deviceManager.get());
    }
  }

  /**
   * Provides {link ApplicationModule#reconnectManager()}.
   */
  public static final class ReconnectManagerProvidesAdapter extends Binding<ReconnectManager> implements Provider<ReconnectManager> {
    private final ApplicationModule module;
    private Binding<BluetoothManagerWrapper> bluetoothManagerWrapper;
    private Binding<BGDeviceManager> deviceManager;
    private Binding<BGRequestManager> requestManager;
    /**
     * A Provider of Caller rather than a Caller, so the manager can fetch the caller when it needs
     * it. Since the Caller binding is a singleton, every fetch returns the same object.
     */
    private Binding<Provider<WebController.Caller>> callerProvider;
    private Binding<PersistentWrapper> wrapper;
    private Binding<ExecutorService> executor;

    public ReconnectManagerProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.ReconnectManager", null, false, "com.torbetec.android.basis.peak.ApplicationModule.reconnectManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      bluetoothManagerWrapper = (Binding<BluetoothManagerWrapper>) linker.requestBinding("com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper", ApplicationModule.class, getClass().getClassLoader());
      deviceManager = (Binding<BGDeviceManager>) linker.requestBinding("com.torbetec.android.ble.BGDeviceManager", ApplicationModule.class, getClass().getClassLoader());
      requestManager = (Binding<BGRequestManager>) linker.requestBinding("com.torbetec.android.ble.BGRequestManager", ApplicationModule.class, getClass().getClassLoader());
      // The Provider key resolves to the Linker's wrapper around the WebController$Caller binding.
      callerProvider = (Binding<Provider<WebController.Caller>>) linker.requestBinding("javax.inject.Provider<com.torbetec.android.basis.peak.web.WebController$Caller>", ApplicationModule.class, getClass().getClassLoader());
      wrapper = (Binding<PersistentWrapper>) linker.requestBinding("com.torbetec.android.basis.peak.wrappers.PersistentWrapper", ApplicationModule.class, getClass().getClassLoader());
      // The network pool is shared with the remote services, so reconnect work competes with their
      // tasks for its four threads.
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Six arguments are passed in the module method's parameter order. BluetoothManagerWrapper,
     * BGRequestManager and PersistentWrapper are new for each ReconnectManager, while
     * BGDeviceManager and the executor are shared.
     */
    @Override public ReconnectManager get() {
      return module.reconnectManager(bluetoothManagerWrapper.get(), deviceManager.get(), requestManager.get(), callerProvider.get(), wrapper.get(), executor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#persistentWrapper()}.
   */
  public static final class PersistentWrapperProvidesAdapter extends Binding<PersistentWrapper> implements Provider<PersistentWrapper> {
    private final ApplicationModule module;

    public PersistentWrapperProvidesAdapter(ApplicationModule module) {
      // Not a singleton, and it has no dependencies.
      super("com.torbetec.android.basis.peak.wrappers.PersistentWrapper", null, false, "com.torbetec.android.basis.peak.ApplicationModule.persistentWrapper()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Each request gets a new PersistentWrapper, so HabitsListAdapter and ReconnectManager never
     * share one through this binding.
     */
    @Override public PersistentWrapper get() {
      return module.persistentWrapper();
    }
  }

  /**
   * Provides {link ApplicationModule#firmwareService()}.
   */
  public static final class FirmwareServiceProvidesAdapter extends Binding<FirmwareService> implements Provider<FirmwareService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;
    /**
     * Passed on to the service as a provider, so it can fetch the shared caller when it needs it.
     */
    private Binding<Provider<WebController.Caller>> callerProvider;
    private Binding<IGattClient> gattClient;
    private Binding<BGRequestManager> requestManager;

    public FirmwareServiceProvidesAdapter(ApplicationModule module) {
      super("com.torbetec.android.basis.peak.service.FirmwareService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.firmwareService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
      // The same Provider key as ReconnectManager uses; both end up with the one singleton caller.
      callerProvider = (Binding<Provider<WebController.Caller>>) linker.requestBinding("javax.inject.Provider<com.torbetec.android.basis.peak.web.WebController$Caller>", ApplicationModule.class, getClass().getClassLoader());
      gattClient = (Binding<IGattClient>) linker.requestBinding("com.torbetec.android.ble.gatt.IGattClient", ApplicationModule.class, getClass().getClassLoader());
      requestManager = (Binding<BGRequestManager>) linker.requestBinding("com.torbetec.android.ble.BGRequestManager", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Builds a RemoteFirmwareService from the network pool, the caller provider, the GATT client
     * and a new BGRequestManager.
     */
    @Override public FirmwareService get() {
      return module.firmwareService(executor.get(), callerProvider.get(), gattClient.get(), requestManager.get());
    }
  }

  /**
   * Provides {link ApplicationModule#webController()}.
   */
  public static final class WebControllerProvidesAdapter extends Binding<WebController.Caller> implements Provider<WebController.Caller> {
    private final ApplicationModule module;

    public WebControllerProvidesAdapter(ApplicationModule module) {
      // Singleton. newCaller on the global web controller runs once, and every
      // Provider<WebController.Caller> user receives that caller.
      super("com.torbetec.android.basis.peak.web.WebController$Caller", null, true, "com.torbetec.android.basis.peak.ApplicationModule.webController()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * No dependencies; the module reaches the web controller through a global instance rather than
     * through the graph.
     */
    @Override public WebController.Caller get() {
      return module.webController();
    }
  }

  /**
   * Provides {link ApplicationModule#recursivePartialWakeLock()}.
   */
  public static final class RecursivePartialWakeLockProvidesAdapter extends Binding<RecursivePartialWakeLock> implements Provider<RecursivePartialWakeLock> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public RecursivePartialWakeLockProvidesAdapter(ApplicationModule module) {
      // Singleton: one wake lock per graph.
      super("com.torbetec.android.basis.peak.RecursivePartialWakeLock", null, true, "com.torbetec.android.basis.peak.ApplicationModule.recursivePartialWakeLock()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Context is needed only to look up the PowerManager system service inside the module
      // method.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * FirmwareUpdateManager is not a singleton, but every instance of it gets this same lock.
     */
    @Override public RecursivePartialWakeLock get() {
      return module.recursivePartialWakeLock(context.get());
    }
  }

  /**
   * Provides {link ApplicationModule#chartDataService()}.
   */
  public static final class ChartDataServiceProvidesAdapter extends Binding<ChartDataService> implements Provider<ChartDataService> {
    private final ApplicationModule module;
    private Binding<DbDataService> dbDataService;

    public ChartDataServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton. Even so, the module method returns the singleton DbDataService, so every
      // ChartDataService injection is in fact that one object.
      super("com.torbetec.android.basis.peak.service.ChartDataService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.chartDataService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Depending on DbDataService makes the chart service follow that binding's singleton
      // caching.
      dbDataService = (Binding<DbDataService>) linker.requestBinding("com.torbetec.android.basis.peak.service.DbDataService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Returns the DbDataService read here unchanged, typed as ChartDataService.
     */
    @Override public ChartDataService get() {
      return module.chartDataService(dbDataService.get());
    }
  }

  /**
   * Provides {link ApplicationModule#dbDataService()}.
   */
  public static final class DbDataServiceProvidesAdapter extends Binding<DbDataService> implements Provider<DbDataService> {
    private final ApplicationModule module;
    private Binding<Context> context;
    private Binding<ExecutorService> cachedExecutor;
    private Binding<ExecutorService> networkExecutor;

    public DbDataServiceProvidesAdapter(ApplicationModule module) {
      // Singleton: one DbDataService serves ChartDataService, ActivityService and every direct
      // consumer.
      super("com.torbetec.android.basis.peak.service.DbDataService", null, true, "com.torbetec.android.basis.peak.ApplicationModule.dbDataService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
      // Two different pools: cachedNetworkExecutor goes to DbDataService itself, and
      // networkBackgroundExecutor goes to the remote activity and chart services that the module
      // builds inside dbDataService.
      cachedExecutor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=cachedNetworkExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
      networkExecutor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Context is read and passed along with the two executors, matching the module method's three
     * parameters.
     */
    @Override public DbDataService get() {
      return module.dbDataService(context.get(), cachedExecutor.get(), networkExecutor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#remoteActivityService()}.
   */
  public static final class RemoteActivityServiceProvidesAdapter extends Binding<RemoteActivityService> implements Provider<RemoteActivityService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> networkExecutor;

    public RemoteActivityServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; the key type is RemoteActivityService, while the object built is a
      // RemoteActivityService2.
      super("com.torbetec.android.basis.peak.service.RemoteActivityService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.remoteActivityService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      networkExecutor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Builds a new remote activity service per request. This is separate from the instance
     * DbDataService makes for itself by calling the module method directly.
     */
    @Override public RemoteActivityService get() {
      return module.remoteActivityService(networkExecutor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#remoteChartDataService()}.
   */
  public static final class RemoteChartDataServiceProvidesAdapter extends Binding<RemoteChartDataService> implements Provider<RemoteChartDataService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> networkExecutor;

    public RemoteChartDataServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; a new remote chart service per injection.
      super("com.torbetec.android.basis.peak.service.RemoteChartDataService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.remoteChartDataService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      networkExecutor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Like the activity service above, this graph binding is separate from the instance built
     * inside dbDataService.
     */
    @Override public RemoteChartDataService get() {
      return module.remoteChartDataService(networkExecutor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#staticChartRenderer()}.
   */
  public static final class StaticChartRendererProvidesAdapter extends Binding<StaticChartRenderer> implements Provider<StaticChartRenderer> {
    private final ApplicationModule module;
    private Binding<JavascriptBridge> javascriptBridge;

    public StaticChartRendererProvidesAdapter(ApplicationModule module) {
      // Not a singleton, although its dependency is.
      super("com.torbetec.android.basis.peak.chart.StaticChartRenderer", null, false, "com.torbetec.android.basis.peak.ApplicationModule.staticChartRenderer()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Depends on the singleton JavascriptBridge, so every renderer wraps the same bridge.
      javascriptBridge = (Binding<JavascriptBridge>) linker.requestBinding("intel.poc.JavascriptBridge", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * The module method returns a ShadyPlainStaticChartRenderer around that bridge.
     */
    @Override public StaticChartRenderer get() {
      return module.staticChartRenderer(javascriptBridge.get());
    }
  }

  /**
   * Provides {link ApplicationModule#chartViewInterface()}.
   */
  public static final class ChartViewInterfaceProvidesAdapter extends Binding<ChartViewInterface> implements Provider<ChartViewInterface> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ChartViewInterfaceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; each request builds a new chart view.
      super("com.torbetec.android.basis.peak.chart.ChartViewInterface", null, false, "com.torbetec.android.basis.peak.ApplicationModule.chartViewInterface()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Returns a new ShadyPlainDecoratedChartView built on the injected Context.
     */
    @Override public ChartViewInterface get() {
      return module.chartViewInterface(context.get());
    }
  }

  /**
   * Provides {link ApplicationModule#provideBluetoothManager()}.
   */
  public static final class ProvideBluetoothManagerProvidesAdapter extends Binding<BluetoothManagerWrapper> implements Provider<BluetoothManagerWrapper> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvideBluetoothManagerProvidesAdapter(ApplicationModule module) {
      // Not a singleton, so each consumer gets a new wrapper. ReconnectManager is the only
      // requester in this adapter.
      super("com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper", null, false, "com.torbetec.android.basis.peak.ApplicationModule.provideBluetoothManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * The module looks up the Bluetooth system service from this Context and wraps it.
     */
    @Override public BluetoothManagerWrapper get() {
      return module.provideBluetoothManager(context.get());
    }
  }

  /**
   * Provides {link ApplicationModule#jobStatusService()}.
   */
  public static final class JobStatusServiceProvidesAdapter extends Binding<JobStatusService> implements Provider<JobStatusService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;

    public JobStatusServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton; a new RemoteJobStatusService per injection.
      super("com.torbetec.android.basis.peak.service.JobStatusService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.jobStatusService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * Only the shared network pool is needed to build the service.
     */
    @Override public JobStatusService get() {
      return module.jobStatusService(executor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#userService()}.
   */
  public static final class UserServiceProvidesAdapter extends Binding<UserService> implements Provider<UserService> {
    private final ApplicationModule module;
    private Binding<ExecutorService> executor;

    public UserServiceProvidesAdapter(ApplicationModule module) {
      // Not a singleton. FirmwareUpdateManager requests it, and INJECTS also lists it as a
      // directly fetched type.
      super("com.torbetec.android.basis.peak.service.UserService", null, false, "com.torbetec.android.basis.peak.ApplicationModule.userService()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      executor = (Binding<ExecutorService>) linker.requestBinding("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", ApplicationModule.class, getClass().getClassLoader());
    }

    /**
     * A new RemoteUserService per request, on the shared network pool.
     */
    @Override public UserService get() {
      return module.userService(executor.get());
    }
  }

  /**
   * Provides {link ApplicationModule#firmwareUpdateExecutor()}.
   */
  public static final class FirmwareUpdateExecutorProvidesAdapter extends Binding<ExecutorService> implements Provider<ExecutorService> {
    private final ApplicationModule module;

    public FirmwareUpdateExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton, so the one-thread firmware pool is created once per graph.
      super("@javax.inject.Named(value=firmwareUpdateExecutor)/java.util.concurrent.ExecutorService", null, true, "com.torbetec.android.basis.peak.ApplicationModule.firmwareUpdateExecutor()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Thread names come from the module's format. The first thread is firmwareUpdateExecutor-0,
     * and a replacement thread, should one be created, takes the next number.
     */
    @Override public ExecutorService get() {
      return module.firmwareUpdateExecutor();
    }
  }

  /**
   * Provides {link ApplicationModule#syncServiceExecutor()}.
   */
  public static final class SyncServiceExecutorProvidesAdapter extends Binding<ExecutorService> implements Provider<ExecutorService> {
    private final ApplicationModule module;

    public SyncServiceExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton; WatchManager is its only requester in this adapter.
      super("@javax.inject.Named(value=syncServiceExecutor)/java.util.concurrent.ExecutorService", null, true, "com.torbetec.android.basis.peak.ApplicationModule.syncServiceExecutor()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * One thread, so sync work submitted by WatchManager runs in submission order, one task at a
     * time.
     */
    @Override public ExecutorService get() {
      return module.syncServiceExecutor();
    }
  }

  /**
   * Provides {link ApplicationModule#cachedBackgroundExecutor()}.
   */
  public static final class CachedBackgroundExecutorProvidesAdapter extends Binding<ExecutorService> implements Provider<ExecutorService> {
    private final ApplicationModule module;

    public CachedBackgroundExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton; DbDataService is its only requester in this adapter.
      super("@javax.inject.Named(value=cachedNetworkExecutor)/java.util.concurrent.ExecutorService", null, true, "com.torbetec.android.basis.peak.ApplicationModule.cachedBackgroundExecutor()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Four core threads. With ScheduledThreadPoolExecutor's unbounded queue, a fifth concurrent
     * task waits rather than starting a fifth thread.
     */
    @Override public ExecutorService get() {
      return module.cachedBackgroundExecutor();
    }
  }

  /**
   * Provides {link ApplicationModule#backgroundExecutor()}.
   */
  public static final class BackgroundExecutorProvidesAdapter extends Binding<ExecutorService> implements Provider<ExecutorService> {
    private final ApplicationModule module;

    public BackgroundExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton. Thirteen bindings in this adapter request this key, so they all share one
      // four-thread pool.
      super("@javax.inject.Named(value=networkBackgroundExecutor)/java.util.concurrent.ExecutorService", null, true, "com.torbetec.android.basis.peak.ApplicationModule.backgroundExecutor()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Threads are named networkBackgroundExecutor-0 through networkBackgroundExecutor-3 as the
     * pool fills.
     */
    @Override public ExecutorService get() {
      return module.backgroundExecutor();
    }
  }

  /**
   * Provides {link ApplicationModule#databaseExecutor()}.
   */
  public static final class DatabaseExecutorProvidesAdapter extends Binding<ExecutorService> implements Provider<ExecutorService> {
    private final ApplicationModule module;

    public DatabaseExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton; ActivityService is its only requester in this adapter.
      super("@javax.inject.Named(value=databaseExecutor)/java.util.concurrent.ExecutorService", null, true, "com.torbetec.android.basis.peak.ApplicationModule.databaseExecutor()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Four threads, kept apart from the network pools.
     */
    @Override public ExecutorService get() {
      return module.databaseExecutor();
    }
  }

  /**
   * Provides {link ApplicationModule#executorService()}.
   */
  public static final class ExecutorServiceProvidesAdapter extends Binding<ExecutorService> implements Provider<ExecutorService> {
    private final ApplicationModule module;

    public ExecutorServiceProvidesAdapter(ApplicationModule module) {
      // The unnamed pool. No binding in this adapter requests it, but INJECTS lists the bare
      // ExecutorService key as an entry point.
      super("java.util.concurrent.ExecutorService", null, true, "com.torbetec.android.basis.peak.ApplicationModule.executorService()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * One thread; the first is named Default-0.
     */
    @Override public ExecutorService get() {
      return module.executorService();
    }
  }

  /**
   * Provides {link ApplicationModule#deviceManager()}.
   */
  public static final class DeviceManagerProvidesAdapter extends Binding<BGDeviceManager> implements Provider<BGDeviceManager> {
    private final ApplicationModule module;

    public DeviceManagerProvidesAdapter(ApplicationModule module) {
      // Singleton, so ReconnectManager and every FirmwareUpdateManager share one BGDeviceManager.
      super("com.torbetec.android.ble.BGDeviceManager", null, true, "com.torbetec.android.basis.peak.ApplicationModule.deviceManager()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The module method builds the device manager with its no-argument constructor, once per
     * graph.
     */
    @Override public BGDeviceManager get() {
      return module.deviceManager();
    }
  }

  /**
   * Provides {link ApplicationModule#bgRequestManager()}.
   */
  public static final class BgRequestManagerProvidesAdapter extends Binding<BGRequestManager> implements Provider<BGRequestManager> {
    private final ApplicationModule module;

    public BgRequestManagerProvidesAdapter(ApplicationModule module) {
      // Not a singleton, so FirmwareService, ReconnectManager and FirmwareUpdateManager each get a
      // separate BGRequestManager.
      super("com.torbetec.android.ble.BGRequestManager", null, false, "com.torbetec.android.basis.peak.ApplicationModule.bgRequestManager()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Each call builds a new BGRequestManager.
     */
    @Override public BGRequestManager get() {
      return module.bgRequestManager();
    }
  }

  /**
   * Provides {link ApplicationModule#gattClient()}.
   */
  public static final class GattClientProvidesAdapter extends Binding<IGattClient> implements Provider<IGattClient> {
    private final ApplicationModule module;

    public GattClientProvidesAdapter(ApplicationModule module) {
      // Not a singleton in the graph. Each request reads the global field again, so the value
      // reflects whatever the field holds at the time of injection.
      super("com.torbetec.android.ble.gatt.IGattClient", null, false, "com.torbetec.android.basis.peak.ApplicationModule.gattClient()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * No dependencies; the value comes from a global instance in the BLE package.
     */
    @Override public IGattClient get() {
      return module.gattClient();
    }
  }

  /**
   * Provides {link ApplicationModule#date()}.
   */
  public static final class DateProvidesAdapter extends Binding<Date> implements Provider<Date> {
    private final ApplicationModule module;

    public DateProvidesAdapter(ApplicationModule module) {
      // Not a singleton, so nothing is cached.
      super("java.util.Date", null, false, "com.torbetec.android.basis.peak.ApplicationModule.date()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Each call returns a new Date stamped with the current time. Consumers holding Provider<Date>
     * get a fresh one on every call.
     */
    @Override public Date get() {
      return module.date();
    }
  }
}

/*
 * Supplies the object graph with the app's remote services, BLE managers, executors, chart pieces,
 * feed and habit adapters, and event bus. Most remote services are built on one shared four-thread
 * networkBackgroundExecutor, while database, sync and firmware work each get a pool of their own.
 * ChartDataService returns the DbDataService singleton, and the feed and highlight providers
 * return factories that capture their presenter and inflater. Context, Application, Resources,
 * Handler, LayoutInflater, HabitPresenterFactory and the Transformer types appear only as
 * parameters here, so the graph binds them elsewhere. @Singleton methods run once per graph; the
 * rest run on every injection.
 */
package com.torbetec.android.basis.peak;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torbetec.android.basis.peak.adapters.ActivityFeedDayAdapter;
import com.torbetec.android.basis.peak.adapters.ActivityHighlightsAdapter;
import com.torbetec.android.basis.peak.adapters.HabitsListAdapter;
import com.torbetec.android.basis.peak.adapters.PartialActivityFeedDayAdapter;
import com.torbetec.android.basis.peak.adapters.PartialActivityHighlightsAdapter;
import com.torbetec.android.basis.peak.chart.ChartViewInterface;
import com.torbetec.android.basis.peak.chart.ShadyPlainDecoratedChartView;
import com.torbetec.android.basis.peak.chart.ShadyPlainStaticChartRenderer;
import com.torbetec.android.basis.peak.chart.StaticChartRenderer;
import com.torbetec.android.basis.peak.data.api.v2.HabitTemplate;
import com.torbetec.android.basis.peak.data.api.v2.Highlight;
import com.torbetec.android.basis.peak.data.api.v2.Status;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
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
import com.torbetec.android.basis.peak.service.RemoteActivityService2;
import com.torbetec.android.basis.peak.service.RemoteChartDataService;
import com.torbetec.android.basis.peak.service.RemoteEOLDateService;
import com.torbetec.android.basis.peak.service.RemoteEmailVerificationService;
import com.torbetec.android.basis.peak.service.RemoteFirmwareService;
import com.torbetec.android.basis.peak.service.RemoteHabitService;
import com.torbetec.android.basis.peak.service.RemoteHighlightService;
import com.torbetec.android.basis.peak.service.RemoteJobStatusService;
import com.torbetec.android.basis.peak.service.RemoteStatusService;
import com.torbetec.android.basis.peak.service.RemoteSummaryService;
import com.torbetec.android.basis.peak.service.RemoteUserService;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.service.SummaryService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.service.WorkoutActivityService;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.gatt.IGattClient;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import dagger.Module;
import dagger.Provides;

import intel.poc.JavascriptBridge;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Module
public class ApplicationModule {

    /**
     * Unscoped, so the time is that of each injection. Consumers that need the time later take a
     * Provider<Date>.
     */
    @Provides Date date() {
        return new Date();
    }

    /**
     * Reads the field on the BLE library's Global, not the same-package Global used by
     * webController. It is not cached by Dagger, so each injection reads the field again.
     */
    @Provides IGattClient gattClient() {
        return com.torbetec.android.ble.gatt.Global.INSTANCE.gatt;
    }

    /**
     * Unscoped: every consumer gets its own request manager.
     */
    @Provides BGRequestManager bgRequestManager() {
        return new BGRequestManager();
    }

    @Provides @Singleton BGDeviceManager deviceManager() {
        return new BGDeviceManager();
    }

    /**
     * Guava's name format replaces %d with a per-factory counter starting at zero, so the single
     * thread is named Default-0.
     */
    @Provides @Singleton ExecutorService executorService() {
        return new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setNameFormat("Default-%d").build());
    }

    @Provides @Named("databaseExecutor")
        @Singleton ExecutorService databaseExecutor() {
        // A ScheduledThreadPoolExecutor keeps its core size and queues tasks without bound, so
        // this pool never grows past four threads; further tasks wait.
        ExecutorService executor =  new ScheduledThreadPoolExecutor(4,new ThreadFactoryBuilder().setNameFormat("databaseExecutor-%d").build());
        return executor;
    }

    @Provides
    @Singleton
    @Named("networkBackgroundExecutor")
    ExecutorService backgroundExecutor() {
        // The shared network pool: four threads, named networkBackgroundExecutor-0 to -3.
        return new ScheduledThreadPoolExecutor(4,new ThreadFactoryBuilder().setNameFormat("networkBackgroundExecutor-%d").build());
    }

    @Provides
    @Singleton
    @Named("cachedNetworkExecutor")
    ExecutorService cachedBackgroundExecutor() {

        // Same shape as the network pool, but a separate instance used only by DbDataService.
        ExecutorService executor =  new ScheduledThreadPoolExecutor(4,new ThreadFactoryBuilder().setNameFormat("cachedNetworkExecutor-%d").build());
        return executor;
    }

    @Provides
    @Singleton
    @Named("syncServiceExecutor")
    ExecutorService syncServiceExecutor() {
        // One thread, so sync tasks run one at a time in submission order.
        return new ScheduledThreadPoolExecutor(1,new ThreadFactoryBuilder().setNameFormat("syncServiceExecutor-%d").build());
    }

    @Provides
    @Singleton
    @Named("firmwareUpdateExecutor")
    ExecutorService firmwareUpdateExecutor() {
        // One thread, so firmware update tasks never run concurrently with each other.
        return new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setNameFormat("firmwareUpdateExecutor-%d").build());
    }


    /**
     * Each unscoped remote service below gets a new instance that shares the singleton network
     * pool.
     */
    @Provides UserService userService(@Named("networkBackgroundExecutor") ExecutorService executor) {
        return new RemoteUserService(executor);
    }

    @Provides JobStatusService jobStatusService(@Named("networkBackgroundExecutor") ExecutorService executor) {
        return new RemoteJobStatusService(executor);
    }

    @Provides BluetoothManagerWrapper provideBluetoothManager(Context context) {
        // Looks up the Bluetooth system service from the Context and wraps the resulting manager.
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        return new BluetoothManagerWrapper(manager);
    }

    @Provides ChartViewInterface chartViewInterface(Context context) {
        // A new chart view per injection, bound to the given Context.
        return new ShadyPlainDecoratedChartView(context );
    }

    @Provides StaticChartRenderer staticChartRenderer(JavascriptBridge javascriptBridge) {
        // Every renderer wraps the singleton bridge.
        return new ShadyPlainStaticChartRenderer( javascriptBridge );
    }

    @Provides RemoteChartDataService remoteChartDataService(@Named("networkBackgroundExecutor") ExecutorService executor) {
        return new RemoteChartDataService(executor);
    }

   @Provides RemoteActivityService remoteActivityService(@Named("networkBackgroundExecutor") ExecutorService executor) {
        // The declared return type is RemoteActivityService, but the object built is a
        // RemoteActivityService2.
        return new RemoteActivityService2(executor);
    }

    @Provides @Singleton DbDataService dbDataService( Context context, @Named("cachedNetworkExecutor") ExecutorService cachedExecutor, @Named("networkBackgroundExecutor") ExecutorService networkExecutor ) {
        // Calls remoteActivityService and remoteChartDataService as plain methods, so
        // DbDataService owns remote instances created outside the graph's bindings for those
        // types. Both use networkExecutor, while DbDataService itself gets cachedExecutor. The
        // context parameter is accepted but not passed on.
        return new DbDataService( cachedExecutor, remoteActivityService( networkExecutor ), remoteChartDataService( networkExecutor ) );
    }

    @Provides ChartDataService chartDataService( DbDataService dbDataService ) {
        // Returns its argument, which requires DbDataService to be a ChartDataService. Because the
        // argument is a singleton, this unscoped method yields that same object every time.
        return dbDataService;
    }

    @Provides @Singleton RecursivePartialWakeLock recursivePartialWakeLock(Context context) {
        // The wake lock is built from the PowerManager system service. @Singleton gives every
        // holder the same lock object.
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return new RecursivePartialWakeLock(powerManager);
    }

    @Provides @Singleton WebController.Caller webController() {
        // Resolves Global in this package and asks its web controller for a new caller. @Singleton
        // limits that to one call per graph.
        return Global.INSTANCE.web.newCaller();
    }

    @Provides FirmwareService firmwareService(@Named("networkBackgroundExecutor") ExecutorService executor, Provider<WebController.Caller> callerProvider, IGattClient gattClient, BGRequestManager requestManager) {
        // The executor, caller provider, GATT client and request manager are passed in this order;
        // the caller arrives as a Provider, not as a fetched Caller.
        return new RemoteFirmwareService(executor, callerProvider, gattClient, requestManager);
    }

    @Provides PersistentWrapper persistentWrapper() {
        // Unscoped: each consumer gets its own wrapper.
        return new PersistentWrapper();
    }

    @Provides ReconnectManager reconnectManager( BluetoothManagerWrapper bluetoothManagerWrapper,
                                                 BGDeviceManager deviceManager,
                                                 BGRequestManager requestManager,
                                                 Provider<WebController.Caller> callerProvider,
                                                 PersistentWrapper persistentWrapper,
                                                 @Named("networkBackgroundExecutor") ExecutorService executor

                                                ) {
        // Passes its six collaborators in parameter order. Only the device manager and executor
        // are shared singletons; the others are new for each ReconnectManager.
        return new ReconnectManager(  bluetoothManagerWrapper, deviceManager, requestManager, callerProvider, persistentWrapper, executor);
    }

    @Provides FirmwareUpdateManager firmwareUpdateManager(  @Named("firmwareUpdateExecutor") ExecutorService executor,
                                                                        RecursivePartialWakeLock wakeLock,
                                                                        IGattClient gattClient,
                                                                        BGRequestManager requestManager,
                                                                        UserService userService,
                                                                        FirmwareService firmwareService,
                                                                        BGDeviceManager deviceManager
                                                            )

    {
        // Not @Singleton, so each consumer gets a new manager, though all of them use the same
        // firmware pool, wake lock and device manager.
        return new FirmwareUpdateManager( executor, wakeLock, gattClient, requestManager, userService, firmwareService, deviceManager );
    }

    @Provides ActivityService activityService(@Named("databaseExecutor") ExecutorService executor, DbDataService dbDataService, ChartDataService chartDataService, PlaygroundManager playgroundManager) {
        // dbDataService and chartDataService arrive as the same object, and the work runs on the
        // four-thread database pool.
        return new WorkoutActivityService(  executor, dbDataService, chartDataService, playgroundManager );
    }

    @Provides PartialActivityFeedDayAdapter partialActivityFeedDayAdapter(final ChartableActivityFeedItemPresenter presenter,
                                                                          final LayoutInflater inflater,
                                                                          final FeedDayHeaderPresenter headerPresenter) {
        // Anonymous factory. The parameters are final so that the inner class can capture them.
        // Each create call wraps the given list in a new ActivityFeedDayAdapter that shares these
        // collaborators.
        return new PartialActivityFeedDayAdapter() {
            @Override
            public final ActivityFeedDayAdapter create(List<ActivityFeedDay> items) {
                return new ActivityFeedDayAdapter(presenter, inflater, items, headerPresenter);
            }
        };
    }
    
    @Provides FeedDayHeaderPresenter feedDayHeaderPresenter(Resources resources, final Provider<Date> dateProvider) {
        // Takes the Date provider itself, so each header can read the current time when it is
        // rendered.
        return new FeedDayHeaderPresenter(resources, dateProvider);
    }

    @Provides EmailVerificationService emailVerificationService(@Named("networkBackgroundExecutor") ExecutorService executor) {
        return new RemoteEmailVerificationService(executor);
    }

    @Provides HighlightService feedService(@Named("networkBackgroundExecutor") ExecutorService executor,
                                                Transformer<Highlight, ActivityHighlight> transformer) {
        // The HighlightService is a RemoteHighlightService that converts API highlights with the
        // injected transformer.
        return new RemoteHighlightService(executor, transformer);
    }


    @Provides ChartableActivityFeedItemPresenter chartableActivityFeedItemPresenter(Resources resources,
                                                                                    Handler handler,
                                                                                    ChartDataService chartDataService,
                                                                                    ActivityService activityService,
                                                                                    Transformer<ExerciseType, String> exerciseTransformer) {
        // Takes the chart data service and the activity service, which in this graph share the
        // same DbDataService underneath.
        return new ChartableActivityFeedItemPresenter(resources, handler, chartDataService, activityService, exerciseTransformer);
    }




    @Provides PartialActivityHighlightsAdapter partialActivityHighlightItemAdapter(final ChartableActivityFeedItemPresenter presenter,
                                                                                   final LayoutInflater inflater) {
        // Same factory pattern as the feed-day adapter: one presenter and inflater reused for
        // every highlight adapter created.
        return new PartialActivityHighlightsAdapter() {
            @Override
            public final ActivityHighlightsAdapter create(ActivityHighlight item) {
                return new ActivityHighlightsAdapter(presenter, inflater, item);
            }
        };
    }

    @Provides ChartDataSummarizer chartDataSummarizer(){
        // No dependencies; a new summarizer per injection.
        return new ChartDataSummarizer();
    }

    @Provides HabitsListAdapter habitsListAdapter( Handler handler, Context context, HabitService habitService, StatusService statusService, Date date,
                                                     HabitPresenterFactory habitPresenterFactory,
                                                     PersistentWrapper persistentWrapper
                                                    )
    {
        // The Date is the time this adapter was built, fixed from then on.
        return new HabitsListAdapter( handler, context, statusService, date, habitPresenterFactory, persistentWrapper );
    }

    @Provides HabitService habitService( @Named("networkBackgroundExecutor") ExecutorService executor,
                                       Transformer<String, Habit.Type> habitTypeTransformer,
                                       Transformer<HabitTemplate, Habit> habitTransformer){
        // The type transformer is passed before the template transformer, matching
        // RemoteHabitService's constructor order.
        return new RemoteHabitService(executor, habitTypeTransformer, habitTransformer);
    }

    @Provides StatusService statusService(@Named("networkBackgroundExecutor") ExecutorService executor,
                                          Transformer<Status, HabitPointsStatus> statusTransformer){
        // The statuses are fetched through the shared network pool and converted to
        // HabitPointsStatus with the injected transformer.
        return new RemoteStatusService(executor, statusTransformer);
    }

    @Provides EndOFLifeDateService endOFLifeDateService(@Named("networkBackgroundExecutor") ExecutorService executor){
        // Returns a RemoteEOLDateService for the EndOFLifeDateService type.
        return new RemoteEOLDateService(executor);
    }

    @Provides SummaryService summaryService(@Named("networkBackgroundExecutor") ExecutorService executor){
        // A new RemoteSummaryService on the shared network pool.
        return new RemoteSummaryService(executor);
    }

    @Provides @Singleton Bus eventBus() {
        // ThreadEnforcer.ANY lets any thread register and post. The bus identifier is the class's
        // simple name, "ApplicationModule".
        return new Bus(ThreadEnforcer.ANY, ApplicationModule.class.getSimpleName());
    }

    @Provides @Singleton PlaygroundManager playgroundManager( Context context, Bus eventBus) {
        // Takes the process-wide instance and initializes it with the graph's Context and Bus
        // before returning it. @Singleton makes this run once per graph.
        PlaygroundManager playgroundManager =  PlaygroundManager.getInstance();
        playgroundManager.init( context, eventBus );
        return playgroundManager;
    }

    @Provides @Singleton public WatchManager watchManager(Context context, Bus eventBus, PlaygroundManager playgroundManager, @Named("syncServiceExecutor") ExecutorService syncServiceExecutor) {
        // Sync work goes to the one-thread syncServiceExecutor, and the manager shares the
        // singleton bus and playground manager.
        return new WatchManager( context, eventBus, playgroundManager, syncServiceExecutor );
    }



    @Provides @Singleton public MediaControlManager mediaControlManager( Context context, Bus eventBus, WatchManager watchManager, PlaygroundManager playgroundManager) {
        // Receives the same WatchManager and PlaygroundManager singletons as the rest of the
        // graph.
        return new MediaControlManager( context, eventBus, watchManager, playgroundManager  );
    }

    @Provides @Singleton public ActivitySharingManager activitySharingManager( Context context) {
        // One sharing manager per graph, built from the Context.
        return new ActivitySharingManager( context );
    }

    @Provides @Singleton JavascriptBridge javascriptBridge( Application application) {
        // Needs the Application rather than a plain Context. @Singleton gives renderers one shared
        // bridge.
        return new JavascriptBridge( application );
    }

}

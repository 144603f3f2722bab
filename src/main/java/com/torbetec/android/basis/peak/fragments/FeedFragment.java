/*
 * Shows the user's activity feed as a sticky-header list of days, loading it in 28-day batches on
 * a background task and adding older batches as the user nears the end of the list. A
 * FetchFeedTask fills the shared feedDays list that the adapter reads, while the refresh, pause
 * and scroll handlers decide when a task starts, is cancelled or is replaced. Long-pressing an
 * exercise card selects it and opens a contextual action bar for editing or sharing, and swiping a
 * card away writes a deleted Workout to Realm and requests a sync. Workouts saved from
 * WorkoutFragment are stored in Realm, and the affected days are reloaded one at a time with
 * FetchFeedDayTask. Showcase hints are chained so the add-workout, long-press and action hints
 * appear in turn.
 */
package com.torbetec.android.basis.peak.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.melnykov.fab.FloatingActionButton;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.FeedRecycleBinActivity;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.basis.peak.adapters.ActivityFeedDayAdapter;
import com.torbetec.android.basis.peak.adapters.PartialActivityFeedDayAdapter;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.syncadapter.SyncAdapter;
import com.torbetec.android.basis.peak.ui.StickyHeaderSwipeToDismissTouchListener;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.CheckedTransformer;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.util.ShowcaseUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.WorkoutUtil;
import com.torbetec.android.basis.peak.view.ActivityFeedDualChartView;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;
import com.torbetec.android.core.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Provider;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class FeedFragment extends BasisFragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        ActivityFeedDayAdapter.FirstItemLoadedListener,
        WorkoutFragment.InteractionListener {

    /**
     * Supplies the current date; the first load and every refresh start their batch from its
     * value.
     */
    @Inject Provider<Date> dateProvider;
    @Inject UserService userService;
    @Inject ActivityService activityService;
    @Inject PersistentWrapper persistentWrapper;
    /**
     * Factory for the list adapter; onCreateView calls create with feedDays, so the adapter and
     * the fragment share the same list.
     */
    @Inject protected PartialActivityFeedDayAdapter feedDayAdapter;
    @Inject PlaygroundManager playgroundManager;

    private StickyListHeadersListView feedListView;
    /**
     * Built in onCreateView, so it is null before the view exists; positions passed to getItemAt
     * come from the wrapped list.
     */
    ActivityFeedDayAdapter feedAdapter;

    /**
     * The most recent batch task; fetchFeed replaces it only when it is not running, and onPause
     * and refreshFeed cancel it and set it to null.
     */
    private FetchFeedTask fetchTask;
    /**
     * Newest date of the latest batch, written by the FetchFeedTask constructor; loadMore steps 28
     * days back from it.
     */
    private Date fetchStartDate;
    /**
     * Start date of the last batch added to feedDays; a failed refresh puts fetchStartDate back to it.
     */
    private Date loadedStartDate;

    private TextView loadMoreText;
    private ProgressBar loadMoreProgress;

    /**
     * Join day at local midnight, fetched once from the user info and then cached; batches stop
     * before this date.
     */
    private Date joinDate;

    /**
     * Set by refreshFeed so the next batch shows the menu spinner and replaces the list instead of
     * appending to it; onPostExecute clears it.
     */
    private boolean refreshing;

    private View loadingProgressLayout;

    private AlertDialog failureDialog;

    /**
     * Owned here and handed to the adapter; every change to it must be followed by
     * notifyDataSetChanged on feedAdapter.
     */
    private List<ActivityFeedDay> feedDays;

    /**
     * True only until the first batch shows the full-screen loading layout, so later batches load
     * without it.
     */
    private boolean showLoading = true;
    /**
     * Cleared when a batch reaches the join date, which stops scroll-triggered loading and
     * switches the footer text; refreshFeed sets it again.
     */
    private boolean hasMoreData = true;

    ActionMode actionMode;

    /**
     * Adapter position of the long-pressed card, or INVALID_POSITION (-1) when nothing is
     * selected.
     */
    int selectedPosition = ListView.INVALID_POSITION;

    View selectedView = null;

    /**
     * Records whether another card was already selected when a new long-press arrived; cleared
     * when the action mode ends or when a repeat press closes it.
     */
    boolean hadSelection = false;

    @InjectView(R.id.contextbar) ViewGroup contextBar;

    ShowcaseView longPressShowcase;

    /**
     * Rewritten by pickActionShowcase with whatever tag ShowcaseUtil.pickTag returns.
     */
    String shareShowcaseId = "ACTIVITY_FEED_ITEM_SHARE";

    private String longPressShowcaseId = "ACTIVITY_FEED_LONG_PRESS_CAB";

    /**
     * Both flags gate showLongPressShowcase: viewCreated is set in onViewCreated, and
     * showcaseReady is set in onComplete once the adapter reports its first item.
     */
    boolean viewCreated;
    boolean showcaseReady;

    /**
     * Found in onCreateOptionsMenu; during a refresh its action view is swapped for a progress
     * layout, and clearActionProgress sets it back to null.
     */
    protected MenuItem refreshMenuItem;

    @InjectView(R.id.empty_view) ViewGroup emptyView;
    @InjectView(R.id.add_workout_fab) FloatingActionButton addWorkoutFab;
    @InjectView(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;

    private float userHeight;

    /**
     * Built in onCreateView but attached to the button only in onResume, and only when manual
     * workouts are enabled.
     */
    private View.OnClickListener fabClickListener;

    private StickyHeaderSwipeToDismissTouchListener swipeDismissListener;

    /**
     * Drives the contextual bar opened on long-press: its menu offers edit and share for the
     * selected card, and ending the mode always clears the selection.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.feed, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; the call is only there
            // to pick and show the next action hint.
            pickActionShowcase();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.option_edit:
                    trackSelectedEdit();
                    editSelectedWorkout();
                    break;
                case R.id.option_share:
                    trackSelectedShare();
                    shareSelectedChart();
                    break;
                default:
                    return false;
            }

            // Any handled action fades the bar out, which in turn finishes the action mode.
            hideContextBar();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode, whether through an action, the back key or hideContextBar, resets
            // all selection state so the next long-press starts clean.
            actionMode = null;
            hadSelection = false;
            clearSelection();
        }
    };

    /**
     * Shows the long-press hint on the first feed item's chart once the view exists and the first item is loaded.
     */
    ShowcaseView showLongPressShowcase(int position, String message) {
        ShowcaseView showcase = null;
        // Each gate covers a different case: the view must exist, the adapter must have reported
        // its first item through onComplete, and the fragment must be on screen.
        if (showcaseReady && viewCreated && isVisible()) {
            if (feedAdapter != null && feedAdapter.getFirstItemView() != null) {
                ActivityFeedDualChartView chartView = (ActivityFeedDualChartView) feedAdapter.getFirstItemView()
                        .findViewById(R.id.dual_chart_view);
                if (chartView != null) {
                    // Both onComplete and the add-workout hint's listener can call this method, so
                    // it may run more than once.
                    ShowcaseUtil.dismissFor("ACTIVITY_FEED_LONG_PRESS_CAB");
                    // Shown once, as the other hints; the position (the first item's) is not a show count.
                    longPressShowcase = ShowcaseUtil.showShowcase(getActivity(), chartView,
                            getString(R.string.showcase_title_long_press), message, "ACTIVITY_FEED_LONG_PRESS_CAB",
                            1);
                    showcase = longPressShowcase;
                }
            }
        }
        return showcase;
    }

    ShowcaseView showAddWorkoutShowcase() {
        ShowcaseView showcase = null;
        if (isVisible()) {
            String subText = getString(R.string.manual_workout_sub_title);
            // keep only the text up to the second paragraph break
            int index = subText.indexOf("\n\n");
            // The second search starts two characters past the first break; for "A\n\nB\n\nC" the
            // first index is 1, the second is 4, and the text kept is "A\n\nB".
            index = subText.indexOf("\n\n", index + 2);
            subText = subText.substring(0, index);

            // The listener passed here calls showLongPressShowcase once this hint has gone, so the
            // long-press hint follows the add-workout hint.
            showcase = ShowcaseUtil.showShowcaseWithOptions(getActivity(), addWorkoutFab, getString(R.string.add_a_workout), subText, "ACTIVITY_FEED_ADD_WORKOUT_FAB", 1, null, new SimpleShowcaseEventListener() {
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    showLongPressShowcase(0, getString(R.string.feed_long_hold_showcase_description));
                }
            }, getResources().getDrawable(R.drawable.showcase_down_arrow), 0);
        }
        return showcase;
    }

    void pickActionShowcase() {
        // Hands both hint tags and their builders to ShowcaseUtil.pickTag and keeps the
        // returned tag for the next call.
        shareShowcaseId = ShowcaseUtil.pickTag(shareShowcaseId, "ACTIVITY_FEED_ITEM_WORKOUT",
                new ShowcaseUtil.ShowcaseBuilder() {
                    @Override
                    public ShowcaseView build() {
                        return showWorkoutsShowcase();
                    }
                },
                "ACTIVITY_FEED_ITEM_SHARE",
                new ShowcaseUtil.ShowcaseBuilder() {
                    @Override
                    public ShowcaseView build() {
                        return showShareShowcase();
                    }
                });
    }

    void editSelectedWorkout() {
        // Opens WorkoutFragment with this fragment as its target; this class implements
        // WorkoutFragment.InteractionListener, whose onWorkoutSaved stores the result.
        feedAdapter.getItemAt(selectedPosition).applyExercise(new Action() {
            @Override
            public void perform(Object param) {
                FragmentManager fm = getActivity().getSupportFragmentManager();

                WorkoutFragment f = new WorkoutFragment();
                // The selected exercise puts the dialog in edit mode.
                Bundle args = new Bundle();
                args.putParcelable("ActivityFeedExercise", (ActivityFeedExercise) param);
                f.setArguments(args);
                f.setTargetFragment(FeedFragment.this, 0);
                f.show(fm, "workoutFragment");
            }
        });
    }

    void shareSelectedChart() {
        // selectedView is null when nothing is selected, so sharing does nothing then.
        if (selectedView != null) {
            ActivityFeedDualChartView chartView = (ActivityFeedDualChartView) selectedView.findViewById(R.id.dual_chart_view);
            if (chartView != null) {
                chartView.openSelfieActivity(getActivity());
            }
        }
    }

    void trackSelectedShare() {
        // Tracks the exercise type for exercise cards and the fixed type Sleep for sleep cards;
        // each Action runs through the matching apply method.
        ChartableActivityFeedItem item = feedAdapter.getItemAt(selectedPosition);
        item.applyExercise(new Action() {
            @Override
            public void perform(Object param) {
                ActivityFeedExercise exercise = (ActivityFeedExercise) param;
                Tracking.trackEventPairs("Share",
                        Tracking.createPair("Type", Tracking.getExerciseName(exercise.getType())));
            }
        });
        item.applySleep(new Action() {
            @Override
            public void perform(Object param) {
                Tracking.trackEventPairs("Share", Tracking.createPair("Type", "Sleep"));
            }
        });
    }

    void trackSelectedEdit() {
        feedAdapter.getItemAt(selectedPosition).applyExercise(new Action() {
            @Override
            public void perform(Object param) {
                ActivityFeedExercise exercise = (ActivityFeedExercise) param;
                Tracking.trackEventPairs("EditWorkout",
                        Tracking.createPair("Type", Tracking.getExerciseName(exercise.getType())));
            }
        });
    }

    void clearSelection() {
        // The adapter is told to unhighlight selectedView before the reference is dropped, so the
        // order of these two steps matters.
        selectedPosition = -1;
        feedAdapter.updateSelection(-1, selectedView, false);
        selectedView = null;
    }

    ShowcaseView showWorkoutsShowcase() {
        ShowcaseView showcase = null;
        if (isVisible()) {
            View target = getActivity().findViewById(R.id.option_edit);
            showcase = ShowcaseUtil.showShowcaseWithOptions(getActivity(), target, getString(R.string.showcase_title_workouts),
                    getString(R.string.showcase_message_workouts), "ACTIVITY_FEED_ITEM_WORKOUT", 1, null, null,
                    getResources().getDrawable(R.drawable.showcase_up_arrow), 2);
        }
        return showcase;
    }

    ShowcaseView showShareShowcase() {
        ShowcaseView showcase = null;
        if (isVisible()) {
            View target = getActivity().findViewById(R.id.option_share);
            showcase = ShowcaseUtil.showShowcaseWithOptions(getActivity(), target,
                    getString(R.string.showcase_title_share_action),
                    getString(R.string.showcase_message_share_action), "ACTIVITY_FEED_ITEM_SHARE", 1, null,
                    null, getResources().getDrawable(R.drawable.showcase_up_arrow), 2);
        }
        return showcase;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection comes right after super.onCreate, so the @Inject fields are filled before any
        // other method uses them.
        super.onCreate(savedInstanceState);
        ((BasisApplication) getActivity().getApplication()).getObjectGraph().inject(this);

        setHasOptionsMenu(true);

        // Created once per fragment instance, so the list outlives view recreation and is handed
        // to each new adapter.
        feedDays = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_fragment, container, false);

        ButterKnife.inject(this, view);

        // The adapter is built over feedDays itself, which is how FetchFeedTask and
        // FetchFeedDayTask update the screen just by editing feedDays.
        feedAdapter = feedDayAdapter.create(feedDays);
        feedAdapter.setFirstItemLoadedListener(this);

        feedListView = (StickyListHeadersListView) view.findViewById(R.id.feed_listview);
        feedListView.setAdapter(feedAdapter);

        ListView listView = feedListView.getWrappedList();

        // Swiping a card deletes it locally by marking a Workout deleted in Realm, then asks for a
        // sync and removes the row.
        swipeDismissListener = new StickyHeaderSwipeToDismissTouchListener(feedListView, new StickyHeaderSwipeToDismissTouchListener.DismissCallbacks() {
            @Override
            public final void onDismiss(int position) {
                if (isAdded()) { //ensure attached to activity first
                    ChartableActivityFeedItem item = feedAdapter.getItemAt(position);

                    // Passing null uses the apply methods only for their return values, the card's
                    // exercise or sleep; the code below treats a null exercise as a sleep card.
                    final ActivityFeedExercise exercise = item.applyExercise(null);
                    final ActivityFeedSleep sleep = item.applySleep(null);

                    String id, activityId;
                    Date startTime;

                    // The name holds the id of the stored Workout a card was built from (none for
                    // the server's own items), as in WorkoutFragment.
                    if (exercise != null) {
                        id = exercise.getName();
                        activityId = exercise.getActivityId();
                        startTime = exercise.getStartTime();
                    } else { //sleep
                        id = sleep.getName();
                        activityId = sleep.getActivityId();
                        startTime = sleep.getStartTime();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startTime);
                    // The day key is computed from the start time in the device's default time
                    // zone.
                    int day = DateUtil.toIntDate(cal);

                    // Everything between beginTransaction and commitTransaction is one Realm
                    // write, and the realm is closed right after the commit.
                    Realm realm = PlaygroundManager.getRealm(getActivity());
                    realm.beginTransaction();

                    // timestamps are truncated to whole seconds
                    long now = System.currentTimeMillis();
                    // For example, now = 1,234,567 ms gives 1,234,000 ms.
                    Date syncDate = new Date(now - now % 1000L);

                    Workout updated = null;

                    //check for existing workout/deleted workout
                    if (!TextUtils.isEmpty(id)) {
                        // When the item has an id, a stored Workout with that id is flagged
                        // deleted in place; only the first match is changed.
                        RealmResults<Workout> existing = realm.where(Workout.class).equalTo("id", id).findAll();
                        if (!existing.isEmpty()) {
                            updated = existing.get(0);
                            updated.setDeleted(true);
                            updated.setUpdateDate(syncDate);
                        }
                    }

                    //otherwise store a deleted copy of the feed item
                    if (updated == null) {
                        // The copy gets a fresh id and mirrors the card's times and zones; sleep
                        // cards get the type "sleep", the source is set to 1, and the create and
                        // update dates are equal.
                        updated = new Workout();
                        updated.setId(WorkoutUtil.newWorkoutId());
                        updated.setActivityId(activityId);
                        updated.setDay(day);
                        updated.setType(exercise != null ? exercise.getType().apiName : "sleep");
                        updated.setStartTime(startTime);
                        updated.setStartTimeZone(exercise != null ? exercise.getStartTimeZone().getID() : sleep.getStartZone().getID());
                        updated.setEndTime(exercise != null ? exercise.getEndTime() : sleep.getEndTime());
                        updated.setEndTimeZone(exercise != null ? exercise.getEndTimeZone().getID() : sleep.getEndZone().getID());
                        updated.setSource(1);
                        updated.setDeleted(true);

                        updated.setCreateDate(syncDate);
                        updated.setUpdateDate(syncDate);

                        realm.copyToRealm(updated);
                    }

                    realm.commitTransaction();
                    realm.close();

                    // The sync request comes after the commit, so the deleted row is already
                    // stored when it is made.
                    SyncAdapter.requestDataSync();

                    // Removing the row and notifying keeps the list in step without a full reload.
                    feedAdapter.removeItem(position);

                    feedAdapter.notifyDataSetChanged();
                }
            }
        });

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // The swipe listener's own scroll listener is kept so the custom listener below can
        // forward every scroll event to it.
        final AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) swipeDismissListener.createScrollListener();

        // Swipe handling is attached only when the recycle bin is enabled; onResume then turns it
        // on or off according to the manual-workout setting.
        if (Global.INSTANCE.persistent.isRecycleBinEnabled()) {
            listView.setOnTouchListener(swipeDismissListener);
        }

        LayoutInflater li = inflater;
        View footer = li.inflate(R.layout.feed_footer, null);
        loadMoreText = (TextView) footer.findViewById(R.id.loadMoreDataText);
        loadMoreProgress = (ProgressBar) footer.findViewById(R.id.loadMoreDataProgress);
        feedListView.addFooterView(footer, null, false);

        feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next batch when the last fetch has finished, more data remains and the
                // last visible row is within five of the end; e.g. first 20 + visible 6 = 26 ≥ 30
                // − 5 = 25 triggers a load. A null fetchTask, as left by onPause, stops this until
                // another fetch starts.
                if (fetchTask != null) {
                    if (fetchTask.getStatus().equals(AsyncTask.Status.FINISHED) && (firstVisibleItem + visibleItemCount >= totalItemCount - 5) && hasMoreData) {
                        loadMore();
                    }
                }

                // Forwarded every time so swipe-to-dismiss keeps tracking scrolling.
                listener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                listener.onScrollStateChanged(absListView, scrollState);
            }
        });

        loadingProgressLayout = view.findViewById(R.id.loading_progress_layout);

        // Same dialog launch as in editSelectedWorkout; onWorkoutSaved receives the result.
        fabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdded()) { //ensure attached to activity first
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    WorkoutFragment f = new WorkoutFragment();
                    f.setTargetFragment(FeedFragment.this, 0);
                    f.show(fm, "workoutFragment");
                }
            }
        };

        // Pull-to-refresh and the refresh menu item both go through refreshFeed; onPostExecute
        // turns the spinner off.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.basis_red);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One of the two gates for showLongPressShowcase.
        viewCreated = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first batch starts from the provider's date; onPreExecute shows the full-screen
        // loading layout because showLoading is still true.
        fetchFeed(dateProvider.get());
    }

    @Override public void onResume() {
        super.onResume();

        // A batch cancelled in onPause is started again from its own start date.
        if (fetchTask == null && fetchStartDate != null) {
            fetchFeed(fetchStartDate);
        }

        // The button, its click listener and swipe-to-dismiss are enabled together here and
        // disabled together otherwise.
        if (playgroundManager.isManualWorkoutEnabled(getActivity())) {
            addWorkoutFab.setVisibility(View.VISIBLE);
            addWorkoutFab.setOnClickListener(fabClickListener);
            swipeDismissListener.setEnabled(true);

            final ViewTreeObserver observer = addWorkoutFab.getViewTreeObserver();
            if (observer.isAlive()) {
                // Waits for a layout pass so the button has a position before the hint is drawn,
                // then unregisters itself so the hint is requested once per resume.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showAddWorkoutShowcase();

                        if (observer.isAlive()) {
                            observer.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        } else {
            addWorkoutFab.setVisibility(View.GONE);
            swipeDismissListener.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a running task is cancelled; a finished task is left in place, so scrolling can
        // still trigger loadMore.
        if (fetchTask != null
                && fetchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            fetchTask.cancel(true);
            fetchTask = null;

            clearActionProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any hint left on screen when the fragment goes away.
        ShowcaseUtil.dismissCurrent();
    }

    /**
     * Synchronized and guarded: a call made while the current task is running is dropped, not
     * queued, and a finished or absent task is replaced.
     */
    private synchronized void fetchFeed(Date startDate) {
        if (fetchTask == null || !fetchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            fetchTask = new FetchFeedTask(startDate);
            fetchTask.execute();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Dismisses the current hint before the press is handled.
        ShowcaseUtil.dismissCurrent();
        ChartableActivityFeedItem item = feedAdapter.getItemAt(position);
        // Sleep cards and the card already selected are never selected; pressing them gives haptic
        // feedback and closes the bar if it is open.
        if (selectedPosition != position && !item.getApiName().equals("sleep")) {
            hadSelection = selectedView != null;

            View cardView = ((WrapperView) view).getItem();

            // The old card is unhighlighted before the new one is highlighted; with no earlier
            // selection this passes -1 and null.
            feedAdapter.updateSelection(selectedPosition, selectedView, false);
            feedAdapter.updateSelection(position, cardView, true);

            selectedView = cardView;
            selectedPosition = position;

            // Starting the support action mode calls actionModeCallback, which builds the edit and
            // share menu.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            if (actionMode != null) {
                hideContextBar();
                hadSelection = false;
            }
        }
        // Returning true consumes the press, so no normal item click follows it.
        return true;
    }

    public final void hideContextBar() {
        if (contextBar != null) {
            // Fades the bar to transparent over 300 ms; finishing the action mode at the end
            // triggers onDestroyActionMode, which clears the selection.
            contextBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (contextBar != null) {
                        contextBar.setVisibility(View.VISIBLE);
                    }
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }

                    super.onAnimationEnd(animation);
                }
            });
        }
    }

    @Override
    public final void onComplete() {
        // The adapter calls this once its first item view exists, which makes the chart target for
        // the long-press hint available.
        showcaseReady = true;
        // Chooses between the add-workout and long-press tags through ShowcaseUtil.pickTag, and
        // keeps the chosen tag for later calls.
        longPressShowcaseId = ShowcaseUtil.pickTag(longPressShowcaseId, "ACTIVITY_FEED_ADD_WORKOUT_FAB",
                new ShowcaseUtil.ShowcaseBuilder() {
                    @Override
                    public ShowcaseView build() {
                        ShowcaseUtil.dismissCurrent();
                        return null;
                    }
                },
                "ACTIVITY_FEED_LONG_PRESS_CAB",
                new ShowcaseUtil.ShowcaseBuilder() {
                    @Override
                    public ShowcaseView build() {
                        return showLongPressShowcase(0, getString(R.string.feed_long_hold_showcase_description));
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.feed_options, menu);

        refreshMenuItem = menu.findItem(R.id.option_refresh);

        MenuItem item = menu.findItem(R.id.option_recycle_bin);
        // The recycle bin entry follows the same setting that turns on swipe-to-dismiss.
        item.setVisible(Global.INSTANCE.persistent.isRecycleBinEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.option_refresh:
                refreshFeed();
                handled = true;
                break;
            case R.id.option_recycle_bin:
                // Opens FeedRecycleBinActivity; handled is left false for this item.
                startActivity(new Intent(getActivity(), FeedRecycleBinActivity.class));
                break;
        }

        return handled;
    }

    public final void loadMore() {
        // Steps 28 days back from the newest date of the last batch, matching the batch size, and
        // passes the result through DateUtil.previousHour; the new task's constructor then stores
        // it as fetchStartDate.
        fetchFeed(DateUtil.previousHour(new DateTime(fetchStartDate).minusDays(28).toDate()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap while a swipe dismissal is pending undoes the dismissal instead of opening the
        // card.
        if (swipeDismissListener.hasPendingDismiss()) {
            swipeDismissListener.undoPendingDismiss();
        } else {
            if (actionMode != null) {
                // Closing any open action mode clears the selection before the card opens.
                actionMode.finish();
            }

            ListView listView = feedListView.getWrappedList();
            listView.clearChoices();
            listView.requestLayout();

            ChartableActivityFeedItem item = feedAdapter.getItemAt(position);

            // Exercise cards open a chart dialog as a child fragment; sleep cards ask MainActivity
            // to show a range built from the sleep's date and start time. Both send a
            // SummaryClickthrough event.
            item.applyExercise(new Action() {
                @Override
                public void perform(Object param) {
                    ActivityFeedExercise exercise = (ActivityFeedExercise) param;
                    FeedDetailStaticChartDialogFragment dialog = FeedDetailStaticChartDialogFragment.newInstance(exercise);
                    showDialogIfVisible(getChildFragmentManager(), "dialog", dialog);

                    Tracking.trackEventPairs("SummaryClickthrough",
                            Tracking.createPair("LengthMinutes", exercise.getDurationMinutes()),
                            Tracking.createPair("Steps", exercise.getSteps()),
                            Tracking.createPair("Calories", exercise.getCalories()),
                            Tracking.createPair("AvgHR", exercise.getAvgHeartRate()),
                            Tracking.createPair("StepsPerMin", exercise.getStepsPerMinute()),
                            Tracking.createPair("CaloriesPerMin", exercise.getCaloriesPerMinute()),
                            Tracking.createPair("Type", Tracking.getExerciseName(exercise.getType())));
                }
            });
            item.applySleep(new Action() {
                @Override
                public void perform(Object param) {
                    ActivityFeedSleep sleep = (ActivityFeedSleep) param;
                    ((MainActivity) getActivity()).showDateRange(sleep.getDate().getTime(), sleep.getStartTime().getTime());

                    Tracking.trackEventPairs("SummaryClickthrough",
                            Tracking.createPair("LengthMinutes", sleep.getDurationMinutes()),
                            Tracking.createPair("PctREM", sleep.getAvgHeartRate()),
                            Tracking.createPair("PctDeep", sleep.getMaxHeartRate()),
                            Tracking.createPair("PctLight", sleep.getMinHeartRate()),
                            Tracking.createPair("SleepScore", sleep.getRecovery()),
                            Tracking.createPair("Interruptions", sleep.getCalories()),
                            Tracking.createPair("Type", "Sleep"));
                }
            });
        }
    }

    /**
     * Null until the options menu has been created, which is why it is checked.
     */
    private void clearActionProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Sets the support Fragment's private mChildFragmentManager field to null through
        // reflection after detaching; if the field is missing or cannot be accessed, the error is
        // rethrown as a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onDestroyView() {
        // The dialog kept in the field is dismissed here, whichever failure path showed it.
        if (failureDialog != null && failureDialog.isShowing()) {
            failureDialog.dismiss();
            failureDialog = null;
        }

        super.onDestroyView();
    }

    private void refreshFeed() {
        // A refresh starts over from the current date, so the end-of-data flag is reset.
        hasMoreData = true;

        // Marks the feed and dashboard cache entries dirty (32) and forces a sync before refetching.
        Global.INSTANCE.web.markDirtyCache(32);

        SyncAdapter.requestForcedSync();

        // Any existing task, even a finished one, is cancelled and dropped, so fetchFeed always
        // starts a new task.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        // Must be set before fetchFeed so onPreExecute shows the menu spinner and onPostExecute
        // replaces the list.
        refreshing = true;

        fetchFeed(dateProvider.get());

        JSONObject props = new JSONObject();
        try {
            props.put("View", "Insights");
        } catch (JSONException e) {
            Log.warn("FeedFragment", null, e);
        }
        Global.INSTANCE.mixPanel.track("NavRefresh", props);
    }

    /**
     * Loads one batch of up to 28 days in the background, from fetchStartDate backward, and merges
     * it into feedDays on the main thread.
     */
    private class FetchFeedTask extends AsyncTask<Void, Void, List<ActivityFeedDay>> {

        private boolean pending = false;

        FetchFeedTask(Date date) {
            // Setting the start date on construction, before execute, means loadFeedDays and
            // loadMore read this batch's date.
            FeedFragment.this.fetchStartDate = date;
        }

        @Override
        protected void onPreExecute() {
            if (refreshing) {
                // During a refresh the menu item shows a progress layout; otherwise the
                // full-screen loading layout appears only for the first batch.
                refreshMenuItem.setActionView(R.layout.actionbar_progress);
            } else if (showLoading) {
                LoadingUtil.showLoading(loadingProgressLayout);
                showLoading = false;
            }
        }

        @Override
        protected List<ActivityFeedDay> doInBackground(Void... params) {
            return loadFeedDays();
        }

        @Override
        protected void onPostExecute(List<ActivityFeedDay> feedDays) {
            // Runs before the view check, so the key is removed even if the fragment has gone.
            persistentWrapper.removePersistentKey(persistentWrapper.getPersistentAlias());

            // The fragment may have lost its view or activity while the task ran; the updates
            // below need both, so the result is dropped.
            if (getView() == null || !isAdded()) {
                return;
            }

            clearActionProgress();

            // On refresh the old days are cleared only after the new batch has arrived, so the
            // list is not left empty while loading.
            if (refreshing) {
                feedListView.setVisibility(View.VISIBLE);

                if (feedDays != null) {
                    FeedFragment.this.feedDays.clear();
                    feedAdapter.notifyDataSetChanged();
                } else if (loadedStartDate != null) {
                    fetchStartDate = loadedStartDate;
                }

                refreshing = false;
            } else {
                LoadingUtil.hideLoading(loadingProgressLayout);
            }

            // A null result means loadFeedDays caught an exception. With nothing in the list, the
            // list is hidden and the dialog is kept in failureDialog so onDestroyView can dismiss
            // it; otherwise the existing rows stay and only a dialog is shown.
            if (feedDays == null) {
                if (feedAdapter.getCount() == 0) {
                    feedListView.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setTitle(R.string.loading_title_failed)
                            .setMessage(R.string.loading_details_failed);

                    failureDialog = builder.create();
                    failureDialog.setCanceledOnTouchOutside(true);
                    failureDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setTitle(R.string.loading_title_failed)
                            .setMessage(R.string.loading_details_failed);

                    failureDialog = builder.create();
                    failureDialog.setCanceledOnTouchOutside(true);
                    failureDialog.show();
                }
            } else {
                feedAdapter.notifyDataSetChanged();

                // New days are appended after the ones already loaded, so older batches appear
                // below newer ones.
                FeedFragment.this.feedDays.addAll(feedDays);
                loadedStartDate = fetchStartDate;

                // The footer reads no-more-data once a batch has hit the join date, and shows
                // loading text with a spinner otherwise.
                if (!hasMoreData) {
                    if (loadMoreText != null && loadMoreProgress != null) {
                        loadMoreText.setText(getString(R.string.feed_activity_no_more_data));
                        loadMoreProgress.setVisibility(View.GONE);
                    }
                } else {
                    if (loadMoreText != null && loadMoreProgress != null) {
                        loadMoreText.setText(getString(R.string.feed_activity_loading_data));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    }
                }

                feedAdapter.notifyDataSetChanged();
                // The empty view shows only when this batch has fewer than 28 days, so it stopped
                // at the join date, and the adapter still has no rows; e.g. a new user with 3 days
                // and no activities sees it.
                emptyView.setVisibility(feedDays.size() < 28 && feedAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            // Stops the pull-to-refresh spinner on every path that gets here, success or failure.
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            // Cancelled tasks skip onPostExecute, so the refresh progress view is cleared here
            // instead.
            clearActionProgress();
        }

        private List<ActivityFeedDay> loadFeedDays() {
            try {
                // User info is fetched only for the first batch; it sets the adapter's user
                // height, caches the join date and sends one ViewScreen event.
                if (joinDate == null) {
                    WebUserInfo userInfo = userService.getUserInfo().get();

                    userHeight = userInfo.anatomy.height;
                    feedAdapter.setDistance(userHeight);

                    // profile.joined is in seconds; it is converted to milliseconds and cut to
                    // local midnight, so any time on the join day counts as on or after it.
                    Date joinDate = new Date(userInfo.profile.joined * 1000L);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(joinDate);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    joinDate = calendar.getTime();

                    FeedFragment.this.joinDate = joinDate;

                    try {
                        JSONObject viewScreenData = new JSONObject();
                        viewScreenData.put("Source", "ActivityFeed");
                        viewScreenData.put("Screen", "ActivityFeed");

                        long lastSync = userInfo.last_synced;
                        long now = new Date().getTime() / 1000;
                        // Whole minutes since the last sync, with both values in seconds; e.g. now
                        // 10,000 and last sync 9,400 give 600 / 60 = 10.
                        long minutesSince = (now - lastSync) / 60;
                        viewScreenData.put("MinutesSinceLastSync", minutesSince);
                        Global.INSTANCE.mixPanel.track("ViewScreen", viewScreenData);
                    } catch (JSONException je) {
                        Log.error("FeedFragment", "JSONException: " + je.getMessage());
                    }
                }

                Date date = fetchStartDate;
                List<Future<ActivityFeedDay>> futures = new ArrayList<>();
                // Requests up to 28 days, newest first, stepping one day back each time and
                // stopping at the first date before joinDate. For example, with the join day 10
                // days before the start, days 0 to 10 back are requested (11 futures), and
                // hasMoreData becomes false.
                for (int i = 0; i < 28; i++) {
                    if (date.before(joinDate)) {
                        hasMoreData = false;
                        break;
                    }

                    futures.add(activityService.getFeedDay(date));

                    date = new DateTime(date).minusDays(1).toDate();
                }

                // Waits on each future in order; an interrupt or a failure is wrapped in a
                // RuntimeException, which, if it propagates, the outer catch turns into a null
                // result.
                CheckedTransformer futureExtractor = new CheckedTransformer() {
                    @Override
                    public Object transform(Object future) {
                        try {
                            return (ActivityFeedDay) ((Future) future).get();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        } catch (ExecutionException e) {
                            throw new RuntimeException(e);
                        }
                    }
                };

                return Lists.mapChecked(futureExtractor, futures);
            } catch (Exception ie) {
                // Any failure, including one in the user info call, yields null, which
                // onPostExecute treats as a failed load.
                Log.error("FeedFragment", "FeedFragment doInBackground exception", ie);

                return null;
            }
        }
    }

    /**
     * Reloads a single day after a workout is saved and swaps it into feedDays in place.
     */
    class FetchFeedDayTask extends AsyncTask<Void, Void, ActivityFeedDay> {
        private int dayKey;

        public FetchFeedDayTask(int dayKey) {
            super();
            this.dayKey = dayKey;
        }

        @Override
        protected ActivityFeedDay doInBackground(Void... params) {
            return loadDay();
        }

        private ActivityFeedDay loadDay() {
            ActivityFeedDay feedDay = null;

            // dayKey is read as an eight-digit yyyyMMdd number in the default time zone; a key
            // that does not parse is logged and yields null.
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd");
            try {
                Date date = inFormat.parse(String.valueOf(dayKey));
                Future<ActivityFeedDay> feedDayFuture = activityService.getFeedDay(date);
                feedDay = feedDayFuture.get();
            } catch (ParseException | InterruptedException | ExecutionException e) {
                Log.warn("FeedFragment", null, e);
            }
            return feedDay;
        }

        @Override
        protected void onPostExecute(ActivityFeedDay feedDay) {
            super.onPostExecute(feedDay);

            if (feedDay != null) {
                int feedIndex = 0;
                boolean found = false;
                // Finds the loaded day with the same date; a day not currently in the list is
                // ignored, so this never adds rows.
                for (ActivityFeedDay day : feedDays) {
                    if (DateUtil.isSameDay(feedDay.getDate(), day.getDate())) {
                        found = true;
                        break;
                    }
                    feedIndex++;
                }

                if (found) {
                    feedDays.set(feedIndex, feedDay);
                    feedAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onWorkoutSaved(WorkoutFragment dialog, Workout workout) {
        // Stores the workout in one Realm write, keeping the original create date for an existing
        // id and using the update time for a new one.
        Realm realm = PlaygroundManager.getRealm(getActivity());
        realm.beginTransaction();

        long now = System.currentTimeMillis();
        // Truncated to whole seconds, the same as in the dismiss path.
        workout.setUpdateDate(new Date(now - now % 1000L));

        RealmResults<Workout> saved_workouts_found = realm.where(Workout.class).equalTo("id", workout.getId()).findAll();

        int oldDay = 0;

        if (saved_workouts_found.isEmpty()) {
            workout.setCreateDate(workout.getUpdateDate());
        } else {
            // oldDay stays 0 for a new workout; otherwise it holds the stored day, so a moved
            // workout can be refreshed on both days.
            oldDay = saved_workouts_found.get(0).getDay();
            workout.setCreateDate(saved_workouts_found.get(0).getCreateDate());
        }

        // Inserts the workout or replaces the stored row that has the same primary key.
        realm.copyToRealmOrUpdate(workout);

        realm.commitTransaction();
        realm.close();

        SyncAdapter.requestDataSync();

        // Reloads the workout's current day, and also the old day when the edit moved the workout
        // to a different day.
        new FetchFeedDayTask(workout.getDay()).execute();
        if (oldDay != 0 && workout.getDay() != oldDay) {
            new FetchFeedDayTask(oldDay).execute();
        }

        // The dialog is dismissed only after the write and the reload requests.
        dialog.dismiss();
    }
}

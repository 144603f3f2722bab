/*
 * Shows one week of the user's active habits and a points or unlock status bar, and lets the user
 * step between weeks, bounded by the account's join week and today. Dependencies are injected in
 * onCreate and views are bound in onCreateView. onActivityCreated then loads the current week and
 * starts the user-info and status requests, whose callbacks wire up the week arrows and fill the
 * points widgets. Every week change goes through loadWeek, which shares the selectedDate and
 * habitsPromise fields with the arrow handlers and the options menu. Async results and sync
 * callbacks are posted to the injected handler and re-check isAdded before touching views.
 */
package com.torbetec.android.basis.peak.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SyncResult;
import com.torbetec.android.basis.peak.SyncStatusListener;
import com.torbetec.android.basis.peak.activity.AddHabitActivity;
import com.torbetec.android.basis.peak.adapters.HabitsListAdapter;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.ui.NetworkErrorAlert;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Filter;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.BasisTextView;
import com.torbetec.android.basis.peak.web.WebExceptions;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class HabitFragment extends BasisFragment implements SyncStatusListener {

  /**
   * The ten view fields below are assigned by the view injector from the habit_fragment layout, so
   * they are null until onCreateView has run.
   */
  public View loadingProgressView;

  public ProgressBar loadingProgressBar;

  public ProgressBar syncStatusProgressBar;

  public ProgressBar unlockProgressBar;

  public BasisTextView currentPointsLabel;

  public BasisTextView lockLabel;

  public ImageView previousWeekButton;

  public BasisTextView habitDateLabel;

  public ImageView nextWeekButton;

  public ListView habitsListView;

  /**
   * Called each time "today" is needed, so week bounds and arrow visibility use a fresh value
   * rather than one captured at creation.
   */
  @Inject
  Provider<Date> todayProvider;

  @Inject
  StatusService statusService;

  @Inject
  Resources resources;

  @Inject
  HabitService habitService;

  @Inject
  UserService userService;

  @Inject
  ExecutorService executorService;

  /**
   * Every view update from promise or sync callbacks is posted here, and each posted runnable
   * checks isAdded first because it may run after the fragment is detached.
   */
  @Inject
  Handler handler;

  @Inject
  HabitsListAdapter habitsAdapter;

  /**
   * Any day inside the week being shown; the arrows move it by exactly seven days and the
   * current-week menu item resets it to today.
   */
  Date selectedDate;

  /**
   * Most recent week request; loadWeek cancels it if it is still pending before asking for another
   * week.
   */
  private Promise<List<Habit>> habitsPromise;

  /**
   * Created on the first network error from any of the requests and then kept, so at most one
   * alert is posted for this fragment instance.
   */
  NetworkErrorAlert networkErrorAlert = null;


  static final String TAG = HabitFragment.class.getName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is never called and the current-week item would not
    // appear.
    setHasOptionsMenu(true);

    BasisApplication application = (BasisApplication)getActivity().getApplication();
    // Fills the @Inject fields; this must happen before onActivityCreated, which uses the services
    // at once.
    application.getObjectGraph().inject(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.habit_fragment, container, false);
    // Assigns the view fields from rootView; every later lifecycle method relies on them.
    ButterKnife.inject(this, rootView);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Start on the week that contains today, or the day of the habit notification that opened the screen.
    selectedDate = new Date(getActivity().getIntent().getLongExtra(Global.EXTRA_DATE_MILLIS, todayProvider.get().getTime()));

    habitsListView.setAdapter(habitsAdapter);

    loadWeek(selectedDate);

    // Once user info arrives, the join date decides which arrows are usable and the arrow
    // listeners are attached; until then the arrows have no click listeners.
    userService.getUserInfo().then(new Transformer<WebUserInfo, Object>() {
      @Override
      public Object transform(final WebUserInfo input) {
        // The promise completes off the main thread; the arrows are set up on it.
        handler.post(new Runnable() {
          @Override
          public void run() {
            // profile.joined is in seconds, e.g. 1,400,000,000 becomes 1,400,000,000,000 ms for Date.
            final Date joinDate = new Date(input.profile.joined * 1000L);
            // A user who joined this week has no other week to show, so both arrows are hidden.
            if (DateUtil.isSameWeek(todayProvider.get(), joinDate)) {
              nextWeekButton.setVisibility(View.INVISIBLE);
              previousWeekButton.setVisibility(View.INVISIBLE);
            }

            nextWeekButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Moves exactly one week later and keeps the same weekday.
                selectedDate = new DateTime(selectedDate).plusDays(7).toDate();

                // Hides next once the selected day is in the current week or on or after today,
                // since no later week can be shown.
                if (DateUtil.isSameWeek(todayProvider.get(), selectedDate)
                    || DateUtil.isSameOrBeforeDay(todayProvider.get(), selectedDate)) {
                  nextWeekButton.setVisibility(View.INVISIBLE);
                }
                // After moving forward, an earlier week always exists.
                previousWeekButton.setVisibility(View.VISIBLE);

                loadWeek(selectedDate);

              }
            });

            previousWeekButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                selectedDate = new DateTime(selectedDate).minusDays(7).toDate();

                // Hides previous once the selected day is on or before the join day; joined on the
                // 5th, moving to the 5th or earlier hides it.
                if (DateUtil.isSameOrAfterDay(joinDate, selectedDate)) {
                  previousWeekButton.setVisibility(View.INVISIBLE);
                }
                // After moving back, a later week always exists.
                nextWeekButton.setVisibility(View.VISIBLE);

                loadWeek(selectedDate);
              }
            });
          }
        });

        return null;
      }
    }, new Action<Exception>() {
      @Override
      public void perform(Exception input) {
        // Only I/O failures show the alert; other exception types are ignored here.
        if (input instanceof WebExceptions.BasisIOException) {
          if (HabitFragment.this.networkErrorAlert == null) {
            HabitFragment.this.networkErrorAlert =  new NetworkErrorAlert(getActivity(), null);
            handler.post(networkErrorAlert);
          }
        }
      }
    });

    // Status widgets are updated in a posted runnable, where enumerate passes the status to the
    // matching callback below.
    statusService.getStatus().then(new Transformer<HabitPointsStatus, Object>() {
      @Override
      public Object transform(final HabitPointsStatus input) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            input.enumerate(new HabitPointsStatus.StateEnumeration<Object>() {
              @Override
              public Object allHabitsUnlocked(int pts) {
                // The fragment may have been detached by the time this runs, in which case the
                // views are left alone.
                if (!isAdded()) {
                  return null;
                }

                currentPointsLabel.setText(MessageFormat.format(resources.getString(R.string.pts), pts));

                // With everything unlocked there is nothing left to progress towards, so the bar
                // and the label are hidden.
                unlockProgressBar.setVisibility(View.GONE);
                lockLabel.setVisibility(View.GONE);
                return null;
              }

              @Override
              public Object needsPoints(int pts, int toNext) {
                if (!isAdded()) {
                  return null;
                }

                // The bar runs from 0 up to the next unlock threshold: pts 40 and toNext 60 give
                // max 100 and progress 40.
                int next = pts + toNext;
                currentPointsLabel.setText(MessageFormat.format(resources.getString(R.string.pts), pts));

                unlockProgressBar.setMax(next);
                unlockProgressBar.setProgress(pts);
                lockLabel.setText(R.string.habits_next_habit);
                lockLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.habits_home_icon_habits_locked_green, 0);

                unlockProgressBar.setVisibility(View.VISIBLE);
                lockLabel.setVisibility(View.VISIBLE);
                return null;
              }

              @Override
              public Object habitsAvailable(int count) {
                if (!isAdded()) {
                  return null;
                }

                // In this state the label shows count, the number of available habits, using the
                // same points string.
                currentPointsLabel.setText(MessageFormat.format(resources.getString(R.string.pts), count));

                // Keeps max at least 1: count 0 gives max 1 and progress 1, and count 3 gives 3 of
                // 3, so the bar always reads full.
                int max = count == 0 ? count + 1 : count;
                unlockProgressBar.setMax(max);
                unlockProgressBar.setProgress(max);
                lockLabel.setText(R.string.habit_add);
                lockLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.habits_home_icon_unlocked_pts_add, 0);
                // Only this state attaches the add-habit listener, and a later state change does
                // not remove it.
                lockLabel.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    Intent intent = AddHabitActivity.newIntent(getActivity(), true);
                    startActivity(intent);
                  }
                });

                unlockProgressBar.setVisibility(View.VISIBLE);
                lockLabel.setVisibility(View.VISIBLE);
                return null;
              }
            });
          }
        });
        return null;
      }
    }, new Action<Exception>() {
      @Override
      public void perform(Exception input) {
        if (input instanceof WebExceptions.BasisIOException) {
          if (HabitFragment.this.networkErrorAlert == null) {
            HabitFragment.this.networkErrorAlert =  new NetworkErrorAlert(getActivity(), null);
            handler.post(networkErrorAlert);
          }
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    // Counted each time the screen becomes visible, not only on creation.
    Tracking.trackEventProperty("ViewScreen", "Screen","Habits");
  }

  /**
   * Shows the loading view and week label, replaces the list with the active habits of the week
   * containing date, and separately logs a screen view with the minutes since the last sync.
   * Callers set selectedDate themselves; this method only uses its argument.
   */
  private void loadWeek(Date date) {

    // Normalized to midnight, so the request and the week bounds both start from that day.
    date = DateUtil.startOfDay(date);

    final Date weekStart = DateUtil.startOfWeek(date);
    final Date weekEnd = DateUtil.endOfWeek(date);

    final HabitFragment fragment = this;
    // The label and spinner changes are posted like every other view update and are skipped if the
    // fragment is no longer added.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!fragment.isAdded()) return;
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingProgressView.setVisibility(View.VISIBLE);
        habitDateLabel.setText(String.format(getString(R.string.start_time_hyphen_end_time), DateUtil.formatMonthDay(weekStart), DateUtil.formatMonthDay(weekEnd)));
      }
    });

    // Drop a still running request for a previously selected week.
    if (habitsPromise != null && !habitsPromise.isDone()) {
      habitsPromise.cancel(true);
    }

    // Passes the normalized day, not weekStart.
    habitsPromise = habitService.getHabitsOn(date);
    habitsPromise.then(new Transformer<List<Habit>, Object>() {
      @Override
      public Object transform(List<Habit> habits) {
        // Inactive habits are dropped before they reach the adapter.
        final List<Habit> activeHabits = Lists.filter(new Filter<Habit>() {
          @Override
          public Boolean accept(Habit input) {
            return input.isActive();
          }
        }, habits);

        handler.post(new Runnable() {
          @Override
          public void run() {
            if (!fragment.isAdded()) return;
            // The adapter's list is replaced in place, then notifyDataSetChanged redraws the
            // ListView.
            habitsAdapter.getHabits().clear();
            habitsAdapter.getHabits().addAll(activeHabits);
            habitsAdapter.notifyDataSetChanged();
            loadingProgressView.setVisibility(View.GONE);
          }
        });

        return null;
      }
    }, new Action<Exception>() {
      @Override
      public void perform(Exception input) {
        // On any failure the loading view is hidden and the single shared alert is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!fragment.isAdded()) return;
                    loadingProgressBar.setVisibility(View.GONE);
                    loadingProgressView.setVisibility(View.GONE);
                    if (HabitFragment.this.networkErrorAlert == null) {
                        HabitFragment.this.networkErrorAlert =  new NetworkErrorAlert(getActivity(), null);
                        handler.post(networkErrorAlert);
                    }
                }
            });
      }
    });


    // Runs on the executor because get() blocks until the user info is available.
    executorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          WebUserInfo user = userService.getUserInfo().get();
          JSONObject params = new JSONObject();
          params.put("Source", "Habits");
          params.put("Screen", "ActivityFeed");
          // Both values are in seconds: now 10,000 and last_synced 8,800 give 1,200 s, which is 20
          // minutes after integer division rounds down.
          long lastSync = user.last_synced;
          long now = new Date().getTime() / 1000;
          long minutesSinceLastSync = (now - lastSync) / 60;
          params.put("MinutesSinceLastSync", minutesSinceLastSync);
          Global.INSTANCE.mixPanel.track("ViewScreen", params);
        } catch (InterruptedException ex) {
          Log.error(TAG, "InterruptedException " + ex.getMessage());
        } catch (ExecutionException ex) {
          Log.error(TAG, "ExecutionException " + ex.getMessage());
        } catch (JSONException ex) {
          Log.error(TAG, "JSONException: " + ex.getMessage());
        }
      }
    });
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.habit_options, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      // Jumps back to the current week; next is hidden at once because the current week is the
      // latest.
      case R.id.current_week:
        selectedDate = todayProvider.get();

        nextWeekButton.setVisibility(View.INVISIBLE);

        // Previous visibility needs the join date again, so it is set asynchronously; a failure
        // leaves previous as it was.
        userService.getUserInfo().then(new Transformer<WebUserInfo, Object>() {
          @Override
          public Object transform(final WebUserInfo webUserInfo) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                if (!isAdded()) return;
                Date joinDate = new Date(webUserInfo.profile.joined * 1000L);
                if (DateUtil.isSameWeek(todayProvider.get(), joinDate)) {
                  previousWeekButton.setVisibility(View.INVISIBLE);
                }
                else {
                  previousWeekButton.setVisibility(View.VISIBLE);
                }
              }
            });
            return null;
          }
        }, new Action<Exception>() {
          @Override
          public void perform(Exception input) {
          }
        });

        // Loads at once, without waiting for the user info.
        loadWeek(selectedDate);
        break;
      default:
        // Returning false lets the activity or other fragments handle the item.
        handled = false;
        break;
    }

    return handled;
  }

  @Override
  public void onComplete() {
    // Sync callbacks from SyncStatusListener only post work to the handler; on completion the sync
    // bar is made visible.
    final HabitFragment fragment = this;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!fragment.isAdded()) return;
        syncStatusProgressBar.setVisibility(View.VISIBLE);
      }
    });
  }

  @Override
  public void onProgress(final float complete) {
    final HabitFragment fragment = this;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!fragment.isAdded()) return;
        // A progress report shows the bar again if a result had hidden it; complete is a fraction,
        // e.g. 0.42 sets progress 42.
        if (syncStatusProgressBar.getVisibility() == View.GONE) syncStatusProgressBar.setVisibility(View.VISIBLE);
        syncStatusProgressBar.setProgress((int)(complete * 100));
      }
    });
  }

  @Override
  public void onResult(final SyncResult result) {
    final HabitFragment fragment = this;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!fragment.isAdded()) return;
        // Every code listed here except 0 hides the sync bar, and codes that are not listed change
        // nothing.
        switch(result.resultCode) {
          case SyncResult.SUCCESS:
              // For code 0 a dialog appears only when the persistent processing-alert setting is
              // on, and touching outside it dismisses it.
              if (Global.INSTANCE.persistent.isSyncProcessingDisplayDetails()) {
                  String str = String.format(fragment.getString(R.string.server_not_finished_processing), 0L);
                  AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).create();
                  dialog.setMessage(str);
                  dialog.setCanceledOnTouchOutside(true);
                  dialog.show();
              }
            break;
          case SyncResult.FAILED:
            syncStatusProgressBar.setVisibility(View.GONE);
            break;
          case SyncResult.WATCH_NOT_FOUND:
          case SyncResult.BLUETOOTH_DISABLED:
          case SyncResult.NOT_USERS_REGISTERED_WATCH:
          case SyncResult.UNSUPPORTED_FIRMWARE:
          case SyncResult.SYNC_DATA_FILE_ERROR:
            syncStatusProgressBar.setVisibility(View.GONE);
            break;
          case SyncResult.SERVICE_CONNECTION_FAILED:
          case SyncResult.SERVER_ERROR_RESPONSE:
            syncStatusProgressBar.setVisibility(View.GONE);
            break;
          case SyncResult.UPLOAD_LIMIT_EXCEEDED:
            syncStatusProgressBar.setVisibility(View.GONE);
            break;
        }
      }
    });
  }
}

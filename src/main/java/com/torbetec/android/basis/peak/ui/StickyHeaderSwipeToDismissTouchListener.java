package com.torbetec.android.basis.peak.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torbetec.android.basis.peak.util.AnimatorUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * A {@link View.OnTouchListener} that makes the rows of a {@link StickyListHeadersListView}
 * dismissable by swiping. Each row has a front and a back view; a swiped row shows its back
 * view until the dismissal is committed or undone.
 * <p>
 * The object returned by {@link #createScrollListener()} should be set as the list's
 * {@link android.widget.AbsListView.OnScrollListener} so that swiping is paused while scrolling.
 */
public class StickyHeaderSwipeToDismissTouchListener implements View.OnTouchListener {

  // Cached ViewConfiguration and system-wide constant values
  private int slop;
  private int minFlingVelocity;
  private int maxFlingVelocity;
  private long animationDuration;
  /**
   * Replaced by the real list width on the first touch once it is at least 2; until then, using 1
   * avoids division by zero.
   */
  private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
  // Fixed properties
  StickyListHeadersListView stickyListView;
  private ListView listView;
  DismissCallbacks callbacks;
  // Transient properties
  private boolean swiping;
  private VelocityTracker velocityTracker;
  private float downX;
  private float downY;
  private RowContainer downRow;
  private int downPosition;
  private int swipeOffset;
  private boolean paused;
  private PendingDismissData pendingDismiss;

  /**
   * The callback interface used by {@link StickyHeaderSwipeToDismissTouchListener} to inform its client
   * about a successful dismissal of a list item position.
   */
  public interface DismissCallbacks {
    /**
     * Called when the user has indicated they she would like to dismiss one or more list item
     * positions.
     *
     * @param position The dismissed list item position.
     */
    abstract void onDismiss(int position);
  }

  /**
   * Holds the single row that has been swiped away and now shows its back view until it is
   * committed or undone.
   */
  class PendingDismissData implements Comparable {
    public int position;
    public RowContainer row;

    @Override
    public int compareTo(Object other) {
      // Sort by descending position
      return ((PendingDismissData) other).position - position;
    }

    public PendingDismissData(int position, RowContainer row) {
      this.position = position;
      this.row = row;
    }
  }


  public StickyHeaderSwipeToDismissTouchListener(StickyListHeadersListView listView,
      DismissCallbacks callbacks) {
    ViewConfiguration viewConfiguration = ViewConfiguration.get(listView.getContext());
    slop = viewConfiguration.getScaledTouchSlop();
    // Shifted left by 4, that is times 16, so only fast flicks count as a fling dismissal.
    minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity() << 4;
    maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
    animationDuration = listView.getContext().getResources().getInteger(android.R.integer
        .config_shortAnimTime);
    this.stickyListView = listView;
    // The underlying ListView wrapped by the sticky headers view; all hit tests and positions use
    // it.
    this.listView = stickyListView.getWrappedList();
    this.callbacks = callbacks;
  }

  /**
   * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
   *
   * @param enabled Whether or not to watch for gestures.
   */
  public final void setEnabled(boolean enabled) {
    paused = !enabled;
  }

  /**
   * Returns an {@link android.widget.AbsListView.OnScrollListener} to be added to the {@link
   * android.widget.ListView} using {@link android.widget.ListView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)}.
   * If a scroll listener is already assigned, the caller should still pass scroll changes through
   * to this listener. This will ensure that this {@link StickyHeaderSwipeToDismissTouchListener}
   * is paused during list view scrolling.</p>
   *
   * @see StickyHeaderSwipeToDismissTouchListener
   */
  public final Object createScrollListener() {
    return new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Any scroll state change first commits the pending dismissal, so positions cannot shift
        // under a pending row.
        commitPendingDismiss();
        setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
      }

      @Override
      public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // Do nothing
      }
    };
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    if (viewWidth < 2) {
      viewWidth = listView.getWidth();
    }

    switch (motionEvent.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        if (paused) {
          return false;
        }

        // Find the child view that was touched (perform a hit test)
        Rect rect = new Rect();
        int childCount = listView.getChildCount();
        int[] listViewCoordinates = new int[2];
        listView.getLocationOnScreen(listViewCoordinates);
        // Converts raw screen coordinates into list coordinates, because child hit rectangles are
        // relative to the list.
        int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
        int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
        View child;
        for (int i = 0; i < childCount; i++) {
          child = listView.getChildAt(i);
          child.getHitRect(rect);
          if (rect.contains(x, y)) {

            // Make sure this is a row with a front and back view
            assert child instanceof ViewGroup && ((ViewGroup) child).getChildCount()
                == 2 : "Each child needs to extend from ViewGroup and have two children";

            // Check if this row has a pending dismiss
            boolean dismissPending = pendingDismiss != null && pendingDismiss.position
                == listView.getPositionForView(child) && pendingDismiss.row.showingBack;

            downRow = new RowContainer(((WrapperView) child));
            // If so, make sure the back view is visible
            downRow.showingBack = dismissPending;

            break;
          }
        }

        // downRow stays null if the touch hit no child; without a velocity tracker, the later
        // events do nothing.
        if (downRow != null) {
          downX = motionEvent.getRawX();
          downY = motionEvent.getRawY();
          downPosition = listView.getPositionForView(downRow.wrapperView);
          velocityTracker = VelocityTracker.obtain();
          velocityTracker.addMovement(motionEvent);
        }
        break;
      }

      case MotionEvent.ACTION_CANCEL: {
        if (velocityTracker == null) {
          break;
        }

        if (downRow != null && swiping) {
          // cancel
          downRow.getVisibleView().animate()
              .translationX(0)
              .alpha(1)
              .setDuration(animationDuration)
              .setListener(null);
        }
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downRow = null;
        downPosition = -1;
        swiping = false;
        break;
      }

      case MotionEvent.ACTION_UP: {
        if (velocityTracker == null) {
          break;
        }

        float deltaX = motionEvent.getRawX() - downX;
        velocityTracker.addMovement(motionEvent);
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = velocityTracker.getXVelocity();
        float absVelocityX = Math.abs(velocityX);
        float absVelocityY = Math.abs(velocityTracker.getYVelocity());
        boolean dismiss = false;
        boolean dismissRight = false;
        // A drag past half the width dismisses; otherwise a mostly horizontal fling between the
        // min and max speeds dismisses, but only if it goes the same way as the drag.
        if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
          dismiss = true;
          dismissRight = deltaX > 0;
        } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
            && absVelocityY < absVelocityX && swiping) {
          // dismiss only if flinging in the same direction as dragging
          dismiss = (velocityX < 0) == (deltaX < 0);
          dismissRight = velocityTracker.getXVelocity() > 0;
        }
        if (dismiss && downPosition != ListView.INVALID_POSITION) {
          final RowContainer row = downRow;
          final int position = downPosition;
          // dismiss
          downRow.getVisibleView().animate()
              .translationX(dismissRight ? viewWidth : -viewWidth)
              .alpha(0)
              .setDuration(animationDuration)
              .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  // Commit an earlier pending dismiss of another row, then show the back view
                  // of this row unless it was already the pending one.
                  boolean ignorePosition = pendingDismiss == null || pendingDismiss.position != position;
                  int undoPos = position;
                  // Committing a pending row above this one shifts this row up by one, so the
                  // stored position is reduced by one.
                  if (pendingDismiss != null && pendingDismiss.position < position) {
                    undoPos--;
                  }

                  commitPendingDismiss();

                  if (ignorePosition) {
                    markPendingDismiss(row, undoPos);
                  }
                }
              });
        } else {
          // cancel
          downRow.getVisibleView().animate()
              .translationX(0)
              .alpha(1)
              .setDuration(animationDuration)
              .setListener(null);
        }
        velocityTracker.recycle();
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downRow = null;
        downPosition = -1;
        swiping = false;
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        if (velocityTracker == null || paused) {
          break;
        }

        velocityTracker.addMovement(motionEvent);
        float deltaX = motionEvent.getRawX() - downX;
        float deltaY = motionEvent.getRawY() - downY;

        // A swipe starts once horizontal travel exceeds the slop and vertical travel is under half
        // of it; the list is then stopped from scrolling and its press state is cancelled.
        if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
          swiping = true;
          // Subtracting the slop makes the row start moving from zero instead of jumping by the
          // slop distance.
          swipeOffset = (deltaX > 0 ? slop : -slop);
          listView.requestDisallowInterceptTouchEvent(true);

          // Cancel ListView's touch (un-highlighting the item)
          MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
          cancelEvent.setAction(MotionEvent.ACTION_CANCEL
              | (motionEvent.getActionIndex()
              << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
          listView.onTouchEvent(cancelEvent);
          cancelEvent.recycle();
        }

        if (swiping) {
          downRow.getVisibleView().setTranslationX(deltaX - swipeOffset);
          downRow.getVisibleView()
              .setAlpha(Math.max(0f, Math.min(1f,
                  1f - 2f * Math.abs(deltaX) / viewWidth)));
          return true;
        }
        break;
      }
    }
    return false;
  }

  public class RowContainer {
    final WrapperView wrapperView;
    final View frontView;
    final View backView;

    boolean showingBack;

    public RowContainer(WrapperView wrapperView) {
      this.wrapperView = wrapperView;
      // Assumes the wrapped item view is a ViewGroup whose first child is the front view and
      // second is the back view.
      frontView = ((ViewGroup) wrapperView.getItem()).getChildAt(0);
      backView = ((ViewGroup) wrapperView.getItem()).getChildAt(1);

      showingBack = false;
    }

    final View getVisibleView() {
      return showingBack ? backView : frontView;
    }
  }

  private void markPendingDismiss(RowContainer row, int position) {

    row.showingBack = true;
    row.backView.setVisibility(View.VISIBLE);

    pendingDismiss = new PendingDismissData(position, row);
  }

  /**
   * Dismiss the row whose dismissal is pending, if any.
   * This is called automatically when the scroll state of the list changes.
   */
  final public boolean commitPendingDismiss() {
    boolean hasPending = hasPendingDismiss();

    if (hasPending) {
      final PendingDismissData pending = pendingDismiss;
      // Cleared before the animation starts, so a new dismissal can be marked while this row is
      // still collapsing.
      pendingDismiss = null;

      final Animator listAnimator =
          AnimatorUtil.createHeightAnimator(pending.row.wrapperView.getItem(),
              true);
      listAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // The client gets the position only after the height collapse ends; view state is reset
          // on a later frame so the recycled row looks normal again.
          callbacks.onDismiss(pending.position);

          pending.row.frontView.post(new Runnable() {
            @Override
            public void run() {
              // Clean up for reuse next list view touch.
              pending.row.frontView.setTranslationX(0);
              pending.row.frontView.setAlpha(1);
              pending.row.backView.setVisibility(View.GONE);

              pending.row.backView.setTranslationX(0);
              pending.row.backView.setAlpha(1);
            }
          });
        }
      });

      listAnimator.setDuration(animationDuration);
      listAnimator.start();
    }

    return hasPending;
  }

  public final boolean hasPendingDismiss() {
    // Counts as pending only while the row still shows its back view.
    return pendingDismiss != null && pendingDismiss.row.showingBack;
  }

  /**
   * Restore the row which was scheduled for dismissal, if any.
   *
   * @see #commitPendingDismiss()
   */
  public final boolean undoPendingDismiss() {
    boolean hasPending = hasPendingDismiss();
    if (hasPending) {
      pendingDismiss.row.backView.setVisibility(View.GONE);
      pendingDismiss.row.frontView.animate()
          .translationX(0)
          .alpha(1)
          .setDuration(animationDuration)
          .setListener(null);

      pendingDismiss = null;
    }
    return hasPending;
  }

}

package com.torbetec.android.core.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Basis da implementação do detector de um gesto (gesture).
 */
public abstract class BaseGestureDetector {

    protected boolean inProgress;

    protected MotionEvent prevEvent;
    private MotionEvent currEvent;

    protected float currPressure;
    protected float prevPressure;

    public BaseGestureDetector(Context context) {
    }

    /**
     * Sends each event to the start or in-progress handler depending on inProgress, and always
     * reports it as consumed.
     */
    public final boolean onTouchEvent(MotionEvent event) {

        // Strips the pointer-index bits so the handlers can compare against the plain action
        // constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (!inProgress) {// Handle start events when not in progress
            handleStartEvent(action, event);
        } else { // Handle in progress events when in progress
            handleInProgressEvent(action, event);
        }

        return true;
    }

    protected abstract void handleStartEvent(int action, MotionEvent event);

    protected abstract void handleInProgressEvent(int action, MotionEvent event);

    /**
     * Requires prevEvent to be non-null; subclasses assign it before the first call. Keeps its own
     * copy of the event and recycles the previous copy.
     */
    protected void updateStateByEvent(MotionEvent event) {

        final MotionEvent prev = this.prevEvent;
        // Reset mCurrEvent
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        currEvent = MotionEvent.obtain(event);

        // Delta time
        long deltaTime = event.getEventTime() - prev.getEventTime();

        // Pressure. If the touch panel is unable to detect pressure then pressure is always 1.
        currPressure = event.getPressure(event.getActionIndex()); // Pressure at current event
        prevPressure = prev.getPressure(prev.getActionIndex()); // Pressure at previous event
    }

    /**
     * Recycles both stored events and ends the gesture, so the next event goes to
     * handleStartEvent.
     */
    protected final void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        inProgress = false;
    }

}

package com.torbetec.android.core.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Detectar do gesto (gesture) para movimentar (move) uma view.
 *
 * <pre>
 *  // Registra-se um <code>OnMoveGestureListener</code>:
 *  mMoveDetector = new MoveGestureDetector(this, new OnMoveGestureListener() {
 *
 *      &#064;Override
 *      public boolean onMove(MoveGestureDetector moveDetector) {
 *          PointF d = moveDetector.getFocusDelta();
 *          mImageMatrix.postTranslate(d.x, d.y);
 *          mImageView.invalidate();
 *          return true;
 *      }
 *  });
 *
 * // Implementação do gesto com o registro do objeto detector:
 * &#064;Override
 * public boolean onTouchEvent(MotionEvent ev) {
 *     mMoveDetector.onTouchEvent(ev);
 *
 *     return true;
 * }
 * </pre>
 */
public class MoveGestureDetector extends BaseGestureDetector {

    /**
     * Shared zero delta returned after a pointer-count change; callers must not modify the point
     * they get from getFocusDelta.
     */
    private static final PointF ZERO_POINT = new PointF();

    private final OnMoveGestureListener listener;

    private PointF currFocus;
    private PointF prevFocus;
    private PointF focusDelta = new PointF();

    /**
     * Total dx e dy acumulado entre os focos dos eventos.
     */
    private PointF totalDelta = new PointF();

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected final void handleStartEvent(int action, MotionEvent event) {

        // While not in progress, DOWN stores the baseline event and the first MOVE only arms the
        // gesture; that MOVE is not reported to the listener.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                reset(); // Em caso outro evento MotionEvent.ACTION_UP nao tenha se completado - reset
                prevEvent = MotionEvent.obtain(event); // Armazena o evento anterior
                updateStateByEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                inProgress = true;
                break;
        }
    }

    @Override
    protected final void handleInProgressEvent(int action, MotionEvent event) {

        // CANCEL and UP end the gesture and drop the stored events; other actions, such as a
        // second pointer going down, are ignored here.
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                // The pressure check below reads values set here. Example: previous 0.9 and
                // current 0.6 give a ratio of 0.667, which is not above 0.67, so the move is
                // dropped. A previous pressure of 0 gives infinity or NaN, and NaN never passes.
                updateStateByEvent(event);

                // Only accept the event if our relative pressure is within
                // 67% of the pressure from before. This is to avoid skipping
                // when the user first starts the gesture (i.e. the point
                // where one finger hits and then another does shortly
                // after).
                if (currPressure / prevPressure > 0.67f) {// 2/3
                    // Send click event to to the OnMoveGestureListener
                    if (listener.onMove(this)) {
                        // Reset prevEvent
                        prevEvent.recycle();
                        // The baseline moves only when the listener consumes the move; otherwise
                        // the next delta is measured from the older event and includes this step.
                        prevEvent = MotionEvent.obtain(event); // Armazena o evento anterior
                    }
                }
                break;
        }
    }

    @Override
    protected final void updateStateByEvent(MotionEvent event) {
        // Runs first so the pressures and the stored copy are current; prevEvent must already be
        // non-null.
        super.updateStateByEvent(event);

        final MotionEvent prev = prevEvent;

        currFocus = getFocusCenter(event); // Current focal point
        prevFocus = getFocusCenter(prev); // Previous focal point

        // Check if we have a sudden jump in the pointer positions. This could be due to a
        // new pointer going down, or one going up.
        boolean jump = prev.getPointerCount() != event.getPointerCount();

        // A changed pointer count moves the averaged focus without any finger motion, so the delta
        // is zeroed for that event.
        focusDelta = jump ? ZERO_POINT : new PointF(currFocus.x - prevFocus.x, currFocus.y - prevFocus.y);

        totalDelta.x += focusDelta.x;
        totalDelta.y += focusDelta.y;
    }

    /**
     * Retorna o centro de foco atual com base em todos poniteros monitorados
     *
     * @param event
     *            Evento de toque
     * @return Ponto de foco que é o centro dos pointeiros monitorados a partir do evento de toque.
     */
    private static PointF getFocusCenter(MotionEvent event) {

        // Determine focal point
        float x = 0, y = 0;

        // Averages all pointer positions. Example: pointers at (0,0) and (100,50) give a focus of
        // (50,25).
        final int pCount = event.getPointerCount();

        for (int i = 0; i < pCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        return new PointF(x / pCount, y / pCount);
    }

    /**
     * Return the change in x and y between the current gesture focus and the focus of the previous event.
     * When the pointer count changed between the two events it is (0,0).
     *
     * @return The change in x and y.
     */
    public final PointF getFocusDelta() {
        // Returns the stored instance, not a copy; it is replaced on each update.
        return focusDelta;
    }

    public interface OnMoveGestureListener {
        /**
         * Aplica c behaviour ao detectar um evento de movimento.
         *
         * @param detector
         *            Detector de gestos
         * @return true se o evento foi consumido
         */
        public boolean onMove(MoveGestureDetector detector);
    }

    /**
     * Consumes nothing: returning false keeps prevEvent fixed, so each delta is measured from the
     * DOWN position.
     */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

    }

}

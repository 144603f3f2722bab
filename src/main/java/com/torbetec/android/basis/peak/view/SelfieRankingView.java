/*
 * Transparent surface, drawn above the window, that shows one quadratic curve from the left middle
 * to the right middle, bent by level. Vertical touch moves shift level by the distance moved as a
 * fraction of the view height. Each move redraws the curve and reports an index from 1 to 8 to the
 * SmileyListener, unless the view is locked. When the surface is created, an unlocked view starts
 * at level 1.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torbetec.android.core.Log;

/**
 * SelfieRankingView is the surface that draws the curve for selecting your Smiley.
 */
public class SelfieRankingView extends SurfaceView implements SurfaceHolder.Callback {

    private float density = 0.0f;

    private SurfaceHolder holder;
    private Paint paint;
    private int lastTouchY = -1;
    private boolean locked = false;

    private SmileyListener listener = null;

    /**
     * Vertical position of the curve's control point as a fraction of the height, kept by
     * clampLevel between its fixed lower bound and 1.
     */
    private float level = 0.0f;

    public SelfieRankingView( Context context, AttributeSet attrs ) {
        super(context, attrs);

        // A zero background, a transparent surface format and z-order on top leave only the curve
        // visible over what is behind it.
        setBackgroundColor(0);
        if ( !isInEditMode() ) {
            setZOrderOnTop(true);
        }

        density = this.getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(10 * density);
        paint.setStyle(Paint.Style.STROKE);

        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public final void setSmileyListener( SmileyListener listener ) {
        this.listener = listener;
    }

    public final void setLocked( boolean locked ) {
        this.locked = locked;
    }

    public final void setLevel( int newLevel ) {
        // This equals newLevel / 8; for example, setLevel(4) gives 0.5, and values above 8 are
        // clamped to 1.
        this.level = (float) newLevel * 10.0f / 8.0f / 10.0f;
        clampLevel();
    }

    private void drawRanking() {
        Canvas c = null;
        try {
            if ( holder != null ) {
                c = holder.lockCanvas(null);
                if ( c != null ) {
                    synchronized ( c ) {
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        Path curve = new Path();
                        float x1 = 0, y1 = c.getHeight() / 2;
                        float x3 = getWidth(), y3 = c.getHeight() / 2;
                        curve.moveTo(x1, y1);
                        // The control point sits at level times the height; for height 100, level
                        // 1 puts the curve's midpoint at (50 + 2*100 + 50) / 4 = 75, and level 0
                        // puts it at 25.
                        curve.quadTo(c.getWidth() / 2, getHeight() * level, x3, y3);
                        c.drawPath(curve, paint);
                    }
                }
            }
        } catch ( Exception e ) {
            // canvas or surface null, forget this one and continue
            Log.error("SelfieRankingView", "canvas or surface null, forget this one and continue", e);
        } finally {
            if ( c != null ) {
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder arg0 ) {
        // A locked view keeps the level set through setLevel; otherwise the level goes to 1
        // through clampLevel.
        if ( !locked ) {
            level = Float.MAX_VALUE;
            clampLevel();
        }
        drawRanking();
    }

    @Override
    public void surfaceChanged( SurfaceHolder arg0, int arg1, int arg2, int arg3 ) {
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder arg0 ) {
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                break;
            default:
                // Movement since the previous event, in view heights; ACTION_DOWN only records the
                // start y, so the first move is measured from the touch-down point.
                float delta = (float) ( (int) event.getY() - lastTouchY ) / getHeight();
                // The index comes from the level before this move, scaled to tenths: level 0.5
                // gives oldLevel 5 and index (5 * 8) / 10 = 4.
                int oldLevel = (int) ( level * 10 );
                level += delta;
                if ( !locked ) {
                    drawRanking();
                    int index = (int) ( ( oldLevel * 8 ) / 10.0f );
                    // Results below 1, such as those from the negative lower bound, become 1, and
                    // results above 8 become 8.
                    if ( index <= 0 ) {
                        index = 1;
                    } else if ( index > 8 ) {
                        index = 8;
                    }
                    // setSmileyListener must come before touches on an unlocked view, since the
                    // listener is called here without a null check.
                    listener.onSmileySelected(index);
                }
                clampLevel();
                break;
        }
        lastTouchY = (int) event.getY();
        return true;
    }

    private void clampLevel() {
        if ( level > 1.0f ) {
            level = 1.0f;
        } else if ( level < -0.03817275f ) {
            level = -0.03817275f;
        }
    }

    /**
     * SmileyListener is called with the selected smiley level.
     */
    public interface SmileyListener {
        void onSmileySelected( int level );
    }
}

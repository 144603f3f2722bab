/*
 * Draws a diamond, inset by the border width inside the view bounds, filled with a background
 * color, with an optional bitmap near the top and a stroked outline whose color and length depend
 * on the habit result. onSizeChanged records the view size that onDraw works from. updateDiamond
 * stores the progress and result that onDraw reads on its next pass. For a result,
 * Habit.Result.enumerate calls into an Enumeration whose four methods each trace the same five
 * corner points. In the in-progress case a grey full outline is drawn first, and a yellow one
 * covering progress percent of it is drawn on top.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;

/**
 * HabitDiamond draws a diamond with a background, an optional image and a progress outline.
 */
public class HabitDiamond extends View {
    /**
     * Holds a color resource id rather than a color; onDraw resolves it through the resources on
     * every pass.
     */
    private int backgroundColor;
    private Bitmap bitmap;
    /**
     * Border inset in pixels, truncated from the dimension resource; the outline stroke and its
     * inset use a third of it.
     */
    private int borderWidth;
    /**
     * Laid-out height, set together with width in onSizeChanged.
     */
    private int height;
    /**
     * Percentage of the outline drawn in the in-progress case; each 25 covers one edge.
     */
    private int progress;
    /**
     * Picks which outline is drawn; while it is null, no outline is drawn.
     */
    private Habit.Result result;
    private int width;

    public HabitDiamond(final Context context) {
        this(context, null);
    }

    public HabitDiamond(final Context context, final AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public HabitDiamond(final Context context, final AttributeSet attributes, final int defStyle) {
        super(context, attributes, defStyle);

        // Starts at a random value from 10 to 99, because Math.random() is below 1, so 90 times it
        // truncates to 0..89; it stays there until updateDiamond sets a real value.
        progress = (int) (90 * Math.random()) + 10;
        borderWidth = (int) getResources().getDimension(R.dimen.habit_diamond_border_width);
        backgroundColor = R.color.habit_diamond_background;
    }

    @SuppressWarnings("MagicNumber")
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
    }

    /**
     * Only stores the values and requests no redraw, so they show at the next onDraw.
     */
    public final void updateDiamond(final Bitmap bitmap, final int progress, final Habit.Result result) {
        this.bitmap = null;
        this.progress = progress;
        this.result = result;
    }

    @SuppressWarnings("MethodLength")
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Guards the time before onSizeChanged, when both sizes are still 0.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Width inside the border on both sides; for example, 100 wide with a border of 6 leaves
        // 88.
        int croppedWidth = width - borderWidth * 2;

        //Create the Diamond
        Path orientedSquarePath = new Path();
        // The four vertices sit borderWidth in from the middle of each side, in the order top,
        // right, bottom, left; filling closes the path back to the top.
        orientedSquarePath.moveTo(width / 2F, borderWidth);
        orientedSquarePath.lineTo(width - borderWidth, height / 2F);
        orientedSquarePath.lineTo(width / 2F, height - borderWidth);
        orientedSquarePath.lineTo(borderWidth, height / 2F);

        //Draw the background
        Paint diamondPainter = new Paint();
        diamondPainter.setStyle(Paint.Style.FILL);
        // getColor turns the stored resource id into an ARGB color.
        diamondPainter.setColor(getContext().getResources().getColor(backgroundColor));
        canvas.drawPath(orientedSquarePath, diamondPainter);

        //Draw the bitmap image

        //TODO: crop the image to keep aspect
        if (bitmap != null) {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            // Centres the image horizontally within croppedWidth and places it 2 pixels below the
            // top border; for example, width 100, border 6 and an image 40 wide give x = 6 + (88 -
            // 40) / 2 = 30.
            canvas.drawBitmap(bitmap, borderWidth + (croppedWidth - imageWidth) / 2F, borderWidth + 2, new Paint());
        }

        //Draw result
        if (result != null) {
            // result.enumerate decides which callback runs; the value it returns is ignored.
            result.enumerate(new Habit.Result.Enumeration() {
                @Override
                public Object inProgress() {
                    Paint p = new Paint();
                    p.setColor(getContext().getResources().getColor(R.color.progress_background_grey));
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.MITER);
                    // borderWidth / 3 is integer division, so a border of 7 gives a 2-pixel
                    // stroke.
                    p.setStrokeWidth(borderWidth / 3);

                    Path orientedSquarePath = new Path();
                    // The points are inset by a third of the border and run bottom, left, top,
                    // right and back to bottom, so the last entry repeats the first and the loop
                    // goes clockwise on screen.
                    CanvasPoint[] points = new CanvasPoint[]{
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                            new CanvasPoint(borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, borderWidth / 3),
                            new CanvasPoint(width - borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                    };

                    float fromX = points[0].x;
                    float fromY = points[0].y;
                    orientedSquarePath.moveTo(fromX, fromY);

                    for (int i = 1; i < 5; i++) {
                        float toX = points[i].x;
                        float toY = points[i].y;

                        // With 100 as the cap, every edge gets a fraction of 1, so the whole
                        // outline is traced.
                        double percentToDraw = (Math.min(i * 25, 100) - (i - 1) * 25) / (float) 25;

                        if (percentToDraw > 0) {
                            // Moves from the current point toward the next corner by the fraction;
                            // sign times absolute difference equals (toX - fromX) * percentToDraw,
                            // so a fraction of 1 lands exactly on the corner.
                            fromX = (float) (fromX + ((toX > fromX ? 1 : -1) * Math.abs(fromX - toX) * percentToDraw));
                            fromY = (float) (fromY + ((toY > fromY ? 1 : -1) * Math.abs(fromY - toY) * percentToDraw));
                            orientedSquarePath.lineTo(fromX, fromY);
                        }
                    }

                    //Draw the full outline
                    canvas.drawPath(orientedSquarePath, p);

                    //Draw the progress outline
                    p = new Paint();
                    // The yellow pass uses the same corners but cuts the path at progress percent,
                    // and it is drawn over the grey one.
                    p.setColor(getContext().getResources().getColor(R.color.progress_in_progress_yellow));
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.MITER);
                    p.setStrokeWidth(borderWidth / 3);

                    orientedSquarePath = new Path();
                    points = new CanvasPoint[]{
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                            new CanvasPoint(borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, borderWidth / 3),
                            new CanvasPoint(width - borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                    };

                    // fromX and fromY restart at the bottom corner, because the first loop left
                    // them at the end of the grey path.
                    fromX = points[0].x;
                    fromY = points[0].y;
                    orientedSquarePath.moveTo(fromX, fromY);

                    for (int i = 1; i < 5; i++) {
                        float toX = points[i].x;
                        float toY = points[i].y;

                        // Edge i covers percentages (i-1)*25 to i*25; for example, progress 60
                        // gives fractions 1, 1, 0.4 and -0.6, so two full edges, 40% of the
                        // top-to-right edge and nothing of the last one.
                        double percentToDraw = (Math.min(i * 25, progress) - (i - 1) * 25) / (float) 25;

                        // Fractions of zero or below are skipped. A partial edge happens only when
                        // progress falls short of i*25, so every later edge is skipped too.
                        // Progress 0 leaves only the moveTo, and nothing visible is drawn.
                        if (percentToDraw > 0) {
                            fromX = (float) (fromX + ((toX > fromX ? 1 : -1) * Math.abs(fromX - toX) * percentToDraw));
                            fromY = (float) (fromY + ((toY > fromY ? 1 : -1) * Math.abs(fromY - toY) * percentToDraw));
                            orientedSquarePath.lineTo(fromX, fromY);
                        }
                    }

                    canvas.drawPath(orientedSquarePath, p);

                    return null;
                }

                @Override
                public Object lose() {
                    Paint p = new Paint();
                    // The lose case traces the full outline in red.
                    p.setColor(getContext().getResources().getColor(R.color.progress_failure_red));
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.MITER);
                    p.setStrokeWidth(borderWidth / 3);

                    Path orientedSquarePath = new Path();
                    CanvasPoint[] points = new CanvasPoint[]{
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                            new CanvasPoint(borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, borderWidth / 3),
                            new CanvasPoint(width - borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                    };

                    float fromX = points[0].x;
                    float fromY = points[0].y;
                    orientedSquarePath.moveTo(fromX, fromY);

                    for (int i = 1; i < 5; i++) {
                        float toX = points[i].x;
                        float toY = points[i].y;

                        // This is 1 for each edge here because the cap is 100; only the
                        // in-progress case stops early.
                        double percentToDraw = (Math.min(i * 25, 100) - (i - 1) * 25) / (float) 25;

                        if (percentToDraw > 0) {
                            fromX = (float) (fromX + ((toX > fromX ? 1 : -1) * Math.abs(fromX - toX) * percentToDraw));
                            fromY = (float) (fromY + ((toY > fromY ? 1 : -1) * Math.abs(fromY - toY) * percentToDraw));
                            orientedSquarePath.lineTo(fromX, fromY);
                        }
                    }

                    //Draw the outline
                    canvas.drawPath(orientedSquarePath, p);

                    return null;
                }

                @Override
                public Object win() {
                    Paint p = new Paint();
                    // The win case draws the same full outline in green.
                    p.setColor(getContext().getResources().getColor(R.color.progress_success_green));
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.MITER);
                    p.setStrokeWidth(borderWidth / 3);

                    Path orientedSquarePath = new Path();
                    CanvasPoint[] points = new CanvasPoint[]{
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                            new CanvasPoint(borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, borderWidth / 3),
                            new CanvasPoint(width - borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                    };

                    float fromX = points[0].x;
                    float fromY = points[0].y;
                    orientedSquarePath.moveTo(fromX, fromY);

                    for (int i = 1; i < 5; i++) {
                        float toX = points[i].x;
                        float toY = points[i].y;

                        double percentToDraw = (Math.min(i * 25, 100) - (i - 1) * 25) / (float) 25;

                        if (percentToDraw > 0) {
                            fromX = (float) (fromX + ((toX > fromX ? 1 : -1) * Math.abs(fromX - toX) * percentToDraw));
                            fromY = (float) (fromY + ((toY > fromY ? 1 : -1) * Math.abs(fromY - toY) * percentToDraw));
                            orientedSquarePath.lineTo(fromX, fromY);
                        }
                    }

                    //Draw the outline
                    canvas.drawPath(orientedSquarePath, p);

                    return null;
                }

                @Override
                public Object noData() {
                    Paint p = new Paint();
                    // The noData case uses the same grey as the in-progress background, traced
                    // fully with no yellow on top.
                    p.setColor(getContext().getResources().getColor(R.color.progress_background_grey));
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.MITER);
                    p.setStrokeWidth(borderWidth / 3);

                    Path orientedSquarePath = new Path();
                    CanvasPoint[] points = new CanvasPoint[]{
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                            new CanvasPoint(borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, borderWidth / 3),
                            new CanvasPoint(width - borderWidth / 3, height / 2F),
                            new CanvasPoint(width / 2F, height - borderWidth / 3),
                    };

                    float fromX = points[0].x;
                    float fromY = points[0].y;
                    orientedSquarePath.moveTo(fromX, fromY);

                    for (int i = 1; i < 5; i++) {
                        float toX = points[i].x;
                        float toY = points[i].y;

                        double percentToDraw = (Math.min(i * 25, 100) - (i - 1) * 25) / (float) 25;

                        if (percentToDraw > 0) {
                            fromX = (float) (fromX + ((toX > fromX ? 1 : -1) * Math.abs(fromX - toX) * percentToDraw));
                            fromY = (float) (fromY + ((toY > fromY ? 1 : -1) * Math.abs(fromY - toY) * percentToDraw));
                            orientedSquarePath.lineTo(fromX, fromY);
                        }
                    }

                    //Draw the outline
                    canvas.drawPath(orientedSquarePath, p);

                    return null;
                }
            });
        }
    }

    /**
     * Plain mutable pair of float coordinates that lists the outline's corners; as an inner class
     * it is bound to the enclosing view.
     */
    private class CanvasPoint {
        public float x;
        public float y;

        public CanvasPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}

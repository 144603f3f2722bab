/*
 * Draws a solid colored overlay with a transparent rectangular hole, read from layout attributes
 * and adjustable at runtime. The mask is rendered into an offscreen bitmap sized to the padded
 * content area. It is rebuilt whenever the size or a rectangle edge changes, and onDraw only draws
 * that bitmap at the padding offset. Paints are created in initAttributes, which every constructor
 * calls, and there is no color setter, so the fill color stays as constructed.
 */
package com.torbetec.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.torbetec.android.core.R;

/**
 * View que cobre sua area com uma mascara colorida, deixando um retangulo transparente.
 */
public class MaskCustomSquareView extends View {

    private Paint fillPaint;
    private Paint clearPaint;
    private Paint bitmapPaint;
    private float squareLeft = 0;
    private float squareRight = 0;
    private float squareTop = 0;
    private float squareBottom = 0;
    /**
     * These defaults apply when a layout omits an attribute; with all edges at 0 the hole is empty
     * and the color covers the whole area.
     */
    private int squareMaskColor = Color.BLACK;

    private Bitmap maskBitmap;

    public MaskCustomSquareView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public MaskCustomSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public MaskCustomSquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaskCustomSquareView, defStyle, 0);

        squareLeft = a.getDimension(R.styleable.MaskCustomSquareView_squareLeft, squareLeft);
        squareRight = a.getDimension(R.styleable.MaskCustomSquareView_squareRight, squareRight);
        squareTop = a.getDimension(R.styleable.MaskCustomSquareView_squareTop, squareTop);
        squareBottom = a.getDimension(R.styleable.MaskCustomSquareView_squareBottom, squareBottom);
        squareMaskColor = a.getColor(R.styleable.MaskCustomSquareView_squareMaskColor, squareMaskColor);

        a.recycle();

        // Set up the paints
        bitmapPaint = new Paint();
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR writes alpha-zero pixels whatever the color, so drawing with it into the offscreen
        // ARGB_8888 bitmap punches the hole.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(squareMaskColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Generate mask after size changed
        rebuildMask();
    }

    /**
     * Rebuilds the whole bitmap. Width and height after padding must be positive, because
     * Bitmap.createBitmap rejects zero or negative sizes, so no mask is built until the view is
     * measured; onSizeChanged builds it then.
     */
    private void rebuildMask() {
        // The old bitmap is recycled to free its pixels, and every path below then reassigns or
        // nulls maskBitmap, so a recycled bitmap is never drawn.
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }

        // The size excludes padding: a width of 300 with 10 px padding on each side gives a mask
        // 280 px wide.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            maskBitmap = null;
            return;
        }
        maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);
        canvas.drawRect(0, 0, w, h, fillPaint);
        // The edges are in mask-bitmap coordinates, measured from the top-left padding corner;
        // e.g. left 20, top 40, right 120 and bottom 90 cut a 100x50 hole.
        canvas.drawRect(squareLeft, squareTop, squareRight, squareBottom, clearPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the mask.
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, getPaddingLeft(), getPaddingTop(), bitmapPaint);
        }
    }

    /**
     * Each setter rebuilds the whole bitmap before invalidating, so setting all four edges creates
     * four bitmaps in a row.
     */
    public final void setSquareLeft(float squareLeft) {
        this.squareLeft = squareLeft;
        rebuildMask();
        invalidate();
    }

    public final void setSquareRight(float squareRight) {
        this.squareRight = squareRight;
        rebuildMask();
        invalidate();
    }

    public final void setSquareTop(float squareTop) {
        this.squareTop = squareTop;
        rebuildMask();
        invalidate();
    }

    public final void setSquareBottom(float squareBottom) {
        this.squareBottom = squareBottom;
        rebuildMask();
        invalidate();
    }

}

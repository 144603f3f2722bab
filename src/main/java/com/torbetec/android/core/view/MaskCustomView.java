/*
 * Covers the padded content area with a solid color and punches a transparent circle through it,
 * with the radius and centre offsets taken from layout attributes. onSizeChanged renders the fill
 * and the circle into an offscreen ARGB_8888 bitmap once per size change, and onDraw just draws
 * that bitmap at the padding offset. There are no setters, so the geometry and color stay as
 * constructed.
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
import com.torbetec.android.core.util.ViewUtil;

/**
 * View que cobre sua area com uma mascara colorida, deixando um circulo transparente.
 */
public class MaskCustomView extends View {

    private Paint fillPaint;
    private Paint clearPaint;
    private Paint bitmapPaint;
    private int maskColor = Color.BLACK;

    private Bitmap maskBitmap;

    /**
     * Field initializers run after super(context) returns, so getContext() is already set here;
     * the radius defaults to 100 dp, e.g. 300 px at density 3.
     */
    private float circleRadius = ViewUtil.dpToPx(getContext(), 100);
    private float circleOffsetVertical = ViewUtil.dpToPx(getContext(), 0);
    private float circleOffsetHorizontal = ViewUtil.dpToPx(getContext(), 0);

    public MaskCustomView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public MaskCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public MaskCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    /**
     * Inicializa atributos
     *
     * @param attrs
     *            Atributos
     * @param defStyle
     *            Estilo
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaskCustomView, defStyle, 0);

        circleRadius = a.getDimension(R.styleable.MaskCustomView_circleRadius, circleRadius);
        circleOffsetVertical = a.getDimension(R.styleable.MaskCustomView_circleOffsetVertical, circleOffsetVertical);
        circleOffsetHorizontal = a.getDimension(R.styleable.MaskCustomView_circleOffsetHorizontal, circleOffsetHorizontal);
        maskColor = a.getColor(R.styleable.MaskCustomView_maskColor, maskColor);

        a.recycle();

        // Set up the paints
        bitmapPaint = new Paint();
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(maskColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Generate mask after size changed

        if (maskBitmap != null) {
            // The previous mask's pixels are freed before a bitmap is created for the new size.
            maskBitmap.recycle();
        }

        // The content size excludes padding on both sides.
        int w2 = getWidth() - getPaddingLeft() - getPaddingRight();
        int h2 = getHeight() - getPaddingTop() - getPaddingBottom();
        maskBitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);
        canvas.drawRect(0, 0, w2, h2, fillPaint);
        // The circle is centred in the padded area and shifted by the offsets; e.g. a 400x600 area
        // with zero offsets and radius 150 clears a circle at (200, 300). w2 / 2 is integer
        // division, so with an odd width the centre is half a pixel left of true centre.
        canvas.drawCircle(w2 / 2 + circleOffsetHorizontal, h2 / 2 + circleOffsetVertical, circleRadius, clearPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // maskBitmap stays null until the first size change.
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, getPaddingLeft(), getPaddingTop(), bitmapPaint);
        }
    }

}

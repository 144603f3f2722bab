/*
 * Holds one bitmap's drawing state and its gesture detectors: the matrix used when drawing, a
 * reusable inverse for hit-testing, and bounds in bitmap coordinates. The move and scale listeners
 * post translations and scales onto imageMatrix and invalidate the owning view, so the next draw
 * shows the change.
 */
package com.torbetec.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.torbetec.android.core.gestures.MoveGestureDetector;

/**
 * Classe para uma camada de imagem. Guarda estado para a lista de layers.
 */
class Layer {
    Bitmap bitmap;
    RectF bounds;
    /** A matrix a ser usada junto com o view canvas drawBitmap */
    Matrix imageMatrix = new Matrix();
    /** Ultima matrix invertida. Evica realocacao de objetos */
    Matrix inverseMatrix = new Matrix();

    View view;

    ScaleGestureDetector scaleDetector;
    MoveGestureDetector moveDetector;

    private MoveGestureDetector.SimpleOnMoveGestureListener moveListener = new MoveGestureDetector.SimpleOnMoveGestureListener() {

        @Override
        public boolean onMove(MoveGestureDetector moveDetector) {
            PointF d = moveDetector.getFocusDelta();
            // postTranslate applies the delta after the existing transform, so the image moves in
            // view coordinates and the delta is not scaled by the current zoom.
            imageMatrix.postTranslate(d.x, d.y);
            view.invalidate();
            return true;
        }
    };

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Scaling around the gesture focus keeps the point under the fingers fixed while
            // zooming.
            imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            view.invalidate();
            return true;
        }
    };

    public Layer(Context ctx, View view, Bitmap bitmap) {

        this.view = view;
        this.bitmap = bitmap;
        // Bounds are the bitmap's pixel size, e.g. a 640x480 bitmap gives (0, 0, 640, 480), and
        // they are tested against touch points mapped back through the inverse matrix.
        this.bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        scaleDetector = new ScaleGestureDetector(ctx, scaleListener);
        moveDetector = new MoveGestureDetector(ctx, moveListener);
    }

}

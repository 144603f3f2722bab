package com.torbetec.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * View usada como porta de visualização de uma imagem.
 *
 * Pode ser movida e escalada.
 *
 */
public class ScalableMovableViewPort extends View {

    /** Lista de layers */
    private List<Layer> layers = new LinkedList<Layer>();

    /** Layer ativa: A ultima a ser atingida pelo click */
    private Layer activeLayer;

    /**
     * Construtor
     *
     * @param ctx
     *            Contexto
     * @param bitmap
     *            Bitmap da view port
     */
    public ScalableMovableViewPort(Context ctx, Bitmap bitmap) {
        super(ctx);

        // Inclui a bitmap no view port
        layers.add(new Layer(ctx, this, bitmap));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw all bitmap by layer in the list canvas
        for (Layer layer : layers) {
            canvas.drawBitmap(layer.bitmap, layer.imageMatrix, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only DOWN picks the active layer; the later events of the gesture go to that layer's
        // detectors.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // reset
            activeLayer = null;
            // a partir da última camada do list
            for (int i = layers.size() - 1; i >= 0; i--) {
                Layer l = layers.get(i);
                // Inverte layer
                l.imageMatrix.invert(l.inverseMatrix);
                // Maps the touch into bitmap coordinates. Example: with only a scale of 2, a touch
                // at (100,60) maps to (50,30). If the matrix cannot be inverted, invert leaves
                // inverseMatrix unchanged.
                float vec[] = { e.getX(), e.getY() };
                // Mapear vetor para certa matriz
                l.inverseMatrix.mapPoints(vec);
                // Atingiu camada deteta se layer bitmap eh nao transparente
                boolean hit = l.bounds.contains(vec[0], vec[1]) && Color.alpha(l.bitmap.getPixel((int) vec[0], (int) vec[1])) != 0;
                // The bounds test short-circuits before getPixel, which throws for coordinates
                // outside the bitmap.
                if (hit) {
                    // mantem camada ativa
                    activeLayer = l;
                    // Move a camada para o final da lista, para ser desenhada por cima das demais
                    layers.remove(l);
                    layers.add(l);
                    // refresh view
                    invalidate();
                    break;
                }
            }
        }

        // Nenhuma camada ativa. Retornar invalido
        if (activeLayer == null) {
            // Returning false on DOWN means the view receives no further events for that gesture.
            return false;
        }

        // Repassa o evento aos detectores da camada ativa
        final Layer l = activeLayer;

        // Both detectors get every event, so a pinch can scale and move the layer at the same
        // time.
        l.scaleDetector.onTouchEvent(e);
        l.moveDetector.onTouchEvent(e);

        return true;
    }

    /**
     * Escala todas as layers.
     *
     * @param scale
     *            Escala
     */
    public final void scaleLayers(float scale) {
        for (Layer l : layers) {
            // Scales about the view origin (0,0), not about the layer's center.
            l.imageMatrix.postScale(scale, scale);
            // redraw view
            l.view.invalidate();
        }
    }

}

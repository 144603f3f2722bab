/*
 * Surface view that shows a camera preview and sizes itself to the aspect ratio of a preview size
 * picked from a supplied list by CameraUtils.getOptimalPreviewSize. onMeasure and startPreview
 * both pick that size and share it through previewSize. When the surface changes, surfaceChanged
 * stops the running preview and calls startPreview, which writes the size into the camera
 * parameters, attaches the holder and starts the preview. setPreviewSizes has to be called before
 * the preview starts, or previewSize is still null at that point.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torbetec.android.basis.peak.util.CameraUtils;
import com.torbetec.android.core.Log;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface.
 */
public class CustomCameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Size previewSize = null;
    private List<Size> previewSizes;
    private Camera camera;

    public CustomCameraPreviewView(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
        // The push-buffer type is what camera preview needs on older platform versions; newer
        // versions set it themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public final void setPreviewSizes(List<Size> sizes) {
        this.previewSizes = sizes;
    }

    public final void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        if (holder.getSurface() == null) {
            return;
        }

        try {
            // The parameters are changed only after the preview is stopped; any error from
            // stopping is dropped, and the restart is still tried.
            camera.stopPreview();
        } catch (Exception e) {
            //Ignore failures to stop the preview.
        }

        try {
            startPreview();
        } catch (Exception e) {
            // Any runtime error from startPreview ends up here and is only logged.
            Log.error("CustomCameraPreviewView", "Error starting camera preview: " + e.getMessage(), e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Start the camera preview
     */
    public final void startPreview() {
        try {
            // requestLayout only schedules a new measure pass, so the measured size read below
            // still comes from the last pass.
            requestLayout();
            invalidate();
            Parameters parameters = camera.getParameters();
            if (previewSizes != null) {
                int width = this.getMeasuredWidth();
                int height = this.getMeasuredHeight();
                previewSize = CameraUtils.getOptimalPreviewSize(previewSizes, width, height);
            }

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Measure needed width and height based on preview size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // With no preview sizes set, the resolved size is used as is.
        if (previewSizes != null) {
            previewSize = CameraUtils.getOptimalPreviewSize(previewSizes, width, height);

            // The preview's width is matched to the view's height. Example: a 1920x1080 preview in
            // a 720x1000 spec gives lowerWidth = 1080*1000/1920 = 562, which is under 720, so the
            // view becomes 720 wide and 1920*720/1080 = 1280 high.
            int lowerWidth = (previewSize.height * height) / previewSize.width;
            int lowerHeight = (previewSize.width * width) / previewSize.height;
            if (lowerWidth < width) {
                setMeasuredDimension(width, lowerHeight);
            } else {
                setMeasuredDimension(lowerWidth, height);
            }
        } else {
            setMeasuredDimension(width, height);
        }
    }
}

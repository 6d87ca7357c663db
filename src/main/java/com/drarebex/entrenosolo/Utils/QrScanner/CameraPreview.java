/*
 * Drives a Camera that it receives but never opens or releases. Each surfaceChanged stops the
 * preview, points it at the surface in portrait, and restarts it with the given preview and
 * autofocus callbacks. surfaceCreated and surfaceDestroyed do nothing, so stopping the preview and
 * releasing the camera are left to the owner.
 */
package com.drarebex.entrenosolo.Utils.QrScanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview on its surface, hands every frame to the preview callback and starts
 * the autofocus loop, which the autofocus callback keeps going.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * May be null, in which case surface changes are ignored.
     */
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        // Registers this view for its own surface's lifecycle callbacks.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * (Re)starts the preview on the surface in portrait, as ReadQrScanner locks the screen.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        try {
            // The preview is stopped before its display and rotation are changed. A later size
            // change runs the same steps again.
            camera.stopPreview();
            // Turns the preview by 90 degrees.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.e("CameraPreview", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

/*
 * Owns at most one android.hardware.Camera: start opens it, stop releases it, and a null camera
 * means closed. start picks the first camera with the wanted facing and sets focus, rotation,
 * flash and preview. The SurfaceHolder callbacks start or stop the preview as the surface comes
 * and goes. Without continuous-picture focus, CameraThreadPool's timer calls autoFocus every 3
 * seconds until stop cancels it. takePicture sets taking until the JPEG arrives, which blocks
 * focus calls and further shots.
 */
package com.baidu.camera.ui.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * The device camera (android.hardware.Camera) behind CameraView: preview, torch, front/back and a JPEG shot.
 * Without the permission it asks through the PermissionCallback; with no camera device it opens nothing
 * and takePicture delivers nothing.
 */
public class CameraControl implements SurfaceHolder.Callback {
    interface OnJpeg {
        void onJpeg(byte[] data, int rotation);
    }

    private final Context context;
    private final SurfaceHolder holder;
    private PermissionCallback permissionCallback;
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int sensorOrientation;
    private int displayOrientation;
    private int flashMode;
    private boolean taking;

    CameraControl(Context context, SurfaceHolder holder) {
        this.context = context;
        this.holder = holder;
        holder.addCallback(this);
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    /** 0: off, 1: torch. */
    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
        // The mode is kept while no camera is open, and start applies it when it opens one.
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            String mode = flashMode == 1 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> modes = p.getSupportedFlashModes();
            // A mode the device does not list is not set, and a parameter error from the driver is
            // ignored, so the torch can stay as it was.
            if (modes != null && modes.contains(mode)) {
                p.setFlashMode(mode);
                camera.setParameters(p);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Both resume and refreshPermission just call start, which does nothing while a camera is
     * open.
     */
    public void resume() {
        start();
    }

    public void refreshPermission() {
        start();
    }

    /** Switches between the back and the front camera; returns the facing now used. */
    public int changeCameraLocation() {
        // The facing changes even when no camera has it; start then opens nothing and camera stays
        // null.
        stop();
        setFacing(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        start();
        return facing;
    }

    void setFacing(int facing) {
        this.facing = facing;
    }

    void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
        // With a camera open the preview turns at once; otherwise the degrees wait for start.
        if (camera != null) camera.setDisplayOrientation(previewRotation());
    }

    void start() {
        if (camera != null) return;
        // Without the permission nothing opens; the callback asks for it, and refreshPermission
        // tries again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (permissionCallback != null) permissionCallback.onRequestPermission();
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int index = -1;
        // The loop stops at the first match, so info still holds that camera's data when its
        // orientation is read below.
        for (int i = 0; i < Camera.getNumberOfCameras() && index < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) index = i;
        }
        if (index < 0) return;
        try {
            camera = Camera.open(index);
            sensorOrientation = info.orientation;
            Camera.Parameters p = camera.getParameters();
            List<String> focusModes = p.getSupportedFocusModes();
            boolean continuous = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (continuous) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
            }
            camera.setDisplayOrientation(previewRotation());
            // When the surface is not ready yet, surfaceCreated sets the display and starts the
            // preview later.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
            setFlashMode(flashMode);
            // The first focus call runs at once, then one every 3000 ms.
            if (!continuous) CameraThreadPool.startAutoFocusTimer(this::autoFocus, 3000);
        } catch (Exception e) {
            // Any failure while opening releases the camera and leaves it null, so a later start
            // tries again.
            stop();
        }
    }

    private void autoFocus() {
        // The timer calls this on its own thread; the local copy keeps one reference for both the
        // check and the call.
        Camera c = camera;
        if (c == null || taking) return;
        try {
            c.autoFocus((success, cam) -> {
            });
        } catch (RuntimeException ignored) {
        }
    }

    void stop() {
        // The timer is cancelled first, so no further focus runs are scheduled for the camera
        // being released.
        CameraThreadPool.cancelAutoFocusTimer();
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
        // Cleared so that a shot cut off by stop does not block the next one.
        taking = false;
    }

    /** Gives the JPEG and the clockwise rotation that turns it upright. */
    void takePicture(OnJpeg onJpeg) {
        if (camera == null || taking) return;
        taking = true;
        try {
            // Only the JPEG callback is given.
            camera.takePicture(null, null, (data, cam) -> {
                taking = false;
                try {
                    // The preview stops for a shot, so it is restarted before the JPEG is handed
                    // on.
                    cam.startPreview();
                } catch (RuntimeException ignored) {
                }
                // The rotation is computed when the JPEG arrives, from the display orientation set
                // at that moment.
                if (data != null) onJpeg.onJpeg(data, pictureRotation());
            });
        } catch (RuntimeException e) {
            taking = false;
        }
    }

    /**
     * Example: a back camera with sensor 90 gives 90 at display 0 and 0 at display 90. A front
     * camera with sensor 270 gives 270 at display 0.
     */
    private int pictureRotation() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (sensorOrientation + displayOrientation) % 360
                : (sensorOrientation - displayOrientation + 360) % 360;
    }

    private int previewRotation() {
        // The front preview is mirrored, so it turns the other way: a picture rotation of 270
        // gives 90 for the preview.
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - pictureRotation()) % 360 : pictureRotation();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            stop();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Only the preview stops; the camera stays open until stop.
        if (camera != null) camera.stopPreview();
    }
}

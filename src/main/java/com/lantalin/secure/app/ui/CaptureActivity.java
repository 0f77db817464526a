/*
 * Camera use follows the activity lifecycle: onResume opens the camera and starts the preview,
 * surfaceCreated starts it again once the surface exists, and onPause stops and releases it.
 * Frames arrive in onPreviewFrame. When a frame decodes, its text goes to API.bindQrcode along
 * with the user's token and phone number and the bind listener from InputQrcodeActivity.
 */
package com.lantalin.secure.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.utils.PermissionUtils;

import java.io.IOException;

/**
 * Scans a partner's QR code with the camera preview and binds the account it holds. The typed
 * code form of InputQrcodeActivity sits below the preview, for a code that can't be scanned.
 */
public class CaptureActivity extends InputQrcodeActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView previewView;
    private Camera camera;

    /**
     * Opens the scanner, or first asks for the camera (request code 100, which the caller handles).
     */
    public static void launch(Activity activity) {
        if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.CAMERA)) {
            activity.startActivity(new Intent(activity, CaptureActivity.class));
        } else {
            PermissionUtils.requestPermissions(activity, Manifest.permission.CAMERA, "未获得授权使用摄像头,请设置");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scan_qrcode);
        // The lookup relies on super.onCreate having set the content view, which the override
        // below turns into activity_capture.
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Whatever layout is passed, activity_capture is used, so it must hold the preview as well
        // as the views of the typed-code form.
        super.setContentView(R.layout.activity_capture);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview callbacks are delivered on the looper of the thread that opened the camera, here
        // the main thread, so decoding runs there.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // The surface may not exist yet on the first resume; surfaceCreated starts the preview
        // again when it does.
        startPreview(previewView.getHolder());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is removed before stopping and releasing, so no frame reaches a released
        // camera. Setting camera to null makes a later surfaceCreated do nothing.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Each preview frame (NV21, whose first plane is the luminance) is searched for a QR code,
     * except while a code is being bound.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame, from 0,0 at full preview size, and the image is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            bindQrcode(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (ReaderException e) {
            // No QR code in this frame; the next one is tried.
        } finally {
            // reset runs after every frame, decoded or not, so no state from one decode carries
            // into the next.
            reader.reset();
        }
    }

    private void bindQrcode(String featureCode) {
        API.bindQrcode(this, user.getToken(), user.getPhoneNum(), featureCode, bindListener());
    }
}

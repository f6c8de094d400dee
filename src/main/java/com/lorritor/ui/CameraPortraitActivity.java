/*
 * Builds a full-screen preview with a shutter label along the bottom, opens the back camera in
 * onCreate, and starts the preview once the surface exists. Tapping the label takes a picture and
 * returns its JPEG bytes with RESULT_OK. When there is no back camera, or the preview cannot
 * start, the screen closes with RESULT_CANCELED instead. The camera is released in onDestroy.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorritor.util.Utils;

/**
 * Takes the manual photo of one card side ("isFront") and returns its JPEG bytes as "bytes".
 */
public class CameraPortraitActivity extends Activity implements SurfaceHolder.Callback {
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        TextView shutter = new TextView(this);
        // The extra only picks the label text: the default true asks for the portrait side, false
        // for the national emblem side.
        shutter.setText(getIntent().getBooleanExtra("isFront", true) ? "拍摄人像面" : "拍摄国徽面");
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        root.addView(shutter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        setContentView(root);
        // false asks for the back-facing camera; the CameraInfo it fills is not kept.
        camera = Utils.openCamera(false, new Camera.CameraInfo());
        // Without a back camera the screen closes at once with RESULT_CANCELED.
        if (camera == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    void takePicture() {
        // Only the JPEG callback is given, so the bytes handed back are the compressed picture.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                setResult(RESULT_OK, new Intent().putExtra("bytes", data));
                finish();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can only be attached once the surface exists, which is why it starts
            // here and not in onCreate; any failure closes the screen with RESULT_CANCELED.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the camera for other screens; setting the field to null marks it as
        // released.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }
}

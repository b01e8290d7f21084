package com.alnerio.digitiltreader.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alnerio.digitiltreader.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and decodes its frames as QR codes. The first decoded text goes back
 * to the caller as the SCAN_RESULT extra with RESULT_OK; Back gives RESULT_CANCELED.
 */
public class ScannerActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    protected Camera camera;
    protected Camera.Size previewSize;
    protected SurfaceView preview;
    protected QRCodeReader reader = new QRCodeReader();

    @Override
    protected int getLayoutID() {
        return R.layout.scanner;
    }

    @Override
    protected int getMenuLayoutID() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = (SurfaceView) findViewById(R.id.cameraPreview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is shared with other apps, so it is given back whenever this screen leaves.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            camera.setPreviewCallback(null);
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", text);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // No readable code in this frame; the next one is tried.
        }
    }
}

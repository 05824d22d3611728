package com.baidu.imesceneinput.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Base of the scan screen. The subclass builds the content and hands back its barcode view; the
 * library's CaptureManager then reads the scan options from the intent, runs the camera with the
 * activity's life cycle and, on a scan, finishes with RESULT_OK and the scanned text in the
 * result intent that IntentIntegrator.parseActivityResult reads.
 */
public abstract class SICaptureActivity extends Activity {
    private CaptureManager mCaptureManager;
    private DecoratedBarcodeView mBarcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBarcodeScannerView = initializeContent();
        mCaptureManager = new CaptureManager(this, mBarcodeScannerView);
        mCaptureManager.initializeFromIntent(getIntent(), savedInstanceState);
        mCaptureManager.decode();
    }

    /**
     * Sets the content view and returns the barcode view in it.
     */
    protected abstract DecoratedBarcodeView initializeContent();

    @Override
    protected void onResume() {
        super.onResume();
        mCaptureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCaptureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        mCaptureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}

/*
 * Provides an abstract scan screen built on the barcode library's CaptureManager, with the
 * subclass supplying the layout through initializeContent. The view must exist before the manager
 * is built, because the manager is tied to it. After that, every life-cycle, save-state,
 * permission and key callback is forwarded, so the camera runs and stops with the activity.
 * returnResult is overridden so a decoded code goes to onScanned, where it is checked before the
 * screen finishes.
 */
package com.baidu.imesceneinput.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.imesceneinput.customerview.ToastHelper;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.QrCodeParser;
import com.baidu.imesceneinput.net.NetCallBackBase;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.utils.BDLog;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Map;

/**
 * Base of the scan screen. The subclass builds the content and hands back its barcode view; the
 * library's CaptureManager then reads the scan options from the intent and runs the camera with
 * the activity's life cycle. A scanned code that QrCodeParser rejects shows its message and the
 * scan goes on; any other starts the connection (CONNECT_TYPE_SCAN) and finishes with RESULT_OK,
 * the scanned text and the int extra "pid" (the code's "frompid", left out when it is "-1").
 */
public abstract class SICaptureActivity extends Activity {
    private static final String TAG = "SICaptureActivity";
    private CaptureManager mCaptureManager;
    private DecoratedBarcodeView mBarcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the manager is built, since the manager needs the barcode view; the
        // subclass has set the content view by the time it returns.
        mBarcodeScannerView = initializeContent();
        mCaptureManager = new CaptureManager(this, mBarcodeScannerView) {
            @Override
            protected void returnResult(BarcodeResult rawResult) {
                onScanned(rawResult);
            }
        };
        // The manager reads the scan options from the launching intent and any saved state. decode
        // then arms a single scan, so scanning again needs another decode call.
        mCaptureManager.initializeFromIntent(getIntent(), savedInstanceState);
        mCaptureManager.decode();
    }

    private void onScanned(BarcodeResult rawResult) {
        String text = rawResult.getText();
        BDLog.i(TAG, "scanned %s", text);
        Map<String, String> code;
        try {
            code = QrCodeParser.parseQrCode(text);
        } catch (QrCodeParser.QrCodeParserException e) {
            ToastHelper.showToast(getApplicationContext(), e.getErrorString(), Toast.LENGTH_SHORT);
            // The camera view resumes and a new decode is armed, so the user can scan again
            // without leaving the screen.
            mBarcodeScannerView.resume();
            mCaptureManager.decode();
            return;
        }
        // The connection starts before the screen finishes, with a plain NetCallBackBase whose
        // outcome this activity does not wait for.
        SINetWorkHelper.INSTANCE.startService(text, new NetCallBackBase(), CommonDefine.CONNECT_TYPE_SCAN);
        // Passing null puts no barcode image path in the result.
        Intent data = CaptureManager.resultIntent(rawResult, null);
        int pid = Integer.parseInt(code.get("frompid"));
        // A frompid of "0" parses to 0 and is still put as pid; only negative values such as -1
        // are left out.
        if (pid >= 0) {
            data.putExtra("pid", pid);
        }
        setResult(RESULT_OK, data);
        finish();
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
        // The answer goes only to the manager, which opens the camera once permission is granted;
        // the Activity's own handler is not called.
        mCaptureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets each key first, and only keys it does not consume reach the
        // activity's default handling, such as back.
        return mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}

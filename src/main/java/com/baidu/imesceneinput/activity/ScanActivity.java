/*
 * Runs a barcode scanning screen with a square scan frame, a help dialog and a live no-network
 * warning. initializeContent builds the layout and sizes the camera frame. onCreate then wires the
 * buttons and the custom viewfinder, and its view lookups need that layout to exist already. Two
 * watchers registered with the shared NetStatus singleton keep the viewfinder and the warning in
 * step with connectivity, and onDestroy unregisters both.
 */
package com.baidu.imesceneinput.activity;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.ReportHelper;
import com.baidu.imesceneinput.dialog.ScanHelpDialog;
import com.baidu.imesceneinput.utils.LocalDisplay;
import com.baidu.imesceneinput.utils.NetStatus;
import com.baidu.imesceneinput.view.MyViewfinderView;
import com.baidu.imesceneinput.zxing.SICaptureActivity;
import com.baidu.mobstat.StatService;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;

public class ScanActivity extends SICaptureActivity {
    private DecoratedBarcodeView mBarcodeView;
    private MyViewfinderView finderView;
    private NetStatus.OnNetStatusWatcher mFinderWatcher;
    private NetStatus.OnNetStatusWatcher mWarningWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalDisplay.init(this);
        mBarcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        Button helpButton = (Button) findViewById(R.id.scanactivity_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportHelper.reportScanHelpClick();
                ScanHelpDialog dialog = new ScanHelpDialog(ScanActivity.this);
                dialog.setContentView(R.layout.dialog_scan_help);
                dialog.show();
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                // The dialog window is resized to the full display size after show(), so the help
                // covers the whole screen.
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = size.x;
                lp.height = size.y;
                dialog.getWindow().setAttributes(lp);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mBarcodeView.resume();
                    }
                });

                // Scanning stays paused while help is open. The dismiss listener above resumes it,
                // so closing the dialog by any path restarts scanning.
                mBarcodeView.pause();
            }
        });

        findViewById(R.id.btn_scan_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finderView = (MyViewfinderView) findViewById(R.id.scanactivity_viewfinder_view);
        // The viewfinder gets the current state here, and the watcher below updates it when
        // connectivity changes.
        finderView.setNetState(NetStatus.checkIsConnected(this));
        mFinderWatcher = new NetStatus.OnNetStatusWatcher() {
            @Override
            public void onConnectedChanged(boolean isConnected) {
                // The watcher ignores its argument and rereads connectivity through the
                // application context.
                finderView.setNetState(NetStatus.checkIsConnected(SceneInputApp.getApplicationCtx()));
            }
        };
        NetStatus.INSTANCE.addNetStatusWatcher(mFinderWatcher);
    }

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_scan);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The frame is a square four-sevenths of the screen width with integer division: a
        // 1080-pixel-wide display gives 1080 * 4 / 7 = 617.
        int width = size.x * 4 / 7;

        // The library's own viewfinder and status text are hidden, so only MyViewfinderView draws
        // over the preview.
        findViewById(R.id.zxing_viewfinder_view).setVisibility(View.INVISIBLE);
        findViewById(R.id.zxing_status_view).setVisibility(View.INVISIBLE);
        MyViewfinderView myViewFinder = (MyViewfinderView) findViewById(R.id.scanactivity_viewfinder_view);
        CameraPreview preview = (CameraPreview) findViewById(R.id.zxing_barcode_surface);
        preview.setFramingRectSize(new Size(width, width));
        myViewFinder.setCameraPreview(preview);
        // The warning is visible when offline and hidden when connected, and the watcher below
        // repeats this check on each change.
        if (!NetStatus.checkIsConnected(getApplicationContext())) {
            findViewById(R.id.no_network_warning).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_network_warning).setVisibility(View.INVISIBLE);
        }
        mWarningWatcher = new NetStatus.OnNetStatusWatcher() {
            @Override
            public void onConnectedChanged(boolean isConnected) {
                if (NetStatus.checkIsConnected(SceneInputApp.getApplicationCtx())) {
                    findViewById(R.id.no_network_warning).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.no_network_warning).setVisibility(View.VISIBLE);
                }
            }
        };
        NetStatus.INSTANCE.addNetStatusWatcher(mWarningWatcher);
        // This is the same scanner view that onCreate later stores in mBarcodeView.
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with StatService.onPause below, so the statistics service records when this screen
        // is in the foreground.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Both watchers are anonymous inner classes that hold this activity. Removing them from
        // the singleton before teardown stops callbacks into a destroyed activity.
        NetStatus.INSTANCE.removeNetStatusWatcher(mFinderWatcher);
        NetStatus.INSTANCE.removeNetStatusWatcher(mWarningWatcher);
        super.onDestroy();
    }
}

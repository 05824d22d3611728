/*
 * Tests the QR scan flow by starting ScanActivity from either ConnectActivity or MainActivity and
 * feeding it decoded text directly, with no camera involved. Robolectric does not pass results
 * between activities, so each result is carried up the chain by hand with receiveResult. The
 * assertions check three things: a valid code connects TestPc, a code with &frompid=1 leaves
 * MainActivity on its control tab, and codes that are not accepted only show a toast. The
 * netWatchers helper from ConnectActivityTest is reused to check cleanup after the scan screen
 * closes.
 */
package com.baidu.imesceneinput.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Scanning a PC's QR code (ScanActivity on SICaptureActivity) against the PC stand-in. The camera
 * is the host's: the decoded text goes in where the camera's decoder hands it to CaptureManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectScanTest {

    @Rule
    public final OpenedActivities mActivities = new OpenedActivities();

    /** Hands the text to the barcode view as its decoder thread does on a scan. */
    private static void decoded(ScanActivity scan, String text) throws Exception {
        // Posts zxing_decode_succeeded to BarcodeView's private resultHandler, the same route the
        // decoder thread takes, so the activity's scan callback runs as it would on a real scan.
        // The Result carries only the text and the QR_CODE format, with no raw bytes or points.
        BarcodeView view = ((DecoratedBarcodeView) scan.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        // sendToTarget only queues the message, and idling the main looper delivers it before the
        // caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult scanFrom(Activity connect) {
        // ConnectActivity's scan button must start ScanActivity for a result. The returned request
        // is later used to route the scan's result back.
        connect.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    @Test
    public void aScannedCodeConnectsAndOpensThePageTheCodeCameFrom() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            ActivityController<MainActivity> main = mActivities.start(MainActivity.class, null);
            Intent openConnect = ConnectActivityTest.openFromMain(main.get());
            // Paused, as the screen beneath ConnectActivity would be, so the later resume applies
            // the result.
            main.pause();
            ConnectActivity connect = mActivities.start(ConnectActivity.class, openConnect).get();
            ShadowActivity.IntentForResult openScan = scanFrom(connect);
            ScanActivity scan = mActivities.start(ScanActivity.class, openScan.intent).get();

            // The PC's own code with &frompid=1 appended. The test expects MainActivity to end up
            // on its control tab because of it.
            decoded(scan, TestPc.QR + "&frompid=1");
            pc.expect("phone connected");
            assertTrue(scan.isFinishing());
            // Results are carried up by hand: the scan's result goes to ConnectActivity, which
            // then finishes, and ConnectActivity's result goes to MainActivity.
            shadowOf(connect).receiveResult(openScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            assertTrue(connect.isFinishing());
            shadowOf(main.get()).receiveResult(openConnect, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
            main.resume();
            assertTrue(((RadioButton) main.get().findViewById(R.id.rb_control)).isChecked());
            ImageView icon = (ImageView) main.get().findViewById(R.id.iv_connect);
            assertEquals(R.mipmap.icon_nav_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aScanStartedFromTheMainScreenOpensThePageTheCodeCameFrom() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            ActivityController<MainActivity> main = mActivities.start(MainActivity.class, null);
            // Here the scan is entered straight from MainActivity with no ConnectActivity in
            // between, so its result goes to MainActivity directly.
            main.get().openScanActivity();
            ShadowActivity.IntentForResult openScan = shadowOf(main.get()).getNextStartedActivityForResult();
            main.pause();
            ScanActivity scan = mActivities.start(ScanActivity.class, openScan.intent).get();
            decoded(scan, TestPc.QR + "&frompid=1");
            pc.expect("phone connected");
            shadowOf(main.get()).receiveResult(openScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            main.resume();
            assertTrue(((RadioButton) main.get().findViewById(R.id.rb_control)).isChecked());
        }
    }

    @Test
    public void leavingTheScanScreenLeavesNoNetWatcher() throws Exception {
        TestPc.wifi(true);
        int before = ConnectActivityTest.netWatchers();
        // A full create-to-destroy cycle of the scan screen must leave the NetStatus watcher count
        // where it started.
        Robolectric.buildActivity(ScanActivity.class).setup().close();
        assertEquals(before, ConnectActivityTest.netWatchers());
    }

    @Test
    public void aCodeOfAnOldPcOrOfAnotherKindIsToldAndScanningGoesOn() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            ConnectActivity connect = mActivities.start(ConnectActivity.class, null).get();
            ScanActivity scan = mActivities.start(ScanActivity.class, scanFrom(connect).intent).get();

            // A code of this older form is rejected with a toast asking for a newer PC client.
            // Plain text such as "hello" is rejected as a third-party code.
            decoded(scan, "?id=pc-guid-1&st=12345&lc=0100007fa0f4");
            assertEquals("电脑客户端版本太低，请更新", ShadowToast.getTextOfLatestToast());
            decoded(scan, "hello");
            assertEquals("暂不支持第三方二维码", ShadowToast.getTextOfLatestToast());
            // Neither rejected code finishes the activity, so scanning goes on and the next code
            // is still accepted.
            assertFalse(scan.isFinishing());

            decoded(scan, TestPc.QR);
            pc.expect("phone connected");
            assertTrue(scan.isFinishing());
            // Without frompid in the code, the result intent carries no pid extra.
            assertFalse(shadowOf(scan).getResultIntent().hasExtra("pid"));
        }
    }
}

/*
 * Drives ConnectActivity under Robolectric with a live TestPc that answers discovery and accepts
 * connections. MainActivity's connect icon supplies the launch intent, and activities are started
 * through the OpenedActivities rule. The helpers advance the paused main looper so the activity's
 * handlers and delayed list refreshes run. Discovery and sockets work on real threads, so tests
 * poll with TestPc.waitFor, and each polled condition idles the looper before it checks.
 * GlobalData, SINetWorkHelper and NetStatus are shared singletons that carry state between the
 * activity and the assertions, and every test turns wifi on before starting anything.
 */
package com.baidu.imesceneinput.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.utils.NetStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * ConnectActivity against the PC stand-in: the radar search lists the PCs that answer, a row
 * connects, delete removes a row, and the connected mode's PC controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * Activities started with mActivities.start are handed to this rule. The one-off builds below
     * end themselves with close() or destroy() instead.
     */
    @Rule
    public final OpenedActivities mActivities = new OpenedActivities();

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due in that time.
        // idle(0) runs only what is already due, which is how posted clicks and UI updates get
        // flushed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** MainActivity, and the intent its title icon opens ConnectActivity with. */
    static Intent openFromMain(MainActivity main) {
        // The icon starts ConnectActivity for a result, so the intent is read from the shadow's
        // for-result queue. Callers pass the same intent back to receiveResult so that
        // MainActivity can match the request.
        main.findViewById(R.id.iv_connect).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Waits until the list shows this many PCs (the list refreshes 5 s after a change). */
    private static RecyclerView waitForRows(ConnectActivity connect, final int rows) throws Exception {
        final RecyclerView list = (RecyclerView) connect.findViewById(R.id.history_list);
        TestPc.waitFor(() -> {
            idle(1000);
            // The adapter holds one item more than there are PCs, and the PCs start at position 1.
            // For rows = 1 the count must therefore be 2 and row(list, 1) must be bound. Checking
            // the bound view as well keeps the helper from returning before the last row is laid
            // out.
            return list.isShown() && list.getAdapter().getItemCount() == rows + 1 && row(list, rows) != null;
        }, 15000, rows + " rows");
        return list;
    }

    /** How many watchers NetStatus holds now. */
    static int netWatchers() throws Exception {
        // Reads the private watcher list by reflection so tests can check that a screen removes
        // what it registers. This relies on the field staying a List named mWatchers.
        Field watchers = NetStatus.class.getDeclaredField("mWatchers");
        watchers.setAccessible(true);
        return ((List<?>) watchers.get(NetStatus.INSTANCE)).size();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and then idling lets RecyclerView bind the row. A position that is not laid
        // out gives a null holder, which is passed on as null so waitForRows keeps polling.
        list.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void findsThePcOnTheNetworkAndConnectsFromItsRow() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            ActivityController<MainActivity> main = mActivities.start(MainActivity.class, null);
            Intent open = openFromMain(main.get());
            // A first visit, left at once; the second must be told of the PCs found as well.
            Robolectric.buildActivity(ConnectActivity.class, open).setup().pause().stop().destroy();
            ConnectActivity connect = mActivities.start(ConnectActivity.class, open).get();

            RecyclerView list = waitForRows(connect, 1);
            assertEquals("TestPC", ((TextView) row(list, 1).findViewById(R.id.list_text)).getText().toString());
            // Tapping the row of a directly reachable PC connects the phone. TestPc then logs
            // "phone connected", and the activity finishes with result code 666.
            row(list, 1).findViewById(R.id.list_container).performClick();
            pc.expect("phone connected");
            TestPc.waitFor(connect::isFinishing, 5000, "ConnectActivity done");
            assertEquals(666, shadowOf(connect).getResultCode());

            // Handing that result to MainActivity makes it send the PC a message containing
            // "msg":"switch".
            shadowOf(main.get()).receiveResult(open, 666, null);
            pc.expect("recv", "\"msg\":\"switch\"");
        }
    }

    @Test
    public void deletingTheLastRowForgetsItsCodeAndShowsTheHintPages() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            // The PC's QR code is saved first, so its row stands for a stored code, and deleting
            // the row must leave getQrcodes() empty.
            GlobalData.INSTANCE.addQrCode(TestPc.QR);
            ConnectActivity connect = mActivities.start(ConnectActivity.class, null).get();
            RecyclerView list = waitForRows(connect, 1);
            // The PC's answer to the screen's sniff lists it again when it comes after the delete.
            pc.expect("sniffer sent", "imhere");
            // The real-time sleep gives the PC's imhere answer time to arrive, and idle(0) lets
            // the app handle it. The delete that follows is then the last change, so the row stays
            // gone.
            Thread.sleep(500);
            idle(0);
            row(list, 1).findViewById(R.id.delete).performClick();
            idle(0);
            assertTrue(GlobalData.INSTANCE.getQrcodes().isEmpty());

            ViewPager pages = (ViewPager) connect.findViewById(R.id.connect_help_viewpager);
            RadioGroup dots = (RadioGroup) connect.findViewById(R.id.connect_hint_radiogroup);
            // With no rows left the help pager is shown. The assertions expect the second dot to
            // be checked at first and the first dot to be checked after page 1 is selected.
            assertTrue(pages.isShown());
            assertEquals(dots.getChildAt(1).getId(), dots.getCheckedRadioButtonId());
            pages.setCurrentItem(1);
            idle(1000);
            assertEquals(dots.getChildAt(0).getId(), dots.getCheckedRadioButtonId());
        }
    }

    @Test
    public void anEntrysEcBitsChooseTheCodePageOrADirectConnect() throws Exception {
        TestPc.wifi(true);
        // No TestPc runs here. Only the net service is bound, and the three entries below come
        // straight from updateSniffer.
        TestPc.bindNetService();
        ConnectActivity connect = mActivities.start(ConnectActivity.class, null).get();
        // Three entries share one address, with ec values 0, 6 and 7. The loop expects, in order:
        // VerifyActivity with Install "no", VerifyActivity with Install "yes", and a direct
        // connect that starts no activity.
        GlobalData.INSTANCE.updateSniffer("0100007f", "no-scene", 0, "Bare");
        GlobalData.INSTANCE.updateSniffer("0100007f", "needs-code", 2 | 4, "Code");
        GlobalData.INSTANCE.updateSniffer("0100007f", "linked", 2 | 1 | 4, "Linked");
        RecyclerView list = waitForRows(connect, 3);

        String[] names = {"Bare", "Code", "Linked"};
        // null marks the entry expected to connect directly rather than open VerifyActivity.
        String[] install = {"no", "yes", null};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(list, i + 1).findViewById(R.id.list_text)).getText().toString());
            row(list, i + 1).findViewById(R.id.list_container).performClick();
            idle(0);
            Intent started = shadowOf(connect).getNextStartedActivity();
            if (install[i] != null) {
                assertEquals(VerifyActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(install[i], started.getStringExtra("Install"));
            } else {
                assertEquals(null, started);
                // A direct connect only begins here: the state is CONNECTING and the last command
                // carries id=linked. The service is then stopped so the attempt ends inside this
                // test.
                assertEquals(CommonDefine.NetState.NET_STATE_CONNECTING, SINetWorkHelper.INSTANCE.getNetState());
                assertTrue(SINetWorkHelper.INSTANCE.getLastCommand().contains("id=linked&"));
                SINetWorkHelper.INSTANCE.stopService();
            }
        }
    }

    @Test
    public void leavingTheScreenLeavesNoNetWatcher() throws Exception {
        TestPc.wifi(true);
        // Counts the watchers before and after a full create-to-destroy cycle. Any NetStatus
        // watcher ConnectActivity adds must be gone once close() returns.
        int before = netWatchers();
        Robolectric.buildActivity(ConnectActivity.class).setup().close();
        assertEquals(before, netWatchers());
    }

    @Test
    public void connectedModeNamesThePcDisconnectsAndShutsItDown() throws Exception {
        TestPc.wifi(true);
        try (TestPc pc = new TestPc()) {
            ActivityController<MainActivity> main = mActivities.start(MainActivity.class, null);
            ImageView icon = (ImageView) main.get().findViewById(R.id.iv_connect);
            // The resource behind the icon's drawable shows the connection state, and pc.connect()
            // must switch it to the connected icon.
            assertEquals(R.mipmap.icon_nav_notconnected, shadowOf(icon.getDrawable()).getCreatedFromResId());
            pc.connect();
            assertEquals(R.mipmap.icon_nav_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());

            Intent open = openFromMain(main.get());
            // MainActivity is paused, as it would be beneath ConnectActivity, and resumed later so
            // that its icon refresh on resume can be checked.
            main.pause();
            ConnectActivity connect = mActivities.start(ConnectActivity.class, open).get();
            // With a PC already connected, ConnectActivity shows its connected mode, which names
            // the PC.
            assertEquals("TestPC", ((TextView) connect.findViewById(R.id.connect_devicename)).getText().toString());
            connect.findViewById(R.id.disconnect_device).performClick();
            pc.expect("phone left");
            assertTrue(connect.isFinishing());
            main.resume();
            assertEquals(R.mipmap.icon_nav_notconnected, shadowOf(icon.getDrawable()).getCreatedFromResId());

            pc.connect();
            main.pause();
            connect = mActivities.start(ConnectActivity.class, open).get();
            // The shutdown button opens a dialog. Clicking that dialog's cancel_button is what
            // sends pid 6 with the shutdownpc value, after which the PC drops the phone and the
            // screen finishes.
            connect.findViewById(R.id.device_close_system).performClick();
            idle(0);
            ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
            pc.expect("recv", "\"pid\":6", "\"value\":{\"msg\":\"shutdownpc\"}");
            pc.expect("phone left");
            assertTrue(connect.isFinishing());
        }
    }
}

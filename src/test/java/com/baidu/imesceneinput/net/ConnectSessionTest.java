/*
 * Runs MainActivity against TestPc peers and follows the network state that SINetWorkHelper
 * reports over a session's life: heartbeats keeping it up, a killed PC and its return, the PC
 * ending it, a stop before the service binds, TCP frame reading, and the fall back to MQTT.
 * Sessions run on their own threads and sockets, so the tests wait in real time with
 * TestPc.waitFor and idle the main looper only where a timer there must fire. Singletons are reset
 * before each test, and the activities built are closed after it.
 */
package com.baidu.imesceneinput.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.activity.ConnectActivity;
import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.TcpHeader;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sessions with the PC stand-in, seen from MainActivity: the UDP handshake and heartbeats, a PC
 * that falls silent and comes back, the PC ending the session, and the fall back to MQTT.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectSessionTest {
    /**
     * Port of the local mosquitto broker started by the MQTT test. The same URL goes to the app
     * through a system property and to the TestPc through --broker.
     */
    private static final String BROKER = "tcp://127.0.0.1:41883";

    private ActivityController<MainActivity> mMain;
    private ActivityController<ConnectActivity> mConnect;

    @Before
    public void newProcess() throws Exception {
        TestPc.newProcess();
    }

    @After
    public void endActivities() {
        if (mConnect != null) {
            mConnect.close();
        }
        // Every test calls main() first, so mMain is set. mConnect exists only in the test that
        // opens ConnectActivity.
        mMain.close();
    }

    private MainActivity main() throws Exception {
        TestPc.wifi(true);
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        return mMain.get();
    }

    private static CommonDefine.NetState state() {
        return SINetWorkHelper.INSTANCE.getNetState();
    }

    private static void waitForState(CommonDefine.NetState state, long ms) throws Exception {
        // Polls the helper singleton's state until it equals the wanted one or ms have passed. The
        // state's name labels a timeout.
        TestPc.waitFor(() -> state() == state, ms, state.toString());
    }

    private static int icon(MainActivity main) {
        // The icon is identified by the resource id the shadow drawable recorded when it was
        // created.
        return shadowOf(((ImageView) main.findViewById(R.id.iv_connect)).getDrawable()).getCreatedFromResId();
    }

    private static String latestDialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void heartbeatsKeepTheLinkSilenceEndsItAndItReconnectsWhenThePcIsBack() throws Exception {
        MainActivity main = main();
        try (TestPc pc = new TestPc()) {
            pc.connect();
            assertEquals("2.0.0.0", GlobalData.INSTANCE.getPcVersion());
            // Seven real seconds pass with only heartbeats on the link, and the state must still
            // be connected at the end.
            long quiet = System.currentTimeMillis() + 7000;
            TestPc.waitFor(() -> System.currentTimeMillis() > quiet, 8000, "7 s of heartbeats");
            assertEquals(CommonDefine.NetState.NET_STATE_CONNECTED, state());

            pc.kill();
            // Once the PC is killed, the state must leave connected within 9 s.
            TestPc.waitFor(() -> state() != CommonDefine.NetState.NET_STATE_CONNECTED, 9000, "link lost");
            try (TestPc back = new TestPc()) {
                // A fresh peer comes up, and three seconds of looper time let a reconnect posted
                // on the main looper run. That connect must mark itself as a reconnect, and the
                // nav icon must show connected again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                back.expect("phone connected", "\"reconnect\":\"true\"");
                waitForState(CommonDefine.NetState.NET_STATE_CONNECTED, 5000);
                assertEquals(R.mipmap.icon_nav_connected, icon(main));
            }
        }
    }

    @Test
    public void thePcEndsTheSessionWithQuitByeOrTheBusyError() throws Exception {
        MainActivity main = main();
        try (TestPc pc = new TestPc()) {
            pc.connect();
            // Each of quit, bye and the busy error must make the phone leave and the state fall to
            // disconnected. Only the quit is also checked for its disconnected dialog.
            pc.send("quit");
            pc.expect("phone left");
            waitForState(CommonDefine.NetState.NET_STATE_DISCONNECTED, 5000);
            assertEquals("已断开连接", latestDialogTitle());
            assertEquals(R.mipmap.icon_nav_notconnected, icon(main));

            pc.connect();
            pc.send("bye");
            pc.expect("phone left");
            waitForState(CommonDefine.NetState.NET_STATE_DISCONNECTED, 5000);
            assertEquals(R.mipmap.icon_nav_notconnected, icon(main));

            pc.connect();
            // The busy error arrives while MainActivity is paused and ConnectActivity is on top,
            // and the failed dialog must be shown there.
            mMain.pause();
            mConnect = Robolectric.buildActivity(ConnectActivity.class).setup();
            pc.send("{\"msg\":\"error\",\"errmsg\":\"您的电脑已与其他手机建立连接\"}");
            pc.expect("phone left");
            waitForState(CommonDefine.NetState.NET_STATE_DISCONNECTED, 5000);
            TestPc.waitFor(() -> "连接失败".equals(latestDialogTitle()), 5000, "busy PC told");
        }
    }

    @Test
    public void aConnectStoppedBeforeTheServiceIsBoundEndsQuietly() throws Exception {
        main();
        try (TestPc pc = new TestPc()) {
            pc.connect();
            SINetWorkHelper.INSTANCE.stopService();
            pc.expect("phone left");
            // The system has not bound the service yet when the connect is stopped.
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric's bindService then fails for SINetWorkService, so the stop that follows
            // meets a connect whose service was never bound. The state must still be disconnected
            // straight after the stop.
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, SINetWorkService.class));
            SINetWorkHelper.INSTANCE.startService(TestPc.QR, new NetCallBackBase(), CommonDefine.CONNECT_TYPE_SCAN);
            SINetWorkHelper.INSTANCE.stopService();
            assertEquals(CommonDefine.NetState.NET_STATE_DISCONNECTED, state());
        }
    }

    /** No job connects over TCP: the session class runs alone against a loopback peer. */
    @Test
    public void aTcpSessionReadsFramesThatTheStreamJoinsOrSplits() throws Exception {
        main();
        // Port 0 lets the OS choose a free port on the loopback address, and that port is handed
        // to the session.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HashMap<String, Integer> address = new HashMap<String, Integer>();
            address.put("127.0.0.1", server.getLocalPort());
            // The session is given a map from host to port.
            TcpNetSession session = new TcpNetSession(address);
            List<String> got = new CopyOnWriteArrayList<String>();
            session.setNetCallBack(new NetCallBackBase() {
                @Override
                public void onRemoteMsg(JsonObject msg) {
                    got.add(msg.get("msg").getAsString());
                }
            });
            session.connect();
            try (Socket pc = server.accept()) {
                // Three JSON frames go into one buffer. Each is a TcpHeader carrying the body
                // length, the magic and the JSON type, followed by the UTF-8 body.
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (String msg : new String[] {"a", "b", "c"}) {
                    byte[] body = ("{\"msg\":\"" + msg + "\"}").getBytes(StandardCharsets.UTF_8);
                    TcpHeader header = new TcpHeader();
                    header.length = body.length;
                    header.magic = TcpHeader.MAGIC;
                    header.type = TcpHeader.TYPE_JSON;
                    frames.write(header.toBytes());
                    frames.write(body);
                }
                byte[] bytes = frames.toByteArray();
                // All but the last 20 bytes go out in one write and the rest 200 ms later. The
                // stream is thus cut inside the tail rather than at a frame boundary, and the
                // reader must join the pieces before parsing.
                pc.getOutputStream().write(bytes, 0, bytes.length - 20);
                Thread.sleep(200);
                pc.getOutputStream().write(bytes, bytes.length - 20, 20);
                TestPc.waitFor(() -> got.size() == 3, 3000, "three messages");
                // All three messages arrive, in the order they were written.
                assertEquals(Arrays.asList("a", "b", "c"), got);
            } finally {
                // In finally, so the session is closed even when the wait or the assertion fails.
                session.disConnect();
            }
        }
    }

    @Test
    public void aScanFallsBackToMqttWhereARelinkStaysOnUdp() throws Exception {
        File conf = File.createTempFile("broker", ".conf");
        Files.write(conf.toPath(), "listener 41883 127.0.0.1\nallow_anonymous true\n".getBytes(StandardCharsets.UTF_8));
        Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath()).redirectErrorStream(true).start();
        main();
        // The broker URL the app uses is taken from this property. The finally block sets another
        // URL, so later tests do not reach this broker.
        System.setProperty("sceneinput.mqtt.url", BROKER);
        try (TestPc pc = new TestPc("--broker", BROKER)) {
            // mosquitto starts in the background, so the test polls until a TCP connect to its
            // port succeeds.
            TestPc.waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", 41883)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, 5000, "broker");
            pc.expect("mqtt on " + BROKER);
            // The PC's UDP address in the code is one where nothing answers.
            String code = "?id=pc-guid-1&st=12345&lc=0100007f0001&pcname=TestPC";
            // A scan whose UDP attempt gets no answer must fall back to MQTT: the PC sees the
            // phone over MQTT and the session type becomes 3.
            SINetWorkHelper.INSTANCE.startService(code, new NetCallBackBase(), CommonDefine.CONNECT_TYPE_SCAN);
            pc.expect("phone connected over mqtt");
            waitForState(CommonDefine.NetState.NET_STATE_CONNECTED, 5000);
            assertEquals(3, SINetWorkHelper.INSTANCE.getSessionType());
            SINetWorkHelper.INSTANCE.stopService();
            pc.expect("phone left mqtt");

            // The same code used as an automatic relink stays on UDP. It tries, falls back to
            // disconnected, leaves the session type at 1, and no UdpThread may still be running
            // afterwards.
            SINetWorkHelper.INSTANCE.startService(code, new NetCallBackBase(), CommonDefine.CONNECT_TYPE_AUTO);
            waitForState(CommonDefine.NetState.NET_STATE_CONNECTING, 5000);
            waitForState(CommonDefine.NetState.NET_STATE_DISCONNECTED, 8000);
            assertEquals(1, SINetWorkHelper.INSTANCE.getSessionType());
            TestPc.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t instanceof UdpNetSession.UdpThread), 2000, "the UDP session closed");
        } finally {
            System.setProperty("sceneinput.mqtt.url", "tcp://127.0.0.1:1");
            broker.destroy();
            broker.waitFor();
            conf.delete();
        }
    }
}

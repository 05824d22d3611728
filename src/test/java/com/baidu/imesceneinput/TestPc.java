/*
 * Runs PcStandIn as a separate JVM and talks to it through its standard input and output. A reader
 * thread stores every printed line in mLines until an expect call consumes a match. Meanwhile
 * waitFor runs the Robolectric main looper on the test thread, so app callbacks keep running while
 * a test waits. Static helpers bind the app's network service, reset process-wide singletons
 * between tests and set the Wi-Fi state. A typical use is: construct, connect, send and expect,
 * then close.
 */
package com.baidu.imesceneinput;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.net.NetCallBackBase;
import com.baidu.imesceneinput.net.SINetWorkHelper;
import com.baidu.imesceneinput.net.SINetWorkService;
import com.baidu.imesceneinput.net.UdpBroadCaster;
import com.baidu.imesceneinput.utils.NetStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import org.greenrobot.eventbus.EventBus;

/**
 * Test support: the PC stand-in (stubs/.../pc/PcStandIn) run as its own process on loopback, the
 * Wi-Fi state that Robolectric's host gives, and waiting while the app's main looper runs.
 */
public final class TestPc implements AutoCloseable {
    /**
     * connect hands this to the app as the scanned text.
     */
    public static final String QR = "?id=pc-guid-1&st=12345&lc=0100007fa0f4&pcname=TestPC";

    static {
        // These are set when the class loads, so all three loopback addresses are in place before
        // any TestPc constructor or helper runs.
        System.setProperty("sceneinput.broadcast", "127.0.0.1");
        System.setProperty("sceneinput.mqtt.url", "tcp://127.0.0.1:1");
        System.setProperty("sceneinput.update.url", "http://127.0.0.1:41280/bin/phoenix.fcgi");
    }

    private final Process mProcess;
    private final Writer mIn;
    /**
     * mLines is guarded by its own monitor: the reader thread adds lines, while the test thread
     * scans and removes them.
     */
    private final List<String> mLines = new ArrayList<String>();

    /** Starts the stand-in with its --key value options and waits until it listens. */
    public TestPc(String... options) throws Exception {
        // The app's service is bound before the process starts, so the binding a connect needs
        // already has a binder.
        bindNetService();
        List<String> cmd = new ArrayList<String>();
        // The same java binary and class path as the test are used, so PcStandIn is found among
        // the test classes.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("com.baidu.imesceneinput.pc.PcStandIn");
        cmd.add("--broker");
        cmd.add("tcp://127.0.0.1:1");
        for (String option : options) {
            cmd.add(option);
        }
        // Merging stderr into stdout lets expect match error output too, and one reader drains
        // everything, so neither pipe can fill up unread.
        mProcess = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        mIn = new OutputStreamWriter(mProcess.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader out = new BufferedReader(
                new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = out.readLine()) != null) {
                        synchronized (mLines) {
                            mLines.add(line);
                        }
                    }
                } catch (Exception e) {
                    // the process ended
                }
            }
        });
        // A daemon thread blocked on a live process does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only once a line containing "ports session" appears; otherwise
        // it fails after 15 seconds.
        expect("ports session");
    }

    /** Types a line on the stand-in's standard input: it goes to the phone as a message. */
    public void send(String line) throws Exception {
        mIn.write(line + "\n");
        mIn.flush();
        // Waiting for the process's own confirmation keeps the test from racing ahead of the
        // delivery.
        expect("sent ");
    }

    /** Waits (running the app's main looper) for a printed line holding all the parts; returns it. */
    public String expect(final String... parts) throws Exception {
        final String[] found = new String[1];
        String what;
        synchronized (mLines) {
            // The timeout message lists the lines held when waiting began, not those at failure
            // time.
            what = "stand-in line with " + java.util.Arrays.toString(parts) + " in " + mLines;
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (mLines) {
                    for (int i = 0; i < mLines.size(); i++) {
                        boolean all = true;
                        for (String part : parts) {
                            // Every part must appear in the same line, in any order.
                            all &= mLines.get(i).contains(part);
                        }
                        if (all) {
                            // Removing the match makes a later expect with the same parts wait for
                            // a new line instead of reusing this one. Example: with lines ["a b",
                            // "c"] and parts a and b, this returns "a b" and leaves ["c"].
                            found[0] = mLines.remove(i);
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 15000, what);
        return found[0];
    }

    /** Forgets the lines printed so far. */
    public void clear() {
        synchronized (mLines) {
            mLines.clear();
        }
    }

    /** Connects the app to the stand-in as a scan does, and waits until the session is up. */
    public void connect() throws Exception {
        // This is the same entry point the scan screen uses, with QR as the scanned text.
        SINetWorkHelper.INSTANCE.startService(QR, new NetCallBackBase(), 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SINetWorkHelper.INSTANCE.getNetState() == CommonDefine.NetState.NET_STATE_CONNECTED;
            }
        }, 15000, "connected");
        // Both sides must agree the connection is up: first the app's state, then the process's
        // own line.
        expect("phone connected");
    }

    /** Ends the stand-in at once, as a PC that goes away without a word: the app is not told. */
    public void kill() throws Exception {
        mProcess.destroy();
        // Waiting for the process to end makes sure it is gone before the test goes on.
        mProcess.waitFor();
    }

    @Override
    public void close() throws Exception {
        // The app's service is only stopped when a session exists or is forming, so close also
        // works after kill or a failed connect.
        if (SINetWorkHelper.INSTANCE.getNetState() != CommonDefine.NetState.NET_STATE_DISCONNECTED) {
            SINetWorkHelper.INSTANCE.stopService();
        }
        mProcess.destroy();
        mProcess.waitFor();
    }

    /**
     * Robolectric's host hands a bound service no binder of its own: give it the app's
     * SINetWorkService, created as the system would.
     */
    public static void bindNetService() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SINetWorkService.class);
        // setupService creates the service as the system would. Its onBind binder is then
        // registered, so a bindService call for that component receives it.
        SINetWorkService service = Robolectric.setupService(SINetWorkService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SINetWorkService.class), service.onBind(intent));
    }

    /**
     * Robolectric gives each test a new app but keeps the JVM, so the app's process-wide singletons
     * outlive it. Gives them what a new process would have: UdpBroadCaster an event loop (the last
     * app's onTerminate shut its own down), NetStatus no watchers of ended activities, and
     * EventBus's main-thread poster nothing pending (Robolectric empties the main looper between
     * tests, and with it the message that would have drained the poster).
     */
    @SuppressWarnings("unchecked")
    public static void newProcess() throws Exception {
        // The reflection reaches private fields by the exact names they have in UdpBroadCaster,
        // NetStatus and EventBus; renaming any of them there breaks this method.
        Field group = field(UdpBroadCaster.class, "mEventLoopGroup");
        // A new group is only made when the old one is shutting down; a live group is kept.
        if (((EventLoopGroup) group.get(UdpBroadCaster.INSTANCE)).isShuttingDown()) {
            EventLoopGroup loop = new NioEventLoopGroup();
            Field bootstrap = field(UdpBroadCaster.class, "mBroadcastBootstrap");
            group.set(UdpBroadCaster.INSTANCE, loop);
            // The bootstrap is cloned onto the new group, keeping its other settings. The old
            // channel is set to null so a fresh one gets opened on the new loop.
            bootstrap.set(UdpBroadCaster.INSTANCE, ((Bootstrap) bootstrap.get(UdpBroadCaster.INSTANCE)).clone(loop));
            field(UdpBroadCaster.class, "channel").set(UdpBroadCaster.INSTANCE, null);
        }
        ((List<Object>) field(NetStatus.class, "mWatchers").get(NetStatus.INSTANCE)).removeIf(watcher ->
                watcher.getClass().getEnclosingClass() != null
                        && Activity.class.isAssignableFrom(watcher.getClass().getEnclosingClass()));
        // The poster's monitor is held while its queue is drained and handlerActive is cleared, so
        // the two change together.
        Object poster = field(EventBus.class, "mainThreadPoster").get(EventBus.getDefault());
        synchronized (poster) {
            Object queue = field(poster.getClass(), "queue").get(poster);
            Method poll = queue.getClass().getDeclaredMethod("poll");
            poll.setAccessible(true);
            while (poll.invoke(queue) != null) {
                // drop what the last test's app left
            }
            // With handlerActive false, the next post sends a fresh message to the main looper
            // instead of assuming one is already pending.
            field(poster.getClass(), "handlerActive").set(poster, false);
        }
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs, String what) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round runs every due main-looper task, then sleeps 20 ms so the reader thread and
        // network threads can progress. With a 15000 ms timeout, the condition is checked about
        // every 20 ms until it holds.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle after success lets tasks posted by the change just seen run before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the Wi-Fi state as the host would and tells the app. */
    public static void wifi(boolean connected) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (connected) {
            // The NetworkInfo has type TYPE_WIFI and a CONNECTED state, which is what
            // NetStatus.checkIsConnected and checkIsWifiConnected test.
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // mTypeName is set directly so the type name is "WIFI", as NetStatus documents for
            // Wi-Fi; the extra info is the quoted network name.
            Field name = NetworkInfo.class.getDeclaredField("mTypeName");
            name.setAccessible(true);
            name.set(info, "WIFI");
            shadowOf(info).setExtraInfo("\"TestWifi\"");
        }
        // A null info means no active network, which NetStatus.checkIsConnected reads as not
        // connected.
        shadowOf(cm).setActiveNetworkInfo(info);
        // The broadcast reaches NetStatus's receiver, and the idle that follows runs it now, so
        // watchers have heard the change when this returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

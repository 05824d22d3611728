/*
 * Exercises the app's update flow from start to end: the start-up check run against TestPc's
 * update server, the forced and optional prompts in MainActivity, the download with its MD5 check
 * and install intent, the PC update prompts that arrive over a session, and the XML rules that
 * decide whether update data is valid. RooUpdate and EventBus are process-wide, so setUp stops
 * RooUpdate and unregisters every other subscriber before each test. Each test builds its own
 * MainActivity and destroys it in finally. Downloads and sessions run off the main thread, so the
 * tests wait in real time.
 */
package com.baidu.imesceneinput.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.baidu.imesceneinput.R;
import com.baidu.imesceneinput.TestPc;
import com.baidu.imesceneinput.activity.MainActivity;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.UpdateInfo;
import com.baidu.imesceneinput.utils.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/**
 * The app's update check at start (SceneInputApp, MainActivity) against the update server of the
 * PC stand-in, the PC's update prompts, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh folder for each test holds the package the server offers, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * A new process starts with none of what earlier tests in this JVM left behind: no update data
     * in RooUpdate, and on EventBus no subscriber but RooUpdate (an activity left registered would
     * take the sticky update prompt).
     */
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        RooUpdate.INSTANCE.stop();
        // EventBus offers no list of its subscribers, so its private typesBySubscriber map is read
        // by reflection.
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        Map<Object, ?> subscribers = (Map<Object, ?>) field.get(EventBus.getDefault());
        // The keys are copied first, since unregister removes entries from the map being walked.
        for (Object subscriber : new ArrayList<Object>(subscribers.keySet())) {
            if (subscriber != RooUpdate.INSTANCE) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    /** Turns Wi-Fi on and runs the app's start again, whose update check then reaches the stand-in. */
    private static void startApp(TestPc pc) throws Exception {
        TestPc.wifi(true);
        // Calling onCreate again runs the app's start-up a second time on the same Application.
        // The server's log shows the check and the offer, and the wait ends once RooUpdate holds
        // valid data.
        RuntimeEnvironment.getApplication().onCreate();
        pc.expect("update check from version", "offered");
        TestPc.waitFor(() -> RooUpdate.INSTANCE.isValid(), 5000, "the update data");
    }

    private static DialogFragment dialog(ActivityController<MainActivity> main, String tag) throws Exception {
        FragmentManager fm = main.get().getSupportFragmentManager();
        // Waits up to 15 s, but only for the fragment to be added.
        TestPc.waitFor(() -> fm.findFragmentByTag(tag) != null, 15000, "dialog " + tag);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    private static String pcUpdate(int sid, String key, String value) {
        // The sid links the phone's answer to this message, as the tests check with "sid":7 and
        // "sid":8.
        return "{\"msg\":\"update\",\"sid\":" + sid + ",\"value\":{\"key\":\"" + key + "\",\"type\":\"pcconnect\","
                + "\"value\":\"" + value + "\"}}";
    }

    private static String pcOffer(int sid) {
        // An optional pcupdate offer with interval 0, whose XML travels as the string value of the
        // data key.
        return pcUpdate(sid, "data", "<update><type>pcconnect</type><updateinfo><type>pcupdate</type>"
                + "<policy>optional</policy><interval>0</interval><version>3.0.0.0</version>"
                + "<wording>PC 3.0</wording></updateinfo></update>");
    }

    private File apk(String content) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so each test calls this once.
        // The content is what the server serves and what update.apk must match.
        File apk = mTmp.newFile("new.apk");
        Files.write(apk.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    @Test
    public void forcedStartupUpdateDownloadsChecksAndInstallsThePackage() throws Exception {
        File apk = apk("package 9.0.0");
        try (TestPc pc = new TestPc("--update-version", "9.0.0", "--update-file", apk.getPath(),
                "--update-policy", "force")) {
            startApp(pc);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                DialogFragment prompt = dialog(main, "update");
                // Forced policy hides the close icon, and the back key leaves the prompt showing.
                assertEquals(View.INVISIBLE, prompt.getDialog().findViewById(R.id.ivClose).getVisibility());
                prompt.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                assertTrue(prompt.getDialog().isShowing());

                prompt.getDialog().findViewById(R.id.btnUpgrade).performClick();
                FragmentManager fm = main.get().getSupportFragmentManager();
                // Runs the pending transaction, so the downloading fragment and its view exist
                // before the progress bar is looked up.
                fm.executePendingTransactions();
                SeekBar bar = fm.findFragmentByTag("downloading").getView().findViewById(R.id.download_progress);
                ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
                // The download runs in the background, so the test waits up to 15 s for the
                // install intent. It peeks first, so getNextStartedActivity still finds the
                // intent.
                TestPc.waitFor(() -> app.peekNextStartedActivity() != null, 15000, "the install intent");
                Intent install = app.getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                assertEquals("application/vnd.android.package-archive", install.getType());
                // The package is shared through the app's file provider with the new-task and
                // read-grant flags. Other flags may also be set, hence the mask.
                assertEquals("com.baidu.imesceneinput.fileprovider", install.getData().getAuthority());
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
                assertEquals(flags, install.getFlags() & flags);
                // The downloaded files/update.apk must match the served file byte for byte. The
                // bar must have reached 100, and the downloading fragment must be gone.
                assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(
                        new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk").toPath()));
                assertEquals(100, bar.getProgress());
                assertNull(fm.findFragmentByTag("downloading"));
            } finally {
                main.pause().stop().destroy();
            }
        }
    }

    @Test
    public void optionalPromptRecordsItsCancelAndWaitsTheInterval() throws Exception {
        File apk = apk("package 9.0.0");
        try (TestPc pc = new TestPc("--update-version", "9.0.0", "--update-file", apk.getPath(),
                "--update-interval", "3600")) {
            startApp(pc);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                DialogFragment prompt = dialog(main, "update");
                // Optional policy shows the close icon. Back cancels the prompt, and the time it
                // was shown is kept in seconds, within 5 of now, and saved to GlobalData as well.
                assertEquals(View.VISIBLE, prompt.getDialog().findViewById(R.id.ivClose).getVisibility());
                prompt.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                long shown = RooUpdate.INSTANCE.getLastShowTime();
                assertEquals(System.currentTimeMillis() / 1000, shown, 5);
                assertEquals(shown, (long) GlobalData.INSTANCE.getLastUpdatePromptTime());
            } finally {
                main.pause().stop().destroy();
            }

            // A second start inside the 3600 s interval still runs the check, but no prompt
            // appears and no update is under way.
            startApp(pc);
            main = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                assertNull(main.get().getSupportFragmentManager().findFragmentByTag("update"));
                assertFalse(RooUpdate.INSTANCE.isUpdating());
            } finally {
                main.pause().stop().destroy();
            }
        }
    }

    @Test
    public void changedPackageFailsTheMd5CheckAndIsNotInstalled() throws Exception {
        File apk = apk("package 9.0.0");
        try (TestPc pc = new TestPc("--update-version", "9.0.0", "--update-file", apk.getPath())) {
            // The file is rewritten after TestPc started with it. The download must then fail its
            // MD5 check: the downloadfailed dialog shows and no install activity is started.
            Files.write(apk.toPath(), "package 9.0.0, changed".getBytes(StandardCharsets.UTF_8));
            startApp(pc);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                dialog(main, "update").getDialog().findViewById(R.id.btnUpgrade).performClick();
                DialogFragment failed = dialog(main, "downloadfailed");
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                failed.getDialog().findViewById(R.id.cancel_button).performClick();
            } finally {
                main.pause().stop().destroy();
            }
        }
    }

    @Test
    public void pcUpdatePromptAnswersThePcAndReconnectsAfterItsQuit() throws Exception {
        try (TestPc pc = new TestPc()) {
            TestPc.wifi(true);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                pc.connect();
                // The PC's offer opens the same update prompt, but with the PC banner. Upgrading
                // answers the PC with the result update for sid 7.
                pc.send(pcOffer(7));
                DialogFragment prompt = dialog(main, "update");
                ImageView banner = prompt.getDialog().findViewById(R.id.ivBanner);
                assertEquals(R.mipmap.pcupdate_popup_banner, shadowOf(banner.getDrawable()).getCreatedFromResId());
                prompt.getDialog().findViewById(R.id.btnUpgrade).performClick();
                pc.expect("recv", "\"msg\":\"update\"", "\"sid\":7", "\"result\":\"update\"");

                // After the setup succeeds the PC quits. The phone must connect again and close
                // the pcupdating wait dialog.
                pc.send(pcUpdate(7, "setupresult", "succeed"));
                pc.send("quit");
                // RooUpdate reconnects 10 s after the quit.
                pc.expect("phone connected");
                FragmentManager fm = main.get().getSupportFragmentManager();
                TestPc.waitFor(() -> fm.findFragmentByTag("pcupdating") == null, 5000, "the waiting dialog closed");

                // Its handlers still run after the quit: a cancel reaches the PC.
                pc.send(pcOffer(8));
                dialog(main, "update").getDialog().findViewById(R.id.ivClose).performClick();
                pc.expect("recv", "\"sid\":8", "\"result\":\"cancel\"");
            } finally {
                main.pause().stop().destroy();
            }
        }
    }

    @Test
    public void aPcBackOnUdpAfterItsSetupAndByeIsToldNoFailure() throws Exception {
        try (TestPc pc = new TestPc()) {
            TestPc.wifi(true);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                pc.connect();
                pc.send(pcOffer(7));
                dialog(main, "update").getDialog().findViewById(R.id.btnUpgrade).performClick();
                pc.send(pcUpdate(7, "setupresult", "succeed"));
                // The deadline is 21 s after the setup result. After it, the test checks that no
                // pcupdatefailed dialog appeared, so the PC coming back on UDP must keep any 20 s
                // failure timer from reporting.
                long timerDone = System.currentTimeMillis() + 21000;
                pc.send("bye");
                pc.expect("phone connected");
                // A new prompt, so that a failure told now would show its dialog.
                pc.send(pcOffer(8));
                dialog(main, "update");
                TestPc.waitFor(() -> System.currentTimeMillis() > timerDone, 22000, "20 s after the setup");
                assertNull(main.get().getSupportFragmentManager().findFragmentByTag("pcupdatefailed"));
            } finally {
                main.pause().stop().destroy();
            }
        }
    }

    @Test
    public void pcUpdateFailureAndSessionTimeoutCloseTheirDialogs() throws Exception {
        try (TestPc pc = new TestPc()) {
            TestPc.wifi(true);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                FragmentManager fm = main.get().getSupportFragmentManager();
                pc.connect();
                pc.send(pcOffer(7));
                dialog(main, "update").getDialog().findViewById(R.id.btnUpgrade).performClick();
                // Waits for the pcupdating dialog, so the failure arrives while it is showing.
                // Cancelling the failure dialog must close both dialogs.
                dialog(main, "pcupdating");
                pc.send(pcUpdate(7, "downloadresult", "failed"));
                dialog(main, "pcupdatefailed").getDialog().findViewById(R.id.cancel_button).performClick();
                assertNull(fm.findFragmentByTag("pcupdating"));

                pc.send(pcOffer(8));
                dialog(main, "update");
                // A session timeout must close the open prompt and leave RooUpdate no longer
                // updating.
                pc.send(pcUpdate(8, "session", "timeout"));
                TestPc.waitFor(() -> fm.findFragmentByTag("update") == null, 5000, "the prompt closed");
                assertFalse(RooUpdate.INSTANCE.isUpdating());
            } finally {
                main.pause().stop().destroy();
            }
        }
    }

    @Test
    public void updateXmlValidityRules() throws Exception {
        // The parts of a valid appstartup update. The md5 is 32 hex digits in mixed case, which is
        // accepted, and each false case below drops or spoils one part.
        String app = "<type>appupdate</type><policy>force</policy><version>9.0.0</version><wording>w</wording>";
        String url = "<url>http://127.0.0.1/p.apk</url>";
        String md5 = "<md5>0123456789abcdef0123456789ABCDEF</md5>";
        // Both triggers are valid with their own parts: appstartup needs a url and an md5, while
        // pcconnect passes without them.
        assertTrue(valid("appstartup", app + url + md5));
        assertTrue(valid("pcconnect", "<type>pcupdate</type><policy>optional</policy><version>3</version>"
                + "<wording>w</wording>"));
        // Rejected in turn: no md5, a url to a .zip, an md5 with a non-hex character, a 16-digit
        // md5, an unknown trigger, an unknown update type, an unknown policy, a missing version
        // and a missing wording.
        assertFalse(valid("appstartup", app + url));
        assertFalse(valid("appstartup", app + "<url>http://127.0.0.1/p.zip</url>" + md5));
        assertFalse(valid("appstartup", app + url + "<md5>0123456789abcdef0123456789abcde-</md5>"));
        assertFalse(valid("appstartup", app + url + "<md5>0123456789abcdef</md5>"));
        assertFalse(valid("appstart", app + url + md5));
        assertFalse(valid("appstartup", app.replace("appupdate", "update") + url + md5));
        assertFalse(valid("appstartup", app.replace("force", "later") + url + md5));
        assertFalse(valid("appstartup", app.replace("<version>9.0.0</version>", "") + url + md5));
        assertFalse(valid("appstartup", app.replace("<wording>w</wording>", "") + url + md5));
    }

    private static boolean valid(String trigger, String info) throws Exception {
        // Writes the XML to files/autoupdate.xml, replacing the previous case, and parses it with
        // parseUpdateData. A null result counts as invalid.
        FileUtil.writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "autoupdate.xml"),
                "<update><type>" + trigger + "</type><updateinfo>" + info + "</updateinfo></update>");
        UpdateInfo parsed = UpdateHelper.parseUpdateData();
        return parsed != null && parsed.isValid();
    }
}

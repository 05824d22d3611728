/*
 * JUnit rule that resets the app's singletons before each test. After the test, it ends every
 * activity that start() built, the newest first.
 */
package com.baidu.imesceneinput.activity;

import android.app.Activity;
import android.content.Intent;

import com.baidu.imesceneinput.TestPc;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Test rule: a fresh start of the app's singletons before each test (TestPc.newProcess), and the
 * activities the test started ended after it, so that none leaves a subscriber behind.
 */
public final class OpenedActivities extends ExternalResource {
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        TestPc.newProcess();
    }

    /** Starts the activity as the system would. */
    public <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Inserted at the front, so after() ends the last-started activity before the ones it
        // covered.
        mOpened.add(0, controller);
        return controller;
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : mOpened) {
            // close() takes each activity through whatever lifecycle steps remain, up to destroy.
            controller.close();
        }
    }
}

/*
 * Base for the app's Robolectric tests. Each test gets a fresh server read from the seed file.
 * Helpers move the paused main looper forward a frame at a time while the app's background threads
 * talk to that server over a real socket. Await and AwaitStarted are the subclasses' only ways to
 * wait, and both fail the test when the condition never comes.
 */
package com.drarebex.entrenosolo;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Callable;

import courseserver.CourseServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in course server on the port of the app's URL before each test, with the seed
 * data, and stops it after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected CourseServer server;

    @Before
    public void startServer() throws Exception {
        // Frames run only as the test moves the clock: the login screen's Ken Burns animation
        // never ends, so frames that moved the clock by themselves would never let the looper idle.
        ShadowChoreographer.setPaused(true);
        // ReadSeed parses the file again for every test, so users created or replies stored in one
        // test do not carry into the next.
        server = CourseServer.start(Port(), CourseServer.ReadSeed(CourseServer.SEED));
    }

    @After
    public void stopServer() {
        // Stopping frees the port so that the next test's server can bind it again.
        server.stop();
    }

    protected static int Port() {
        // A URL without an explicit port gives -1, which the server cannot bind.
        return Uri.parse(RuntimeApp().getString(R.string.URL)).getPort();
    }

    protected static Application RuntimeApp() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper for one frame: the view traversal and the messages queued behind it. */
    protected static void NextFrame() {
        // 16 ms is about one frame at 60 Hz; with the Choreographer paused, frames run only as far
        // as this moves the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Runs the main looper, a frame at a time, until the condition holds, for at most 10 s of real
     * time, so that the app's AsyncTasks can reach the server and post their results.
     */
    protected static void Await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any frame runs, so one that already holds returns
        // without moving the clock.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling moves only the simulated clock, so the sleep gives the app's background
            // threads real time to reach the server.
            Thread.sleep(20);
            NextFrame();
        }
    }

    /**
     * Waits until the app starts an activity of that class and returns its intent; the activities
     * started before it are passed over.
     */
    protected static Intent AwaitStarted(Class<?> activity) throws Exception {
        // A one-element array, because the lambda can capture only effectively final locals.
        Intent[] started = new Intent[1];
        Await(() -> {
            // getNextStartedActivity removes each intent from the queue, so intents that don't
            // match are lost to later calls, while those after a match stay queued.
            for (Intent next; (next = shadowOf(RuntimeApp()).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }
}

package com.drarebex.entrenosolo;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        server = CourseServer.start(Port(), CourseServer.ReadSeed(CourseServer.SEED));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static int Port() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.URL)).getPort();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s of real time, so that the
     * app's AsyncTasks can reach the server and post their results.
     */
    protected static void Await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

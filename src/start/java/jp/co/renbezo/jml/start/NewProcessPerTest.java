/*
 * Clears what earlier tests' AsyncTasks left behind before each test sets up its app. Robolectric
 * calls onSetupApplicationState through this plugin; it waits up to ten seconds for the AsyncTask
 * pool to go idle, then removes every message on AsyncTask's result handler, so no result reaches
 * the new test's app.
 */
package jp.co.renbezo.jml.start;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts the app as a new process would, with no AsyncTask result of the test before.
 * The host keeps one main looper for the tests of a run; an AsyncTask that an earlier test left
 * running posts its result to it after that test ended, and the next test's set-up would deliver
 * it to an app that is gone. So before a test sets up its app, such tasks are let finish (for at
 * most ten seconds) and the results they posted are dropped. Named in
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class NewProcessPerTest implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        // The wait ends when nothing is running or queued, or at the deadline even if the pool is
        // still busy.
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt stops the wait and leaves the posted results in place.
                return;
            }
        }
        // Read by reflection from AsyncTask's static field; null means no result was ever posted,
        // so there is nothing to drop.
        Handler results = ReflectionHelpers.getStaticField(AsyncTask.class, "sHandler");
        if (results != null) {
            // A null token removes every callback and message on the handler.
            results.removeCallbacksAndMessages(null);
        }
    }
}

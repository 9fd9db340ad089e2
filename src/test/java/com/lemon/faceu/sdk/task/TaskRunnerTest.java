/*
 * Checks that TaskRunner.execute runs its Runnable on a thread other than the main looper's, and
 * names that thread so it ends with ":" plus the task name. It also checks that work the task
 * posts through a main-looper Handler runs on the main thread once that looper is idled.
 */
package com.lemon.faceu.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Tasks run off the main thread, under their name, and hand results back to the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    @Test
    public void taskRunsInBackgroundAndPostsItsResultToMain() throws Exception {
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final AtomicReference<String> workerName = new AtomicReference<>();
        final AtomicReference<Thread> resultThread = new AtomicReference<>();
        // The task runs on another thread, so what it sees is passed back through
        // AtomicReferences. The latch lets the test wait for the task and then read them.
        final CountDownLatch done = new CountDownLatch(1);
        final Handler main = new Handler(Looper.getMainLooper());

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                worker.set(Thread.currentThread());
                workerName.set(Thread.currentThread().getName());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        resultThread.set(Thread.currentThread());
                    }
                });
                done.countDown();
            }
        }, "load_list");

        // A bounded wait: if the task never runs, await returns false after 30 seconds and the
        // test fails instead of hanging.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        assertTrue(workerName.get().endsWith(":load_list"));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), resultThread.get());
    }
}

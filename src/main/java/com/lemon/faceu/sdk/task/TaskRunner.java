package com.lemon.faceu.sdk.task;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on background threads, never on the caller's thread. Each task runs under its name
 * (the worker thread takes it while the task runs); what a task throws goes to the thread's
 * uncaught exception handler. Tasks that want the main thread post there themselves (Handler of the main looper).
 */
public class TaskRunner {

    static final String TAG = "TaskRunner";

    static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * No core threads and a SynchronousQueue: each task goes to an idle thread or a new one and
     * never waits in a queue; a thread idle for 30 s ends.
     */
    static final ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TaskRunner-" + threadCount.incrementAndGet());
            // Daemon threads do not keep the VM alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(final Runnable task, final String name) {
        if (null == task) {
            // A null task is logged and dropped; nothing runs.
            Logger.e(TAG, "execute null task %s", name);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread current = Thread.currentThread();
                String oldName = current.getName();
                // For example "TaskRunner-3" becomes "TaskRunner-3:upload" while the task runs.
                current.setName(oldName + ":" + name);
                try {
                    task.run();
                } finally {
                    // Restored even when the task throws, so a reused thread does not carry the
                    // last task's name.
                    current.setName(oldName);
                }
            }
        });
    }
}

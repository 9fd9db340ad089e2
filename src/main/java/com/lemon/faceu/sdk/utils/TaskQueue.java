package com.lemon.faceu.sdk.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds tasks until runAll runs them, in the order added, on the thread that calls runAll. Tasks
 * added while runAll runs wait for the next runAll.
 */
public class TaskQueue {

    final List<Runnable> tasks = new ArrayList<>();

    public void add(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void runAll() {
        List<Runnable> pending;
        synchronized (tasks) {
            if (tasks.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock lets the tasks run outside it, so add never
            // waits on a running task, and a task added meanwhile waits for the next runAll.
            pending = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : pending) {
            task.run();
        }
    }
}

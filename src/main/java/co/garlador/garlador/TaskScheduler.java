/*
 * Wraps a scheduled executor so that delays are given in milliseconds.
 */
package co.garlador.garlador;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks later on the executor it is given.
 */
class TaskScheduler {

    private final ScheduledExecutorService executor;

    TaskScheduler(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        // The future lets the caller cancel the task, as SessionManager does when an activity
        // resumes in time.
        return executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}

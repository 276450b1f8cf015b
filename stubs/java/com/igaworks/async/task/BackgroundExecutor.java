package com.igaworks.async.task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the common SDK's delayed task: after the delay, the continuation runs on the
 * executor it is given.
 */
public class BackgroundExecutor<T> {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BackgroundExecutor-timer");
            t.setDaemon(true);
            return t;
        }
    });

    private final long delayMillis;

    private BackgroundExecutor(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public static BackgroundExecutor<Void> schedule(long delayMillis) {
        return new BackgroundExecutor<Void>(delayMillis);
    }

    public void continueWith(final BackgroundContinuation<T> continuation, final Executor executor) {
        final BackgroundExecutor<T> task = this;
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            continuation.doInBackground(task);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}

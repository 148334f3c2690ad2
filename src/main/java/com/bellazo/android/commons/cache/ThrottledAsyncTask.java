package com.bellazo.android.commons.cache;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the image caches' background work on a small shared pool of background-priority threads,
 * so a screen full of images doesn't start a thread per image. Work beyond the pool's threads
 * waits in order.
 */
public class ThrottledAsyncTask {

    private static final int MAX_THREADS = 3;

    private static final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "ThrottledAsyncTask #" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static Executor getExecutor() {
        return executor;
    }
}

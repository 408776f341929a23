/*
 * Gives AsyncTask subclasses executeParallel, which runs them on one thread pool shared by every
 * subclass and built once in the static block. The pool keeps a small core of threads and queues
 * up to 128 tasks. It grows toward its maximum only when that queue is full.
 */
package net.landezo.app.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PooledAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * For 8 processors: max(2, min(7, 4)) = 4 core threads; for 2 processors: max(2, 1) = 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Once these 128 slots and all threads are taken, the executor's default handler refuses
     * further tasks with a RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<>(128);
    private static final ThreadFactory THREAD_FACTORY;
    private static final Executor EXECUTOR;

    static {
        THREAD_FACTORY = new ThreadFactory() {
            private final AtomicInteger threadCount = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "AsyncTask #" + threadCount.getAndIncrement());
            }
        };

        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                30, TimeUnit.SECONDS, POOL_QUEUE, THREAD_FACTORY);
        // Lets even core threads end after 30 idle seconds.
        executor.allowCoreThreadTimeOut(true);
        EXECUTOR = executor;
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? executeOnExecutor(EXECUTOR, params)
                : execute(params);
    }
}

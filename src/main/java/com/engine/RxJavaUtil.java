/*
 * Runs work off the main thread and delivers results back on it through one shared main-looper
 * Handler. run sends doInBackground to a cached thread pool and posts onFinish or onError to the
 * main thread. loop schedules a repeating check on one shared scheduler thread: takeWhile is
 * evaluated there, while onExecute, onFinish and onError always run on the main thread.
 */
package com.engine;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 后台执行任务、主线程回调结果；以及按固定间隔循环执行直到条件不满足
 */
public class RxJavaUtil {
    /**
     * Cached pool: each run call gets an idle or a new thread, so tasks run concurrently.
     */
    private static final ExecutorService sWorker = Executors.newCachedThreadPool();
    /**
     * One thread serves every loop, so a slow takeWhile delays all other loops.
     */
    private static final ScheduledExecutorService sScheduler = Executors.newScheduledThreadPool(1);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public interface OnRxAndroidListener<T> {
        /**
         * 在后台线程执行
         */
        T doInBackground() throws Throwable;

        /**
         * 在主线程回调
         */
        void onFinish(T result);

        /**
         * 在主线程回调
         */
        void onError(Throwable e);
    }

    public interface OnRxLoopListener {
        /**
         * 返回 false 时循环结束
         */
        Boolean takeWhile();

        void onExecute();

        void onError(Throwable e);

        void onFinish();
    }

    public static <T> void run(final OnRxAndroidListener<T> listener) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = listener.doInBackground();
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An exception thrown by onFinish is handed to onError in the same
                            // main-thread pass.
                            try {
                                listener.onFinish(result);
                            } catch (Throwable e) {
                                listener.onError(e);
                            }
                        }
                    });
                } catch (final Throwable e) {
                    // Anything thrown by doInBackground, Errors and checked exceptions included,
                    // reaches onError, and onFinish is then not called.
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * 每隔 period 毫秒检查一次 takeWhile：满足时在主线程执行 onExecute，不满足时在主线程回调 onFinish 并结束
     */
    public static void loop(long period, final OnRxLoopListener listener) {
        // One-element arrays give the anonymous tick mutable slots for the future and the stop
        // flag; done also serves as the lock.
        final ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
        final boolean[] done = new boolean[1];
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                synchronized (done) {
                    // Once the loop has ended, any later tick returns without calling the
                    // listener.
                    if (done[0]) {
                        return;
                    }
                    boolean goOn;
                    try {
                        Boolean take = listener.takeWhile();
                        // A null result counts as false and ends the loop.
                        goOn = take != null && take;
                    } catch (final Throwable e) {
                        done[0] = true;
                        cancel(future);
                        sMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(e);
                            }
                        });
                        return;
                    }
                    if (goOn) {
                        // Ticks don't wait for onExecute, so while the main thread is busy several
                        // onExecute calls can queue up.
                        sMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onExecute();
                                } catch (Throwable e) {
                                    listener.onError(e);
                                }
                            }
                        });
                    } else {
                        done[0] = true;
                        cancel(future);
                        sMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinish();
                            }
                        });
                    }
                }
            }
        };
        // Holding the lock while scheduling makes the first tick, which has no delay, wait until
        // future[0] is set, so an immediate finish can cancel it. A period of zero or less makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        synchronized (done) {
            future[0] = sScheduler.scheduleAtFixedRate(tick, 0, period, TimeUnit.MILLISECONDS);
        }
    }

    private static void cancel(ScheduledFuture<?>[] future) {
        if (future[0] != null) {
            // false lets a tick that is already running finish, but no later tick runs.
            future[0].cancel(false);
        }
    }
}

/*
 * Runs submitted tasks one at a time on a single background thread: execute queues each task and
 * starts a worker only when no worker thread is recorded.
 */
package com.alipay.apmobilesecuritysdk.task;

import java.util.LinkedList;

public final class SerialTaskRunner {
    private static SerialTaskRunner instance = new SerialTaskRunner();
    Thread thread = null;
    LinkedList<Runnable> tasks = new LinkedList<>();

    public static SerialTaskRunner getInstance() {
        return instance;
    }

    public final synchronized void execute(Runnable run) {
        this.tasks.add(run);
        if (this.thread == null) {
            this.thread = new Thread(new QueueWorker(this));
            this.thread.start();
        }
    }
}

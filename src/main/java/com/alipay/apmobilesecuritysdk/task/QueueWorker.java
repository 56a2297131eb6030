package com.alipay.apmobilesecuritysdk.task;

final class QueueWorker implements Runnable {
    final SerialTaskRunner runner;

    QueueWorker(SerialTaskRunner serialTaskRunner) {
        this.runner = serialTaskRunner;
    }

    @Override
    public final void run() {
        try {
            android.os.Process.setThreadPriority(0);
            // The worker drains the shared queue until it is empty; an exception from any task
            // ends the loop, leaving later tasks queued. The queue is read, and the thread cleared
            // once it is empty, under the runner's lock that execute holds, so a task added
            // meanwhile is either taken here or starts a fresh worker.
            while (true) {
                Runnable runnable;
                synchronized (this.runner) {
                    if (this.runner.tasks.isEmpty()) {
                        this.runner.thread = null;
                        break;
                    }
                    runnable = (Runnable) this.runner.tasks.remove(0);
                }
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception e) {
        } finally {
            // Clearing the thread reference lets the next execute call start a fresh worker; one
            // that execute has started already is kept.
            synchronized (this.runner) {
                if (this.runner.thread == Thread.currentThread()) {
                    this.runner.thread = null;
                }
            }
        }
    }
}

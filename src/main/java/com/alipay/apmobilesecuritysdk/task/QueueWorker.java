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
            // ends the loop, leaving later tasks queued.
            while (!this.runner.tasks.isEmpty()) {
                Runnable runnable = (Runnable) this.runner.tasks.get(0);
                this.runner.tasks.remove(0);
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception e) {
        } finally {
            // Clearing the thread reference lets the next execute call start a fresh worker.
            this.runner.thread = null;
        }
    }
}

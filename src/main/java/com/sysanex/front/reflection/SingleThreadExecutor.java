/*
 * Runs tasks one at a time on a lazily created single worker thread, which shutdown can tear down
 * and a later call creates again.
 */
package com.sysanex.front.reflection;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SingleThreadExecutor {
    private ExecutorService executor = null;
    protected Callable<?> shutdownTask;

    protected void shutdown() {
        ExecutorService currentExecutor;
        synchronized (this) {
            if (this.executor == null) {
                return;
            }
            currentExecutor = this.executor;
            // Clearing the field under the lock lets the next exec start a fresh executor while
            // this one drains.
            this.executor = null;
        }

        // The shutdown task queues behind any pending tasks and is awaited before the executor
        // stops.
        Future future = currentExecutor.submit(shutdownTask);
        try {
            if (future != null) {
                future.get();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            currentExecutor.shutdown();
        }
    }

    public <TResult> TResult exec(Callable<TResult> task) throws Exception {
        Future<TResult> future;
        synchronized (this) {
            if (this.executor == null) {
                this.executor = Executors.newSingleThreadExecutor();
            }
            future = this.executor.submit(task);
        }
        // Waiting outside the lock lets other callers submit in the meantime; the caller blocks
        // until its task ends, and a task's exception comes back wrapped.
        return future.get();
    }

    public synchronized void execAsync(Runnable task) {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        try {
            this.executor.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

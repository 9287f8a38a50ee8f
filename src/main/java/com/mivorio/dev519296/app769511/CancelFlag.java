package com.mivorio.dev519296.app769511;

/**
 * A plain cancel flag, set from one thread and polled by the worker doing the job.
 */
public class CancelFlag implements CancelableTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}

package com.mivorio.dev519296.app769511;

/**
 * A long-running job that another thread can ask to stop.
 */
public interface CancelableTask {

    void cancel();

    boolean isCancelled();
}

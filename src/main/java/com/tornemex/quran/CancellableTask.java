package com.tornemex.quran;

/**
 * A background lookup the activity can stop, such as its track-info and background tasks.
 * AsyncTask subclasses satisfy it with their own cancel(boolean).
 */
public interface CancellableTask {
    /**
     * Asks the task to stop; its result, if any, is then not delivered. Returns false when the
     * task could not be cancelled, typically because it has already finished.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}

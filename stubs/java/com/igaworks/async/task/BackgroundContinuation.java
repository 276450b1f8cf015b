package com.igaworks.async.task;

/**
 * Stand-in for the common SDK's task continuation: the work run after a BackgroundExecutor delay.
 */
public interface BackgroundContinuation<T> {
    T doInBackground(BackgroundExecutor<T> task) throws Exception;
}

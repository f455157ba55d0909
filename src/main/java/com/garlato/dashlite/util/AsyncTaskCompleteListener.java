/*
 * Callback that ConnectAsync and PingDevice call on the main thread with their background result.
 */
package com.garlato.dashlite.util;

public interface AsyncTaskCompleteListener<T> {
    void onTaskComplete(T result);
}

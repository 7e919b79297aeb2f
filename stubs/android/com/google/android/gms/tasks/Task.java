// Stand-in for Google Play services' Task: an already finished piece of work whose complete
// listeners are run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() { return true; }
    public boolean isSuccessful() { return exception == null; }
    /**
     * On failure this returns the stored result; Google Play services throws
     * RuntimeExecutionException instead.
     */
    public TResult getResult() { return result; }
    public Exception getException() { return exception; }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}

// Stand-in for Google Play services' OnCompleteListener (used by the Firebase stand-ins).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

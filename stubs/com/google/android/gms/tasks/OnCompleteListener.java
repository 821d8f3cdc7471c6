// Stand-in for Google Play services' task listener (not served outside Google's repository).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

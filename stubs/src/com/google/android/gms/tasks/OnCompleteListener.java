// Stand-in for Google Play services' Task API, as far as the Firebase stand-ins use it.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

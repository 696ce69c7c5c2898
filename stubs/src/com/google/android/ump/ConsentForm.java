// Stand-in for the User Messaging Platform consent SDK (not served): it answers as for a user for whom consent is not required.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}

// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability (not served
// here): it reports Play services as available on every device, so nothing needs fixing and no
// error dialog is ever needed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Answers whether Play services can be used.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** @return the instance */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** @return 0: Play services are available */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** @return a task that succeeded, since Play services are already available */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return Tasks.forResult(null);
    }

    /** @return false: no error here can be fixed by the user */
    public boolean isUserResolvableError(int errorCode) {
        // Always false here; Play services returns true when services are missing, outdated or
        // disabled.
        return false;
    }

    /** @return a plain dialog naming the error code */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}

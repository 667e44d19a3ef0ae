// Stand-in for Play services' GoogleApiAvailability (Play services are not available here).
// The stand-ins in this folder are the services, so they are always there: SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** エラーコードを知らせるダイアログ. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // requestCode is ignored; the real dialog starts a resolution activity with it.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play 開発者サービスを利用できません (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

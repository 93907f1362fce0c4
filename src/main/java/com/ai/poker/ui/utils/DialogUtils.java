/*
 * Builds the app's network alert dialogs and returns each as an unshown builder, so the caller can
 * add to it and must call show itself.
 */
package com.ai.poker.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ai.poker.logic.AppManager;

public class DialogUtils {

    /** Without a network the app cannot run: the only button ends it. */
    public static AlertDialog.Builder buildAlertMessageNoInternet(Activity activity) {
        // setCancelable(false) keeps back presses and outside taps from dismissing it, so Exit is
        // the only way out.
        return new AlertDialog.Builder(activity)
                .setMessage("No internet connection. Please connect and start the app again.")
                .setCancelable(false)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.getInstance().exitApp();
                    }
                });
    }

    /**
     * Left cancelable, and the caller's listener alone decides what Retry does.
     */
    public static AlertDialog.Builder buildNetworkErrorAlert(Activity activity, DialogInterface.OnClickListener retryListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("A network error occurred.")
                .setPositiveButton("Retry", retryListener);
    }
}

/*
 * Capture step with id 1. On start it shows a dialog over the current activity asking for a screen
 * name. Add calls the tracker's setGeneralCurrentViewPath and then posts a "view" CaptureReport
 * whose value is the tracker's current view, with no client context and interactable false. Both
 * Add and Cancel end the state through the host.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;

public class ScreenNameCaptureState extends CaptureState {

    public ScreenNameCaptureState(CaptureDialogHost host) {
        super(host, 1);
    }

    @Override
    public void onStart() {
        showScreenNameDialog(SessionTracker.getInstance().getCurrentActivity());
    }

    private void showScreenNameDialog(Activity activity) {
        final ConfirmDialog dialog = new ConfirmDialog("Enter your screen name");

        // The input field starts with no default text.
        final SdkUtils.InputFieldHolder holder = SdkUtils.createInputField(activity, "Screen Name", null);
        dialog.setCustomView(holder.getContainer());
        dialog.addButton("Add screen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Runs before getCurrentView on the next line, so the value read there reflects
                // this call.
                AnalyticsTracker.getInstance().setGeneralCurrentViewPath(true);
                CaptureReport captureReport = new CaptureReport(holder.getInput().getText().toString(), AnalyticsTracker.getInstance().getCurrentView(), "view", null, false);
                captureReport.send(AnalyticsTracker.getInstance().getHttpClient());

                getHost().dismissDialogIfPossible(dialog);
                getHost().onStateFinished();
            }
        });
        dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                getHost().onStateFinished();
            }
        });
        getHost().showDialogIfPossible(dialog);
    }
}

/*
 * Keeps one tracked ConfirmDialog: showing a new one first closes the current one. The reference
 * stays set after dismissal, so both dismiss calls check whether it is still showing.
 */
package abbi.io.abbisdk;

public class DialogManager {
    private ConfirmDialog currentDialog;

    public boolean dismissCurrentDialog() {
        boolean dismissed = ConfirmDialog.isDialogShowing(currentDialog);
        if (dismissed)
            currentDialog.dismissIfShowing();
        return dismissed;
    }

    /**
     * Returns true when no earlier dialog was tracked, and false when one was replaced.
     */
    public boolean showDialog(ConfirmDialog dialog) {
        boolean nothingReplaced = true;
        if (currentDialog != null) {
            currentDialog.dismissIfShowing();
            nothingReplaced = false;
        }
        dialog.show();
        currentDialog = dialog;
        return nothingReplaced;
    }

    public boolean dismissDialog(ConfirmDialog dialog) {
        if (currentDialog != dialog) {
            return false;
        }
        boolean dismissed = ConfirmDialog.isDialogShowing(currentDialog);
        if (dismissed)
            currentDialog.dismissIfShowing();
        return dismissed;
    }
}

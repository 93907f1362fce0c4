/*
 * Callbacks a capture state uses to show and dismiss its dialog, report that it has finished, and
 * reach a Context.
 */
package abbi.io.abbisdk;

import android.content.Context;

public interface CaptureDialogHost {
    boolean showDialogIfPossible(ConfirmDialog dlg);

    boolean dismissDialogIfPossible(ConfirmDialog dlg);

    void onStateFinished();

    Context getAppContext();
}

/*
 * Wraps an AlertDialog.Builder so callers can set a title, message, list items, a custom view and
 * buttons before show() turns it into a dialog on the current activity. The AlertDialog itself
 * exists only after show(), so the button enable and disable calls and dismissIfShowing act on
 * that instance, and isDialogShowing reports false until then.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.view.View;

public class ConfirmDialog {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    /**
     * Set by the first addButton call, so later calls fill the neutral slot instead.
     */
    private boolean positiveButtonAdded;

    public ConfirmDialog(String title) {
        this(title, null);
    }

    public ConfirmDialog(String title, String message) {
        // The builder is bound to whatever activity SessionTracker reports as current when this
        // object is constructed.
        Activity activity = SessionTracker.getInstance().getCurrentActivity();
        builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
    }

    protected static boolean isDialogShowing(@Nullable ConfirmDialog dialog) {
        return dialog == null || dialog.dialog == null ? false : dialog.dialog.isShowing();
    }

    /**
     * Valid only after show(), which assigns dialog.
     */
    public void disablePositiveButton() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    public void setListItems(DialogInterface.OnClickListener listener, String... singleChoiceItems) {
        builder.setItems(singleChoiceItems, listener);
    }

    public void setCustomView(View view) {
        builder.setView(view);
    }

    public void setNegativeButton(String text) {
        builder.setNegativeButton(text, null);
    }

    /**
     * The first call sets the positive button. Every later call sets the neutral button, and the
     * builder keeps only the last one set.
     */
    public void addButton(String text, DialogInterface.OnClickListener listener) {
        if (!positiveButtonAdded) {
            positiveButtonAdded = true;
            builder.setPositiveButton(text, listener);
        } else {
            builder.setNeutralButton(text, listener);
        }
    }

    public void enablePositiveButton() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    protected void show() {
        try {
            dialog = builder.create();
            // Back presses and outside touches cannot close it; a button, a list item or
            // dismissIfShowing can.
            dialog.setCancelable(false);
            // The list view exists when list items were given; its rows get a 3 px divider in the
            // style's divider colour.
            if (dialog.getListView() != null) {
                dialog.getListView().setDivider(new ColorDrawable(Color.parseColor(SdkStyle.dividerColor)));
                dialog.getListView().setDividerHeight(3);
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.logError("Error: " + e.getMessage());
        }
    }

    protected void dismissIfShowing() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            SdkLogger.logError("dismiss() failed. message: %s", e.getMessage());
        }
    }
}

/*
 * Capture step with id 0. It maps the user's next touch on the current activity to a view, asks
 * for a name, and posts an "element" CaptureReport. ActivityViewHandler maps touches between
 * onStart and onStop and calls onTouchMapped. The identifier is "x-y" for a WebView and the view
 * path's JSON otherwise; the report's value is its CRC32, with the raw identifier as client
 * context. Both Add and Cancel end the state through the host.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ElementCaptureState extends CaptureState implements ViewTouchMonitor.TouchCallback {
    /**
     * Read once, when the object is created, and held weakly. Later activity changes are not
     * picked up.
     */
    private WeakReference<Activity> activityRef =
            new WeakReference<>(SessionTracker.getInstance().getCurrentActivity());

    private final ActivityViewHandler mapper;

    public ElementCaptureState(CaptureDialogHost host) {
        super(host, 0);

        // Field initializers run before this body, so activityRef is already set when the mapper
        // is given its activity.
        mapper = new ActivityViewHandler(activityRef.get(),
                R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch,
                ViewUtils.getScreenSize(getHost().getAppContext()),
                this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapper.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapper.stop();
    }

    @Override
    public boolean onTouchMapped(final View view, final int x, final int y, final boolean clickable) {
        // A view that is not clickable is still captured; the user only sees a toast. Any
        // exception, such as a cleared activity reference, is logged, and the touch is still
        // reported as handled.
        try {
            if (!clickable) {
                SdkLogger.toast(ViewUtils.getViewLabel(view) + " is not clickable");
            }

            String identifier;

            if (view instanceof WebView) {
                // Web views are identified by touch position: x=120, y=45 gives "120-45".
                // Locale.US keeps the digits ASCII.
                identifier = String.format(Locale.US, "%d-%d", x, y);
                SdkLogger.logDebug("webview mapped. x-y: %s", identifier);
            } else {
                identifier = new ViewPathBuilder(view,
                        activityRef.get()).getViewPath().toJson().toString();
                SdkLogger.logDebug("json2view mapped. json: %s", identifier);
            }

            final String value = identifier;
            final ConfirmDialog dialog =
                    new ConfirmDialog("Element Captured", "Edit the element name");
            final SdkUtils.InputFieldHolder holder =
                    SdkUtils.createInputField(activityRef.get().getApplicationContext(),
                            "Element name", ViewUtils.getViewLabel(view));

            dialog.setCustomView(holder.getContainer());
            // Sends the name typed in the field, the CRC32 of the identifier, and the identifier
            // itself, then dismisses the dialog and finishes the state.
            dialog.addButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    CaptureReport captureReport = new CaptureReport(holder.getInput().getText().toString(),
                            Crc32Hasher.crc32(value),
                            "element",
                            value,
                            clickable);
                    captureReport.send(AnalyticsTracker.getInstance().getHttpClient());

                    getHost().dismissDialogIfPossible(dialog);
                    getHost().onStateFinished();
                }
            });
            // Finishes the state without sending a report and without dismissing the dialog
            // through the host.
            dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    getHost().onStateFinished();
                }
            });
            getHost().showDialogIfPossible(dialog);

            // Attached after the field is filled with the view label and the dialog is shown, so
            // it only reacts to later edits. An empty field then disables Add.
            holder.getInput().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    if (TextUtils.isEmpty(editable)) {
                        dialog.disablePositiveButton();
                    } else {
                        dialog.enablePositiveButton();
                    }
                }
            });
        } catch (Exception e) {
            SdkLogger.logError("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", e.getMessage());
        }
        // Always returns true, including after an exception.
        return true;
    }
}

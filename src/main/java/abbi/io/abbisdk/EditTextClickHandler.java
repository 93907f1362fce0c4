/*
 * Handles an EditText that is the spotlight target of a walkthrough step. Binding focuses the
 * field and shows the soft keyboard, and any keyboard action key then counts as completing the
 * step.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PromotionViewPojo.PromotionViewType;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextClickHandler extends ClickHandler implements View.OnTouchListener, TextView.OnEditorActionListener {

    private final WalkthroughMetaPojo spotlight;

    public EditTextClickHandler(final PromotionViewType source, final CallToAction target,
                                final WalkthroughMetaPojo spotlight) {
        super(source, target);
        this.spotlight = spotlight;
    }

    @Override
    public void bind(final View view) {
        // Requires the view to be an EditText whose context is an Activity; otherwise the casts
        // here throw.
        final EditText editText = (EditText) view;
        editText.requestFocus();
        editText.setOnEditorActionListener(this);
        editText.setOnTouchListener(this);
        ((Activity) editText.getContext()).getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        final InputMethodManager inputManager = (InputMethodManager) AbbiCore.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // Handle when pressing an action key in the android-mobile-keyboard.
    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {

        // Any action id triggers the click and the step event; the id only decides the keyboard
        // hiding below.
        performClick();

        AnalyticsTracker.getInstance().sendPromotionStepEvent(spotlight, true);

        // Hide keyboard only when on landscape mode.
        if (ViewUtils.isLandscape(view.getContext())) {
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)
                    || (actionId == EditorInfo.IME_ACTION_GO)) {
                final InputMethodManager inputManager = (InputMethodManager) AbbiCore.getApplication().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // Only the walkthrough's last step reports the promotion click and notifies the sampler.
        if (spotlight.isFinalStep()) {
            AnalyticsTracker.getInstance().sendPromotionClick(getTarget());
            RealtimeSampler.getInstance().handleClick(getTarget());
        }
        // Returning false keeps the keyboard's default action handling.
        return false;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            SdkLogger.logInfo("onTouch doesn't work on EditTexts.");
        }
        // Returning false lets the EditText handle the touch as usual.
        return false;
    }
}

/*
 * Binds a promotion view as a plain click listener, so each tap runs the shared call-to-action
 * handling of ClickHandler.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PromotionViewPojo.PromotionViewType;

import android.view.View;

public class ButtonClickHandler extends ClickHandler implements View.OnClickListener {

    protected ButtonClickHandler(final PromotionViewType type, final CallToAction target) {
        super(type, target);
    }

    @Override
    void bind(final View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        performClick();
    }
}

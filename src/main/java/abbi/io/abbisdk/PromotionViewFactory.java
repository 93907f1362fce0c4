/*
 * Builds the on-screen view for a promotion by matching its view type string to one of several
 * view classes. Each branch first stores a scroll offset in the shared viewState and then
 * constructs the view with that state. PROMOTION_BUILDER is the only branch that also passes the
 * parsed style. Failures are logged and return null, so callers must check the result.
 */
package abbi.io.abbisdk;

import android.app.Activity;

public class PromotionViewFactory {

    /**
     * The view type selects both the view class and the scroll offset, which is set before
     * construction, so it is already in viewState when the constructor receives it. WEBVIEW,
     * PROMOTION_BUILDER, CUSTOM and unknown types use -1, -1.
     */
    public static PromotionView createPromotionView(Activity activity,
                                                       PromotionViewState viewState,
                                                       PromotionStyle viewStyle) {

        // Stays null when the type is missing or a constructor throws, and that null is what the
        // caller receives.
        PromotionView promotionBaseView = null;

        try {
            PromotionViewPojo promotionView = viewState.getPromotionView();
            String type = promotionView.getViewType();

            if (type == null) {
                SdkLogger.logError("couldn't find PromotionViewPojo#getViewType(). method stopped.");
                return null;
            }


            // Matching is exact and case-sensitive, so a type such as "rate" falls through to the
            // default branch.
            switch (type) {
                case "RATE": {

                    viewState.setScrollOffset(300, 400);
                    promotionBaseView = new RatePromotionView(activity, viewState);

                    break;
                }

                case "RATESIMPLE": {

                    viewState.setScrollOffset(300, 200);
                    promotionBaseView = new RateSimpleView(activity, viewState);

                    break;
                }

                case "SOCIALSIMPLE": {

                    viewState.setScrollOffset(300, 250);
                    promotionBaseView = new SocialPromotionView(activity, viewState);

                    break;
                }

                case "FBRATE": {

                    viewState.setScrollOffset(300, 400);
                    promotionBaseView = new LikePromotionView(activity, viewState);

                    break;
                }


                case "WEBVIEW": {
                    viewState.setScrollOffset(-1, -1);
                    promotionBaseView = new WebViewPromotionView(activity, viewState);
                    break;
                }

                // Uses the same view class as CUSTOM, but through the constructor that takes
                // viewStyle; this is the only use of that argument.
                case "PROMOTION_BUILDER": {

                    viewState.setScrollOffset(-1, -1);
                    promotionBaseView = new CustomPromotionView(activity, viewState, viewStyle);
                    break;
                }

                case "CUSTOM": {

                    viewState.setScrollOffset(-1, -1);
                    promotionBaseView = new CustomPromotionView(activity, viewState);
                    break;
                }


                // Any unlisted type is drawn as a custom view, so an unknown type string does not
                // by itself produce null.
                default: {

                    viewState.setScrollOffset(-1, -1);
                    promotionBaseView = new CustomPromotionView(activity, viewState);
                }
            }

        } catch (Exception e) {
            SdkLogger.logError("crashed. error: %s", e.getMessage());
        }

        return promotionBaseView;
    }
}

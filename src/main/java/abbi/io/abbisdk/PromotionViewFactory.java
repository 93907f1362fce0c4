package abbi.io.abbisdk;

import android.app.Activity;

public class PromotionViewFactory {

    /**
     * The view type selects both the view class and the scroll offset, which is set before
     * construction, so it is already in promotionData when the constructor receives it. WEBVIEW,
     * PROMOTION_BUILDER, CUSTOM and unknown types use -1, -1.
     */
    public static PromotionView createPromotionView(Activity activity,
                                                       PromotionViewState promotionData,
                                                       PromotionStyle viewStyle) {

        PromotionView promotionBaseView = null;

        try {
            PromotionViewPojo promotionView = promotionData.getPromotionView();
            String type = promotionView.getViewType();

            // A null type returns null here; any exception below also returns null.
            if (type == null) {
                SdkLogger.logError("couldn't find PromotionViewPojo#getViewType(). method stopped.");
                return null;
            }


            switch (type) {
                case "RATE": {

                    promotionData.setScrollOffset(300, 400);
                    promotionBaseView = new RatePromotionView(activity, promotionData);

                    break;
                }

                case "RATESIMPLE": {

                    promotionData.setScrollOffset(300, 200);
                    promotionBaseView = new RateSimpleView(activity, promotionData);

                    break;
                }

                case "SOCIALSIMPLE": {

                    promotionData.setScrollOffset(300, 250);
                    promotionBaseView = new SocialPromotionView(activity, promotionData);

                    break;
                }

                case "FBRATE": {

                    promotionData.setScrollOffset(300, 400);
                    promotionBaseView = new LikePromotionView(activity, promotionData);

                    break;
                }


                case "WEBVIEW": {
                    promotionData.setScrollOffset(-1, -1);
                    promotionBaseView = new WebViewPromotionView(activity, promotionData);
                    break;
                }

                case "PROMOTION_BUILDER": {

                    promotionData.setScrollOffset(-1, -1);
                    // Only this type receives viewStyle.
                    promotionBaseView = new CustomPromotionView(activity, promotionData, viewStyle);
                    break;
                }

                case "CUSTOM": {

                    promotionData.setScrollOffset(-1, -1);
                    promotionBaseView = new CustomPromotionView(activity, promotionData);
                    break;
                }


                // Unknown types fall back to the custom view.
                default: {

                    promotionData.setScrollOffset(-1, -1);
                    promotionBaseView = new CustomPromotionView(activity, promotionData);
                }
            }

        } catch (Exception e) {
            SdkLogger.logError("crashed. error: %s", e.getMessage());
        }

        return promotionBaseView;
    }
}

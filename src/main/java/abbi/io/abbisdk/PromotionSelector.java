/*
 * Picks at most one promotion to show by drawing a random index from a weighted list.
 * setPromotions fills the list, repeating each eligible promotion by its priority and by its
 * view-path weights. selectPromotion draws from it, widening the range early in the session so
 * more draws return nothing, then thinning the chosen promotion by its goal time for the current
 * views path. Both methods read the same promotion data, so setPromotions must run first.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class PromotionSelector {

    /**
     * Each promotion appears once per unit of weight, so a uniform index draw picks it in
     * proportion to its copies.
     */
    private ArrayList weightedPromotions = new ArrayList();
    private AnalyticsTracker userInfo = AnalyticsTracker.getInstance();
    /**
     * Set by setPromotions; selectPromotion reads its URI statistics.
     */
    private PromotionData dynamicPromotionsData;

    public PromotionPojo selectPromotion() {
        try {
            double sessionTime = Session.getInstance().getSessionDuration();
            double globalSampleRatio = Session.getInstance().getSampleRatio();
            if(weightedPromotions.size() > 0) {
                int lastIndex = weightedPromotions.size() - 1;
                long extraRange = 0L;
                if(weightedPromotions != null && weightedPromotions.size() > 0)
                {
                    // Widens the random range early in the session so that more draws fall outside
                    // the list and return null. Example: ratio 100, session 25, last index 10
                    // gives an extra 7, so maxIndex is 17.
                    if (globalSampleRatio > 0.0D && sessionTime < globalSampleRatio) {
                        extraRange = (long)((1.0D - sessionTime / globalSampleRatio) * lastIndex);
                    }

                    int maxIndex = (int)(lastIndex + extraRange);
                    // nextInt(maxIndex + 1) yields 0 to maxIndex inclusive, and indexes past
                    // lastIndex stand for no promotion.
                    int currentDynamicIndex = (new Random()).nextInt(maxIndex + 1);
                    if (currentDynamicIndex > lastIndex)
                    {
                        return null;
                    }
                    else
                    {
                        PromotionPojo promotionPojo = (PromotionPojo) this.weightedPromotions.get(currentDynamicIndex);
                        long promoId = promotionPojo.getId();
                        String viewsPath = userInfo.getViewsPathKey();
                        List uriStats = (List)this.dynamicPromotionsData.getUriStatistics().get(promoId);
                        if(uriStats != null) {
                            Iterator statIterator = uriStats.iterator();

                            while(statIterator.hasNext())
                            {
                                UriStatistic uriStat = (UriStatistic)statIterator.next();
                                // Only statistics recorded for the current views path apply, and
                                // the first such entry with a goal time still ahead decides the
                                // result.
                                if(uriStat.getViewsPath().contentEquals(viewsPath)) {
                                    double goalTime = uriStat.getGoalTime();
                                    if(sessionTime < goalTime) {
                                        // Shrinks from 11 toward 1 as the session nears the goal
                                        // time, and the promotion shows once in that many draws.
                                        // Example: session 20, goal 80 gives int(8.5) = 8.
                                        int denominator = (int)(10.0D * (1.0D - sessionTime / goalTime) + 1.0D);
                                        int integer = (new Random()).nextInt(denominator);
                                        // Only the top value of the draw returns the promotion, so
                                        // with a denominator of 8 it is returned one time in 8.
                                        return (integer != denominator - 1) ? null : promotionPojo;
                                    }
                                }
                            }
                        }

                        // Without a matching statistic, or once the session has reached the goal
                        // time, the drawn promotion is returned outright.
                        if(promotionPojo != null)
                        {
                            return promotionPojo;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as the promotion data not yet being set, ends in a null return.
            SdkLogger.logWithPriority("===ERR getCurrentDynamicPromotion " + e.getLocalizedMessage(), RealtimeSampler.class.getName(), Log.VERBOSE);
        }

        return null;
    }

    /**
     * Appends to the weighted list without clearing it, so each call adds copies on top of earlier
     * ones. Null data is logged and ignored.
     */
    public void setPromotions(PromotionData promotionData) {
        SdkLogger.logWithPriority("setDynamicPromotionsList   ", RealtimeSampler.class.getName(), Log.VERBOSE);

        try {
            if(promotionData == null) {
                SdkLogger.logWithPriority("===ERR setDynamicPromotionsList  , data is null", RealtimeSampler.class.getName(), Log.VERBOSE);
            }
            else {
                this.dynamicPromotionsData = promotionData;
                String viewsPath = userInfo.getViewsPathKey();
                List promotions = this.dynamicPromotionsData.getImmediatePromotions();
                Iterator promotionIterator = promotions.iterator();

                while (true)
                {
                    PromotionPojo promotion;
                    do
                    {
                        // This is the only normal exit: the method returns once every promotion
                        // has been seen.
                        if (!promotionIterator.hasNext())
                        {
                            return;
                        }

                        promotion = (PromotionPojo) promotionIterator.next();
                    }
                    while (promotion.getShownCount() >= 1 || !promotion.isEnabled());

                    List uriStatistics = (List)this.dynamicPromotionsData.getUriStatistics().get(promotion.getId());
                    int multiplier = 1;
                    if (uriStatistics != null)
                    {
                        Iterator statIterator = uriStatistics.iterator();
                        while (statIterator.hasNext()) {
                            UriStatistic stat = (UriStatistic) statIterator.next();
                            if (viewsPath.contentEquals(stat.getViewsPath()))
                            {
                                // Weights above 0.1 add whole tenths. A weight of 0.35 gives
                                // int(2.5) = 2, so the multiplier grows by 2, while a weight of
                                // 0.1 or less adds nothing.
                                int weight = (int)((stat.getWeight() - 0.1D) * 10.0D);
                                if (weight > 0) {
                                    multiplier += weight;
                                }
                            }
                        }

                    }
                    // With multiplier 3 and priority 2 the promotion is added 6 times; a priority
                    // of zero or less adds no copies.
                    int loopCount = multiplier * promotion.getPriority();

                    for (int i = 0; i < loopCount; ++i) {
                        weightedPromotions.add(promotion);
                    }
                }
            }

        } catch (Exception e) {
            SdkLogger.logWithPriority("===ERR setDynamicPromotionsList " + e.getLocalizedMessage(), RealtimeSampler.class.getName(), Log.VERBOSE);
        }
    }
}

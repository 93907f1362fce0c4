/*
 * Turns the raw configuration response into promotion lists. The constructor reads the "__ctx__"
 * object and the "*" array, removes both from the response, and builds the AppConfig. If the
 * config gives a median time, it is applied as the session's sample ratio. The array is then
 * parsed into PromotionPojo objects, filtered by stored status unless in preview, and split by
 * type into regular, immediate, triggered and linked lists. Regular and triggered are sorted by
 * priority, and the response's remaining keys are read as URI statistics for the immediate
 * promotions.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionLoader {
    protected final AppConfig context;
    protected final List immediatePromotions;
    protected final List linkedPromotions;
    protected final List regularPromotions;
    protected final List triggeredPromotions;
    protected final List uriStatistics;

    PromotionLoader(JSONObject res, boolean isPreview) throws Exception {
        JSONObject json = res.getJSONObject("__ctx__");
        JSONArray arr = res.getJSONArray("*");
        res.remove("__ctx__");
        res.remove("*");
        this.context = new AppConfig(json);
        // Null when the config has no median time, in which case the sample ratio is left as it
        // was.
        Double medianTime = this.context.getMedianTime();
        if (medianTime != null) {
            Session.getInstance().setSampleRatio(medianTime.doubleValue());
        }
        // Order matters here: filtering works on parsed objects, and splitting only sees the
        // promotions that passed the filter.
        List[] result = splitByType(filterByState(parsePromotions(arr), isPreview));
        this.regularPromotions = result[0];
        this.immediatePromotions = result[1];
        this.triggeredPromotions = result[2];
        this.linkedPromotions = result[3];
        // Only these two lists are reordered. The immediate and linked lists keep the order they
        // had in the "*" array.
        sortByPriority(this.regularPromotions);
        sortByPriority(this.triggeredPromotions);
        // Runs after splitByType because it walks this.immediatePromotions.
        this.uriStatistics = buildUriStatistics(res);
    }


    /**
     * When isPreview is true, the input list itself is returned. Otherwise a promotion with no
     * stored status is kept, SENT, OK and NEVER are skipped, and MAYBE is kept when due or when
     * simulation is off.
     */
    private List filterByState(List<PromotionPojo> intialPromotions, boolean isPreview) {
        List<PromotionPojo> onePromotionPojos;
        if (!isPreview) {
            onePromotionPojos = new LinkedList();
            for (PromotionPojo promo : intialPromotions) {
                boolean isDue;
                // Status is read from PreferenceStore by promotion id. Null means nothing was
                // stored for it.
                CaptureRecord.SendStatus status = PreferenceStore.getInstance().getPromoStatus(Long.valueOf(promo.getId()));
                SdkLogger.logWithPriority(promo.getId() + " : state is [" + status + "]", getClass().getName(), Log.INFO);
                if (status == null) {
                    onePromotionPojos.add(promo);
                    continue;
                } else {
                    switch (status) {
                        case SENT:
                        case OK:
                            SdkLogger.logWithPriority(String.format("SKIP Promo %s was already accepted!", promo.getId()), getClass().getName(), Log.INFO);
                            continue;
                        case NEVER:
                            SdkLogger.logWithPriority(String.format("SKIP Promo %s was already rejected!..", promo.getId()), getClass().getName(), Log.INFO);
                            continue;
                        case MAYBE:
                            isDue = PreferenceStore.getInstance().isPromoDue(Long.valueOf(promo.getId()));
                            if (isDue || !PromotionDecider.simulateEnabled) {
                                onePromotionPojos.add(promo);
                                break;
                            }
                            SdkLogger.logWithPriority(String.format("SKIP Promo %s was seeing..", promo.getId()), getClass().getName(), Log.INFO);
                            break;
                        // Any status not listed above also drops the promotion.
                        default:
                            continue;
                    }
                }
            }
        } else {
            onePromotionPojos = intialPromotions;
        }
        return onePromotionPojos;
    }

    /**
     * A malformed element is logged and skipped, and the others keep their array order.
     */
    private List parsePromotions(JSONArray jsonArray) {
        List result = new LinkedList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                result.add(new PromotionPojo(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                SdkLogger.logError("getPromotions() error: %s", e.getMessage());
            }
        }
        return result;
    }


    /**
     * For each immediate promotion, the response key equal to its id, as a string, must hold an
     * object of objects. Each inner entry becomes UriStatistic(key, ctr, median, id), and
     * optDouble gives NaN for a missing field. Example: "42": {"a": {"ctr": 0.1, "median": 3}}
     * gives one statistic with key "a" for promotion 42. A missing id key throws, is logged, and
     * skips that promotion.
     */
    private List buildUriStatistics(JSONObject res) {
        List stats = new LinkedList();
        for (PromotionPojo promotion : (List<PromotionPojo>) this.immediatePromotions) {
            try {
                JSONObject data = res.getJSONObject("" + promotion.getId());
                if (data != null) {
                    Iterator iterator = data.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject item = data.getJSONObject(key);
                        if (item != null) {
                            stats.add(new UriStatistic(key, item.optDouble("ctr"), item.optDouble("median"), promotion.getId()));
                        }
                    }
                } else {
                    continue;
                }
            } catch (Exception e) {
                SdkLogger.logWithPriority("===ERR generateURIStaticalList : " + e.getLocalizedMessage(), PromotionLoader.class.getName(), Log.ERROR);
            }
        }
        return stats;
    }

    /**
     * Type 3 goes to triggered, and type 4 goes to both linked and immediate. Any other type goes
     * to immediate when its trigger is 0, otherwise to regular. The returned array's order matches
     * the indexes the constructor reads.
     */
    private List[] splitByType(List<PromotionPojo> promotions) {
        List regularPromotions = new ArrayList();
        List immediatePromotions = new ArrayList();
        List triggeredPromotions = new ArrayList();
        List linkedPromotions = new ArrayList();
        for (int i = 0; i < promotions.size(); i++) {
            PromotionPojo promotionPojo = (PromotionPojo) promotions.get(i);
            switch (promotionPojo.getType()) {
                case 3:
                    triggeredPromotions.add(promotionPojo);
                    continue;
                case 4:
                    // kept both as linked and as immediate
                    linkedPromotions.add(promotionPojo);
                    immediatePromotions.add(promotionPojo);
                    continue;
            }
            if (promotionPojo.getTrigger() == 0) {
                immediatePromotions.add(promotionPojo);
            } else {
                regularPromotions.add(promotionPojo);
            }
        }
        return new List[]{regularPromotions, immediatePromotions, triggeredPromotions, linkedPromotions};
    }

    /**
     * Bubble sort in place, highest priority first, swapping only on strictly greater so equal
     * priorities keep their order. Example: [1, 3, 2] becomes [3, 1, 2] and then [3, 2, 1] in the
     * first pass.
     */
    private void sortByPriority(List<PromotionPojo> promotions) {
        int length = promotions.size();
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length - 1; j++) {
                if (((PromotionPojo) promotions.get(j + 1)).getPriority() > ((PromotionPojo) promotions.get(j)).getPriority()) {
                    PromotionPojo buf = (PromotionPojo) promotions.get(j + 1);
                    promotions.set(j + 1, promotions.get(j));
                    promotions.set(j, buf);
                }
            }
        }
    }
}

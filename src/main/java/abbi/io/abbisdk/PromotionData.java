/*
 * Holds the promotions from one configuration response and loads each one's content over HTTP. The
 * constructor passes the JSON to PromotionLoader and keeps its four lists and its app config. init
 * merges the regular, triggered and immediate lists, requests content for each entry, and indexes
 * the loader's URI statistics. Each content response is indexed by id and priority, and its
 * widgets are scanned for links to other promotions. Those linked promotions are fetched
 * recursively, with a seen set per chain, and image widgets are prefetched. When the count of
 * finished content requests reaches the number issued, PromotionManager's dispatchMode is called.
 */
package abbi.io.abbisdk;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionData {
    /**
     * App configuration built by the loader from the response's "__ctx__" object.
     */
    private final AppConfig context;
    private final PromotionLoader loader;
    /**
     * Content responses counted so far, compared with the request total by countCompleted. It only
     * grows; nothing in this class resets it.
     */
    private int completedCount;
    /**
     * HTTP client taken from AnalyticsTracker when this object is built and used by
     * fetchPromotion.
     */
    private final ABHttpClient client = AnalyticsTracker.getInstance().getHttpClient();
    /**
     * Priority (as a long key) mapped to a list of promotions with that priority, without equal
     * duplicates. Filled only when a top-level promotion's content arrives.
     */
    private final LongSparseArray promotionsByPriority = new LongSparseArray();
    /**
     * Id mapped to promotion, for both top-level promotions whose content loaded and linked
     * promotions fetched from widget CTAs.
     */
    private final LongSparseArray promotionsById = new LongSparseArray();
    /**
     * Each statistic's getKey() value mapped to a list of UriStatistic objects, filled by init.
     */
    private final LongSparseArray uriStatistics = new LongSparseArray();
    /**
     * These four lists are the loader's own list objects, not copies, so changes through either
     * side are seen by both.
     */
    private final List linkedPromotions;
    private final List immediatePromotions;
    private final List triggeredPromotions;
    private final List regularPromotions;
    /**
     * Ids of linked promotions fetched through widget links. Top-level promotions are not added
     * here.
     */
    private final Set seenPromotionIds = new HashSet();

    /**
     * Throws if the response lacks the "__ctx__" object or the "*" array, since the loader reads
     * them with getJSONObject and getJSONArray.
     */
    PromotionData(JSONObject json, boolean isPreview) throws Exception {
        this.loader = new PromotionLoader(json, isPreview);
        this.immediatePromotions=loader.immediatePromotions;
        this.regularPromotions=loader.regularPromotions;
        this.triggeredPromotions=loader.triggeredPromotions;
        this.linkedPromotions=loader.linkedPromotions;
        this.context=loader.context;
    }

    /**
     * Creates the list on the first statistic for an id, and otherwise appends unless an equal
     * statistic is already there (List.contains uses equals).
     */
    private synchronized void addUriStatistic(long id, UriStatistic uriStatistic) {
        List stats = (List) this.uriStatistics.get(id);
        if (stats == null) {
            List uriStatistics = new ArrayList();
            uriStatistics.add(uriStatistic);
            this.uriStatistics.put(id, uriStatistics);
        } else if (!stats.contains(uriStatistic)) {
            stats.add(uriStatistic);
        }
    }

    /**
     * Same scheme as addUriStatistic. The Integer priority is widened to a long key, so priority 5
     * is stored under 5L.
     */
    private synchronized void addPromotionByPriority(Integer priority, PromotionPojo promotionPojo) {
        List stats = (List) this.promotionsByPriority.get((long) priority);
        if (stats == null) {
            List promotionPojos = new ArrayList();
            promotionPojos.add(promotionPojo);
            this.promotionsByPriority.put((long) priority, promotionPojos);
        } else if (!stats.contains(promotionPojo)) {
            stats.add(promotionPojo);
        }
    }

    /**
     * synchronized covers only issuing the request. The callbacks run later, outside this lock,
     * and do their own counting through countCompleted.
     */
    private synchronized void loadPromotionContent(final String endPoint, final PromotionPojo promotion, final int total) {
        fetchPromotion(endPoint, new ResponseListener() {
            @Override
            public void onSuccessWithHeaders(JSONObject json, Map sentData) {
                if (json != null) {
                    try {
                        // The owning id is written into the content before it is stored with
                        // setData.
                        json.put("promotion_id", promotion.getId());
                        promotion.setData(json);
                        // A fresh seen set per top-level promotion deduplicates links within one
                        // chain only. A linked id reached from two different top-level promotions
                        // is fetched once for each.
                        Set seen = new HashSet();
                        seen.add(promotion.getId());
                        PromotionData.this.addPromotionByPriority(promotion.getPriority(), promotion);
                        PromotionData.this.promotionsById.put(promotion.getId(), promotion);
                        PromotionData.this.handlePromotionLinks(json, promotion, seen);
                    } catch (Exception e) {
                        SdkLogger.logWithPriority("===ERR getPromotionContent " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
                    }
                }
                // This check sits outside the try and the null check, so a failure while indexing
                // or an empty content still counts toward total.
                if (PromotionData.this.countCompleted(total)) {
                    PromotionManager.getInstance().dispatchMode();
                }
            }

            @Override
            public void onSuccess(JSONObject res) {
                // fetchPromotion routes failed calls to onSuccess, so this is the failure path. It
                // still counts toward total so that dispatch is not held back.
                SdkLogger.logError("getPromotionContent#httpCallCompletedWithError() error. res: " + (res != null ? res.toString() : "no json"));
                if (PromotionData.this.countCompleted(total)) {
                    PromotionManager.getInstance().dispatchMode();
                }
            }
        });
    }

    /** Responses arrive on several threads: counting and comparing at once lets only the last one dispatch. */
    private synchronized boolean countCompleted(int total) {
        // Example: with total 3, the third call returns true. A fourth call would reach 4, not 3,
        // and return false.
        return ++completedCount == total;
    }

    /**
     * Every request is given the same total, the full list size, so dispatch waits for a response
     * to each entry.
     */
    private void loadPromotions(List<PromotionPojo> promotionsByPlayOrder) {
        if (promotionsByPlayOrder != null) {
            for (PromotionPojo pojo : promotionsByPlayOrder) {
                loadPromotionContent(pojo.getUrl(), pojo, promotionsByPlayOrder.size());
            }
        }
    }

    /**
     * Type 6 content is read as a "steps" array, with each step holding its own widgets. Any other
     * type holds widgets at the top level.
     */
    private void handlePromotionLinks(JSONObject promotionJson, PromotionPojo pojo, Set seen) {
        if (pojo.getType() != 6) {
            handleWidgets(promotionJson, seen);
        } else {
            handleWalkthroughSteps(promotionJson, seen);
        }
    }

    private void handleWalkthroughSteps(JSONObject promotionJson, Set seen) {
        try {
            // A missing "steps" array does nothing. The first entry that is not an object stops
            // the loop, so later steps are not scanned.
            JSONArray steps = promotionJson.optJSONArray("steps");
            if (steps != null) {
                for (int i = 0; i < steps.length(); i++) {
                    JSONObject step = steps.optJSONObject(i);
                    if (step == null) {
                        SdkLogger.logDebug("no object while parsing walkthrough. index: %s. json: %s", Integer.valueOf(i), promotionJson.toString());
                        return;
                    }
                    handleWidgets(step, seen);
                }
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("===ERR handleLinkedPromotions " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
        }
    }

    /**
     * For each widget, a promotion-URL or safe-start CTA yields a promotion id. That promotion is
     * fetched at most once per seen set, indexed, and then scanned in turn. Separately, image
     * widgets are queued in ImageCache.
     */
    private void handleWidgets(JSONObject promotionJson, Set seen) {
        try {
            JSONObject widgets = promotionJson.optJSONObject("widgets");
            if (widgets != null) {
                Iterator iterator = widgets.keys();
                while (iterator.hasNext()) {
                    JSONObject widget = widgets.optJSONObject((String) iterator.next());
                    String cta = widget.optString("cta", "");
                    String id = "";
                    if (ClickHandler.isPromotionUrl(cta) || ClickHandler.isSafeStartUrl(cta)) {
                        if (ClickHandler.isPromotionUrl(cta)) {
                            // Example: a CTA ending in "promotion/42" gives parts[1] = "42". If
                            // "promotion/" occurs twice, only the text between the first and
                            // second occurrence is used.
                            String[] parts = cta.split("promotion/");
                            if (parts.length > 1) {
                                id = parts[1];
                            }
                        } else {
                            PromotionLink link = ClickHandler.parseSafeStart(cta);
                            if (link != null) {
                                id = link.getPromotionId();
                            }
                        }
                        final long promotionId = Long.valueOf(id).longValue();
                        // Ids of zero or below are not fetched.
                        if (promotionId > 0) {
                            // The seen set is shared down the recursion, so a cycle such as A
                            // linking to B linking to A stops at the already-seen id.
                            if (!seen.contains(Long.valueOf(promotionId))) {
                                seen.add(Long.valueOf(promotionId));
                                AnalyticsTracker.getInstance().getPromotion(promotionId, new ResponseListener() {
                                    @Override
                                    public void onSuccessWithHeaders(JSONObject linkedPromotion, Map sentData) {
                                        try {
                                            if (linkedPromotion != null) {
                                                // The id is written under both "promotion_id" and
                                                // "_id" before the PromotionPojo is built from this
                                                // object.
                                                linkedPromotion.put("promotion_id", promotionId);
                                                linkedPromotion.put("_id", promotionId);
                                                PromotionPojo pojo = new PromotionPojo(linkedPromotion);
                                                pojo.setData(linkedPromotion);
                                                PromotionData.this.promotionsById.put(pojo.getId(), pojo);
                                                PromotionData.this.seenPromotionIds.add(Long.valueOf(pojo.getId()));
                                                // The recursion continues with the same seen set, so
                                                // links found in this linked promotion are followed
                                                // too.
                                                PromotionData.this.handlePromotionLinks(linkedPromotion, pojo, seen);
                                                return;
                                            }
                                            SdkLogger.logError("content promotion of id %s returned empty.", Long.valueOf(promotionId));
                                        } catch (Exception e) {
                                            SdkLogger.logWithPriority("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(JSONObject res) {
                                        // On failure only the widget that held the link is logged.
                                        // Nothing is stored, and this branch of the recursion
                                        // ends.
                                        SdkLogger.logError("Couldn't get promotion: %s", widget.toString());
                                    }
                                });
                            }
                        }
                    }
                    // Checked for every widget, whatever its CTA. A non-empty image url is
                    // requested from ImageCache ahead of display.
                    if ("img".equals(widget.optString("type", "-1"))) {
                        String imgUrl = widget.optString("url");
                        if (!(imgUrl == null || "".equals(imgUrl))) {
                            ImageCache.getInstance().getAsset(imgUrl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.logError("Error: %s" + e.getMessage());
        }
    }

    /**
     * Returns null for an unknown id, or for a promotion whose content has not arrived yet.
     */
    public PromotionPojo getPromotion(long id) {
        return (PromotionPojo) this.promotionsById.get(id);
    }

    /**
     * Type 4 promotions are also in the immediate list, so they are loaded from there. The linked
     * list is not added here.
     */
    public void init() {
        List promotionsByPlayOrder = new LinkedList();
        promotionsByPlayOrder.addAll(this.regularPromotions);
        promotionsByPlayOrder.addAll(this.triggeredPromotions);
        promotionsByPlayOrder.addAll(this.immediatePromotions);
        // With nothing to load, no callback would ever reach countCompleted, so dispatch happens
        // here directly.
        if (promotionsByPlayOrder.size() == 0) {
            PromotionManager.getInstance().dispatchMode();
            return;
        }
        loadPromotions(promotionsByPlayOrder);
        List stats = this.loader.uriStatistics;
        if (stats == null) {
            SdkLogger.logError("init() stopped. tempURIHistoricalData=null.");
            return;
        }
        Iterator it = stats.iterator();
        while (it.hasNext()) {
            UriStatistic stat = (UriStatistic) it.next();
            addUriStatistic(stat.getKey(), stat);
        }
    }

    /**
     * GETs the url, sending the session's event JSON. Success is forwarded to
     * onSuccessWithHeaders, and failure is logged and forwarded to onSuccess. If httpGet throws,
     * neither listener method is called, so loadPromotionContent's count does not advance for that
     * request.
     */
    public void fetchPromotion(String url, final ResponseListener listener) {
        try {
            this.client.httpGet(Session.getInstance().toEventJson(), url, new ResponseListener() {
                @Override
                public void onSuccessWithHeaders(JSONObject res, Map sentData) {
                    listener.onSuccessWithHeaders(res, sentData);
                }

                @Override
                public void onSuccess(JSONObject res) {
                    SdkLogger.logError("Failed to get promotion data of url '%s'. res: %s", url, res != null ? res.toString() : "{}");
                    listener.onSuccess(res);
                }
            });
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed to parse promotion" + e.getLocalizedMessage(), ExpressionEvaluator.class.getName(), Log.ERROR);
        }
    }

    public AppConfig getContext() {
        return this.context;
    }

    /**
     * Only the immediate list is searched, and every entry with a matching id is incremented.
     * Promotions in the regular and triggered lists are left unchanged.
     */
    public void completePromotion(long id) {
        for (PromotionPojo pojo : (List<PromotionPojo>) this.immediatePromotions) {
            if (pojo.getId() == id) {
                pojo.incrementShownCount();
            }
        }
    }

    /**
     * Returns the live map, so callers see and share later additions.
     */
    public LongSparseArray getUriStatistics() {
        return this.uriStatistics;
    }

    public Set<Long> getSeenPromotionIds() {
        return this.seenPromotionIds;
    }

    public List getLinkedPromotions() {
        return this.linkedPromotions;
    }

    public List getTriggeredPromotions() {
        return this.triggeredPromotions;
    }

    public List getImmediatePromotions() {
        return this.immediatePromotions;
    }

    public List getRegularPromotions() {
        return this.regularPromotions;
    }
}

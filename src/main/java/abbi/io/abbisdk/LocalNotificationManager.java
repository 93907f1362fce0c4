/*
 * Turns a JSON map of promotions, keyed by numeric id, into system notifications shown while the
 * app is in the background. setPromotions stores the map and runs a pass at once. Each entry not
 * yet sent is built into a notification and checked asynchronously by the promotion filter; when
 * approved, it is marked sent in memory and in the preference store, reported to analytics and
 * posted. Tapping a notification sends a broadcast to the receiver registered in getInstance,
 * carrying the call-to-action JSON and this process's random token. The singleton keeps the first
 * Context it receives.
 */
package abbi.io.abbisdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class LocalNotificationManager implements Runnable {

    private static volatile LocalNotificationManager instance = null;
    private static volatile long displayDelayMs = 10000;
    private static int defaultIcon;
    private static String receiverAction = "abbi.action.local_notification.BroadcastReceiver";
    /**
     * Generated again on each process start, so broadcasts built in an earlier process fail the
     * receiver's token check.
     */
    static final String notificationToken = UUID.randomUUID().toString();

    private Context context;
    /**
     * Keyed by promotion id string; the filter callback in handlePromotion writes "__status__"
     * back into these entries.
     */
    private JSONObject promotions = null;
    private NotificationManager notificationManager;
    private boolean enabled = true;

    private LocalNotificationManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and register only one
     * receiver; later calls ignore their context argument.
     */
    public static synchronized LocalNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalNotificationManager();
            instance.context = context;
            instance.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Register broadcast receiver to receive click event
            IntentFilter intentFilter = new IntentFilter(instance.receiverAction);
            PreferenceStore.getInstance().loadPromos();
            context.registerReceiver(new NotificationReceiver(), intentFilter);
            // The app's launcher icon, used when a promotion's icon name does not resolve to a
            // resource.
            defaultIcon = context.getApplicationInfo().icon;
        }
        return instance;
    }

    private void handlePromotion(final String promoId, JSONObject promoJSonObj) throws Exception {

        SdkLogger.logWithPriority("==handleNotificationsPromotion " + promoId, this.getClass().getName(), android.util.Log.INFO);


        // Three gates: a promotion object exists, the preference store holds no status for this
        // id, and its in-memory "__status__" is not SENT. Long.valueOf throws on a non-numeric
        // key, and run's catch then skips all remaining keys.
        if (promoJSonObj != null &&
                PreferenceStore.getInstance().getPromoStatus(Long.valueOf(promoId)) == null &&
                !promoJSonObj.optString("__status__", "-1").equals(CaptureRecord.SendStatus.SENT.toString())
                ) {

            final Notification notification = buildNotification(promoId, promoJSonObj, PromotionViewPojo.PromotionViewType.DEFAULT);

            if (notification != null) {
                // the notification is only shown once the check allows it
                PromotionFilter.getInstance().evaluateFilterAsync("" + promoId, new FilterCallback() {
                    @Override
                    public void onResult(boolean allowed) {
                        SdkLogger.logWithPriority("==handleNotificationsPromotion  " + promoId + " , res " + allowed, getClass().getName(), android.util.Log.INFO);
                        if (allowed) {
                            try {
                                ((JSONObject) promotions.get("" + promoId))
                                        .put("__status__", CaptureRecord.SendStatus.SENT.toString());
                            } catch (Exception ignored) {
                            }
                            AnalyticsTracker.getInstance().sendUnknownPromotion(Long.valueOf(promoId));
                            PreferenceStore.getInstance().putPromo(Long.valueOf(promoId), CaptureRecord.SendStatus.SENT);
                            // The notification id is the promotion id truncated to int, so posting
                            // the same id again replaces the earlier notification.
                            notificationManager.notify(Long.valueOf(promoId).intValue(), notification);
                        }
                    }
                });
            }

        } else {
            SdkLogger.logWithPriority("==handleNotificationsPromotion skip promotion ! " + promoId, this.getClass().getName(), android.util.Log.INFO);
        }
    }


    /**
     * Returns null on any failure: a missing "widgets" object, or a missing "content", "icon",
     * "ticker" or "title" object inside it, throws and is caught.
     */
    public Notification buildNotification(String pId, JSONObject jLocalSettings, PromotionViewPojo.PromotionViewType displayMode) {

        Notification notification = null;
        // Builds the notification from the promotion's widgets: icon, ticker, title and content (with its cta)

        try {
            if (jLocalSettings != null) {

                JSONObject localNotificaiton = jLocalSettings;
                if ( localNotificaiton != null) {

                    JSONObject widgets = localNotificaiton.optJSONObject("widgets");


                    String strPreviewMode = "";
                    // Preview mode adds the prefix to the ticker and title but not to the content
                    // text.
                    if(displayMode == PromotionViewPojo.PromotionViewType.PREVIEW)
                        strPreviewMode="[PREVIEW] ";

                    // This JSON travels as an intent extra to the receiver; ctaId defaults to -1
                    // when absent.
                    JSONObject cta = new JSONObject();
                    cta.put("cta", widgets.optJSONObject("content").optString("cta"));
                    cta.put("ctaId", widgets.optJSONObject("content").optLong("cta_id", -1));
                    cta.put("promotionId", Long.valueOf(pId));

                    // set intent so it does not start a new activity
                    Intent intent = new Intent(instance.receiverAction);
                    intent.putExtra("abbi.notification.data", cta.toString());
                    intent.putExtra("abbi.notification.token", notificationToken);
                    // Limits delivery to this app's package; the token extra lets the receiver
                    // ignore broadcasts that lack it.
                    intent.setPackage(instance.context.getPackageName());
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    // With flags 0, an existing matching PendingIntent keeps its old extras, so
                    // the per-id request code stops promotions with different ids from sharing
                    // one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pId.hashCode(), intent, 0);
                    String appPackageName = instance.context.getPackageName();
                    String icon = widgets.optJSONObject("icon").optString("text");

                    StringBuilder builder = new StringBuilder();
                    if (appPackageName != null) {
                        builder.append(appPackageName).append(":");
                    }
                    if (icon != null) {
                        builder.append(icon);
                    }
                    // The name takes the "package:type/name" form, e.g.
                    // "<package>:drawable/ic_promo" for icon text "drawable/ic_promo";
                    // getIdentifier returns 0 when nothing matches.
                    int resId = instance.context.getResources().getIdentifier(builder.toString(), null, null);
                    if (resId <= 0) resId = defaultIcon;
                    notification = new Notification.Builder(context)
                            .setSmallIcon(resId)
                            .setTicker(strPreviewMode + widgets.optJSONObject("ticker").optString("text"))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(strPreviewMode + widgets.optJSONObject("title").optString("text"))
                            .setContentText(widgets.optJSONObject("content").optString("text"))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();

                    SdkLogger.logWithPriority("Local Notification created : " + pId, LocalNotificationManager.class.getName(), android.util.Log.ERROR);
                } else {
                    SdkLogger.logWithPriority("===ABBI ERR Failed parseNotification : empty content ", LocalNotificationManager.class.getName(), android.util.Log.ERROR);
                }
            } else {
                SdkLogger.logWithPriority("===ABBI ERR Failed parseNotification : null promotion", LocalNotificationManager.class.getName(), android.util.Log.ERROR);
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed to initparseNotification " + e.getLocalizedMessage(), this.getClass().getName(), android.util.Log.ERROR);
        }

        return notification;
    }

    /**
     * Posts only while the app is in the background, but a negative id skips that check. The int
     * id drops the high bits, e.g. 4294967297 becomes 1.
     */
    public void notifyPromotion(Long pId, Notification notification) {
        try {
            if (SessionTracker.getInstance().isInBackground() || pId < 0) {
                notificationManager.notify(pId.intValue(), notification);
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("Failed to notify promotion : " + pId + " , err " + ex.getLocalizedMessage(), this.getClass().getName(), android.util.Log.ERROR);
        }
    }

    public void setPromotions(JSONObject promo) {
        promotions = promo;
        // The pass runs synchronously on the caller's thread, even though the class is also a
        // Runnable.
        run();
    }

    @Override
    public void run() {

        SdkLogger.logWithTag("===ABLocalNotificationMgr : run() , isAppInBackground ["+ SessionTracker.getInstance().isInBackground()+"] , notificationsPromotions [" + (promotions == null ? null : promotions.keys()) + "]", LocalNotificationManager.class.getName());
        try {
            // In the foreground nothing is shown; the map stays stored, and a later call to run
            // processes it.
            if (SessionTracker.getInstance().isInBackground() && promotions != null) {
                Iterator<String> iterator = promotions.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    handlePromotion(key, promotions.optJSONObject(key));
                }
            }
        } catch (Exception ex) {
            SdkLogger.logException(ex);
            SdkLogger.logWithPriority("==ERR Failed to ABLocalNotificationMgr.run " + ex.getLocalizedMessage(), this.getClass().getName(), android.util.Log.ERROR);
        }


    }
}

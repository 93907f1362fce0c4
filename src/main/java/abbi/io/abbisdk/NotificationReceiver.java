/*
 * Handles taps on promotion notifications. It accepts only broadcasts that carry the current
 * process's token, reports the click once per promotion, then opens the call-to-action URL.
 * onReceive swallows every exception, including a failed fallback launch.
 */
package abbi.io.abbisdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!LocalNotificationManager.notificationToken.equals(intent.getStringExtra("abbi.notification.token"))) {
                return;
            }
            JSONObject json = new JSONObject(intent.getStringExtra("abbi.notification.data"));
            String cta = json.optString("cta");
            // Values pass through optString and Long.valueOf, so a stored ctaId of -1 becomes "-1"
            // and then -1; a non-numeric value throws and aborts the tap.
            long ctaId = Long.valueOf(json.optString("ctaId"));
            long promoId = Long.valueOf(json.optString("promotionId"));
            // Because OK is recorded after the click event, later taps on the same promotion open
            // the URL without sending another event.
            if (PreferenceStore.getInstance().getPromoStatus(promoId) != CaptureRecord.SendStatus.OK) {
                CallToAction ctaObj = new CallToAction(ctaId, "notification", promoId);
                PromotionClickHandler.getInstance().sendClickEvent(ctaObj);
                PreferenceStore.getInstance().putPromo(promoId, CaptureRecord.SendStatus.OK);
            }
            openUrl(cta);
        } catch (Exception ex) {

        }
    }

    private void openUrl(String url) {
        try {
            if (url.startsWith("abbi://settings")) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + ABBI.getApp().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ABBI.getApp().startActivity(intent);
            } else {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ABBI.getApp().startActivity(intent);
            }
        } catch (android.content.ActivityNotFoundException anfe) {
            if (url.startsWith("market://details")) {
                url = url.replace("market://", "http://play.google.com/store/apps/");
            }
            if (url.startsWith("market://search")) {
                url = url.replace("market://", "http://play.google.com/store/");
            }

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ABBI.getApp().startActivity(intent);
        }
    }
}

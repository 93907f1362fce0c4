/*
 * Base for the handlers that tie a promotion view to a call-to-action: create picks the subclass,
 * which binds itself to the view and calls performClick on user input. performClick reads the
 * target's action string, and handleClick dispatches it by prefix to settings, screen, linked
 * promotion, safe-start, in-SDK action or external URL handling. Before the dispatch a dismiss
 * broadcast is sent and the shake count is reset. After it a click event is reported unless the
 * view is a preview.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.PromotionViewPojo.PromotionViewType;
import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public abstract class ClickHandler {
	/**
	 * Where the promotion view is shown; PREVIEW suppresses click reporting and sends linked
	 * promotions to preview loading.
	 */
	private final PromotionViewType source;
	private final CallToAction target;

	/**
	 * Abstract base-click-handler.
	 */
	protected ClickHandler(PromotionViewType source, final CallToAction target) {
		this.source = source;
		this.target = target;
	}

	/**
	 * Factory method to select proper handler according to the view and spotlight.
	 */
	public static ClickHandler create(final View view, final PromotionViewType source, final CallToAction ctc,
			final WalkthroughMetaPojo spotlight, final boolean backgroundDismiss) {
		ClickHandler handler;
		// A missing spotlight decides before the view type, so an EditText without a spotlight
		// still gets a plain click listener.
		if (spotlight == null) { // no spotlight for this promotion
			handler = new ButtonClickHandler(source, ctc);
		} else if (view instanceof EditText) {
			handler = new EditTextClickHandler(source, ctc, spotlight);
		} else { // promotion with spotlight present - register clicks for
					// dismissal
			handler = new SpotlightTouchHandler(source, ctc, spotlight, backgroundDismiss);
		}
		// Binding happens inside the factory, so the handler is attached to its view as soon as it
		// exists.
		handler.bind(view);
		return handler;
	}

	static boolean isSettingsUrl(final String target) {
	    return target.startsWith("abbi://settings");
	}

	static boolean isScreenUrl(final String target) {
	    return target.startsWith("abbi://screen");
	}
    static boolean isPromotionUrl(final String target) {
        return target.startsWith("abbi://promotion");
    }
    static boolean isSafeStartUrl(final String target) {
        return target.startsWith("abbi://safestart");
    }
	static boolean isAbbiUrl(final String target) {
	    return target.startsWith("abbi://");
	}

	/**
	 * Takes the text after "safestart/", decodes it with SdkUtils.decodeJsonObject and reads url
	 * and promotion_id; optString yields an empty string for a missing key. A link without that
	 * segment returns null without logging. A decoding failure logs, stops the session timer and
	 * also returns null.
	 */
	public static PromotionLink parseSafeStart(String data){
	    try{
            String[] safeStartSplit = data.split("safestart/");
            if(safeStartSplit.length > 1){
                String b64Data = safeStartSplit[1];
                JSONObject dataJson = SdkUtils.decodeJsonObject(b64Data);
                String link = dataJson.optString("url");
                String promoId = dataJson.optString("promotion_id");
                return new PromotionLink(link,promoId);
            }

        }catch (Exception e){
	        SdkLogger.logError("Error: %s", e.getMessage());
            PromotionDecider.stopSessionTimer();
        }
	    return null;
    }

	/**
	 * Perform the click action of the call-to-action.
	 */
	private void handleClick(final String clickType) {

	    // The dismiss broadcast goes out before the action runs, so the promotion is asked to
	    // close even when the action later fails.
	    final Bundle data = new Bundle();
        data.putBoolean("walkme.sdk.IS_ACTION_PERFORMED",true);
        BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_CALL_DISMISS",data);

		try {
            ShakeController.getInstance().resetShakeCount();

            if (isSettingsUrl(clickType)) {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + ABBI.getApp().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Needs a current Activity; a null one throws here and is caught below, and the
                // click is still reported.
                ABBI.getActivity().startActivityForResult(intent, 0);
            } else if (isScreenUrl(clickType)) {
                openScreen(clickType);
            } else if (isPromotionUrl(clickType)) {
                openPromotion(clickType);
            } else if (isSafeStartUrl(clickType)) {
                openSafeStart(clickType);
            } else if (isAbbiUrl(clickType)) {
                final String action = clickType.replace("abbi://", "");
                getTarget().setAction(action);
            } else if (!clickType.equals("CLOSE")) {
                openUrl(clickType);
            }
        } catch (final Exception e) {
            SdkLogger.logError("Could not process clk. error: %s",
                    e.getMessage());
        } finally {
			// Runs in finally, so the click is reported even when the action threw.
			if (this.source != PromotionViewType.PREVIEW) {
				PromotionClickHandler.getInstance().sendClickEvent(getTarget());
			}
		}
	}

	private void openPromotion(final String clickType) {
		SdkLogger.logDebug("click type: %s", clickType);
        String[] split = clickType.split("promotion/");
        if (split.length > 1) {
            String data = split[1];
            long promotionId = Long.valueOf(data);
            final PromotionPojo promotion = PromotionManager.getInstance().getPromotion(promotionId);
            if (promotion == null) {
                SdkLogger.logError("Couldn't find promotion by id for linked promotion. click-type: %s", clickType);
            } else {
                if (this.source == PromotionViewType.PREVIEW) {
                    if (promotion.getType() == 6) {
                        RealtimeSampler.getInstance().doWalkthrough(promotion.getData());
                    } else {
                        ABPromotionLoader.loadPromotion(promotion, PromotionViewType.PREVIEW);
                    }
                }else{
                    ABPromotionLoader.loadPromotion(promotion, PromotionViewType.LINKED_PROMOTION);
                }
            }
        }
	}

	private void openScreen(String clickType) {
	    SdkLogger.logDebug("click type: %s", clickType);
            try {
                final String[] splitted = clickType.split("screen/");
                if (splitted.length > 1) {
                    final StringBuilder pathBuilder = new StringBuilder();
                    final String shortPath = splitted[1];
                    final String[] activityNameArray = shortPath.split("\\.");
                    if (activityNameArray.length > 1) {
                        for (int i = 0; i < activityNameArray.length - 1; i++) {
                            pathBuilder.append(activityNameArray[i]).append(".");
                        }
                        pathBuilder.setLength(pathBuilder.length() - 1);
                    }

                    final Intent intent = new Intent();
                    // A name with a package part is the full class name; a bare one is under the app's package.
                    intent.setClassName(ABBI.getActivity(), pathBuilder.length() > 0 ? shortPath : ABBI.getActivity().getPackageName() + "." + shortPath);
                    // The intent starts from the tracker's activity, and any failure, including a
                    // missing activity, is only logged.
                    AnalyticsTracker.getInstance().getActivity().startActivity(intent);
                }
            } catch (Exception e) {
                SdkLogger.logDebug("exception. message: %s. stacktrace: %s",
                        e.getMessage(), e.getStackTrace());
            }
    }

	/**
	 * Starts from the application context, which is why NEW_TASK is set.
	 */
	private void openUrl(String clickType) {
		SdkLogger.logDebug("url type: %s", clickType);
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(clickType));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ABBI.getApp().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                SdkLogger.logDebug("ActivityNotFoundException. message: %s. stacktrace: %s",
                        e.getMessage(), e.getStackTrace());
                if (clickType.startsWith("market://")) {
                    if (clickType.startsWith("market://details")) {
                        clickType = clickType.replace("market://",
                                "http://play.google.com/store/apps/");
                    }
                    if (clickType.startsWith("market://search")) {
                        clickType = clickType.replace("market://",
                                "http://play.google.com/store/");
                    }
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickType));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ABBI.getApp().startActivity(intent);
                }
            }
	}

	/**
	 * The session timer starts and the broadcast goes out before the URL opens, and the promotion
	 * id is recorded after it; a null parse result skips all of this.
	 */
	private void openSafeStart(String clickType) {
		PromotionLink promotionLink = parseSafeStart(clickType);
		if(promotionLink != null) {
            PromotionDecider.startSessionTimer();
            BroadcastHub.getInstance().broadcast("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", null);
            openUrl(promotionLink.getUrl());
            PromotionDecider.promoId = promotionLink.getPromotionId();
        } //else error in parse happened, nothing to do

	}

	CallToAction getTarget() {
		return this.target;
	}

	abstract void bind(View view);

	void performClick() {
		handleClick(getTarget().getAction());
	}
}

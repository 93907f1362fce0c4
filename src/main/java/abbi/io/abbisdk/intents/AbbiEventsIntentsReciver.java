/*
 * Broadcast receiver that parses the JSON string in the "abbi.intent.data" extra and forwards the
 * four promo event types to AnalyticsTracker as stats events in the "events" category, ignoring
 * any other type. A missing extra, bad JSON or a missing "type" field is caught and logged at
 * error level instead of propagating.
 */
package abbi.io.abbisdk.intents;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.SdkLogger;
import abbi.io.abbisdk.AnalyticsTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

/**
 * Receives event intents and dispatches the promo events they carry as stats events.
 */
public class AbbiEventsIntentsReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		try
		{
			String data = intent.getStringExtra("abbi.intent.data");

			// A missing extra gives null here, which the JSONObject constructor cannot parse; that
			// failure ends in the catch below.
			JSONObject json = new JSONObject( data);

			SdkLogger.logWithPriority("===onReceive external intent event  : "+ json,ABBI.class.getName(),Log.DEBUG );

			String eventName =  json.getString("type");

			switch (eventName){
				case "promo_req":
				case "promo_req_failed":
				case "promo_imp":
				case "promo_clk":
					// The whole parsed object is passed along, so every field of the broadcast
					// reaches the tracker with the event.
					AnalyticsTracker.getInstance().sendStatsEvent("events", eventName, false, json);

					break;

			}


		} catch (Exception e) {
			SdkLogger.logWithPriority("===ERR Failed process Intent , err "+ e.getLocalizedMessage(),ABBI.class.getName(),Log.ERROR);
		}



	}
}

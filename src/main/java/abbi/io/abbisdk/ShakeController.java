/*
 * Process-wide singleton that listens for shakes. On the first shake after start, or after a count
 * reset, it loads the stored promotion JSON as a preview. start saves the JSON and starts a
 * ShakeDetector on the sensor service. startCapture and startVariableTest post UI work to the main
 * thread through AnalyticsTracker. Nothing here sets capturing back to false, so only the first
 * startCapture call starts a CaptureStateMachine.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;
import abbi.io.abbisdk.capture.CaptureStateMachine;

import android.app.FragmentTransaction;
import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import org.json.JSONObject;

public class ShakeController implements ShakeDetector.ShakeListener {
	/**
	 * volatile, together with the synchronized getInstance, makes every thread see one shared
	 * instance.
	 */
	private static volatile ShakeController instance = null;
	private ShakeDetector sd;
	private boolean capturing = false;

	private JSONObject promotionJson;
	private int shakeCount = 0;

	public static synchronized ShakeController getInstance() {
		if (instance == null) {
			instance = new ShakeController();
		}
		return instance;
	}

	/**
	 * promotionJson must be non-null, because toString() is called on it before anything else.
	 */
	public void start(JSONObject promotionJson) {
		SdkLogger.logDebug("called with value: %s", promotionJson.toString());
		this.promotionJson = promotionJson;
		SensorManager sensorManager = (SensorManager) ABBI.getApp().getSystemService(Context.SENSOR_SERVICE);
		// One detector is reused across start calls; only the JSON and the sensor manager passed
		// in change.
		if (sd == null)
			sd = new ShakeDetector(this);
		sd.start(sensorManager);
	}

	public void startVariableTest() {
		SdkLogger.logWithPriority("=== Start Variable Test", ShakeController.class.getName(), Log.DEBUG);

		AnalyticsTracker.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				VariablesTestFragment variablesTestFragment = VariablesTestFragment.newInstance();
				FragmentTransaction tr = AnalyticsTracker.getInstance().getActivity().getFragmentManager().beginTransaction();
				// The fragment is added over android.R.id.content with fade animations.
				// commitAllowingStateLoss lets the add go through even after the activity has
				// saved its state.
				tr.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).add(android.R.id.content, variablesTestFragment).commitAllowingStateLoss();

			}
		});
	}

	public void startCapture() {
		SdkLogger.logWithPriority("=== Start Capture Mode screenshot taken", ShakeController.class.getName(), Log.DEBUG);

		if (!capturing) {
			capturing = true;
			AnalyticsTracker.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					new CaptureStateMachine(AbbiCore.getApplication()).onStart();
				}
			});
		}
	}

	/**
	 * The posted runnable does nothing, so the only effect is resetting the shake count, which
	 * lets the next shake load the preview again.
	 */
	public void stopCapture() {
		if (capturing) {
			AnalyticsTracker.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		ShakeController.getInstance().resetShakeCount();
	}

	public void resetShakeCount(){
		shakeCount = 0;
	}

	@Override
	public void onShake() {
		SdkLogger.logWithPriority("=== hearShake ", ShakeController.class.getName(), Log.DEBUG);

		// Allows one load per reset: the first shake moves the count from 0 to 1 and loads, and
		// later shakes see 1 and are ignored until resetShakeCount.
		if(promotionJson != null && shakeCount < 1){
			shakeCount ++;
			ABPromotionLoader.loadPromotion(promotionJson, PromotionViewPojo.PromotionViewType.PREVIEW);
		}

	}
}

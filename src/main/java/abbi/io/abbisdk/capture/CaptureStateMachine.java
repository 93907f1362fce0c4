/*
 * Runs the floating capture button and switches between capture states in response to clicks,
 * chooser choices and app broadcasts. onStart registers for broadcasts, shows the button and sets
 * the idle state; onStop unregisters and removes the button. onStart must come first because it
 * creates the state object that every other handler uses. A click while idle opens a chooser whose
 * choice maps to a state id, and a click in any other state returns to idle. Every change goes
 * through switchState, which moves to the main thread, stops the old state and starts the new one.
 */
package abbi.io.abbisdk.capture;

import abbi.io.abbisdk.BroadcastHub;
import abbi.io.abbisdk.CaptureDialogHost;
import abbi.io.abbisdk.CaptureState;
import abbi.io.abbisdk.ConfirmDialog;
import abbi.io.abbisdk.DialogManager;
import abbi.io.abbisdk.ElementCaptureState;
import abbi.io.abbisdk.FloatingCaptureButton;
import abbi.io.abbisdk.SdkLogger;
import abbi.io.abbisdk.RealtimeSampler;
import abbi.io.abbisdk.ScreenNameCaptureState;
import abbi.io.abbisdk.SdkUtils;
import abbi.io.abbisdk.SimpleCaptureState;
import abbi.io.abbisdk.ViewVerificationMode;
import abbi.io.abbisdk.WalkthroughCaptureMode;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * State ids used here: -1 idle, 0 ElementCaptureState, 1 ScreenNameCaptureState, 2
 * WalkthroughCaptureMode, 200 ViewVerificationMode.
 */
public class CaptureStateMachine implements BroadcastHub.BroadcastListener, CaptureDialogHost, FloatingCaptureButton.CaptureClickListener {

    /**
     * The application context is stored rather than the one passed in, so the machine holds no
     * activity for its lifetime.
     */
    private final Context mAppContext;
    private final FloatingCaptureButton mPopupView;
    private final DialogManager mDialogManager;

    /**
     * Set by onStart; the broadcast, click and switch handlers dereference it, so onStart must run
     * before any of them.
     */
    private CaptureState mViewMapperForState;

    public CaptureStateMachine(Context appContext) {
        mAppContext = appContext.getApplicationContext();
        mPopupView = new FloatingCaptureButton(appContext, this);
        mDialogManager = new DialogManager();
    }

    /// Starting and stopping

    public void onStart() {
        // Of these keys only the foreground one is acted on. ACTIVITY_CREATED just reaches the
        // shared finish step, and ACTIVITY_DESTROYED falls to the default branch and returns.
        BroadcastHub.getInstance().register(this,
                "walkme.sdk.IS_APP_FOREGROUND", "walkme.sdk.ACTIVITY_CREATED",
                "walkme.sdk.ACTIVITY_DESTROYED");

        mPopupView.show();

        // -1: idle state
        mViewMapperForState = new SimpleCaptureState(-1, this);

        // Sampling is stopped for the capture session, and onStop does not restart it.
        RealtimeSampler.getInstance().stopSampling();
    }


    public void onStop() {
        BroadcastHub.getInstance().unregister(this);

        SdkLogger.logDebug("Popup view removed");
        mPopupView.remove();
    }

    //////////////////////////////////////////////////
    /// BroadcastListener
    //////////////////////////////////////////////////

    @Override
    public void onBroadcastEvent(String broadcastKey, Bundle data) {
        SdkLogger.logVerbose("onBroadcastEvent() called with key: %s", broadcastKey);
        switch (broadcastKey) {
            case "walkme.sdk.IS_APP_FOREGROUND":
                // A bundle without the extra counts as foreground, since the default is true.
                boolean isInForeground = data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
                mViewMapperForState.onActiveChanged(isInForeground);

                // Update button visibility
                if (isInForeground) {
                    SdkLogger.logDebug("Popup view hidden");
                    mPopupView.setHidden(false);
                } else {
                    // Going to the background hides the button, drops any open dialog and returns
                    // to idle, so no capture continues off screen.
                    mPopupView.setHidden(true);
                    mDialogManager.dismissCurrentDialog();
                    switchToIdleState();
                }

				break;
				
			// Only this key and the foreground one reach the lines after the switch, which finish
			// the current state and dismiss dialogs. For ACTIVITY_CREATED, that is all that
			// happens.
			case "walkme.sdk.ACTIVITY_CREATED":
				break;

			default:
				return;
		}
		// Finish the current state
		mViewMapperForState.onFinish();
		// Dismiss all dialogs that could be left
		mDialogManager.dismissCurrentDialog();
	}

	//////////////////////////////////////////////////
	/// CaptureClickListener
	//////////////////////////////////////////////////

	@Override
	public void onCaptureBubbleClicked() {
		// A state that reports itself unavailable owns the click, and the machine does nothing.
		if (!mViewMapperForState.isAvailable()) {
			SdkLogger.logDebug("onCaptureBubbleClicked() handled by state %s", mViewMapperForState.getId());
			return;
		}

		// The button toggles: when idle it opens the chooser, and in any other state it goes back
		// to idle.
		if (mViewMapperForState.getId() == -1) {
			showMapperTypeSelectionDialog();
		} else {
			switchToIdleState();
		}
	}

	//////////////////////////////////////////////////
	/// CaptureDialogHost
	//////////////////////////////////////////////////

	@Override
	public Context getAppContext() {
		return mAppContext;
	}

	@Override
	public boolean showDialogIfPossible(final ConfirmDialog confirmDialog) {
		return mDialogManager.showDialog(confirmDialog);
	}

    @Override
    public boolean dismissDialogIfPossible(ConfirmDialog confirmDialog) {
        return mDialogManager.dismissDialog(confirmDialog);
    }

    //////////////////////////////////////////////////
    /// CaptureState mechanism
    //////////////////////////////////////////////////

    @Override
    public void onStateFinished() {
        switchToIdleState();
    }

    /**
     * Restores the button's idle circle style, undoing the false style set when a choice is made
     * in the chooser.
     */
    private void switchToIdleState() {
        SdkUtils.styleCircle(mPopupView.getCaptureButton(), true);
        switchState(-1);
    }

    private boolean switchState(final int state) {
        boolean switched = false;

        // States are created and started only on the main thread. An off-thread caller gets false
        // at once, even though the switch may happen later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkLogger.logInfo("switchState() not called from main thread. switching.");
            // The same switch is re-posted to the main looper and runs only there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switchState(state);
                }
            });
            return false;
        }

        // Asking for the current id does nothing: the state is neither stopped nor restarted, and
        // false is returned.
        if (state == mViewMapperForState.getId()) {
            SdkLogger.logInfo("switchState() tried to switch to the same state. state: %s", state);
        } else {
            SdkLogger.logDebug("switchState() switching state from %s to %s", mViewMapperForState.getId(), state);

            // Stop the current view mapper
            mViewMapperForState.onStop();

            switch (state) {
                case -1:
                    mViewMapperForState = new SimpleCaptureState(state, this);
                    break;
                case 0:
                    mViewMapperForState = new ElementCaptureState(this);
                    break;
                case 1:
                    mViewMapperForState = new ScreenNameCaptureState(this);
                    break;
                case 2:
                    mViewMapperForState = new WalkthroughCaptureMode(this);
                    break;
                case 200:
                    mViewMapperForState = new ViewVerificationMode(this);
                    break;
            }

            // Start the new view mapper.
            mViewMapperForState.onStart();
            switched = true;
        }

        return switched;
    }

    private void showMapperTypeSelectionDialog() {
        String[] options;

        // The fourth option, and with it state 200, is offered only when the package name contains
        // walkme.
        if (getAppContext().getPackageName().contains("walkme"))
            options = new String[]{"Capture Screen", "Capture Element", "Record Walk-Thru", "Debug: Test find element"};
        else
            options = new String[]{"Capture Screen", "Capture Element", "Record Walk-Thru"};

        final ConfirmDialog dialog = new ConfirmDialog("What would you like to do?");
        dialog.setListItems(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                SdkUtils.styleCircle(mPopupView.getCaptureButton(), false);
                // List positions differ from state ids: position 0, Capture Screen, goes to state
                // 1; position 1, Capture Element, goes to state 0; position 2 goes to 2; position
                // 3 goes to 200.
                switch (which) {
                    case 0:
                        switchState(1);
                        break;
                    case 1:
                        switchState(0);
                        break;
                    case 2:
                        switchState(2);
                        break;
                    case 3:
                        switchState(200);
                        break;
                    default:
                        break;
                }

                mDialogManager.dismissDialog(dialog);
            }
        }, options);
        dialog.setNegativeButton("Cancel");
        mDialogManager.showDialog(dialog);
    }
}

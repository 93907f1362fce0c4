/*
 * A capture mode that tests each touched view instead of recording it. It turns the view into a
 * JSON path and looks the view up again from that JSON. On success it covers the screen with a
 * spotlight on the view until tapped. It reuses WalkthroughCaptureMode's view capture and stop
 * handling but not its status banner.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Checks that a touched view can be located again from its JSON description
 * and highlights it when it is found.
 */
public class ViewVerificationMode extends WalkthroughCaptureMode {

    public ViewVerificationMode(CaptureDialogHost host) {
        super(host);
    }

    /**
     * Returns true only when the rebuilt lookup finds the view in state 0. Any other state, or any
     * exception, shows a short View not found toast and gives false.
     */
    private static boolean verifyViewRoundTrip(final Activity activity, View view){
        boolean result = false;
        try{
            final ViewPathBuilder viewPathBuilder = new ViewPathBuilder(view, activity);
            JSONObject viewToJson = viewPathBuilder.getViewPath().toJson();
            SdkLogger.logDebug("ViewToJson json value: %s", viewToJson.toString());
            MappedViewsContainer mvc = new MappedViewsContainer(viewToJson);
            ViewFinder viewFinder = new ViewFinder(activity, mvc);
            SdkLogger.logDebug("JsonToView results -> view instance: %s. is view shown? %s", viewFinder.getView(), viewFinder.getViewState());

            if(viewFinder.getViewState() == 0){
                // The overlay fills the decor view and draws the spotlight around the found view;
                // a tap on the overlay removes it again.
                final Spotlight sl = new Spotlight(activity, viewFinder.getView());
                SpotlightDrawable spotlightDw = new SpotlightDrawable(sl);
                final RelativeLayout grayLayer = new RelativeLayout(activity);
                grayLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ViewUtils.setBackgroundCompat(grayLayer, spotlightDw);
                grayLayer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewGroup)activity.getWindow().getDecorView()).removeView(v);
                    }
                });
                ((ViewGroup)activity.getWindow().getDecorView()).addView(grayLayer);
                result = true;
            }
            else {
                Toast.makeText(activity.getApplicationContext(), "View not found", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex){
            Toast.makeText(activity.getApplicationContext(), "View not found", Toast.LENGTH_SHORT).show();
        }
        return result;
    }
    @Override
    public int getId() {
        return super.getId();
    }

    @Override
    public boolean onTouchMapped(View view, int x, int y, boolean clickable) {
        Activity activity = SessionTracker.getInstance().getCurrentActivity();
        boolean verified = false;
        // With no current activity there is nothing to search, so it logs a warning and returns
        // false.
        if (activity == null) {
            SdkLogger.logWarning("onMappedViewTouch() current activity returned null.");
        } else {
            verified = verifyViewRoundTrip(activity, view);
        }

        return verified;
    }

    /**
     * Starts view capture without calling WalkthroughCaptureMode.onStart, so no status banner is
     * shown in this mode.
     */
    @Override
    public void onStart() {
        startViewCapture();
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }
}

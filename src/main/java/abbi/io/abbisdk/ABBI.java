/*
 * Public static facade for the SDK: every method forwards to AbbiCore or to the Session's user
 * attributes, and the nested IAP, Goal and User classes group the event, goal and attribute calls.
 * IAP.track and Goal.track both tag their data with the GOAL event type, the first through the
 * event path and the second through the goal path with a name.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class ABBI {

    public static class IAP {

        public static void track(Map attributes) {
            AbbiCore.sendEvent(ABBIEventType.GOAL.getValue(),attributes);
        }
    }

    public static class Goal{

        @SuppressWarnings("rawtypes")
        public static void track(String goalName, Map attributes) {
            AbbiCore.sendGoal(ABBIEventType.GOAL.getValue(),goalName,attributes);
        }
    }

    public static class User{

        public static void set(String key,String value){
            Session.getInstance().getUserAttributes().addAttribute(key, value);
        }

        @SuppressWarnings("rawtypes")
        public static void set(Map attributeValuePairs){ 
            Session.getInstance().getUserAttributes().addAttributes(attributeValuePairs);
        }
    }

    public static void setFlag(int value) {
        AbbiCore.applyFlag(value);
    }

    public static void setVariable(String key,Object value){
        AbbiCore.setVariable(key, value);
    }

    @Deprecated
    @SuppressWarnings("rawtypes")
    public static void sendGoal(String name,Map jsonObject) {
        AbbiCore.sendGoal(ABBIEventType.GOAL.getValue(), name, jsonObject);
    }

    @Deprecated
    public static void sendEvent(int eventType,Object jsonObject) {
        AbbiCore.sendEvent(eventType,jsonObject);
    }

    /**
     * Initialization runs only while getApplication returns null; because getApplication first
     * tries reflection, a successful lookup there skips init and its flag restore.
     */
    public synchronized static void setApp(Context context) {
        if(AbbiCore.getApplication() == null){
    	    AbbiCore.init(context);
        }
    }

    public static void start(String appId, String appKey, Application application) {
        AbbiCore.start(appId, appKey, application);
    }

    public synchronized static Application getApp() {
        return AbbiCore.getApplication();
    }

    public synchronized static Activity getActivity() {
        return AbbiCore.currentActivity();
    }
}

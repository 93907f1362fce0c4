/*
 * Reports whether the app may post notifications by asking the system's app-op service through
 * reflection. It looks up the checkOpNoThrow method and the OP_POST_NOTIFICATION constant on
 * AppOpsManager at run time, then calls the method with the app's uid and package name. Only a
 * result of MODE_ALLOWED counts as enabled. Any failure along the way is logged and yields false,
 * whether it is a missing class, method or field, a failed call, or an Error.
 */
package abbi.io.abbisdk;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionChecker {

    public static boolean areNotificationsEnabled(Context context) {

        try {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass;

            appOpsClass = Class.forName(AppOpsManager.class.getName());

            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                    String.class);

            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so Field.get ignores its argument, and the int cast unboxes the
            // constant's value.
            int value = (int) opPostNotificationValue.get(Integer.class);

            // The invoke result is boxed. Turning it into a string and back gives an Integer that
            // unboxes for the == against MODE_ALLOWED, so every other mode gives false.
            return (Integer.valueOf("" + checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg))
                    == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            SdkLogger.logWithPriority("ClassNotFoundException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), Log.ERROR);

        } catch (NoSuchMethodException e) {
            SdkLogger.logWithPriority("NoSuchMethodException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), Log.ERROR);

        } catch (NoSuchFieldException e) {
            SdkLogger.logWithPriority("NoSuchFieldException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), Log.ERROR);

        } catch (InvocationTargetException e) {
            SdkLogger.logWithPriority("InvocationTargetException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), Log.ERROR);

        } catch (IllegalAccessException e) {
            SdkLogger.logWithPriority("IllegalAccessException : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), Log.ERROR);
        } catch (Exception e) {
            SdkLogger.logWithPriority("Exception : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), Log.ERROR);
        } catch (Error e){
            SdkLogger.logWithPriority("Exception : " + e.getLocalizedMessage(), NotificationPermissionChecker.class.getName(), Log.ERROR);
        }

        return false;
    }
}

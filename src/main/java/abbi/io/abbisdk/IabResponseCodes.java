/*
 * Turns in-app billing result codes into values and text. getResponseCode reads the code from a
 * result Intent's extras, and getResponseMessage maps a code to a "code:text" string. It uses one
 * table for codes 0 to 8 and a second for helper codes from -1000 down.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class IabResponseCodes {


    public static int getResponseCode(Intent data) {
        Bundle bundle = data.getExtras();
        Object object = bundle.get("RESPONSE_CODE");

        int responseCode;
        // A missing RESPONSE_CODE extra is treated as 0 rather than as an error.
        if (object == null) {
            SdkLogger.logWithPriority("===ERR IAP Intent with no response code, assuming OK (known issue)", IabResponseCodes.class.getName(), Log.INFO);
            responseCode = 0;
        } else if (object instanceof Integer) {
            responseCode = (Integer) object;
        } else if (object instanceof Long) {
            // Long values are narrowed to int, keeping only the low 32 bits.
            responseCode = (int) ((Long) object).longValue();
        } else {
            SdkLogger.logWithPriority("===ERR IAP Unexpected type for intent response code.", IabResponseCodes.class.getName(), Log.INFO);
            // Any other value type yields -1.
            responseCode = -1;
        }
        return responseCode;
    }

    public static String getResponseMessage(int httpResponseCode) {
        String[] mapping = (
                "0:OK/1:User Canceled/2:Unknown" + "/3:Billing Unavailable/4:Holder unavailable" + "/5:Developer Error/6:Error/7:Holder Already Owned" + "/8:Holder not owned").split(
                "/");

        String[] mappingIABError = (
                "0:OK" + "/-1001:Remote exception during initialization" + "/-1002:Bad response received" + "/-1003:Purchase signature verification failed" + "/-1004:Send intent failed" + "/-1005:User cancelled" + "/-1006:Unknown purchase response" + "/-1007:Missing token" + "/-1008:Unknown error" + "/-1009:Subscriptions not available" + "/-1010:Invalid consumption attempt").split(
                "/");

        String msg;
        // Helper codes index the second table by their distance from -1000. For example, -1003
        // gives index 3, "-1003:Purchase signature verification failed", and -1000 gives index 0,
        // "0:OK". Codes of -1011 and lower fall past the table.
        if (httpResponseCode <= -1000) {
            int iabHelperErrorIndex = -1000 - httpResponseCode;
            if (iabHelperErrorIndex >= 0 && iabHelperErrorIndex < mappingIABError.length) {
                msg = mappingIABError[iabHelperErrorIndex];
            } else {
                msg = String.valueOf(httpResponseCode) + ":Unknown IAB Helper Error";
            }
        } else if (httpResponseCode >= 0 && httpResponseCode < mapping.length) {
            msg = mapping[httpResponseCode];
        } else {
            // Codes from -999 to -1, and 9 or more, land here, for example "-1:Unknown".
            msg = String.valueOf(httpResponseCode) + ":Unknown";
        }

        return msg;
    }


}

/*
 * Collects device and app identity (device name, OS release, an identifier, language, version
 * name, a fixed app name and the product package) and formats it in two ways: as a URL-encoded
 * form body and as a comma-separated list of single-quoted values that also carries a channel
 * value from the manifest. It also looks up a country code from a location, checks for an active
 * network and exits the process. The singleton is created on the first getInstance call without
 * locking.
 */
package com.ai.poker.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ai.poker.BuildConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class AppManager {

    /**
     * Key of the manifest meta-data entry whose string value populateGetInfoParams appends as the
     * last field.
     */
    private static final String APPSFLYER_CHANNEL_MANIFEST_METADATA_KEY = "CHANNEL";

    private static final String LOG_TAG = "[Native][AppMng]";
    private static AppManager _instance;

    private AppManager() {

    }

    public static AppManager getInstance() {
        if (_instance == null)
            _instance = new AppManager();
        return _instance;
    }

    /**
     * Returns a URL-encoded form body of device, OS, UDID, language, version, app name and product
     * package. An absent value is written as "null", as populateGetInfoParams writes it.
     */
    public String populatePostParams(Context context) {
        String postData = null;
        try {
            // String.valueOf turns a null identifier, language or version into the text "null"
            // before encoding, because URLEncoder.encode cannot take null. The OS field joins the
            // words without a space, for example "Android8.0".
            postData = "DeviceType=" + URLEncoder.encode(getDeviceName(), "UTF-8") + "&" +
                    "OS=" + URLEncoder.encode("Android" + Build.VERSION.RELEASE, "UTF-8") + "&" +
                    "UDID=" + URLEncoder.encode(String.valueOf(getDeviceUDID(context)), "UTF-8") + "&" +
                    "Language=" + URLEncoder.encode(String.valueOf(getDeviceLanguage()), "UTF-8") + "&" +
                    "NativeClientVersion=" + URLEncoder.encode(String.valueOf(getVersionNumber(context)), "UTF-8") + '&' +
                    "AppName=" + URLEncoder.encode("com.example.cardroom.GP", "UTF-8") + '&' +
                    "ProductPackage=" + URLEncoder.encode(BuildConfig.PRODUCT_PACKAGE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return postData;
    }


    /**
     * Returns a list of eight quoted values such as 'Acme X1','Android','<id>','en','1.2.3',...,
     * and a null value appears as 'null'. The values are not escaped, so a quote inside one passes
     * through unchanged.
     */
    String populateGetInfoParams(Context context) {

        String strAppsFlyerChannel = null;
        try {
            strAppsFlyerChannel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(APPSFLYER_CHANNEL_MANIFEST_METADATA_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.e(LOG_TAG, "Failed to read AppsFlyer channel from manifest - " + e.toString());
        }

        return "'" + getDeviceName() + "'," +
                "'" + Defines.OS + "'," +
                "'" + getDeviceUDID(context) + "'," +
                "'" + getDeviceLanguage() + "'," +
                "'" + getVersionNumber(context) + "'," +
                "'" + "com.example.cardroom.GP" + "'," +
                "'" + BuildConfig.PRODUCT_PACKAGE + "'," +
                "'" + strAppsFlyerChannel + "'";
    }

    /**
     * Prefers the telephony device id and falls back to the secure Android ID, returning null only
     * when both are null.
     */
    private String getDeviceUDID(Context context) {
        String uniqueID = DeviceInfo.getInstance().getDeviceImei(context);
        if (uniqueID == null) {
            uniqueID = DeviceInfo.getInstance().getDeviceAndroidId(context);
            if (uniqueID == null) {
                uniqueID = null;
            }
        }
        return uniqueID;
    }

    /**
     * Returns null for a null context or package name, or when the package lookup fails; such a
     * failure is only logged at debug level.
     */
    private String getVersionNumber(Context context) {
        String retVal = null;
        if (context == null) {
            return null;
        } else {
            String pckgName = context.getPackageName();
            if (pckgName == null)
                return null;
            else {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pckgName, 0);
                    retVal = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.d(LOG_TAG, e.getMessage());
                }
            }
        }

        return retVal;
    }

    /**
     * Avoids repeating the maker's name. For example, manufacturer "Acme" with model "Acme X1"
     * gives "Acme X1", while model "X1" gives "Acme X1". The prefix check is case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Builds a table of every ISO 639 two-letter code and its three-letter form, then returns the
     * two-letter code whose three-letter form matches the default locale. For example, a default
     * of "deu" gives "de". The last match wins, and the result is null if nothing matches.
     */
    private String getDeviceLanguage() {
        String retVal = null;
        String[] languages = Locale.getISOLanguages();
        ArrayList<ISOHelper> helperArray = new ArrayList<ISOHelper>();

        for (String language : languages) {
            ISOHelper helper = new ISOHelper();
            Locale locale = new Locale(language);
            helper.setIso2(language);
            helper.setIso3(locale.getISO3Language());
            helper.setLocale(locale);
            helperArray.add(helper);
        }

        for (ISOHelper iso : helperArray) {
            if (iso.getIso3().equals(Locale.getDefault().getISO3Language())) {
                retVal = iso.getIso2();
            }
        }
        return retVal;
    }

    /**
     * Asks the geocoder for at most one address and returns its country code. A null location, an
     * I/O failure, a result that is not an ArrayList, or an empty result all leave the value null.
     */
    public String getCountryCodeFromLocation(Context context, Location location) {
        String retVal = null;
        ArrayList<Address> adr = new ArrayList<Address>();
        if (location != null) {
            Geocoder geocoder = new Geocoder(context);
            try {
                adr = (ArrayList<Address>) geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (adr != null && adr.size() != 0) {
            retVal = adr.get(0).getCountryCode();
        }
        return retVal;
    }

    /**
     * Reports true whenever an active network info object exists. Whether that network is actually
     * connected is not checked.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else {
            return true;
        }
    }

    public void exitApp() {
        // Ends the whole process immediately with status 1, without any lifecycle callbacks.
        System.exit(1);
    }

}

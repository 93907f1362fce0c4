/*
 * Lazy singleton over the SDK's private SharedPreferences file. It keeps a promo id to
 * CaptureRecord map in memory, loaded at construction and saved as a Java-serialized,
 * Base64-encoded string under one key. It also offers typed get and put helpers for any named
 * preference file, plus a read through MultiprocessPerferencesProvider. The static fields are set
 * by the private constructor, so every instance method depends on getInstance having run first.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PreferenceStore {

    /**
     * Static but assigned in the constructor; it stays null until the first getInstance call.
     */
    private static SharedPreferences prefs;
    public static String sdkPrefsName="io.abbi.abbisdk";
    public static String appPackage = "io.abbi.app";
    /**
     * Starts empty and is replaced whole by loadPromos when stored data exists.
     */
    private static HashMap promos;
    private static HashMap settingsCache;
    private static Context context;


    private static PreferenceStore instance;

    private PreferenceStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(sdkPrefsName, Context.MODE_PRIVATE);
        promos = new HashMap();

        settingsCache = new HashMap();
        loadPromos();

    }

    /**
     * Synchronized so that concurrent first calls create only one instance and load the promos
     * once.
     */
    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore(ABBI.getApp());
        }
        return instance;
    }

    private Long randomFutureDate(){
        Random rand = new Random();
        // nextInt(5) gives 0..4, so the result lies 1 to 5 calendar days ahead. Example: a draw of
        // 2 gives now plus 3 days, in epoch milliseconds.
        int due = rand.nextInt(5) + 1;
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DATE, due);
        Date future = cal.getTime();
        return future.getTime();
    }

    public Object getValue(String key) {
        Object res = null;
        try {

            // Reads through the multiprocess provider with a null default, not through prefs, so
            // the result is a String or null; res is returned only when this call throws.
            return MultiprocessPerferencesProvider.createReader(context.getApplicationContext()).readString(key, null);

        } catch (Exception e) {
            SdkLogger.logWithPriority(String.format("Failed to get object : %s : %s", key, e.getMessage()), getClass().getName(), Log.ERROR);



        }

        return res;
    }

    public Object getPrefValue(String spName, String key){
        Object res = null;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            // The contains check makes a missing key return null. The value comes from getAll, so
            // it keeps its stored type, such as Integer or Boolean.
            if(sharedPref.contains(key)) {
                Map<String, ?> all = sharedPref.getAll();
                 res = all.get(key);
            }
        }
        catch (Exception e){
            SdkLogger.logWithPriority(String.format("Failed to get object : %s : %s , %s ", spName, key, e.getMessage()), getClass().getName(), Log.ERROR);
        }
        return res;
    }

    public void putPromo(Long promoId, CaptureRecord.SendStatus status){

        CaptureRecord record = new CaptureRecord();
        record.setState(status);
        record.setFirstTimestamp(new Date().getTime());
        // Only MAYBE records get a due time, 1 to 5 days ahead. Any existing record for the same
        // id is replaced, and its first timestamp is reset.
        if(status.equals(CaptureRecord.SendStatus.MAYBE)){
            record.setLastTimestamp(randomFutureDate());
        }
        promos.put(promoId, record);
        // The whole map is serialized again on every put.
        saveObject(promos,"ABBI_SDK_PROMOS");

    }


    public void saveObject(Object objectValue, String objectKey) {

        SharedPreferences.Editor prefsEditor = prefs.edit();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // objectValue must be Serializable; if not, the resulting IOException is caught below
            // and nothing is written.
            objectOutputStream.writeObject(objectValue);
            byte[] b = byteArrayOutputStream.toByteArray();

            objectOutputStream.close();
            byteArrayOutputStream.close();

            ByteArrayOutputStream ba = new ByteArrayOutputStream();

            Base64OutputStream bs = new Base64OutputStream(ba, Base64.DEFAULT);
            bs.write(b);
            // Closing the Base64 stream flushes its final block and padding, so ba is read only
            // after this.
            bs.close();
            ba.close();

            // Base64 output is ASCII, so the default charset here and getBytes in loadPromos give
            // the same bytes back.
            prefsEditor.putString(objectKey, new String(ba.toByteArray()));
            // commit writes synchronously, unlike the apply calls in the other setters.
            prefsEditor.commit();

            SdkLogger.logWithPriority("Shared Preferences key updated : " + objectKey, getClass().getName(), Log.INFO);
        } catch (IOException e) {
            SdkLogger.logWithPriority("Failed to write data to shared preferences", getClass().getName(), Log.ERROR);
        }
    }

    public void putPrefValue(String spName, String key, Object value){
        try{
            SharedPreferences.Editor prefsEditor;
            prefsEditor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
            // Dispatches on the simple class name; a type not listed, such as Double, matches no
            // case and an empty edit is applied. A null value throws here and is caught and
            // logged.
            switch (value.getClass().getSimpleName()){
                case "String" :
                    prefsEditor.putString(key, (String) value);
                    break;
                case "Integer":
                    prefsEditor.putInt(key, (Integer) value);
                    break;
                case "Boolean":
                    prefsEditor.putBoolean(key, (Boolean) value);
                    break;
                case "Long":
                    prefsEditor.putLong(key, (Long) value);
                    break;
                case "Float":
                    prefsEditor.putFloat(key, (Float) value);
                    break;
            }
            prefsEditor.apply();
        }catch (Exception e){
            SdkLogger.logError("something went wrong. spName: %s. key: %s. value: %s error: %s",spName, key, value, e.getMessage());
        }
    }


    public void putAllPrefs(String spName, Map map){
        try{
            SharedPreferences.Editor prefsEditor;
            prefsEditor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
            // Every value is written as a String; a non-String value throws ClassCastException
            // before apply, so none of the map is saved.
            Set<Map.Entry<String, String>> entrySet = map.entrySet();
            Iterator itr = entrySet.iterator();


            while (itr.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) itr.next();
                prefsEditor.putString(entry.getKey(), entry.getValue());
            }
            prefsEditor.apply();
        }catch (Exception e){
            SdkLogger.logError("something went wrong. spName: %s. map: %s. error: %s",spName, map.toString(),e.getMessage());
        }
    }

    public void setAppInBackground(boolean inBackground) {

        SharedPreferences.Editor prefsEditor = prefs.edit();
        try {
            // Written to the SDK's own preference file, not to a caller-named one.
            prefsEditor.putBoolean("APP_IN_BACKGROUND", inBackground);
            prefsEditor.apply();
        } catch (Exception e) {
            SdkLogger.logWithPriority("Failed to write data to shared preferences", getClass().getName(), Log.ERROR);
        }
    }


    public  boolean isPromoDue(Long promoId){
        boolean res = false;
        // The id must already be in promos; an unknown id makes get return null and this throws
        // NullPointerException.
        Long lastTs = ((CaptureRecord)promos.get(promoId)).getLastTimestamp();
        CaptureRecord.SendStatus stage = ((CaptureRecord)promos.get(promoId)).getState();
        Long now = new Date().getTime();

        // The && short-circuits, so lastTs is unboxed only for MAYBE records. Example: a MAYBE
        // record due in 2 days reports false until that moment, then true.
        if(stage.equals(CaptureRecord.SendStatus.MAYBE)&&(now >= lastTs)){
            res=true;
        }
        return res;

    }


    public CaptureRecord.SendStatus getPromoStatus(Long promoId){
        CaptureRecord.SendStatus res = null;
        // Unknown ids give null here, unlike isPromoDue.
        if(promos.containsKey(promoId)) {
            res = ((CaptureRecord) promos.get(promoId)).getState();
        }
        return res;
    }


    public void loadPromos()  {

        try {
            String promoString = prefs.getString("ABBI_SDK_PROMOS", "");
            // An empty string means nothing is stored, so the empty map from the constructor is
            // kept.
            if (!promoString.isEmpty()) {
                byte[] data = promoString.getBytes();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                Base64InputStream base64InputStream = new Base64InputStream(byteArrayInputStream, Base64.DEFAULT);
                ObjectInputStream in = new ObjectInputStream(base64InputStream);
                // Decoding uses the same Base64 flag as saveObject. On any failure promos keeps
                // its previous contents and the error is logged.
                promos = (HashMap)in.readObject();

            }
        }catch (Exception e) {
            SdkLogger.logWithPriority(String.format("Failed to load data from shared preferences : %s", e.getMessage()), getClass().getName(), Log.ERROR);

        }


    }

}

/*
 * Guesses whether the user is at work or at home from how often the current network, keyed by the
 * session's ssid, has been seen in the current part of the day on earlier days. Counts live in one
 * JSON entry in a per-user shared preferences file. Each getUserPlace call reads the entry,
 * decides, updates the count and day, and writes it back.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class UserPlaceStore {

    private SharedPreferences preferences;
    private final Context context;

    private static volatile UserPlaceStore instance = null;

    /**
     * Built lazily from the app context and the session key.
     */
    public static UserPlaceStore getInstance() {
        if (instance == null) {
            instance = new UserPlaceStore(ABBI.getApp().getApplicationContext(), Session.getInstance().getKey());
        }
        return instance;
    }


    public UserPlaceStore(Context context, String username) {
        this.context = context;
        // Each user gets its own preferences file named from the prefix and username; the context
        // argument is kept but not used for this.
        this.preferences = AbbiCore.getApplication().getApplicationContext().getSharedPreferences("abbi.io.app." + username, Context.MODE_PRIVATE);
    }


    private void saveUserPlace(JsonHolder jh) {
        if(jh != null) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user_place", jh.toString());
                editor.apply();
            } catch (Exception ex) {
                SdkLogger.logWithPriority("Failed to save place to file " + ex.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
            }
        }
    }

    private JsonHolder loadUserPlace() {

        JsonHolder jh = null;
        try {
            // With nothing saved, an empty string is passed to JsonHolder. Any exception leaves
            // the result null, and getUserPlace then returns N/A.
            jh = new JsonHolder(preferences.getString("user_place", ""));

        } catch(Exception ex) {
            SdkLogger.logWithPriority("Failed to load place(Class)" + ex.getLocalizedMessage(), this.getClass().getName(), Log.INFO);

        }

        return jh;
    }

    public String getUserPlace() {
        String place="N/A";
        try {
            String[] places = new String[]{"", "WORK", "HOME"};
            int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            JsonHolder jh = loadUserPlace();

            if (jh != null) {
                String ssid = Session.getInstance().getSsid();
                String dayPart = SdkUtils.getDayPart();

                JSONObject localJh = jh.getChild(ssid);

                if(localJh != null) {
                    long current = localJh.optLong(dayPart, 0);
                    int recordedDay = localJh.optInt("DAY", -1);
                    // A place is named only when the entry was written on a different day of the
                    // month and this day part has been seen more than twice. For example, a count
                    // of 3 recorded on day 4 and read on day 5 gives WORK during working hours and
                    // HOME outside them.
                    place = ((recordedDay > 0) && (recordedDay != today) && (current > 2)) ? ((SdkUtils.isWorkingHours()) ? places[1] : places[2]) : "N/A";
                    localJh.put(dayPart, current+1);
                    // Stamping today makes later calls on the same day return N/A.
                    localJh.put("DAY", today);
                }
                else {
                    localJh = new JSONObject();
                    localJh.put(dayPart, 1);
                    localJh.put("DAY", today);

                }

                jh.putChild(ssid, localJh);
                saveUserPlace(jh);
            }
        } catch (Exception ex) {
            SdkLogger.logWithPriority("===ERR getUserPlace " + ex.getLocalizedMessage(), this.getClass().getName(), Log.INFO);
        }
        return place;
    }

}

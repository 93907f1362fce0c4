/*
 * Static helpers used across the SDK. They build styled views, read the screen size and the clock,
 * decode Base64-wrapped JSON, and check action bars and permissions. Others build the auth token
 * and test whether a string is a number literal. The methods share no state. Several catch their
 * own exceptions and fall back to null, false or an empty string instead of throwing. Styling
 * takes its colours and spacings from SdkStyle.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {

    /**
     * Returns an EditText inside a full-width vertical container, with large side margins and a
     * medium top margin. The field is a white box with a 1 px divider-coloured border and slightly
     * rounded corners. The holder keeps both views, so callers can add the container and later
     * read the text.
     */
    public static InputFieldHolder createInputField(Context context, String hint, String defaultText) {
        LinearLayout containerLayout = new LinearLayout(context);
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        EditText nameInput = new EditText(context);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(SdkStyle.largeSpacing, SdkStyle.mediumSpacing, SdkStyle.largeSpacing, 0);
        nameInput.setLayoutParams(llp);
        nameInput.setHint(hint);
        // A non-empty default is shown with the cursor after its last character; null or empty
        // leaves only the hint.
        if (!TextUtils.isEmpty(defaultText)) {
            nameInput.setText(defaultText);
            nameInput.setSelection(defaultText.length());
        }
        nameInput.setTextColor(Color.parseColor(SdkStyle.textColor));
        int dividerColor = Color.parseColor(SdkStyle.dividerColor);
        nameInput.setHintTextColor(dividerColor);
        nameInput.setPadding(SdkStyle.smallSpacing, SdkStyle.smallSpacing, SdkStyle.smallSpacing, SdkStyle.smallSpacing);
        nameInput.setBackgroundColor(Color.WHITE);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(1, dividerColor);
        gradientDrawable.setCornerRadius(2);
        // setBackground exists from Jelly Bean on; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nameInput.setBackground(gradientDrawable);
        } else {
            nameInput.setBackgroundDrawable(gradientDrawable);
        }
        containerLayout.addView(nameInput);
        return new InputFieldHolder(containerLayout, nameInput);
    }

    /**
     * Returns the default display's size in pixels. Before Honeycomb it uses the old width and
     * height getters, and from then on Display.getSize.
     */
    public static Point getScreenSize(WindowManager windowManager) {
        Point point = new Point();
        int screenWidth;
        int screenHeight;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            Display display = windowManager.getDefaultDisplay();
            display.getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        }
        return new Point(screenWidth, screenHeight);
    }

    /**
     * Maps the local hour to a bucket: 0-3, 4-6, 7-9, 10-11, 12-15, 16-18, 19-21, and 22-23 for
     * NIGHT. For hour 12 the test hour < 12 fails, so hour <= 15 returns NOON.
     */
    public static String getDayPart() {
        int hour = currentHour();
        if (hour <= 3) {
            return "MID_NIGHT";
        }
        if (hour <= 6) {
            return "DAWN";
        }
        if (hour <= 9) {
            return "ERALY_MORNING";
        }
        if (hour < 12) {
            return "MORNING";
        }
        if (hour <= 15) {
            return "NOON";
        }
        if (hour <= 18) {
            return "AFTER_NOON";
        }
        if (hour <= 21) {
            return "EVENING";
        }
        return "NIGHT";
    }

    /**
     * Joins the last lastInputSize items with the separator: for [a, b, c, d] and 2, the sublist
     * runs from index 2 to 4, giving c and d. A count larger than the list takes the whole list. A
     * null list or a negative count ends in the caught exception and an empty result.
     */
    public static String joinLastItems(List arrayList, int lastInputSize, String seperator) {
        String result = "";
        try {
            result = TextUtils.join(seperator, arrayList.subList(Math.max(0, arrayList.size() - lastInputSize), arrayList.size()));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Base64-decodes the text, reads the bytes as UTF-8 and parses a JSON object. A null argument,
     * bad Base64 or bad JSON returns null.
     */
    public static JSONObject decodeJsonObject(String jsonObjStr) {
        JSONObject obj = null;
        try {
            byte[] decoded = Base64.decode(jsonObjStr.getBytes(), Base64.DEFAULT);
            String objStr = new String(decoded, "UTF-8");
            obj = (objStr != null) ? new JSONObject(objStr) : null;
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Gives the view an oval background with a 1 px white stroke. It is filled with the primary
     * colour when showPlayIcon is true, and the warning colour otherwise.
     */
    public static void styleCircle(View buttonView, boolean showPlayIcon) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        if (showPlayIcon) {
            gd.setColor(Color.parseColor(SdkStyle.primaryColor));
        } else {
            gd.setColor(Color.parseColor(SdkStyle.warningColor));
        }
        gd.setSize(60, 60);
        gd.setStroke(1, Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            buttonView.setBackground(gd);
        } else {
            buttonView.setBackgroundDrawable(gd);
        }
    }

    /**
     * True when the activity shows an action bar with no custom view. The platform bar is checked
     * first, and the support-library bars only when it is null. Any exception is logged and gives
     * false.
     */
    public static boolean hasPlainActionBar(Activity activity) {
        boolean hasPlainActionBar = false;
        try {
            if (activity.getActionBar() != null) {
                if (activity.getActionBar().getCustomView() == null) {
                    hasPlainActionBar = true;
                }
            } else if (activity instanceof AppCompatActivity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                if (appCompatActivity.getSupportActionBar() != null && appCompatActivity.getSupportActionBar().getCustomView() == null) {
                    hasPlainActionBar = true;
                }
            } else if (activity instanceof ActionBarActivity) {
                ActionBarActivity actionBarActivity = (ActionBarActivity) activity;
                if (actionBarActivity.getSupportActionBar() != null && actionBarActivity.getSupportActionBar().getCustomView() == null) {
                    hasPlainActionBar = true;
                }
            }
        } catch (Exception e) {
            SdkLogger.logWithPriority("==ERR isActionBarActivity " + e.getLocalizedMessage(), SdkUtils.class.getName(), Log.ERROR);
        }

        return hasPlainActionBar;
    }

    /**
     * Decodes Base64 into UTF-8 text; a null argument or bad input returns null.
     */
    public static String decodeBase64(String encodedStr) {
        String res = null;
        try {
            byte[] decoded = Base64.decode(encodedStr.getBytes(), Base64.DEFAULT);
            res = new String(decoded, "UTF-8");
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Asks the package manager whether this app's own package holds the permission. A failed
     * lookup is logged and counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = false;
        try {
            int result = context.getPackageManager().checkPermission(permission, context.getPackageName());
            hasPermission = (result == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            SdkLogger.logWithPriority("Failed to check permissions [" + permission + "] , " + e.getMessage(), SdkUtils.class.getName(), Log.ERROR);
        }

        return hasPermission;
    }

    /**
     * Same steps as decodeJsonObject, but parses a JSON array.
     */
    public static JSONArray decodeJsonArray(String jsonStr) {
        JSONArray array = null;
        try {
            byte[] decoded = Base64.decode(jsonStr.getBytes(), Base64.DEFAULT);
            String jsonString = new String(decoded, "UTF-8");
            array = (jsonString != null) ? new JSONArray(jsonString) : null;
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return array;
    }

    /**
     * True for local hours 10 to 16; at 9 or 17 it is false.
     */
    public static boolean isWorkingHours() {
        int hour = currentHour();
        return hour > 9 && hour < 17;
    }

    /**
     * Joins the session key and secret with a semicolon and Base64-encodes the UTF-8 bytes on one
     * line. Key k and secret s give k;s, encoded as aztz.
     */
    public static String buildAuthToken() throws UnsupportedEncodingException {
        String toEncode = Session.getInstance().getKey() + ";" + Session.getInstance().getSecret();
        byte[] base64Key = toEncode.getBytes("UTF-8");
        return Base64.encodeToString(base64Key, Base64.NO_WRAP);
    }

    private static int currentHour() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Tells whether s reads as a Java-style number literal. It allows an optional leading minus,
     * then either 0x followed by at least one hex digit of either case, or a decimal form. The
     * decimal form allows at most one dot, an exponent with a digit before it and an optional
     * sign, and a final d, f or l suffix. An empty string gives false.
     */
    public static boolean isNumericString(String s) {
        boolean numeric = false;
        if (!"".equals(s)) {
            char cArray[] = s.toCharArray();
            int index = cArray.length;
            boolean isHex = false;
            int startAt = 0;
            if (cArray[0] == '-') {
                startAt = 1;
            }
            // Only a lowercase x marks hex. 0X takes the decimal path and fails at the X.
            if (index > startAt + 1 && cArray[startAt] == '0' && cArray[startAt + 1] == 'x') {
                isHex = true;
            }
            if (isHex) {
                startAt += 2;
                // 0x alone leaves nothing after the prefix, so the result stays false.
                if (startAt != index) {
                    int i;
                    for (i = startAt; i < cArray.length; i++) {
                        if (!(cArray[i] >= '0' && cArray[i] <= '9' || cArray[i] >= 'a' && cArray[i] <= 'f')) {
                            if (cArray[i] < 'A' || cArray[i] > 'F') {
                                return numeric;
                            }
                        }
                    }
                    numeric = true;
                }
            } else {
                // The loop checks every character but the last. The last one is judged on its own
                // afterwards, so a type suffix can be allowed there.
                index--;
                boolean seenDot = false;
                boolean gotDigit = false;
                boolean seenE = false;
                boolean seenSign = false;
                int i = startAt;
                while (i < index || i < (index + 1) && seenSign && !gotDigit) {
                    if (cArray[i] < '0' || cArray[i] > '9') {
                        if (cArray[i] == '.') {
                            if (seenDot || seenE) {
                                return numeric;
                            }
                            seenDot = true;
                        } else if (cArray[i] == 'e' || cArray[i] == 'E') {
                            if (seenE || !gotDigit) {
                                return numeric;
                            }
                            seenE = true;
                            seenSign = true;
                        } else {
                            if (!((cArray[i] == '+' || cArray[i] == '-')) || !seenSign) {
                                return numeric;
                            }
                            seenSign = false;
                            gotDigit = false;
                        }
                    } else {
                        gotDigit = true;
                        seenSign = false;
                    }
                    i++;
                }
                // Traces: 1.5e+3 ends on the digit 3, true; 10L ends on L after digits, true; 1e5L
                // is false because L may not follow an exponent; 1e ends on e, false.
                if (i < cArray.length) {
                    if (cArray[i] >= '0' && cArray[i] <= '9') {
                        return true;
                    }
                    if (cArray[i] == 'e' || cArray[i] == 'E') {
                        return numeric;
                    }
                    if (!seenSign && (cArray[i] == 'd' || cArray[i] == 'D' || cArray[i] == 'f' || cArray[i] == 'F')) {
                        return gotDigit;
                    }
                    if (cArray[i] == 'l' || cArray[i] == 'L') {
                        return gotDigit && !seenE;
                    }
                    return numeric;
                } else if (!seenSign && gotDigit) {
                    return true;
                }
            }
        }
        return numeric;
    }

    /**
     * Pairs the container that goes into a layout with the EditText whose text is read later.
     */
    public static class InputFieldHolder {
        private LinearLayout container;
        private EditText input;

        public InputFieldHolder(LinearLayout container, EditText input) {
            this.container = container;
            this.input = input;
        }

        public LinearLayout getContainer() {
            return container;
        }

        public EditText getInput() {
            return input;
        }
    }
}

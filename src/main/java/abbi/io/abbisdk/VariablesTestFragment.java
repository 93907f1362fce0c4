/*
 * Shows a full-screen blue overlay that lists each expression variable from PromotionManager with
 * OK or FAILED. The text before the first '(' picks the check. APP expressions are evaluated by
 * PromotionFilter, VIEW expressions by whether the named class can be loaded, and any other type
 * counts as FAILED. Touching the overlay anywhere removes the fragment.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

/***
 * Overlay that will present which variables has failed and which has not on the running application.
 */
public class VariablesTestFragment extends Fragment {

    /**
     * Takes no arguments; all content is read from PromotionManager when the view is created.
     */
    public static VariablesTestFragment newInstance() {
        return new VariablesTestFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Point size = new Point();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getSize(size);

        String background = "#2196f3";
        int backgroundColor = Color.parseColor(background);

        LinearLayout overlay = new LinearLayout(ABBI.getApp().getApplicationContext());
        // Padding is given in raw pixels, so the inset varies with screen density.
        overlay.setPadding(50, 150, 0, 0);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(backgroundColor);
        // Returning true consumes every touch, so nothing reaches the app underneath. Only
        // ACTION_DOWN triggers removal.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // isDestroyed exists only from API 17, so older devices check isFinishing
                    // alone before removing the fragment.
                    if (!getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed())) {
                        getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).remove(VariablesTestFragment.this).commit();
                    }
                }
                return true;
            }
        });

        TextView variablesTest = new TextView(AnalyticsTracker.getInstance().getActivity());
        variablesTest.setTextColor(Color.WHITE);
        variablesTest.setText("Variables Test : ");
        overlay.addView(variablesTest);
        // A null array leaves only the header line on the overlay.
        JSONArray jsonArray = SdkUtils.decodeJsonArray(PromotionManager.getInstance().getExpressionVariables());
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Example VIEW(android.app.ProgressDialog) : OK
                    String expressionFromJSON = (String) jsonArray.get(i);
                    // A true evaluation maps to "OK" and false to "FAILED".
                    String test = evaluateVariable(expressionFromJSON) ? "OK" : "FAILED";
                    String expressionToShow = String.format("%s : %s", expressionFromJSON, test);
                    TextView tv = new TextView(AnalyticsTracker.getInstance().getActivity());
                    tv.setTextColor(Color.WHITE);
                    tv.setText(expressionToShow);
                    overlay.addView(tv);
                } catch (JSONException e) {
                    SdkLogger.logException(e);
                    SdkLogger.logWithPriority("==ERR Failed process ABVariablesTestFragment" + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
                }
            }
        }
        return overlay;
    }

    /***
     * Inner function to extract the type from expression.
     *
     * @param exp the expression that supossed to work on
     * @return the text before the first '('
     */
    private String extractType(String exp) {
        // The expression must contain '('. For example, "VIEW(android.app.ProgressDialog)" yields
        // "VIEW".
        return exp.substring(0, exp.indexOf('('));
    }

    /***
     * Evaluates an expression.
     *
     * @param exp the expression that supossed to work on
     * @return true or false. true if condition is met.
     */
    private boolean evaluateVariable(String exp) {
        String type = extractType(exp);
        // The argument is extracted for every type, but only the VIEW branch uses it.
        String languageArgument = AbbiExpressionParser.extractArgument(type, exp);
        boolean evaluateResult;
        // The string switch is case sensitive, so "view(...)" falls to default and counts as
        // false.
        switch (type) {
            case "APP":
                // APP checks receive the whole expression, not just the argument.
                evaluateResult = PromotionFilter.getInstance().evaluateFilter(exp);
                break;
            case "VIEW":
                evaluateResult = isClassAvailable(languageArgument);
                break;
            default:
                evaluateResult = false;
                break;
        }
        return evaluateResult;
    }

    /***
     * Checks whether a class with the given name can be loaded.
     *
     * @param exp fully qualified class name
     * @return true if the class was found
     */
    private boolean isClassAvailable(String exp) {
        boolean classOk;
        try {
            // Class.forName also initialises the class, so its static initialisers run. Only
            // ClassNotFoundException is mapped to false.
            Class.forName(exp);
            classOk = true;
        } catch (ClassNotFoundException e) {
            classOk = false;
        }
        return classOk;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}

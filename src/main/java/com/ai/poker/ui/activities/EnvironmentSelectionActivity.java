/*
 * Lets the user pick a web app environment. The list is read from the environments.json asset and
 * shown through EnvironmentsListAdapter, and the chosen URL is written to AppSettings as
 * general_settings/rootUrl. Settings are loaded in onCreate before the list is built. After a pick
 * the activity finishes with RESULT_OK and an empty result intent, so the chosen URL is kept only
 * in AppSettings.
 */
package com.ai.poker.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.ai.poker.R;
import com.ai.poker.logic.AppSettings;
import com.ai.poker.logic.AppSettingsException;
import com.ai.poker.logic.Logger;
import com.ai.poker.ui.EnvironmentItem;
import com.ai.poker.ui.EnvironmentsListAdapter;
import com.ai.poker.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentSelectionActivity extends Activity {

    /* log tag */
    private final static String LOG_TAG = "[Native][ESA]";
    /* json fields */
    private static final String ENVIRONMENT_NAME_JSON_FIELD = "envName";
    private static final String WEB_APP_URL_JSON_FIELD = "webAppURL";
    private static final String ENVIRONMENTS_LIST_FILE_NAME = "environments.json";

    ArrayList<EnvironmentItem> mEnvironmentsList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment_selection);

        /* load AppSettings */
        AppSettings.getInstance().load(this);

        setupEnvListViewAdapter();
    }

    /**
     * Back presses are swallowed, so the only way out of this screen is picking an environment.
     */
    @Override
    public void onBackPressed() {
      //do nothing
    }

    /**
     * Parsing stops at the first malformed entry while keeping the items read before it, so if the
     * second of three entries lacks webAppURL, only the first is listed. A null asset string gives
     * an empty list.
     */
    private void setupEnvListViewAdapter() {

        try {
            String envListStr = Utils.loadJSONFromAsset(EnvironmentSelectionActivity.this, ENVIRONMENTS_LIST_FILE_NAME);
            if (envListStr != null) {
                JSONArray envListArray = new JSONArray(envListStr);
                for (int i = 0; i < envListArray.length(); i++) {
                    JSONObject envJsonObj = envListArray.getJSONObject(i);
                    String envName = envJsonObj.getString(ENVIRONMENT_NAME_JSON_FIELD);
                    String webAppUrl = envJsonObj.getString(WEB_APP_URL_JSON_FIELD);
                    mEnvironmentsList.add(new EnvironmentItem(envName, webAppUrl));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(LOG_TAG, "Failed to parse environments list " + e.toString());
        }

        EnvironmentsListAdapter environmentsListAdapter = new EnvironmentsListAdapter(EnvironmentSelectionActivity.this, mEnvironmentsList, new EnvironmentsListAdapter.EnvironmentSelOkButtonClickListener() {
            @Override
            public void onClick(int itemPosition) {
                // itemPosition indexes the same list the adapter shows, so it maps directly to the
                // tapped item.
                EnvironmentItem envItem = mEnvironmentsList.get(itemPosition);

                final String webAppUrl = envItem.getWebAppUrl();
                if (webAppUrl != null)
                {
                  // A failed write is only logged through the silent Logger, and the activity
                  // still finishes with RESULT_OK.
                  try {
                      /* store the environment URL */
                      AppSettings.getInstance().setString("general_settings", "rootUrl", webAppUrl);

                  } catch (AppSettingsException e) {
                      Logger.e(LOG_TAG, "Failed to set ROOT_URL value - " + e.toString());
                  }
                }
                else
                {
                    Logger.e(LOG_TAG, "WebApp URL is null !!!!!!!!!!");
                }
                /* finish the activity*/
                Intent returnIntent = new Intent();
                EnvironmentSelectionActivity.this.setResult(RESULT_OK, returnIntent);
                EnvironmentSelectionActivity.this.finish();
            }
        });

        ListView environmentsListView = findViewById(R.id.env_list_view);
        environmentsListView.setAdapter(environmentsListAdapter);
    }
}

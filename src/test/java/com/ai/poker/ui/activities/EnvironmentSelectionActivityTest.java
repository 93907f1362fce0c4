/*
 * Checks the environment selection screen under Robolectric. Its list has two entries and the
 * second is named Staging. Pressing that row's OK button stores the staging root URL under
 * general_settings/rootUrl, sets RESULT_OK and finishes the activity.
 */
package com.ai.poker.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.poker.R;
import com.ai.poker.logic.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EnvironmentSelectionActivityTest {

    @Test
    public void listsEnvironmentsAndOkSetsRootUrl() throws Exception {
        EnvironmentSelectionActivity activity = Robolectric.buildActivity(EnvironmentSelectionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.env_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row for position 1, the second entry.
        // The row's views can therefore be read and clicked without the ListView having been laid
        // out.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("Staging", ((TextView) row.findViewById(R.id.envName)).getText().toString());

        row.findViewById(R.id.envSelOkBtn).performClick();

        // The click writes through the AppSettings singleton, so later code reads this root URL
        // from the same store.
        assertEquals("https://staging.poker.example.com", AppSettings.getInstance().getString("general_settings", "rootUrl"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

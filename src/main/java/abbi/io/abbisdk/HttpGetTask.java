/*
 * Runs a GET on a background thread and returns the body of a 200 reply as one string. Any other
 * status, or any exception (which is logged), gives "". The connection is disconnected in every
 * case.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpGetTask extends AsyncTask<Void, Void, String> {

    private final String url;

    HttpGetTask(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {

        String result = "";
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(this.url);

            urlConnection = (HttpURLConnection) url.openConnection();
            // The status is read first, and the body is read only for HTTP_OK.
            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
            {
                InputStream response = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(response));
                String line;
                // Lines are joined without their line breaks, so "a\nb" comes back as "ab".
                while ((line = reader.readLine()) != null)
                    result += line;

                response.close();
            }

        } catch (Exception e) {
            SdkLogger.logError("Failed to request data. error: %s", e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }
}

/*
 * WebApi subclass whose parseResponse takes one value out of an XML reply: the text right after
 * the first htmlString start tag. It returns null when the tag is absent or parsing fails, and
 * failures are logged.
 */
package abbi.io.abbisdk;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MobfoxWebApi extends WebApi {

    public MobfoxWebApi(String url, JSONObject params, ResponseListener callback) {
        super(url, params, callback);
    }

    @Override
    protected String parseResponse(String response) {
        String htmlString = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (event) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals("htmlString")) {
                            // Moves to the node after the tag and returns its text, so
                            // <htmlString>abc</htmlString> gives "abc". An empty element lands on
                            // its end tag, whose getText is null.
                            parser.next();
                            htmlString = parser.getText();
                            return htmlString;
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
            SdkLogger.logWithPriority("==ERR Failed parse mobfox " + e.getLocalizedMessage(), getClass().getName(), Log.INFO);
        }

        return htmlString;
    }
}

/*
 * Wraps an org.json JSONObject with keyed access to child objects, and with Java serialization
 * that stores the object as JSON text and parses it back on read.
 */
package abbi.io.abbisdk;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/*
Holds JSON data and provides basic operations
*/
public class JsonHolder implements Serializable {

    // JSONObject is not serializable: the holder is written as the JSON's text.
    private transient JSONObject json = null;

    /**
     * A null or empty string starts an empty object; any other text must be valid JSON, or
     * JSONException is thrown.
     */
    public JsonHolder(String jsonString) throws JSONException {
        if (jsonString == null || "".equals(jsonString))
            json = new JSONObject();
        else
            this.json = new JSONObject(jsonString);
    }

    /**
     * Returns null when the key is missing or its value is not a JSON object.
     */
    public JSONObject getChild(String pathToChild) {

        return json.optJSONObject(pathToChild);
    }

    public void putChild(String pathToAppend, JSONObject childJsonObject) throws JSONException {

        json.put(pathToAppend, childJsonObject);
    }

    @Override
    public String toString() {

        return json.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(json.toString());
    }

    /**
     * Stored text that no longer parses is reported as InvalidObjectException, so deserialization
     * fails with an IOException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            json = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}

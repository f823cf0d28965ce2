/*
 * Parses a JSON array text once, in the constructor, and keeps the text of each element in order.
 * Input that is not an array throws JSONException.
 */
package th.go.solnetix.app.library.service;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/** Splits a JSON array into its elements' texts: objects as their JSON, strings as they are. */
public class JSArrayObject {
    private final ArrayList<String> jsObject = new ArrayList<>();

    public JSArrayObject(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            jsObject.add(array.get(i).toString());
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList<String> getJSObject() {
        return jsObject;
    }
}

package listeners;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A log payload that writes itself as a JSON object.
 */
public interface JsonConvertible {
    JSONObject toJson() throws JSONException;
}

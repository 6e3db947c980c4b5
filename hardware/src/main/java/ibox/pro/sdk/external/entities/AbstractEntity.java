package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An entity read from the server's JSON. It keeps the JSON as text, so that it survives
 * serialization (results travel in a Bundle), and parses it again on first use after that.
 */
public abstract class AbstractEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String json;
    /**
     * Transient because JSONObject is not Serializable; only the text travels.
     */
    private transient JSONObject parsed;

    public AbstractEntity(JSONObject json) {
        this.json = json.toString();
        this.parsed = json;
    }

    public JSONObject getJSON() {
        if (parsed == null) {
            try {
                parsed = new JSONObject(json);
            } catch (JSONException e) {
                // Unparsable text yields an empty object, so getters see missing keys.
                parsed = new JSONObject();
            }
        }
        return parsed;
    }
}

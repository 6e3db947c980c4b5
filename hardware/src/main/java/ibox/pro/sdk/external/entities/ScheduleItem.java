package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * A regular payment's schedule as the server created it.
 */
public final class ScheduleItem extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    public ScheduleItem(JSONObject json) {
        super(json);
    }

    /**
     * The schedule's ID, which signs it later (adjust), or 0 when the reply has none.
     */
    public int getID() {
        // optInt yields 0 for a missing or non-numeric ID instead of throwing.
        return getJSON().optInt("ID");
    }
}

/*
 * Wraps a history reply and builds TransactionItem objects from its "Transactions" array each time
 * getTransactions is called.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A history reply: the transactions in its "Transactions" array.
 */
public class APIGetHistoryResult extends APIResult {
    private static final long serialVersionUID = 1L;

    public APIGetHistoryResult(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Null when the reply has no transactions array.
     */
    public ArrayList<TransactionItem> getTransactions() {
        // optJSONArray gives null when the key is missing or not an array, rather than throwing.
        JSONArray array = getJSON().optJSONArray("Transactions");
        if (array == null)
            return null;
        // The capacity is only a size hint; the list can end up shorter.
        ArrayList<TransactionItem> transactions = new ArrayList<TransactionItem>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects come back as null and are skipped, so indexes in
            // the list need not match indexes in the array.
            JSONObject item = array.optJSONObject(i);
            if (item != null)
                transactions.add(new TransactionItem(item));
        }
        return transactions;
    }
}

/*
 * Wraps the "Result" object of an API response and reads its nested "Error" object. A response
 * counts as valid only when the error code reads as 0; a missing or malformed "Error" gives code
 * -1 and an empty message, so it counts as invalid.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResult extends AbstractEntity {

    private static final long serialVersionUID = -771842661237716091L;

    private static class Consts {
        private static final String Result 		= "Result";		
        private static final String ErrorEntity = "Error";
        private static final String ErrorCode 	= "Code";
        private static final String ErrorMsg	= "Message";
    }

    public APIResult(JSONObject json) throws JSONException {
        // Throws JSONException when "Result" is absent, so construction fails instead of wrapping
        // an empty entity.
        super(json.getJSONObject(Consts.Result));
    }

    public int getErrorCode() {
        try{
            return getJSON().getJSONObject(Consts.ErrorEntity).getInt(Consts.ErrorCode);
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public String getErrorMessage() {
        try {
            return getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg);
        }
        catch (Exception e) {
            return "";
        }
    }
    
    public boolean isValid() {
        return getErrorCode() == 0;
    }
}

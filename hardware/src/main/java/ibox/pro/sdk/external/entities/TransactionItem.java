/*
 * Read-only views over one transaction's JSON record, with nested views for its amount format and
 * its card. Each getter reads its field on demand from the wrapped object and never throws. A
 * missing field, a JSON null or a value of the wrong type gives a default instead: "" for text, 0
 * for numbers, false for flags, and null for dates, objects and the input type. Only the Format
 * view is cached, in the item's one mutable field. Every other call parses its value again, and
 * getCard builds a new Card view on each call.
 */
package ibox.pro.sdk.external.entities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionItem extends AbstractEntity {

    private static final long serialVersionUID = -2326090305249623718L;

    /**
     * The only substate isNotCanceled accepts; any other value, including the 0 returned for a
     * missing "Substate", makes it return false.
     */
    private static final int PAYMENT_OK_STATE = 411;

    /**
     * One static formatter shared by every instance. The pattern has no zone, so values are read
     * in the device's default time zone, and parse(String) ignores any text after the seconds.
     */
    private static final SimpleDateFormat DateTimeFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    /**
     * Built from the "Format" object on the first successful getFormat call and reused afterwards.
     */
    private Format format;

    /**
     * The numbers are the codes stored in the "InputType" field; getInputType matches on them, not
     * on the constant order.
     */
    public enum InputType {
        /**
         * CARD MAGNETIC STRIPE READER
         * (reading tracks data from magnetic card)
         */
        SWIPE(2),
        /**
         * CARD CHIP READER
         * (reading tracks data from an electronic chip in the card, EMV)
         */
        CHIP(3),
        /**
         * CASH
         * cash payment
         */
        CASH(10);

        private int value;

        InputType(int pValue)
        {
            value = pValue;
        }

        public int getValue()
        {
            return value;
        }
    }

    private static final class Consts {
        private static final String ID              			= "ID";
        private static final String Date            			= "Date";
        private static final String Description     			= "Description";
        private static final String Invoice         			= "Invoice";
        private static final String Format          			= "Format";
        private static final String ScheduleID      			= "ScheduleID";
        private static final String CurrencyID      			= "CurrencyID";
        private static final String Amount          			= "Amount";
        private static final String Substate        			= "Substate";
        private static final String Status         				= "Status";
        private static final String Operation         			= "Operation";
        private static final String Latitude       				= "Latitude";
        private static final String Longitude         			= "Longitude";
        private static final String HasPhoto        			= "HasPhoto";
        private static final String PhotoUrl        			= "PhotoUrl";
        private static final String HasSignature        		= "HasSignature";
        private static final String SignatureUrl        		= "SignatureUrl";
        private static final String StateDisplay        		= "StateDisplay";
        private static final String InvoiceUrl           		= "InvoiceUrl";
        private static final String Card             			= "Card";
        private static final String CanCancel           		= "CanCancel";
        private static final String CanReturn           		= "CanReturn";
        private static final String InputType           		= "InputType";
        private static final String ScheduleStepID              = "ScheduleStepID";
        private static final String AcquirerApprovalCode        = "AcquirerApprovalCode";
    }

    /**
     * Nothing is checked here; each getter handles its own missing or malformed field.
     */
    public TransactionItem(JSONObject jObj) {
        super(jObj);
    }

    /**
     * Returns "" when the key is absent or holds JSON null. Any other read failure also gives "",
     * so callers cannot tell a missing ID from an empty one.
     */
    public String getID() {
       try {
           return (getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID)) ? getJSON().getString(Consts.ID) : "";
       }
       catch (Exception e) {
           return "";
       }
    }

    /**
     * Returns the cached view when there is one. If "Format" is missing or is not an object,
     * getJSONObject throws, the cache stays null and null is returned, so the next call tries
     * again.
     */
    public Format getFormat() {
    	try {
        	if (format == null)
        		format = new Format(getJSON().getJSONObject(Consts.Format));
            return format;
        }
        catch (JSONException e) {
            format = null;
        }

        return format;
    }

    /**
     * Null when "Date" is absent, JSON null or unparseable; parse failures are swallowed by the
     * broad catch.
     */
    public Date getDate() {
        try
        {
            return (getJSON().has(Consts.Date) && !getJSON().isNull(Consts.Date))?
            		DateTimeFormat.parse(getJSON().getString(Consts.Date)): null;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public String getDescription() {
        try {
            return (getJSON().has(Consts.Description) && !getJSON().isNull(Consts.Description))? 
            		getJSON().getString(Consts.Description) : "";
        }
        catch (Exception e) {
            return "";
        }
    } 
    
    public String getInvoice() {
        try {
            return (getJSON().has(Consts.Invoice) && !getJSON().isNull(Consts.Invoice))? 
            		getJSON().getString(Consts.Invoice) : "";
        }
        catch (Exception e) {
            return "";
        }
    }
    
    /**
     * No presence check here: getInt throws on a missing key and the catch returns 0, so a missing
     * schedule looks the same as a schedule ID of 0.
     */
    public int getScheduleId() {
        try {
            return getJSON().getInt(Consts.ScheduleID);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public String getCurrencyId() {
        try {
            return (getJSON().has(Consts.CurrencyID) && !getJSON().isNull(Consts.CurrencyID))? getJSON().getString(Consts.CurrencyID) : "";
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing or non-numeric "Amount" reads as 0, the same as a real zero amount.
     */
    public double getAmount() {
        try {
            return getJSON().getDouble(Consts.Amount);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public String getStatus() {
        try {
            return (getJSON().has(Consts.Status) && !getJSON().isNull(Consts.Status))? getJSON().getString(Consts.Status) : "";
        }
        catch (Exception e) {
            return "";
        }
    }
    
    public String getOperation() {
        try {
            return (getJSON().has(Consts.Operation) && !getJSON().isNull(Consts.Operation))? getJSON().getString(Consts.Operation) : "";
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Latitude and longitude both default to 0, so a missing position reads as the point 0,0.
     */
    public double getLatitude() {
        try {
            return getJSON().getDouble(Consts.Latitude);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public double getLongitude() {
        try {
            return getJSON().getDouble(Consts.Longitude);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing or non-boolean "HasPhoto" reads as false.
     */
    public boolean hasPhoto() {
        try {
            return getJSON().getBoolean(Consts.HasPhoto);
        }
        catch (Exception e) {
            return false;
        }
    }

    public String getPhotoUrl() {
        try {
            return (getJSON().has(Consts.PhotoUrl) && !getJSON().isNull(Consts.PhotoUrl))? getJSON().getString(Consts.PhotoUrl) : "";
        }
        catch (Exception e) {
            return "";
        }
    }

    public boolean hasSignature() {
        try {
            return getJSON().getBoolean(Consts.HasSignature);
        }
        catch (Exception e) {
            return false;
        }
    }

    public String getSignatureUrl() {
        try {
            return (getJSON().has(Consts.SignatureUrl) && !getJSON().isNull(Consts.SignatureUrl))? getJSON().getString(Consts.SignatureUrl) : "";
        }
        catch (Exception e) {
            return "";
        }
    }

    public String getStateDisplay() {
        try {
            return (getJSON().has(Consts.StateDisplay) && !getJSON().isNull(Consts.StateDisplay))? getJSON().getString(Consts.StateDisplay) : "";
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    public String getInvoiceUrl() {
    	try {
            return (getJSON().has(Consts.InvoiceUrl) && !getJSON().isNull(Consts.InvoiceUrl))? getJSON().getString(Consts.InvoiceUrl) : "";
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds a new Card view on each call; null when "Card" is missing or is not an object.
     */
    public Card getCard() {
        try {
            return new Card(getJSON().getJSONObject(Consts.Card));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing or non-boolean "CanCancel" gives false, so the default never offers a cancel.
     */
    public boolean canCancel() {
        try {
            return getJSON().getBoolean(Consts.CanCancel);
        }
        catch (Exception e) {
            return false;
        }
    }

    public boolean canReturn() {
        try {
            return getJSON().getBoolean(Consts.CanReturn);
        }
        catch (Exception e) {
            return false;
        }
    }

    public String getApprovalCode() {
        try {
            return (getJSON().has(Consts.AcquirerApprovalCode) && !getJSON().isNull(Consts.AcquirerApprovalCode)) ?
                    getJSON().getString(Consts.AcquirerApprovalCode) : "";
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * 0 when "Substate" is missing or not an integer, which isNotCanceled treats as not 411.
     */
    private int getSubState() {
        try {
            return getJSON().getInt(Consts.Substate);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * True only for substate 411; for example, 0 from a missing field gives false.
     */
    public boolean isNotCanceled() {
        return (getSubState() == PAYMENT_OK_STATE);
    }

    /**
     * Matches the stored integer against each constant's code. For example, 3 gives CHIP and 10
     * gives CASH, while 5 matches nothing and gives null, the same as a missing or JSON-null
     * field.
     */
    public InputType getInputType() {
        try {
            if (getJSON().has(Consts.InputType) && !getJSON().isNull(Consts.InputType)) {
                int inputTypeValue = getJSON().getInt(Consts.InputType);
                for (int i = 0; i < InputType.values().length; i++) {
                    if (InputType.values()[i].getValue() == inputTypeValue) {
                        return InputType.values()[i];
                    }
                }
                return null;
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * 0 when "ScheduleStepID" is absent, JSON null or not an integer.
     */
    public int getScheduleStepID() {
        try {
            return (getJSON().has(Consts.ScheduleStepID) && !getJSON().isNull(Consts.ScheduleStepID))? getJSON().getInt(Consts.ScheduleStepID) : 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * View over the "Format" object. Its constructor is private, so getFormat is the only place
     * one is built.
     */
    public static class Format extends AbstractEntity {
        /**
         * Number of decimal places assumed when "CurrencyE" is missing or unreadable.
         */
        private static final int    DEF_CURRENCY_E  = 2;
        private static final long serialVersionUID = -1158004869414945735L;

        private static class Consts {
            private static final String CurrencySign        = "CurrencySign";
            private static final String CurrencySignSafe    = "CurrencySignSafe";
            private static final String AmountFormat        = "AmountFormat";
            private static final String AmountFormatWithoutCurrency  = "AmountFormatWithoutCurrency";
            private static final String CurrencyE           = "CurrencyE";
        }

        private Format(JSONObject json) {
            super(json);
        }

        public String getCurrencySign(){
            try {
                return (getJSON().has(Consts.CurrencySign) && !getJSON().isNull(Consts.CurrencySign))?
                		getJSON().getString(Consts.CurrencySign): "";
            }
            catch (Exception e) {
                return "";
            }
        }

        public String getCurrencySignSafe() {
            try {
                return (getJSON().has(Consts.CurrencySignSafe) && !getJSON().isNull(Consts.CurrencySignSafe))?
                		getJSON().getString(Consts.CurrencySignSafe): "";
            }
            catch (Exception e) {
                return "";
            }
        }
        
        public String getAmountFormat() {
            try {
                return (getJSON().has(Consts.AmountFormat) && !getJSON().isNull(Consts.AmountFormat))?
                		getJSON().getString(Consts.AmountFormat): "";
            }
            catch (Exception e) {
                return "";
            }
        }

        public String getAmountFormatWithoutCurrency() {
            try {
                return (getJSON().has(Consts.AmountFormatWithoutCurrency) && !getJSON().isNull(Consts.AmountFormatWithoutCurrency))?
                        getJSON().getString(Consts.AmountFormatWithoutCurrency): "";
            }
            catch (Exception e) {
                return "";
            }
        }
        
        /**
         * For example, a record without "CurrencyE" gives 2, and "CurrencyE": 0 gives 0 because
         * the key is present.
         */
        public int getCurrencyE() {
            try {
                return (getJSON().has(Consts.CurrencyE) && !getJSON().isNull(Consts.CurrencyE))?
                		getJSON().getInt(Consts.CurrencyE): DEF_CURRENCY_E;
            }
            catch (Exception e) {
                return DEF_CURRENCY_E;
            }
        }
    }

    /**
     * View over the "Card" object. Every getter returns "" when its key is absent, JSON null or
     * unreadable.
     */
    public static class Card extends AbstractEntity {

        private static final long serialVersionUID = 1347967215200249160L;

        private static class Consts {
            private static final String IIN            = "IIN";     //Issuer Identification Number вырезанный полный PAN
            /**
             * Read from the key "BINID", so getBin does not look at a field named "BIN".
             */
            private static final String BIN            = "BINID";
            private static final String EXP            = "EXP";     //Expiration date
            private static final String PANMasked      = "PANMasked"; //Personal Account Number маскированный
            private static final String PANEnding      = "PANEnding";//Personal Account Number окончание
        }


        public Card(JSONObject json){
            super(json);
        }

        public String getIin() {
            try {
                return (getJSON().has(Consts.IIN) && !getJSON().isNull(Consts.IIN))? getJSON().getString(Consts.IIN) : "";
            }
            catch (Exception e) {
                return "";
            }
        }

        public String getBin() {
            try {
                return (getJSON().has(Consts.BIN) && !getJSON().isNull(Consts.BIN))? getJSON().getString(Consts.BIN) : "";
            }
            catch (Exception e) {
                return "";
            }
        }

        public String getExp() {
            try {
                return (getJSON().has(Consts.EXP) && !getJSON().isNull(Consts.EXP))? getJSON().getString(Consts.EXP) : "";
            }
            catch (Exception e) {
                return "";
            }
        }

        public String getPanMasked() {
            try {
                return (getJSON().has(Consts.PANMasked) && !getJSON().isNull(Consts.PANMasked))? getJSON().getString(Consts.PANMasked) : "";
            }
            catch (Exception e) {
                return "";
            }
        }

        public String getPanEnding() {
            try {
                return (getJSON().has(Consts.PANEnding) && !getJSON().isNull(Consts.PANEnding))? getJSON().getString(Consts.PANEnding) : "";
            }
            catch (Exception e) {
                return "";
            }
        }

    }
}

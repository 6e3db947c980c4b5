/*
 * Requests are handled one at a time under the server's lock. The multipart body is split into
 * parts, the Request part is parsed, its first method is recorded in requests, and the file parts
 * left after Request, Login and Signature become lastFiles. Dispatch.GetServer is answered without
 * a login and points back at this server's own url. Every other method needs the Login part to
 * equal the account email and the Signature part to equal the uppercase hex MD5 of the request
 * text followed by the password. A body that is not multipart or cannot be parsed gets a bare 400
 * with no JSON. Transaction IDs count up from 1000 and schedule IDs from 1, and history pages hold
 * at most ten transactions, newest first. Chip payments (InputType 3) stay Pending until
 * Payment.EMVConfirm. Their card number is taken from tag 5A of the reader data, and a number
 * passed to declineCard gets a declined response code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the payment server (an in-memory HTTP server on loopback). It takes the client's
 * multipart POSTs (a JSON "Request" part, "Login" and "Signature" parts, file parts), checks the
 * signature against the account it was started with, and computes every reply from the request:
 * it names itself as the processing server, keeps the transactions it creates (payments,
 * reversals) for history, marks them signed, confirms chip payments, computes the steps of a
 * schedule and keeps the schedules.
 */
public class PaymentServer {
    /** Error codes: wrong login or signature, unknown transaction, not reversible, cancel too late, invalid input. */
    public static final int ERR_AUTH = 401, ERR_NOT_FOUND = 404, ERR_NOT_REVERSIBLE = 409, ERR_CANCELLATION_TIMEOUT = 5021, ERR_VALIDATION = 422;
    private static final int PAGE_SIZE = 10;
    private static final String APPROVED = "8A023030", DECLINED = "8A023035";
    private static final String NO_CARD = "ReaderData is required";
    private final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private final HttpServer http;
    private final String email;
    private final String password;
    /** The transactions, oldest first; a reversal names its original in "ParentID". */
    public final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> schedules = new ConcurrentHashMap<>();
    /** The requests received, by method name, in order. */
    public final List<JSONObject> requests = new ArrayList<>();
    /** The file parts of the last request, by name. */
    public volatile Map<String, byte[]> lastFiles = new HashMap<>();
    private final Set<String> declinedCards = ConcurrentHashMap.newKeySet();
    private int nextTransaction = 1000, nextSchedule = 1;

    public PaymentServer(String email, String password) throws IOException {
        this.email = email;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The issuer refuses payments by this card number. */
    public void declineCard(String pan) {
        declinedCards.add(pan);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, byte[]> parts = multipart(exchange);
            String requestText = new String(parts.remove("Request"), StandardCharsets.UTF_8);
            String login = parts.containsKey("Login") ? new String(parts.remove("Login"), StandardCharsets.UTF_8) : null;
            String signature = parts.containsKey("Signature") ? new String(parts.remove("Signature"), StandardCharsets.UTF_8) : null;
            lastFiles = parts;
            JSONObject method = new JSONObject(requestText).getJSONArray("Method").getJSONObject(0);
            String name = method.getString("Name");
            requests.add(method);
            JSONObject args = method.optJSONObject("Args");
            JSONObject result;
            if (name.equals("Dispatch.GetServer"))
                result = ok().put("Hosts", new JSONArray().put(new JSONObject().put("URL", url())));
            else if (!email.equals(login) || !md5(requestText + password).equals(signature))
                result = error(ERR_AUTH, "wrong login or signature");
            else
                result = answer(name, args == null ? new JSONObject() : args, parts);
            reply = new JSONObject().put("Method", new JSONArray().put(new JSONObject().put("Name", name).put("Result", result)));
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String name, JSONObject args, Map<String, byte[]> files) throws JSONException, ParseException {
        switch (name) {
            case "Payment.Submit":
                return submit(args, files);
            case "Payment.EMVConfirm": {
                JSONObject transaction = transactions.get(args.optString("TransactionID"));
                if (transaction == null)
                    return error(ERR_NOT_FOUND, "no such transaction");
                boolean approved = args.optInt("EMVResultCode") == 1;
                transaction.put("Status", approved ? "Success" : "Declined").put("Substate", approved ? 411 : 0);
                return ok().put("Transaction", transaction).put("RequireSignature", false);
            }
            case "Payment.Adjust":
            case "Reverse.Adjust": {
                JSONObject transaction = transactions.get(args.optString("TransactionID"));
                if (transaction == null)
                    return error(ERR_NOT_FOUND, "no such transaction");
                sign(transaction, files.get("Sign"));
                transaction.put("ReceiptEmail", args.opt("ReceiptEmail")).put("ReceiptPhone", args.opt("ReceiptPhone"));
                return ok();
            }
            case "Report.History": {
                JSONArray list = new JSONArray();
                if (args.has("ID")) {
                    JSONObject transaction = transactions.get(args.getString("ID"));
                    if (transaction != null)
                        list.put(transaction);
                } else {
                    List<JSONObject> all = new ArrayList<>(transactions.values());
                    int page = Math.max(1, args.optInt("Page", 1));
                    for (int i = all.size() - 1 - (page - 1) * PAGE_SIZE, n = 0; i >= 0 && n < PAGE_SIZE; i--, n++)
                        list.put(all.get(i));
                }
                return ok().put("Transactions", list);
            }
            case "Reverse.Submit":
                return reverse(args);
            case "ScheduleStep.Get": {
                JSONArray steps = new JSONArray();
                String invalid = steps(args, steps);
                if (invalid != null)
                    return invalid("invalid schedule", invalid);
                return ok().put("Steps", steps).put("Amount", total(steps));
            }
            case "Schedule.Submit": {
                JSONArray steps = new JSONArray();
                String invalid = args.optString("ReaderData").isEmpty() ? NO_CARD : steps(args, steps);
                if (invalid != null)
                    return invalid("invalid schedule", invalid);
                int id = nextSchedule++;
                JSONObject schedule = new JSONObject().put("ID", id).put("Description", args.optString("Description"))
                        .put("Amount", total(steps)).put("Steps", steps).put("Card", card(args.optString("ReaderData")))
                        .put("ReceiptEmail", args.opt("ReceiptEmail")).put("HasSignature", false);
                schedules.put(id, schedule);
                return ok().put("Schedule", schedule).put("TerminalName", "STAND-IN 1");
            }
            case "Schedule.Adjust": {
                JSONObject schedule = schedules.get(args.optInt("ID"));
                if (schedule == null)
                    return error(ERR_NOT_FOUND, "no such schedule");
                sign(schedule, files.get("Sign"));
                return ok();
            }
            default:
                return error(400, "unknown method " + name);
        }
    }

    private JSONObject submit(JSONObject args, Map<String, byte[]> files) throws JSONException {
        int inputType = args.getInt("InputType");
        String readerData = args.optString("ReaderData");
        if (readerData.isEmpty())
            return invalid("invalid payment", NO_CARD);
        String pan = inputType == 3 ? tag(readerData, "5A") : null;
        JSONObject transaction = transaction(args.getDouble("Amount"), args.optString("Description"), inputType, "Payment",
                inputType == 3 ? card(pan) : card(readerData));
        transaction.put("HasPhoto", files.containsKey("Photo"));
        JSONObject result = ok().put("Transaction", transaction).put("TerminalName", "STAND-IN 1");
        if (inputType == 3) {
            boolean approve = !declinedCards.contains(pan);
            transaction.put("Status", "Pending");
            result.put("EMVOnlineProcessingResult", approve ? APPROVED : DECLINED)
                    .put("EMVData", new JSONObject().put("8A", approve ? "3030" : "3035").put("5A", pan));
        } else {
            transaction.put("Status", "Success").put("Substate", 411);
            result.put("RequireSignature", true);
        }
        return result;
    }

    private JSONObject reverse(JSONObject args) throws JSONException {
        if (args.getInt("InputType") != 10 && args.optString("ReaderData").isEmpty())
            return invalid("invalid reversal", NO_CARD);
        JSONObject original = transactions.get(args.optString("TransactionID"));
        if (original == null)
            return error(ERR_NOT_FOUND, "no such transaction");
        String mode = args.optString("Mode");
        boolean cancel = mode.equals("Cancel");
        if (!original.optBoolean(cancel ? "CanCancel" : "CanReturn"))
            return error(ERR_NOT_REVERSIBLE, "the transaction cannot be reversed");
        if (cancel && !day.format(new Date()).equals(original.getString("Date").substring(0, 10)))
            return error(ERR_CANCELLATION_TIMEOUT, "too late to cancel");
        int inputType = args.getInt("InputType");
        JSONObject reversal = transaction(original.getDouble("Amount"), original.optString("Description"), inputType, mode,
                inputType == 10 ? null : card(args.optString("ReaderData")));
        reversal.put("ParentID", original.getString("ID")).put("Status", "Success").put("Substate", 411);
        original.put("CanCancel", false).put("CanReturn", false).put("Substate", cancel ? 0 : 411);
        return ok().put("Transaction", reversal).put("RequireSignature", inputType != 10);
    }

    private JSONObject transaction(double amount, String description, int inputType, String operation, JSONObject card) throws JSONException {
        String id = String.valueOf(nextTransaction++);
        JSONObject t = new JSONObject().put("ID", id).put("Date", dateTime.format(new Date())).put("Description", description)
                .put("Amount", amount).put("CurrencyID", "RUB").put("InputType", inputType).put("Operation", operation)
                .put("CanCancel", true).put("CanReturn", true).put("HasSignature", false).put("HasPhoto", false);
        if (card != null)
            t.put("Card", card);
        transactions.put(id, t);
        return t;
    }

    /** A paid cash sale, as the cashier records it. */
    public String addCashPayment(double amount, String description) throws JSONException {
        JSONObject t = transaction(amount, description, 10, "Payment", null);
        t.put("Status", "Success").put("Substate", 411);
        return t.getString("ID");
    }

    private static void sign(JSONObject item, byte[] signature) throws JSONException {
        if (signature != null && signature.length > 0)
            item.put("HasSignature", true).put("SignatureBytes", signature.length);
    }

    /** The card of swipe data (its track 1, "B" number "^" ...) or a chip's number. */
    private static JSONObject card(String data) throws JSONException {
        Matcher m = Pattern.compile("B(\\d{12,19})\\^|^(\\d{12,19})$").matcher(data == null ? "" : data);
        String pan = !m.find() ? "0000000000000000" : m.group(1) != null ? m.group(1) : m.group(2);
        return new JSONObject().put("IIN", pan.substring(0, 6)).put("PANEnding", pan.substring(pan.length() - 4))
                .put("PANMasked", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4));
    }

    /** The value of a top-level tag of BER-TLV hex data, or null. */
    static String tag(String tlv, String tag) {
        for (int i = 0; i + 4 <= tlv.length(); ) {
            int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String t = tlv.substring(i, i + tagLength);
            int length = Integer.parseInt(tlv.substring(i + tagLength, i + tagLength + 2), 16);
            int start = i + tagLength + 2;
            if (t.equals(tag))
                return tlv.substring(start, start + 2 * length);
            i = start + 2 * length;
        }
        return null;
    }

    /** Fills the dated payments of a schedule; gives the reason when the schedule is invalid. */
    private String steps(JSONObject a, JSONArray steps) throws JSONException, ParseException {
        double amount = a.optDouble("Amount", 0);
        if (amount <= 0)
            return "Amount must be positive";
        String type = a.optString("Type");
        List<Date> dates = new ArrayList<>();
        if (type.equals("arbitraryDates")) {
            JSONArray runs = a.optJSONArray("Runs");
            if (runs == null || runs.length() == 0)
                return "Runs are required";
            for (int i = 0; i < runs.length(); i++)
                dates.add(day.parse(runs.getString(i)));
        } else {
            if (!a.has("Start"))
                return "Start is required";
            Calendar c = Calendar.getInstance();
            c.setTime(day.parse(a.getString("Start")));
            boolean byCount = a.optInt("EndType") == 0;
            Date end = a.has("End") ? day.parse(a.getString("End")) : null;
            if (type.equals("delayedOnce")) {
                dates.add(c.getTime());
            } else {
                if (byCount ? a.optInt("Count") <= 0 : end == null)
                    return byCount ? "Count must be positive" : "End is required";
                if (type.equals("weekly")) {
                    int dayOfWeek = a.optInt("DayOfWeek", c.get(Calendar.DAY_OF_WEEK));
                    if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY)
                        return "DayOfWeek must be 1 to 7";
                    while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
                        c.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    int dayOfMonth = a.optInt("Day", 0);
                    if (dayOfMonth > 0) {
                        if (c.get(Calendar.DAY_OF_MONTH) > dayOfMonth)
                            c.add(Calendar.MONTH, 1);
                        c.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    }
                }
                int field = type.equals("weekly") ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
                int step = type.equals("quarterly") ? 3 : type.equals("annual") ? 12 : 1;
                while (byCount ? dates.size() < a.getInt("Count") : !c.getTime().after(end)) {
                    dates.add(c.getTime());
                    c.add(field, step);
                }
            }
        }
        for (Date date : dates)
            steps.put(new JSONObject().put("Amount", amount).put("DateTry", day.format(date)));
        return null;
    }

    private static double total(JSONArray steps) {
        double sum = 0;
        for (int i = 0; i < steps.length(); i++)
            sum += steps.optJSONObject(i).optDouble("Amount");
        return sum;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Error", new JSONObject().put("Code", 0).put("Message", ""));
    }

    /** The validation error the server gives for bad input, with its reason. */
    private static JSONObject invalid(String message, String reason) throws JSONException {
        return error(ERR_VALIDATION, message).put("Validation", new JSONArray().put(new JSONObject().put("Message", reason)));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02X", b & 0xFF));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find())
            throw new IOException("not multipart");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd)
                continue;
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}

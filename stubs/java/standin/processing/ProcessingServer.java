/*
 * Stand-in for the card-payment processing server (it can't be had here): the JSON API that
 * com.galvevik.sdk.APIClient speaks, served over HTTP on loopback. It holds its own accounts and the
 * transactions made through it:
 *  - every call checks the login ("user" or "user:instance") and password of an account it holds;
 *  - auth answers the account, terminal-config its terminal configuration;
 *  - payment makes an approved transaction from the request (amount, currency, external id, the
 *    card's masked number, IIN and holder from the reader data, a fresh RRN, approval code, invoice,
 *    date, EMV data), or a declined one when the amount is over the account's limit;
 *  - history finds the account's transactions by external id or RRN;
 *  - reverse cancels a transaction that can still be cancelled (until closeDay) or returns to the
 *    same card, either for the ReturnAmount asked or for all that is left of it;
 *  - schedule/steps computes a schedule's payment dates from its recurrence fields, schedule
 *    creates the schedule with the card;
 *  - linked-card links the card, gift-card loads or unloads a card's balance, balance tells it.
 * Error codes: 1 declined, 2 invalid credentials, 3 no such transaction, 4 invalid amount,
 * 5 not cancellable, 6 another card.
 */
package standin.processing;

import com.galvevik.sdk.entities.AbstractEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Each request reaches handle, which parses the JSON body and passes the path after "/api/" to
 * answer; answer checks the login, then either replies itself or hands off to payment, reverse or
 * steps, and every kept operation goes through transaction, which decodes the card with card. The
 * transaction list, the card numbers and the balances live only in memory, so they are lost when
 * close stops the server. The public methods and answer are synchronized on the server, because
 * the cached thread pool can run several requests at once. Any failure, and every error code,
 * still comes back as HTTP 200 with Success false.
 */
public final class ProcessingServer implements Closeable {
    private final HttpServer http;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    private final Map<String, BigDecimal> balances = new HashMap<>();
    /** The full card number of each transaction, by transaction id; answers carry only the masked one. */
    private final Map<String, String> pans = new HashMap<>();
    private long rrn = 603100000000L;
    private int invoice;

    public ProcessingServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/api/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Adds an account: its entity fields (ID, ClientName, BankName, ClientLegalName, ClientPhone,
     * ClientWeb, CurrencyCode, Acquirers), Limit (the largest payment it approves) and
     * TerminalConfig.
     */
    public synchronized void addAccount(String login, String password, JSONObject account) {
        accounts.put(login, account);
        passwords.put(login, password);
    }

    /** Closes the business day: the day's transactions can no longer be cancelled, only returned. */
    public synchronized void closeDay() throws JSONException {
        for (JSONObject t : transactions) t.put("CanCancel", false);
    }

    /** What the server keeps of each transaction, oldest first. */
    public synchronized List<JSONObject> transactions() {
        return new ArrayList<>(transactions);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring("/api/".length()), request);
        } catch (Exception e) {
            answer = new JSONObject(Map.of("Success", false, "ErrorCode", 0, "ErrorMessage", String.valueOf(e)));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("Success", false).put("ErrorCode", code).put("ErrorMessage", message);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Success", true);
    }

    private synchronized JSONObject answer(String call, JSONObject request) throws Exception {
        String login = request.optString("Login") + (request.isNull("Instance") ? "" : ":" + request.getString("Instance"));
        JSONObject account = accounts.get(login);
        if (account == null || !passwords.get(login).equals(request.optString("Password")))
            return error(2, "Invalid credentials");
        switch (call) {
            case "auth":
                return ok().put("Account", account);
            case "terminal-config":
                return ok().put("TerminalConfig", account.optJSONObject("TerminalConfig"));
            case "history":
                JSONArray found = new JSONArray();
                for (JSONObject t : transactions) {
                    if (t.getInt("AccountID") != account.getInt("ID")) continue;
                    if (request.has("ExtID") && request.getString("ExtID").equals(t.optString("ExtID"))
                            || request.has("RRN") && request.getString("RRN").equals(t.optString("RRN")))
                        found.put(t);
                }
                return ok().put("Transactions", found);
            case "payment":
                return payment(account, request);
            case "reverse":
                return reverse(account, request);
            case "linked-card":
                return ok().put("Transaction", transaction(account, request, "LINK_CARD", BigDecimal.ZERO, true));
            case "gift-card": {
                BigDecimal amount = new BigDecimal(request.getString("Amount"));
                JSONObject t = transaction(account, request, request.getBoolean("Active") ? "GIFT_CARD_ACTIVATION"
                        : "GIFT_CARD_DEACTIVATION", amount, true);
                if (request.getBoolean("Active")) balances.put(pans.get(t.getString("ID")), amount);
                else balances.remove(pans.get(t.getString("ID")));
                return ok().put("Transaction", t);
            }
            case "balance": {
                JSONObject t = transaction(account, request, "BALANCE", BigDecimal.ZERO, false);
                BigDecimal balance = balances.getOrDefault(pans.get(t.getString("ID")), BigDecimal.ZERO);
                return ok().put("Transaction", t.put("Amount", balance.toPlainString()));
            }
            case "schedule/steps": {
                JSONArray steps = steps(request);
                if (steps.length() == 0) return error(4, "The schedule has no payments");
                return ok().put("Steps", steps).put("TotalAmount", request.getDouble("Amount") * steps.length());
            }
            case "schedule": {
                JSONArray steps = steps(request);
                if (steps.length() == 0) return error(4, "The schedule has no payments");
                JSONObject t = transaction(account, request, "SCHEDULE", new BigDecimal(request.getString("Amount")), true);
                return ok().put("Transaction", t).put("Schedule", new JSONObject().put("ID", transactions.size())
                        .put("Card", t.getJSONObject("Card")).put("Steps", steps));
            }
            default:
                return error(0, "Unknown call " + call);
        }
    }

    private JSONObject payment(JSONObject account, JSONObject request) throws Exception {
        BigDecimal amount = new BigDecimal(request.getString("Amount"));
        if (amount.signum() <= 0) return error(4, "Invalid amount");
        boolean approved = amount.compareTo(BigDecimal.valueOf(account.optDouble("Limit", 100000))) <= 0;
        JSONObject t = transaction(account, request, "SALE", amount, approved);
        if (!approved) return error(1, "Declined: over the account limit").put("Transaction", t);
        return ok().put("Transaction", t).put("RequiresSignature", "SWIPE".equals(request.optString("InputType")));
    }

    private JSONObject reverse(JSONObject account, JSONObject request) throws Exception {
        JSONObject original = null;
        for (JSONObject t : transactions)
            if (t.getString("ID").equals(request.optString("TransactionID")) && t.getInt("AccountID") == account.getInt("ID"))
                original = t;
        if (original == null || !"SALE".equals(original.getString("Operation")) || !original.getBoolean("Approved"))
            return error(3, "No such transaction");
        boolean cancel = "CANCEL".equals(request.getString("Action"));
        if (cancel && !original.getBoolean("CanCancel")) return error(5, "The transaction can no longer be cancelled");
        BigDecimal returned = new BigDecimal(original.optString("Returned", "0"));
        BigDecimal rest = new BigDecimal(original.getString("Amount")).subtract(returned);
        BigDecimal amount = new BigDecimal(request.optString("ReturnAmount", rest.toPlainString()));
        if (amount.signum() <= 0 || amount.compareTo(rest) > 0) return error(4, "The return exceeds what is left of the transaction");
        if (cancel) {
            original.put("CanCancel", false).put("Returned", returned.add(amount).toPlainString());
            JSONObject t = transaction(account, request, "CANCEL", amount, true);
            pans.put(t.getString("ID"), pans.get(original.getString("ID")));
            return ok().put("Transaction", t.put("Card", original.getJSONObject("Card")));
        }
        JSONObject t = transaction(account, request, "RETURN", amount, true);
        if (!pans.get(t.getString("ID")).equals(pans.get(original.getString("ID")))) {
            transactions.remove(t);
            return error(6, "The card is not the one paid with");
        }
        original.put("CanCancel", false).put("Returned", returned.add(amount).toPlainString());
        return ok().put("Transaction", t);
    }

    /** Makes and keeps a transaction of the account for the card in the request. */
    private JSONObject transaction(JSONObject account, JSONObject request, String operation, BigDecimal amount,
                                   boolean approved) throws JSONException {
        Map<String, String> card = card(request);
        String pan = card.getOrDefault("5A", "");
        String rrnText = Long.toString(++rrn);
        JSONObject emv = new JSONObject();
        if (card.containsKey("9F06")) emv.put("AID", card.get("9F06")).put("APP", card.get("50")).put("TC", card.get("9F26"));
        JSONObject t = new JSONObject()
                .put("ID", UUID.randomUUID().toString())
                .put("AccountID", account.getInt("ID"))
                .put("Operation", operation)
                .put("Amount", amount.toPlainString())
                .put("CurrencyID", request.optString("Currency", "RUB"))
                .putOpt("ExtID", request.opt("ExtID"))
                .put("RRN", rrnText)
                .put("ApprovalCode", approved ? String.format("%06X", (rrnText + pan).hashCode() & 0xFFFFFF) : "")
                .put("Invoice", String.format("%06d", ++invoice))
                .put("Date", AbstractEntity.dateFormat().format(new Date()))
                .put("CardholderName", card.getOrDefault("5F20", ""))
                .put("Card", new JSONObject()
                        .put("PanMasked", pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4))
                        .put("Iin", pan.length() < 6 ? pan : pan.substring(0, 6)))
                .put("EMVData", emv)
                .putOpt("InputType", request.opt("InputType"))
                .putOpt("AcquirerCode", request.opt("AcquirerCode"))
                .put("TerminalName", "T" + account.getInt("ID"))
                .put("Approved", approved)
                .put("StateDisplay", approved ? "APPROVED" : "DECLINED")
                .put("CanCancel", approved && "SALE".equals(operation))
                .put("Format", new JSONObject().put("AmountFormat", "#,##0.00"))
                .putOpt("Location", request.opt("Location"))
                .putOpt("ReaderInfo", request.opt("ReaderInfo"));
        transactions.add(t);
        pans.put(t.getString("ID"), pan);
        return t;
    }

    /** The card's tags from the reader data: BER-TLV hex, or track 2 ("PAN=YYMM...") for a swipe. */
    private static Map<String, String> card(JSONObject request) {
        Map<String, String> tags = new HashMap<>();
        String data = request.optString("ReaderData", "");
        if ("SWIPE".equals(request.optString("InputType"))) {
            tags.put("5A", data.split("=")[0]);
            return tags;
        }
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        for (int at = 0; at < bytes.length; ) {
            int tag = bytes[at++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) tag = (tag << 8) | (bytes[at++] & 0xFF);
            int length = bytes[at++] & 0xFF;
            if (length == 0x81) length = bytes[at++] & 0xFF;
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.write(bytes, at, length);
            at += length;
            String name = String.format(tag > 0xFF ? "%04X" : "%02X", tag);
            boolean text = name.equals("5F20") || name.equals("50");
            StringBuilder hex = new StringBuilder();
            for (byte b : value.toByteArray()) hex.append(String.format("%02X", b));
            // A card number is padded with F to whole bytes.
            String digits = name.equals("5A") ? hex.toString().replaceAll("F+$", "") : hex.toString();
            tags.put(name, text ? new String(value.toByteArray(), StandardCharsets.US_ASCII) : digits);
        }
        return tags;
    }

    /** The payment dates of a schedule, each with the schedule's amount. */
    private static JSONArray steps(JSONObject request) throws JSONException, ParseException {
        SimpleDateFormat utc = AbstractEntity.dateFormat();
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (!request.isNull("StartDate") && request.has("StartDate")) at.setTime(utc.parse(request.getString("StartDate")));
        Date start = at.getTime();
        Date end = request.has("EndDate") && !request.isNull("EndDate") ? utc.parse(request.getString("EndDate")) : null;
        boolean byCount = "COUNT".equals(request.getString("EndType"));
        int count = byCount ? request.getInt("RepeatCount") : 120;
        List<Date> dates = new ArrayList<>();
        String repeat = request.getString("RepeatType");
        if (repeat.equals("ARBITRARY")) {
            JSONArray days = request.getJSONArray("ArbitraryDays");
            for (int i = 0; i < days.length(); i++) {
                Date day = utc.parse(days.getString(i));
                if (!day.before(start)) dates.add(day);
            }
            dates.sort(null);
        } else {
            at.set(Calendar.HOUR_OF_DAY, request.getInt("Hour"));
            at.set(Calendar.MINUTE, request.getInt("Minute"));
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            int field = repeat.equals("WEEKLY") ? Calendar.WEEK_OF_YEAR : repeat.equals("MONTHLY") ? Calendar.MONTH : Calendar.YEAR;
            while (dates.size() < count && (end == null || !at.getTime().after(end)) && dates.size() < 120) {
                Calendar step = (Calendar) at.clone();
                if (repeat.equals("WEEKLY")) step.set(Calendar.DAY_OF_WEEK, request.getInt("DayOfWeek"));
                if (repeat.equals("ANNUALLY")) step.set(Calendar.MONTH, request.getInt("Month") - 1);
                if (!repeat.equals("WEEKLY")) {
                    step.set(Calendar.DAY_OF_MONTH, 1);
                    step.set(Calendar.DAY_OF_MONTH, Math.min(request.getInt("Day"), step.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                if (!step.getTime().before(start) && (end == null || !step.getTime().after(end))) dates.add(step.getTime());
                at.add(field, 1);
            }
        }
        JSONArray steps = new JSONArray();
        for (Date date : dates.subList(0, Math.min(count, dates.size())))
            steps.put(new JSONObject().put("Date", utc.format(date)).put("Amount", request.getDouble("Amount")));
        return steps;
    }
}

package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the payment provider's servers, which can't be had here: the merchant REST API
 * (/webapps/hereapi/merchant/v1/...: status, locations and tabs, invoices, pay, receipts, CAL,
 * card-reader updates and keys), the OpenID user-info and token endpoints, the payments API
 * (/v1/payments/...: finalize, refund), the GMAdapter operations (POST url()/OpName, JSON with a
 * responseEnvelope; the NVP refund as GET url()/NVPRefund?K=V&amp;...) and the terminal-update host
 * (update info and firmware files, linked from its own replies).
 * <p>
 * It listens on 127.0.0.1 with the JDK's HTTP server and keeps everything in memory for one
 * merchant account, whose token is the one given at start. REST calls must carry
 * "Authorization: Bearer &lt;token&gt;", GMAdapter calls X-PAYPAL-DEVICE-AUTH-TOKEN, the NVP refund
 * AUTHTOKEN. Answers are computed from the requests and the state they built; refusals come in the
 * error shapes the SDK reads (REST errorCode/errorType/correlationId/message; GMAdapter ack Failure
 * with error[]; NVP ACK=Failure with L_ERRORCODE0...).
 */
public final class PaymentServer {
    private static final String MERCHANT_API = "/webapps/hereapi/merchant/v1/";
    private static final String OPENID = "/webapps/auth/protocol/openidconnect/v1/";
    private static final String PAYMENTS = "/v1/payments/";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    /** The merchant account this server holds. */
    public static final String MERCHANT_EMAIL = "merchant@merchant.example";
    public static final String BUSINESS_NAME = "Stand-in Coffee";
    private static final String GIVEN_NAME = "Sam";
    private static final String FAMILY_NAME = "Stand";
    private static final String COUNTRY = "US";
    private static final String CURRENCY = "USD";
    private static final String PHONE = "4085550100";
    private static final String[] PAYMENT_TYPES = {"card", "tab", "chip"};
    private static final String CARD_MINIMUM = "1.00";
    private static final String CARD_MAXIMUM = "3000.00";
    private static final String SIGNATURE_ABOVE = "25.00";
    private static final long TAB_LIFETIME_MS = 4L * 60 * 60 * 1000;

    // Error codes, as the SDK's ErrorCodeMapper knows them.
    private static final String INVALID_FIELD = "580022";
    private static final String MISSING_FIELD = "580029";
    private static final String BAD_CARD = "580031";
    private static final String INVALID_LATITUDE = "520002";
    private static final String TAB_NOT_FOUND = "600010";
    private static final String CANNOT_BE_PAID = "600018";
    private static final String LOCATION_NOT_FOUND = "600028";
    private static final String LOCATION_EXISTS = "600029";
    private static final String INVALID_TOKEN = "600032";
    private static final String INVOICE_NOT_FOUND = "600036";
    private static final String ALREADY_PAID = "600037";
    private static final String INVALID_JSON = "600038";
    private static final String INVALID_PHONE = "600043";

    private final String token;
    private final HttpServer http;
    private final ExecutorService workers;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Location> locations = new LinkedHashMap<String, Location>();
    private final Map<String, Tab> tabs = new LinkedHashMap<String, Tab>();
    private final Map<String, Invoice> invoices = new LinkedHashMap<String, Invoice>();
    private final Map<String, Sale> sales = new LinkedHashMap<String, Sale>();
    private final Map<String, Release> releases = new LinkedHashMap<String, Release>();
    private final List<JSONObject> calEvents = new ArrayList<JSONObject>();
    private byte[] lastSignature;
    private String merchantStatus = "Ready";
    private final Map<String, String> preferences = new LinkedHashMap<String, String>();
    private String[] unavailableFeatures = new String[0];
    private int invoiceCount;
    private volatile boolean updateHostDown;
    private int customerCount;

    private PaymentServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PaymentServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) for the merchant with this token. */
    public static PaymentServer start(int port, String token) throws IOException {
        return new PaymentServer(port, token);
    }

    /** @return "http://127.0.0.1:PORT" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** The CAL events received so far (REST /cal and GMAdapter CalAddEvent), oldest first. */
    public synchronized List<JSONObject> calEvents() {
        return new ArrayList<JSONObject>(calEvents);
    }

    /** The decoded signature image of the last finalize or payment that carried one, or null. */
    public synchronized byte[] lastSignature() {
        return lastSignature == null ? null : lastSignature.clone();
    }

    /** A customer opens a tab at a location, as the customer's app would; returns the tab id. */
    public synchronized String checkInCustomer(String locationId, String customerName) {
        if (!locations.containsKey(locationId)) {
            throw new IllegalArgumentException("no location " + locationId);
        }
        return openTab(locationId, customerName).id;
    }

    /**
     * Publishes a terminal software release: component "Miura_OS", "Miura_MPI" or a config file
     * name (listed under Miura_CONFIG). A device reporting another version is told to install it.
     */
    public synchronized void publishFirmware(String component, String version, String fileName, byte[] content,
                                             boolean mandatory) {
        releases.put(component, new Release(component, version, fileName, content.clone(), mandatory));
    }

    /** Withdraws the release of a component, so devices are no longer told to install it. */
    public synchronized void withdrawFirmware(String component) {
        releases.remove(component);
    }

    /** Takes the terminal-update host down (it drops each connection for update info) or back up. */
    public void setUpdateHostDown(boolean down) {
        updateHostDown = down;
    }

    /** Sets the account's eligibility ("Ready" at start; also Eligible, Ineligible, Restricted). */
    public synchronized void setMerchantStatus(String status) {
        merchantStatus = status;
    }

    /** Sets (null value: removes) an account preference, answered by MerchantInitialize. */
    public synchronized void setMerchantPreference(String name, String value) {
        if (value == null) {
            preferences.remove(name);
        } else {
            preferences.put(name, value);
        }
    }

    /** Sets the card brands (code names) the account may not take, answered by MerchantInitialize. */
    public synchronized void setUnavailableFeatures(String... codeNames) {
        unavailableFeatures = codeNames.clone();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        if (updateHostDown && exchange.getRequestURI().getPath().startsWith("/deviceUpdateInfo/")) {
            exchange.close();
            return;
        }
        Reply reply;
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(), body);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    private Reply route(String method, URI uri, Headers headers, String body) throws JSONException {
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        List<String> seg = segments(path);
        if (path.startsWith(MERCHANT_API) || path.startsWith(OPENID) || path.startsWith(PAYMENTS)) {
            try {
                if (path.equals(OPENID + "tokenservice") && method.equals("POST")) {
                    return json(200, tokenService(headers, query(body)));
                }
                String auth = headers.getFirst("Authorization");
                if (auth == null || !auth.equals("Bearer " + token)) {
                    throw new Refusal(401, INVALID_TOKEN, "AUTHENTICATION_FAILURE",
                        "Invalid Token: the bearer token is not known or has expired");
                }
                Reply reply = rest(method, path, body);
                if (reply != null) {
                    return reply;
                }
            } catch (Refusal r) {
                return restError(r);
            }
        } else if (seg.size() == 1 && seg.get(0).equals("NVPRefund") && method.equals("GET")) {
            return nvpRefund(query);
        } else if (seg.size() == 3 && seg.get(0).equals("deviceUpdateInfo") && method.equals("GET")) {
            return json(200, updateInfo(query));
        } else if (seg.size() == 4 && seg.get(0).equals("firmware") && method.equals("GET")) {
            Release release = releases.get(seg.get(1));
            if (release != null && release.version.equals(seg.get(2)) && release.fileName.equals(seg.get(3))) {
                return new Reply(200, "application/octet-stream", release.content);
            }
        } else if (seg.size() == 2 && seg.get(0).equals("invoice") && method.equals("GET")
            && invoices.containsKey(seg.get(1))) {
            return json(200, gmaView(invoices.get(seg.get(1))));
        } else if (seg.size() == 1 && method.equals("POST")) {
            try {
                if (!token.equals(headers.getFirst("X-PAYPAL-DEVICE-AUTH-TOKEN"))) {
                    throw new Refusal(200, "520003", "AUTHENTICATION_FAILURE",
                        "Authentication failed. API credentials are incorrect.");
                }
                JSONObject reply = gma(seg.get(0), parse(body));
                if (reply != null) {
                    JSONObject envelope = new JSONObject().put("ack", "Success").put("correlationId", correlationId())
                        .put("timestamp", iso(new Date()));
                    return json(200, reply.put("responseEnvelope", envelope));
                }
            } catch (Refusal r) {
                return gmaError(r);
            }
        }
        return restError(new Refusal(404, "404", "NOT_FOUND", "No such resource: " + method + " " + path));
    }

    /** The REST calls; null when nothing answers this method and path. */
    private Reply rest(String method, String path, String body) throws JSONException {
        if (path.equals(OPENID + "userinfo") && method.equals("GET")) {
            return json(200, new JSONObject().put("user_id", userId()).put("email", MERCHANT_EMAIL)
                .put("given_name", GIVEN_NAME).put("family_name", FAMILY_NAME).put("verified", "true"));
        }
        if (path.startsWith(PAYMENTS)) {
            List<String> s = segments(path.substring(PAYMENTS.length()));
            if (s.size() == 3 && s.get(0).equals("sale") && s.get(2).equals("refund") && method.equals("POST")) {
                JSONObject amount = parse(body).optJSONObject("amount");
                if (amount == null) {
                    throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "amount is required");
                }
                Sale sale = sale(s.get(1));
                BigDecimal value = num(amount.opt("total"));
                String refundId = refund(sale, value == null ? BigDecimal.ZERO : value, amount.optString("currency", null));
                // The refund is always reported as completed at once. The real payments API can
                // also answer pending or failed.
                return json(200, new JSONObject().put("id", refundId).put("state", "completed").put("sale_id", sale.number)
                    .put("amount", new JSONObject().put("total", sale.lastRefund.toPlainString()).put("currency", sale.currency)));
            }
            if (s.size() == 1 && method.equals("PUT")) {
                Sale sale = finalizeSale(s.get(0), parse(body), "Sign");
                return json(200, new JSONObject().put("txn_num", sale.number).put("id", sale.handle).put("state", "completed"));
            }
            return null;
        }
        if (!path.startsWith(MERCHANT_API)) {
            return null;
        }
        List<String> s = segments(path.substring(MERCHANT_API.length()));
        String first = s.isEmpty() ? "" : s.get(0);
        int n = s.size();
        if (first.equals("status") && n == 1 && method.equals("GET")) {
            JSONObject status = new JSONObject().put("status", merchantStatus);
            if (merchantStatus.equals("Ready")) {
                status.put("paymentTypes", new JSONArray(java.util.Arrays.asList(PAYMENT_TYPES)))
                    .put("cardSettings", new JSONObject().put("minimum", CARD_MINIMUM).put("maximum", CARD_MAXIMUM)
                        .put("signatureRequiredAbove", SIGNATURE_ABOVE));
            }
            return json(200, status);
        }
        if (first.equals("locations")) {
            if (n == 1 && method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (Location l : locations.values()) {
                    list.put(view(l));
                }
                return json(200, new JSONObject().put("locations", list));
            }
            if (n == 1 && method.equals("POST")) {
                return json(200, view(createLocation(parse(body))));
            }
            Location location = n > 1 ? location(s.get(1)) : null;
            if (n == 2 && method.equals("DELETE")) {
                locations.remove(location.id);
                tabs.values().removeIf(t -> t.locationId.equals(location.id));
                return json(200, new JSONObject());
            }
            if (n == 3 && s.get(2).equals("tabs") && method.equals("GET")) {
                JSONArray list = new JSONArray();
                for (Tab t : tabs.values()) {
                    if (t.locationId.equals(location.id)) {
                        list.put(view(t));
                    }
                }
                return json(200, new JSONObject().put("tabs", list));
            }
            if (n == 3 && s.get(2).equals("logo")) {
                if (method.equals("POST")) {
                    location.logo = body.trim();
                    location.updated = new Date();
                    return json(200, new JSONObject().put("status", "uploaded").put("locationId", location.id));
                }
                if (location.logo == null) {
                    throw new Refusal(404, INVALID_FIELD, "INVALID_FIELD", "Location " + location.id + " has no logo");
                }
                JSONObject reply = new JSONObject().put("locationId", location.id).put("logo", location.logo);
                if (method.equals("DELETE")) {
                    location.logo = null;
                }
                return json(200, reply);
            }
        }
        if (first.equals("invoices")) {
            if (n == 1 && method.equals("POST")) {
                return json(200, restSummary(storeInvoice(null, parse(body))));
            }
            if (n == 2) {
                Invoice invoice = invoice(s.get(1));
                if (method.equals("GET")) {
                    return json(200, restView(invoice));
                }
                if (method.equals("PUT")) {
                    return json(200, restSummary(storeInvoice(invoice, parse(body))));
                }
                if (method.equals("DELETE")) {
                    invoices.remove(invoice.id);
                    return json(200, new JSONObject());
                }
            }
        }
        if (first.equals("pay") && n == 1 && method.equals("POST")) {
            JSONObject request = parse(body);
            Invoice invoice = invoice(request.optString("invoiceId", null));
            Sale sale;
            if ("tab".equals(request.optString("paymentType"))) {
                sale = pay(invoice, invoice.total, "tab", request.optString("tabId", null), null);
            } else {
                JSONObject card = request.optJSONObject("card");
                if (card == null) {
                    throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "card is required");
                }
                if ("keyIn".equals(card.optString("inputType"))) {
                    checkCard(card.optString("accountNumber"), card.optString("expirationMonth") + card.optString("expirationYear"));
                }
                sale = pay(invoice, invoice.total, "card", null, null);
            }
            return json(200, new JSONObject().put("transactionNumber", sale.number).put("transactionHandle", sale.handle)
                .put("authCode", sale.authCode).put("responseCode", "00"));
        }
        if (first.equals("payment") && s.get(n - 1).equals("sendReceipt") && n <= 3 && method.equals("POST")) {
            return json(200, sendReceipt(n == 3 ? s.get(1) : null, parse(body)));
        }
        if (first.equals("cal") && n == 1 && method.equals("POST")) {
            return json(200, new JSONObject().put("accepted", keepCalEvents(parse(body).opt("events"))));
        }
        if (first.equals("cardReaderDevice") && n == 3 && method.equals("GET")) {
            return json(200, new JSONObject().put("deviceUpdateInfoURL", url() + "/deviceUpdateInfo/" + s.get(1) + "/" + s.get(2)));
        }
        if (first.equals("cardReaderDevice") && n == 3 && method.equals("POST")) {
            return json(200, updateInstructions(parse(body)));
        }
        if (first.equals("cardReaderDevice") && n == 4 && s.get(3).equals("keys") && method.equals("POST")) {
            JSONObject request = parse(body);
            return json(200, keyFiles(request.optString("initialKSN"), request));
        }
        return null;
    }

    /** The GMAdapter operations; null when there is no such operation. */
    private JSONObject gma(String op, JSONObject request) throws JSONException {
        if (op.equals("MerchantInitialize")) {
            JSONObject phone = new JSONObject().put("phoneNumber", PHONE).put("countryCode", "1").put("phoneType", "BUSINESS");
            JSONArray preferenceList = new JSONArray();
            for (Map.Entry<String, String> e : preferences.entrySet()) {
                preferenceList.put(new JSONObject().put("name", e.getKey()).put("value", e.getValue()));
            }
            return new JSONObject()
                .put("userDetails", new JSONObject().put("email", MERCHANT_EMAIL).put("businessName", BUSINESS_NAME)
                    .put("payerId", userId()).put("payerCountry", COUNTRY).put("phones", new JSONArray().put(phone)))
                .put("productSettings", new JSONArray().put(new JSONObject().put("n", "CurrencyCode").put("v", CURRENCY)))
                .put("preferences", preferenceList)
                .put("unavailableFeatures", new JSONArray(java.util.Arrays.asList(unavailableFeatures)));
        }
        if (op.equals("CreateInvoice") || op.equals("UpdateInvoice")) {
            JSONObject data = request.optJSONObject("invoice");
            if (data == null) {
                throw new Refusal(200, MISSING_FIELD, "MISSING_FIELD", "invoice is required");
            }
            Invoice invoice = storeInvoice(op.equals("UpdateInvoice") ? invoice(request.optString("invoiceID", null)) : null, data);
            return gmaSummary(invoice).put("totalAmount", invoice.total.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString());
        }
        if (op.equals("SendInvoice")) {
            Invoice invoice = invoice(request.optString("invoiceID", null));
            if (invoice.status.equals("CANCELED")) {
                throw new Refusal(200, CANNOT_BE_PAID, "INVALID_REQUEST", "Invoice " + invoice.id + " is canceled");
            }
            if (invoice.status.equals("DRAFT")) {
                invoice.status = "SENT";
            }
            return gmaSummary(invoice);
        }
        if (op.equals("CancelInvoice")) {
            Invoice invoice = invoice(request.optString("invoiceID", null));
            if (invoice.saleNumber != null) {
                throw new Refusal(200, ALREADY_PAID, "INVALID_REQUEST", "Invoice " + invoice.id + " is paid and cannot be canceled");
            }
            invoice.status = "CANCELED";
            return gmaSummary(invoice);
        }
        if (op.equals("DeleteInvoice")) {
            Invoice invoice = invoice(request.optString("invoiceID", null));
            invoices.remove(invoice.id);
            return new JSONObject().put("invoiceID", invoice.id);
        }
        if (op.equals("GetInvoiceDetails")) {
            return gmaView(invoice(request.optString("invoiceID", null)));
        }
        if (op.equals("SearchInvoices")) {
            return searchInvoices(request);
        }
        if (op.equals("MerchantTakePayment")) {
            Invoice invoice = invoice(request.optString("invoiceId", null));
            String type = request.optString("paymentType");
            JSONObject secure = request.optJSONObject("secureData");
            if (secure != null && "key".equals(secure.optString("type"))) {
                checkCard(secure.optString("acct"), secure.optString("expdate"));
            }
            if (type.equals("CreditCard") && secure == null && request.optString("checkinId").length() == 0) {
                throw new Refusal(200, MISSING_FIELD, "MISSING_FIELD", "secureData is required for a card payment");
            }
            BigDecimal total = num(request.opt("total"));
            Sale sale = pay(invoice, total != null && total.signum() > 0 ? total.setScale(2, RoundingMode.HALF_UP) : invoice.total,
                type, request.optString("checkinId", null), request.optString("currency", null));
            keepSignature(sale, request.optString("signature", null));
            return new JSONObject().put("txn_num", sale.number).put("txnHandle", sale.handle).put("authCode", sale.authCode)
                .put("responseCode", "00").put("invoiceId", invoice.id);
        }
        if (op.equals("MerchantFinalizeTransaction")) {
            Sale sale = finalizeSale(request.optString("txnHandle", null), request, request.optString("action", "Sign"));
            return new JSONObject().put("txn_num", sale.number);
        }
        if (op.equals("MerchantCheckRefundEligibility")) {
            Invoice invoice = invoice(request.optString("invoiceId", null));
            Sale sale = invoice.saleNumber == null ? null : sales.get(invoice.saleNumber);
            boolean eligible = sale != null && !sale.voided && sale.amount.compareTo(sale.refunded) > 0;
            return new JSONObject().put("status", eligible ? "ELIGIBLE" : "INELIGIBLE").put("invoiceId", invoice.id);
        }
        if (op.equals("CalAddEvent")) {
            return new JSONObject().put("accepted", keepCalEvents(request.opt("CalRemoteEvents")));
        }
        if (op.equals("GetDeviceUpdateInfo")) {
            JSONObject spec = request.optJSONObject("deviceSpecInfo");
            if (spec == null) {
                throw new Refusal(200, MISSING_FIELD, "MISSING_FIELD", "deviceSpecInfo is required");
            }
            StringBuilder link = new StringBuilder(url()).append("/deviceUpdateInfo/").append(spec.optString("vendor"))
                .append('/').append(spec.optString("model"));
            char sep = '?';
            for (Map.Entry<String, String> e : deviceVersions(request).entrySet()) {
                link.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                sep = '&';
            }
            return new JSONObject().put("deviceUpdateInfoURL", link.toString());
        }
        if (op.equals("GetDeviceUpdateInstruction")) {
            return updateInstructions(request);
        }
        if (op.equals("MerchantInitReader")) {
            return keyFiles(request.optString("init_KSN"), request);
        }
        if (op.equals("MerchantCheckin")) {
            JSONObject where = request.optJSONObject("location");
            if (where == null) {
                throw new Refusal(200, MISSING_FIELD, "MISSING_FIELD", "location is required");
            }
            Location location = null;
            for (Location l : locations.values()) {
                if (l.gma) {
                    location = l;
                }
            }
            if (location == null) {
                location = createLocation(new JSONObject().put("name", BUSINESS_NAME).put("internalName", userId())
                    .put("latitude", where.opt("latitude")).put("longitude", where.opt("longitude")));
                location.gma = true;
            }
            location.data.put("latitude", where.opt("latitude")).put("longitude", where.opt("longitude"))
                .put("availability", "open");
            location.updated = new Date();
            return new JSONObject().put("locationId", location.id).put("status", request.optString("status"));
        }
        if (op.equals("CustomerSearchMerchants")) {
            return searchMerchants(request);
        }
        if (op.equals("CustomerCheckin")) {
            String merchant = request.optString("merchantId");
            Location found = null;
            for (Location l : locations.values()) {
                if (l.id.equals(merchant) || l.data.optString("name").equalsIgnoreCase(merchant) || merchant.equals(userId())) {
                    found = l;
                    break;
                }
            }
            if (found == null) {
                throw new Refusal(200, LOCATION_NOT_FOUND, "LOCATION_NOT_FOUND", "No open location of merchant " + merchant);
            }
            customerCount++;
            return new JSONObject().put("checkinId", openTab(found.id, "Customer " + customerCount).id);
        }
        return null;
    }

    // ---------------------------------------------------------------- merchant, locations, tabs

    private String userId() {
        return "MERCHANT-" + Integer.toHexString(token.hashCode()).toUpperCase(Locale.US);
    }

    private JSONObject tokenService(Headers headers, Map<String, String> form) throws JSONException {
        // Any Basic credentials are accepted without being checked, and every grant returns the
        // same access token, the one given at start. A real OAuth token endpoint checks the client
        // credentials and issues a new token.
        String basic = headers.getFirst("Authorization");
        if (basic == null || !basic.startsWith("Basic ")) {
            throw new Refusal(401, "600031", "AUTHENTICATION_FAILURE", "Client credentials are missing");
        }
        String refresh = "R-" + digestHex(token + "refresh").substring(0, 24);
        String grant = String.valueOf(form.get("grant_type"));
        if (grant.equals("authorization_code") && form.get("code") != null && form.get("code").length() > 0) {
            return new JSONObject().put("access_token", token).put("refresh_token", refresh).put("token_type", "Bearer")
                .put("expires_in", 28800);
        }
        if (grant.equals("refresh_token") && refresh.equals(form.get("refresh_token"))) {
            return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 28800);
        }
        throw new Refusal(400, INVALID_FIELD, "INVALID_GRANT", "Invalid grant");
    }

    private Location createLocation(JSONObject data) throws JSONException {
        BigDecimal latitude = num(data.opt("latitude"));
        BigDecimal longitude = num(data.opt("longitude"));
        if (latitude == null || longitude == null) {
            throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "latitude and longitude are required");
        }
        if (latitude.abs().compareTo(new BigDecimal(90)) > 0) {
            throw new Refusal(400, INVALID_LATITUDE, "INVALID_FIELD", "Invalid latitude " + latitude);
        }
        if (longitude.abs().compareTo(new BigDecimal(180)) > 0) {
            throw new Refusal(400, INVALID_FIELD, "INVALID_FIELD", "Invalid longitude " + longitude);
        }
        String internalName = data.optString("internalName");
        for (Location l : locations.values()) {
            if (internalName.length() > 0 && internalName.equalsIgnoreCase(l.data.optString("internalName"))) {
                throw new Refusal(409, LOCATION_EXISTS, "LOCATION_ALREADY_EXISTS", "A location named " + internalName + " exists");
            }
        }
        Location location = new Location("L-" + newId(12), copy(data));
        locations.put(location.id, location);
        return location;
    }

    private Location location(String id) {
        Location location = locations.get(id);
        if (location == null) {
            throw new Refusal(404, LOCATION_NOT_FOUND, "LOCATION_NOT_FOUND", "Location " + id + " not found");
        }
        return location;
    }

    private JSONObject view(Location l) throws JSONException {
        JSONObject o = copy(l.data);
        if (!o.has("name")) {
            o.put("name", BUSINESS_NAME);
        }
        putDefault(o, "mobility", "mobile");
        putDefault(o, "availability", "open");
        putDefault(o, "tabType", "standard");
        return o.put("id", l.id).put("status", "active").put("gratuityType", "standard")
            .put("createDate", iso(l.created)).put("updateDate", iso(l.updated));
    }

    private Tab openTab(String locationId, String customerName) {
        Tab tab = new Tab("T-" + newId(12), locationId, "C-" + newId(8), customerName);
        tabs.put(tab.id, tab);
        return tab;
    }

    /** The tab dates are written in the short date format the SDK's CheckedInClientData parses. */
    private JSONObject view(Tab t) throws JSONException {
        DateFormat format = DateFormat.getInstance();
        return new JSONObject().put("id", t.id).put("status", status(t)).put("customerId", t.customerId)
            .put("customerName", t.customerName).put("createDate", format.format(t.created))
            .put("expirationDate", format.format(t.expires)).put("updateDate", format.format(t.updated));
    }

    private String status(Tab t) {
        return t.status.equals("active") && t.expires.before(new Date()) ? "expired" : t.status;
    }

    private JSONObject searchMerchants(JSONObject request) throws JSONException {
        JSONObject where = request.optJSONObject("location");
        BigDecimal lat = where == null ? null : num(where.opt("latitude"));
        BigDecimal lng = where == null ? null : num(where.opt("longitude"));
        if (lat == null || lng == null) {
            throw new Refusal(200, MISSING_FIELD, "MISSING_FIELD", "location is required");
        }
        List<Location> open = new ArrayList<Location>();
        for (Location l : locations.values()) {
            if (!"closed".equals(l.data.optString("availability"))) {
                open.add(l);
            }
        }
        final Map<Location, Double> distance = new HashMap<Location, Double>();
        for (Location l : open) {
            distance.put(l, kilometres(lat.doubleValue(), lng.doubleValue(),
                num(l.data.opt("latitude")).doubleValue(), num(l.data.opt("longitude")).doubleValue()));
        }
        open.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        int size = Math.max(1, (int) request.optDouble("pageSize", 10));
        int page = Math.max(1, (int) request.optDouble("page", 1));
        JSONArray checkins = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(open.size(), page * size); i++) {
            Location l = open.get(i);
            JSONObject address = l.data.optJSONObject("address");
            checkins.put(new JSONObject().put("locationId", l.id).put("merchantId", userId())
                .put("merchantName", l.data.optString("name", BUSINESS_NAME))
                .put("distance", String.format(Locale.US, "%.2f", distance.get(l)))
                .put("address", address == null ? new JSONObject() : address));
        }
        return new JSONObject().put("checkins", checkins);
    }

    private static double kilometres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- invoices

    private Invoice invoice(String id) {
        Invoice invoice = id == null ? null : invoices.get(id);
        if (invoice == null) {
            throw new Refusal(404, INVOICE_NOT_FOUND, "INVOICE_NOT_FOUND", "Invoice " + id + " not found");
        }
        return invoice;
    }

    /** Creates (existing == null) or replaces an invoice; both shapes (REST, GMAdapter) are kept as sent. */
    private Invoice storeInvoice(Invoice existing, JSONObject data) throws JSONException {
        if (existing != null && existing.saleNumber != null) {
            throw new Refusal(409, ALREADY_PAID, "INVALID_REQUEST", "Invoice " + existing.id + " is paid and cannot be changed");
        }
        if (items(data) == null) {
            throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "The invoice has no items");
        }
        String currency = data.optString("currencyCode", CURRENCY);
        try {
            Currency.getInstance(currency);
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, INVALID_FIELD, "INVALID_FIELD", "Invalid currencyCode " + currency);
        }
        Invoice invoice = existing;
        if (invoice == null) {
            String hex = newId(16);
            invoice = new Invoice("INV2-" + hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-"
                + hex.substring(12, 16), String.format(Locale.US, "%04d", ++invoiceCount));
            invoices.put(invoice.id, invoice);
        }
        invoice.data = copy(data);
        invoice.currency = currency;
        invoice.total = total(data);
        return invoice;
    }

    private static JSONArray items(JSONObject invoice) {
        JSONArray items = invoice.optJSONArray("items");
        JSONObject list = invoice.optJSONObject("itemList");
        return items != null ? items : list == null ? null : list.optJSONArray("item");
    }

    /**
     * Line amounts less their discounts (a line discountPercent is a fraction, as the SDK sends it),
     * less the invoice discount (discountPercent in percent), plus tax on the discounted lines
     * unless the prices include tax (taxRate in percent), plus shipping and its tax.
     */
    private static BigDecimal total(JSONObject invoice) {
        JSONArray items = items(invoice);
        int n = items.length();
        BigDecimal[] net = new BigDecimal[n];
        BigDecimal[] rate = new BigDecimal[n];
        BigDecimal sub = BigDecimal.ZERO;
        for (int i = 0; i < n; i++) {
            JSONObject item = items.optJSONObject(i);
            net[i] = BigDecimal.ZERO;
            rate[i] = BigDecimal.ZERO;
            if (item == null) {
                continue;
            }
            BigDecimal line = orZero(num(item.opt("quantity"))).multiply(orZero(num(item.opt("unitPrice"))));
            BigDecimal off = num(item.opt("discountAmount"));
            BigDecimal percent = num(item.opt("discountPercent"));
            if (off != null) {
                line = line.subtract(off);
            } else if (percent != null) {
                line = line.subtract(round(line.multiply(percent)));
            }
            net[i] = line.max(BigDecimal.ZERO);
            rate[i] = orZero(num(item.opt("taxRate"))).movePointLeft(2);
            sub = sub.add(net[i]);
        }
        BigDecimal discount = num(invoice.opt("discountAmount"));
        if (discount == null) {
            BigDecimal percent = num(invoice.opt("discountPercent"));
            discount = percent == null ? BigDecimal.ZERO : round(sub.multiply(percent).movePointLeft(2));
        }
        BigDecimal total = sub.subtract(discount);
        if (!"true".equalsIgnoreCase(invoice.optString("taxInclusive"))) {
            for (int i = 0; i < n; i++) {
                BigDecimal share = sub.signum() == 0 ? BigDecimal.ZERO
                    : discount.multiply(net[i]).divide(sub, 10, RoundingMode.HALF_UP);
                total = total.add(round(net[i].subtract(share).multiply(rate[i])));
            }
        }
        BigDecimal shipping = num(invoice.opt("shippingAmount"));
        if (shipping != null) {
            total = total.add(shipping).add(round(shipping.multiply(orZero(num(invoice.opt("shippingTaxRate")))).movePointLeft(2)));
        }
        return round(total);
    }

    private JSONObject restSummary(Invoice invoice) throws JSONException {
        return new JSONObject().put("invoiceID", invoice.id).put("number", invoice.number).put("total", invoice.total.doubleValue());
    }

    private JSONObject gmaSummary(Invoice invoice) throws JSONException {
        return new JSONObject().put("invoiceID", invoice.id).put("invoiceNumber", invoice.number)
            .put("invoiceURL", url() + "/invoice/" + invoice.id);
    }

    /** The invoice as the REST get reads it (items[], address.country). */
    private JSONObject restView(Invoice invoice) throws JSONException {
        JSONObject o = copy(invoice.data);
        if (!o.has("items")) {
            o.put("items", items(o));
        }
        JSONObject address = address(o);
        if (address != null && !address.has("country")) {
            address.put("country", address.opt("countryCode"));
        }
        return o.put("invoiceID", invoice.id).put("number", invoice.number).put("total", invoice.total.doubleValue())
            .put("status", invoice.status);
    }

    /** The invoice as GetInvoiceDetails reads it (invoice.itemList.item[], address.countryCode). */
    private JSONObject gmaView(Invoice invoice) throws JSONException {
        JSONObject o = copy(invoice.data);
        if (!o.has("itemList")) {
            o.put("itemList", new JSONObject().put("item", items(o)));
        }
        JSONObject address = address(o);
        if (address != null && !address.has("countryCode")) {
            address.put("countryCode", address.opt("country"));
        }
        o.put("number", invoice.number);
        return gmaSummary(invoice).put("invoice", o).put("invoiceDetails", new JSONObject().put("status", invoice.status)
            .put("totalAmount", invoice.total.toPlainString()).put("currencyCode", invoice.currency));
    }

    private static JSONObject address(JSONObject invoice) {
        JSONObject merchant = invoice.optJSONObject("merchantInfo");
        return merchant == null ? null : merchant.optJSONObject("address");
    }

    private JSONObject searchInvoices(JSONObject request) throws JSONException {
        JSONObject parameters = request.optJSONObject("parameters");
        JSONArray wanted = parameters == null ? null : parameters.optJSONArray("status");
        String email = request.optString("merchantEmail");
        List<Invoice> found = new ArrayList<Invoice>();
        for (Invoice invoice : invoices.values()) {
            boolean statusMatches = wanted == null;
            for (int i = 0; wanted != null && i < wanted.length(); i++) {
                statusMatches |= label(invoice.status).equalsIgnoreCase(wanted.optString(i))
                    || invoice.status.equalsIgnoreCase(wanted.optString(i));
            }
            if (statusMatches && (email.length() == 0 || email.equalsIgnoreCase(invoice.data.optString("merchantEmail")))) {
                found.add(invoice);
            }
        }
        int size = Math.max(1, (int) request.optDouble("pageSize", 10));
        int page = Math.max(1, (int) request.optDouble("page", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            Invoice invoice = found.get(i);
            list.put(gmaSummary(invoice).put("status", invoice.status).put("totalAmount", invoice.total.toPlainString())
                .put("currencyCode", invoice.currency).put("merchantEmail", invoice.data.optString("merchantEmail"))
                .put("payerEmail", invoice.data.optString("payerEmail")));
        }
        return new JSONObject().put("invoiceList", new JSONObject().put("invoice", list)).put("page", String.valueOf(page))
            .put("hasNextPage", String.valueOf(found.size() > page * size));
    }

    /** "PARTIAL_REFUNDED" -> "PartiallyRefunded", "DRAFT" -> "Draft": the labels a search sends. */
    private static String label(String status) {
        return status.equals("PARTIAL_REFUNDED") ? "PartiallyRefunded"
            : status.charAt(0) + status.substring(1).toLowerCase(Locale.US);
    }

    // ---------------------------------------------------------------- payments

    private Sale pay(Invoice invoice, BigDecimal amount, String type, String tabId, String currency) {
        if (invoice.saleNumber != null) {
            throw new Refusal(409, ALREADY_PAID, "INVOICE_ALREADY_PAID", "Invoice " + invoice.id + " is already paid");
        }
        if (invoice.status.equals("CANCELED") || amount.signum() <= 0) {
            throw new Refusal(400, CANNOT_BE_PAID, "INVALID_REQUEST", "Invoice " + invoice.id + " cannot be paid: "
                + (amount.signum() <= 0 ? "its total is " + amount : "it is canceled"));
        }
        if (currency != null && currency.length() > 0 && !currency.equals(invoice.currency)) {
            throw new Refusal(400, INVALID_FIELD, "INVALID_FIELD", "Currency " + currency + " differs from the invoice's " + invoice.currency);
        }
        Tab tab = null;
        if (type.equals("tab") || (tabId != null && tabId.length() > 0)) {
            tab = tabId == null ? null : tabs.get(tabId);
            if (tab == null || !status(tab).equals("active")) {
                throw new Refusal(404, TAB_NOT_FOUND, "TAB_NOT_FOUND", "No open tab " + tabId);
            }
        }
        // No issuer is asked here: every payment that passes the checks above is approved with a
        // random six-digit auth code. A real card payment can be declined by the card's issuer.
        Sale sale = new Sale(newId(17), "TH-" + newId(20), String.format(Locale.US, "%06d", random.nextInt(1000000)));
        sale.invoiceId = invoice.id;
        sale.amount = amount;
        sale.currency = invoice.currency;
        sale.statusBefore = invoice.status;
        sales.put(sale.number, sale);
        invoice.saleNumber = sale.number;
        invoice.status = "PAID";
        if (tab != null) {
            tab.status = "paid";
            tab.updated = new Date();
        }
        return sale;
    }

    /** A keyed card must pass the Luhn check and not have expired (expiry "MMYY" or "MMYYYY"). */
    private static void checkCard(String number, String expiry) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) {
                sum = 1;
                break;
            }
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        if (number.length() < 12 || number.length() > 19 || sum % 10 != 0) {
            throw new Refusal(400, BAD_CARD, "BAD_CARD", "The card number is not valid");
        }
        int month = expiry.length() >= 4 ? Integer.parseInt("0" + expiry.substring(0, 2).replaceAll("\\D", "")) : 0;
        int year = expiry.length() >= 4 ? Integer.parseInt("0" + expiry.substring(2).replaceAll("\\D", "")) : 0;
        year = year < 100 ? year + 2000 : year;
        java.util.Calendar now = java.util.Calendar.getInstance();
        int nowMonths = now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year * 12 + month < nowMonths) {
            throw new Refusal(400, BAD_CARD, "BAD_CARD", "The card has expired or its expiry date is not valid");
        }
    }

    private Sale sale(String number) {
        Sale sale = number == null ? null : sales.get(number);
        if (sale == null) {
            throw new Refusal(404, INVALID_FIELD, "TRANSACTION_NOT_FOUND", "No sale " + number);
        }
        return sale;
    }

    private Sale finalizeSale(String handle, JSONObject request, String action) {
        Sale sale = null;
        for (Sale s : sales.values()) {
            if (s.handle.equals(handle)) {
                sale = s;
            }
        }
        String invoiceId = request.optString("invoiceId");
        if (sale == null || (invoiceId.length() > 0 && !invoiceId.equals(sale.invoiceId))) {
            throw new Refusal(404, INVALID_FIELD, "TRANSACTION_NOT_FOUND", "No payment " + handle
                + (invoiceId.length() > 0 ? " for invoice " + invoiceId : ""));
        }
        if (sale.voided) {
            throw new Refusal(400, INVALID_FIELD, "INVALID_REQUEST", "Payment " + handle + " was voided");
        }
        if (action.equals("Void")) {
            if (sale.refunded.signum() > 0) {
                throw new Refusal(400, INVALID_FIELD, "INVALID_REQUEST", "Payment " + handle + " has refunds and cannot be voided");
            }
            sale.voided = true;
            Invoice invoice = invoices.get(sale.invoiceId);
            if (invoice != null) {
                invoice.saleNumber = null;
                invoice.status = sale.statusBefore;
            }
        } else {
            sale.finalized = true;
            keepSignature(sale, request.optString("signature", null));
        }
        return sale;
    }

    private void keepSignature(Sale sale, String base64) {
        if (base64 != null && base64.length() > 0) {
            try {
                lastSignature = Base64.getMimeDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, INVALID_FIELD, "INVALID_FIELD", "signature is not Base64");
            }
        }
    }

    /** Refunds amount (null: all that is left) of a sale; returns the refund id. */
    private String refund(Sale sale, BigDecimal amount, String currency) {
        BigDecimal left = sale.amount.subtract(sale.refunded);
        if (sale.voided || left.signum() <= 0) {
            throw new Refusal(400, INVALID_FIELD, "REFUND_REFUSED", "Sale " + sale.number + " has nothing left to refund");
        }
        if (amount == null) {
            amount = left;
        }
        if (amount.signum() <= 0 || amount.compareTo(left) > 0) {
            throw new Refusal(400, INVALID_FIELD, "REFUND_REFUSED", "Refund of " + amount.toPlainString()
                + " refused: " + left.toPlainString() + " " + sale.currency + " is left on sale " + sale.number);
        }
        if (currency != null && currency.length() > 0 && !currency.equals(sale.currency)) {
            throw new Refusal(400, INVALID_FIELD, "INVALID_FIELD", "Currency " + currency + " differs from the sale's " + sale.currency);
        }
        sale.refunded = sale.refunded.add(amount);
        sale.lastRefund = amount;
        Invoice invoice = invoices.get(sale.invoiceId);
        if (invoice != null) {
            invoice.status = sale.refunded.compareTo(sale.amount) >= 0 ? "REFUNDED" : "PARTIAL_REFUNDED";
        }
        return newId(17);
    }

    /** GET url()/NVPRefund?METHOD=RefundTransaction&...; answers K=V&... text. */
    private Reply nvpRefund(Map<String, String> query) {
        Map<String, String> reply = new LinkedHashMap<String, String>();
        try {
            if (!token.equals(query.get("AUTHTOKEN"))) {
                throw new Refusal(200, "10002", "SECURITY_ERROR", "Security header is not valid");
            }
            if (!"RefundTransaction".equals(query.get("METHOD"))) {
                throw new Refusal(200, "81002", "UNSPECIFIED_METHOD", "Method " + query.get("METHOD") + " is not supported");
            }
            Sale sale = sale(query.get("TRANSACTIONID"));
            boolean full = "Full".equals(query.get("REFUNDTYPE"));
            BigDecimal amount = num(query.get("AMT"));
            if (!full && amount == null) {
                throw new Refusal(200, "10009", "REFUND_REFUSED", "A partial refund needs an amount");
            }
            String refundId = refund(sale, full ? null : amount, query.get("CURRENCYCODE"));
            reply.put("ACK", "Success");
            reply.put("REFUNDTRANSACTIONID", refundId);
            reply.put("GROSSREFUNDAMT", sale.lastRefund.toPlainString());
            reply.put("FEEREFUNDAMT", "0.00");
            reply.put("NETREFUNDAMT", sale.lastRefund.toPlainString());
            reply.put("TOTALREFUNDEDAMOUNT", sale.refunded.toPlainString());
            reply.put("CURRENCYCODE", sale.currency);
        } catch (Refusal r) {
            reply.put("ACK", "Failure");
            reply.put("L_ERRORCODE0", r.code.equals(INVALID_FIELD) ? "10009" : r.code);
            reply.put("L_SHORTMESSAGE0", r.type);
            reply.put("L_LONGMESSAGE0", r.getMessage());
            reply.put("L_SEVERITYCODE0", "Error");
        }
        reply.put("TIMESTAMP", iso(new Date()));
        reply.put("CORRELATIONID", correlationId());
        reply.put("VERSION", query.containsKey("VERSION") ? query.get("VERSION") : "82.0");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : reply.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return new Reply(200, "text/plain; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject sendReceipt(String transaction, JSONObject request) throws JSONException {
        if (transaction != null) {
            boolean known = false;
            for (Sale s : sales.values()) {
                known |= s.number.equals(transaction) || s.handle.equals(transaction);
            }
            if (!known) {
                throw new Refusal(404, INVALID_FIELD, "TRANSACTION_NOT_FOUND", "No payment " + transaction);
            }
        } else {
            invoice(request.optString("invoiceId", null));
        }
        String email = request.optString("email");
        String phone = request.optString("phoneNumber");
        if (email.length() == 0 && phone.length() == 0) {
            throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "email or phoneNumber is required");
        }
        if (email.length() > 0 && (email.indexOf('@') < 1 || email.indexOf('@') == email.length() - 1)) {
            throw new Refusal(400, INVALID_FIELD, "INVALID_FIELD", "Invalid email " + email);
        }
        if (email.length() == 0 && phone.replaceAll("\\D", "").length() < 7) {
            throw new Refusal(400, INVALID_PHONE, "INVALID_FIELD", "Invalid phone number " + phone);
        }
        // Nothing is delivered: the request is only checked and its recipient is echoed back. The
        // real service sends the receipt by email or text message.
        return new JSONObject().put("sentTo", email.length() > 0 ? email : phone)
            .put("channel", email.length() > 0 ? "email" : "sms").put("invoiceId", request.optString("invoiceId"));
    }

    private int keepCalEvents(Object events) throws JSONException {
        JSONArray list = events instanceof JSONArray ? (JSONArray) events : new JSONArray();
        if (events instanceof JSONObject) {
            list.put(events);
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.optJSONObject(i);
            if (event == null || event.optString("name").length() == 0) {
                throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "CAL event " + i + " has no name");
            }
        }
        for (int i = 0; i < list.length(); i++) {
            calEvents.add(list.getJSONObject(i));
        }
        return list.length();
    }

    // ---------------------------------------------------------------- card-reader software and keys

    /** The versions a device reports: Miura_OS, Miura_MPI and its config files, by name. */
    private static Map<String, String> deviceVersions(JSONObject request) {
        Map<String, String> versions = new LinkedHashMap<String, String>();
        JSONObject info = request.optJSONObject("deviceSoftwareInfo");
        JSONArray components = info == null ? null : info.optJSONArray("components");
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject c = components.optJSONObject(i);
            JSONArray subs = c == null ? null : c.optJSONArray("subcomponents");
            if (subs != null) {
                for (int j = 0; j < subs.length(); j++) {
                    JSONObject sub = subs.optJSONObject(j);
                    if (sub != null) {
                        versions.put(sub.optString("name"), sub.optString("version"));
                    }
                }
            } else if (c != null && c.has("version")) {
                versions.put(c.optString("name"), c.optString("version"));
            }
        }
        return versions;
    }

    /** The update manifest the deviceUpdateInfoURL serves; versions in the query are the device's. */
    private JSONObject updateInfo(Map<String, String> deviceVersions) throws JSONException {
        boolean required = false;
        Date newest = null;
        for (Release r : releases.values()) {
            required |= r.mandatory && !r.version.equals(deviceVersions.get(r.component));
            newest = newest == null || r.published.after(newest) ? r.published : newest;
        }
        return new JSONObject().put("status", "active")
            .put("last_time_updated", newest == null ? "" : new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(newest))
            .put("isupdaterequired", required).put("modules", modules(new HashMap<String, String>()));
    }

    private JSONObject updateInstructions(JSONObject request) throws JSONException {
        if (request.optJSONObject("deviceSoftwareInfo") == null) {
            throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "deviceSoftwareInfo is required");
        }
        return new JSONObject().put("modules", modules(deviceVersions(request)));
    }

    /** The releases whose version differs from the device's, with links to their files here. */
    private JSONArray modules(Map<String, String> deviceVersions) throws JSONException {
        JSONArray modules = new JSONArray();
        JSONArray configs = new JSONArray();
        for (Release r : releases.values()) {
            if (r.version.equals(deviceVersions.get(r.component))) {
                continue;
            }
            JSONObject module = new JSONObject().put("name", r.component).put("version", r.version)
                .put("urls", new JSONArray().put(url() + "/firmware/" + encode(r.component) + "/" + encode(r.version) + "/"
                    + encode(r.fileName)));
            if (r.component.equals("Miura_OS") || r.component.equals("Miura_MPI")) {
                modules.put(module);
            } else {
                configs.put(module);
            }
        }
        if (configs.length() > 0) {
            modules.put(new JSONObject().put("name", "Miura_CONFIG").put("subcomponents", configs));
        }
        return modules;
    }

    /** Key files for a reader, derived from the KSN and certificates it sent. */
    private JSONObject keyFiles(String ksn, JSONObject request) throws JSONException {
        String loading = request.optString("signedKeyLoadingCert");
        String terminal = request.optString("signedTerminalCert");
        String signing = request.optString("signedProductSigningCert");
        if (ksn.length() == 0 || loading.length() == 0 || terminal.length() == 0 || signing.length() == 0) {
            throw new Refusal(400, MISSING_FIELD, "MISSING_FIELD", "The KSN and the three certificates are required");
        }
        byte[] tmk = digest("TMK|" + ksn + "|" + loading + "|" + terminal);
        byte[] signature = digest(Base64.getEncoder().encodeToString(tmk) + "|" + signing);
        return new JSONObject()
            .put("encryptedTmk", file(Base64.getEncoder().encodeToString(tmk), "encrypted-tmk.bin"))
            .put("tmkSignature", file(Base64.getEncoder().encodeToString(signature), "tmk-signature.sig"))
            .put("encryptedIdek", file(digestHex("IDEK|" + ksn + "|" + terminal), "encrypted-idek.txt"))
            .put("signedHsmPub", file(digestHex("HSM|" + signing), "signed-hsm-pub.txt"))
            .put("sredInitKSN", file(ksn, "sred-iksn.txt"))
            .put("pinInitKSN", file(digestHex("PIN|" + ksn).substring(0, 20).toUpperCase(Locale.US), "pin-iksn.txt"));
    }

    private static JSONObject file(String content, String name) throws JSONException {
        return new JSONObject().put("content", content).put("filename", name);
    }

    // ---------------------------------------------------------------- helpers

    private Reply json(int status, JSONObject body) {
        return new Reply(status, JSON_TYPE, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply restError(Refusal r) throws JSONException {
        return json(r.status, new JSONObject().put("errorCode", r.code).put("errorType", r.type).put("message", r.getMessage())
            .put("correlationId", correlationId()));
    }

    private Reply gmaError(Refusal r) throws JSONException {
        JSONObject error = new JSONObject().put("errorId", r.code).put("domain", "PLATFORM").put("severity", "Error")
            .put("category", "Application").put("message", r.getMessage()).put("parameter", r.type);
        return json(200, new JSONObject().put("responseEnvelope", new JSONObject().put("ack", "Failure")
            .put("correlationId", correlationId()).put("timestamp", iso(new Date()))).put("error", new JSONArray().put(error)));
    }

    private static JSONObject parse(String body) {
        try {
            return body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new Refusal(400, INVALID_JSON, "INVALID_JSON", "The body is not JSON: " + e.getMessage());
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putDefault(JSONObject o, String key, String value) throws JSONException {
        if (o.optString(key).length() == 0) {
            o.put(key, value);
        }
    }

    /** A number from a JSON number or a string such as "10.50", "8.25%" or "1,000.00"; null if none. */
    private static BigDecimal num(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String s = String.valueOf(value).replaceAll("[^0-9.\\-]", "");
        try {
            return s.length() == 0 ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal orZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal round(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private static List<String> segments(String path) {
        List<String> list = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (s.length() > 0) {
                list.add(decode(s));
            }
        }
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.length() > 0) {
                    map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digestHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(text)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** count random characters from 0-9A-Z. */
    private String newId(int count) {
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < count; i++) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }

    private String correlationId() {
        return newId(13).toLowerCase(Locale.US);
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // ---------------------------------------------------------------- state

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A request the server turns down; shaped as a REST, GMAdapter or NVP error by the caller. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final String code;
        final String type;

        Refusal(int status, String code, String type, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.type = type;
        }
    }

    private static final class Location {
        final String id;
        final JSONObject data;
        final Date created = new Date();
        Date updated = created;
        String logo;
        boolean gma;

        Location(String id, JSONObject data) {
            this.id = id;
            this.data = data;
        }
    }

    private static final class Tab {
        final String id;
        final String locationId;
        final String customerId;
        final String customerName;
        final Date created = new Date();
        final Date expires = new Date(created.getTime() + TAB_LIFETIME_MS);
        Date updated = created;
        String status = "active";

        Tab(String id, String locationId, String customerId, String customerName) {
            this.id = id;
            this.locationId = locationId;
            this.customerId = customerId;
            this.customerName = customerName;
        }
    }

    private static final class Invoice {
        final String id;
        final String number;
        JSONObject data;
        BigDecimal total;
        String currency;
        String status = "DRAFT";
        String saleNumber;

        Invoice(String id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    private static final class Sale {
        final String number;
        final String handle;
        final String authCode;
        String invoiceId;
        String currency;
        String statusBefore;
        BigDecimal amount;
        BigDecimal refunded = BigDecimal.ZERO;
        BigDecimal lastRefund;
        boolean finalized;
        boolean voided;

        Sale(String number, String handle, String authCode) {
            this.number = number;
            this.handle = handle;
            this.authCode = authCode;
        }
    }

    private static final class Release {
        final String component;
        final String version;
        final String fileName;
        final byte[] content;
        final boolean mandatory;
        final Date published = new Date();

        Release(String component, String version, String fileName, byte[] content, boolean mandatory) {
            this.component = component;
            this.version = version;
            this.fileName = fileName;
            this.content = content;
            this.mandatory = mandatory;
        }
    }
}

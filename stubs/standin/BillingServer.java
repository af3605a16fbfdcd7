// Stand-in for the billing API at https://iap.billing.example that MelderelWebPayment calls (init,
// payment-configs, purchases/<id>, consume, skus). Every answer is computed from the request; a
// payment stays unpaid unless a test's own call (markPaid) pays it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BillingServer {
    public static final String HOST = "iap.billing.example";
    private static final String BASE = "https://" + HOST + "/";
    private static final byte[] SIGNING_KEY = "standin-billing-key".getBytes(StandardCharsets.UTF_8);
    private static final Gson GSON = new Gson();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<String, Payment> PAYMENTS = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = new ArrayList<>();
    private static volatile boolean available = true;

    private static final class Payment {
        String id, sessionId, installId, callbackIntent, packageName, skuId, developerPayload, token;
        long paidAt;
        boolean consumed;
    }

    private BillingServer() {
    }

    public static void start() throws Exception {
        StandInHttps.serve(HOST, BillingServer::handle);
    }

    /** While unavailable every request is answered 503. */
    public static void setAvailable(boolean up) {
        available = up;
    }

    /** The requests seen so far, as "METHOD /path". */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** The payment id at the end of a payment URL this server gave. */
    public static String paymentIdOf(String paymentUrl) {
        return paymentUrl.substring(paymentUrl.lastIndexOf('/') + 1);
    }

    /** The user pays on the payment page. */
    public static void markPaid(String paymentId) {
        Payment payment = PAYMENTS.get(paymentId);
        payment.paidAt = System.currentTimeMillis();
        payment.token = "token-" + paymentId + "-" + payment.paidAt;
    }

    /** Where the payment page sends the user back: the app's callback with id, sessionId, skuId. */
    public static String redirect(String paymentId) {
        Payment p = PAYMENTS.get(paymentId);
        return p.callbackIntent + "?id=" + enc(p.id) + "&sessionId=" + enc(p.sessionId) + "&skuId=" + enc(p.skuId);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        synchronized (REQUESTS) {
            REQUESTS.add(method + " " + path);
        }
        if (!available) {
            StandInHttps.reply(exchange, 503, "{\"message\":\"unavailable\"}");
            return;
        }
        String installId = exchange.getRequestHeaders().getFirst("X-INSTALL-ID");
        String appPackage = exchange.getRequestHeaders().getFirst("X-APP-PACKAGE");
        String sessionId = exchange.getRequestHeaders().getFirst("X-SDK-SESSION-ID");
        if (installId == null || appPackage == null || exchange.getRequestHeaders().getFirst("X-SDK-VERSION") == null) {
            StandInHttps.reply(exchange, 400, "{\"message\":\"missing SDK headers\"}");
            return;
        }
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("/api/v1/init")) {
            JsonObject out = new JsonObject();
            out.addProperty("baseUrl", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/"); // where it was asked
            StandInHttps.reply(exchange, 200, out.toString());
        } else if (method.equals("POST") && path.equals("/api/v1/payment-configs/purchase-in-app")) {
            JsonObject in = GSON.fromJson(StandInHttps.body(exchange), JsonObject.class);
            if (sessionId == null || !appPackage.equals(text(in, "packageName")) || text(in, "skuId") == null
                    || text(in, "callbackIntent") == null) {
                StandInHttps.reply(exchange, 400, "{\"message\":\"bad payment request\"}");
                return;
            }
            Payment p = new Payment();
            p.id = "pay" + NEXT_ID.getAndIncrement();
            p.sessionId = sessionId;
            p.installId = installId;
            p.callbackIntent = text(in, "callbackIntent");
            p.packageName = appPackage;
            p.skuId = text(in, "skuId");
            p.developerPayload = text(in, "developerPayload");
            PAYMENTS.put(p.id, p);
            JsonObject out = new JsonObject();
            out.addProperty("url", BASE + "pay/" + p.id);
            StandInHttps.reply(exchange, 200, out.toString());
        } else if (method.equals("GET") && parts.length == 5 && path.startsWith("/api/v1/purchases/")) {
            Payment p = PAYMENTS.get(parts[4]);
            if (p == null || !p.sessionId.equals(sessionId) || !p.installId.equals(installId)) {
                StandInHttps.reply(exchange, 404, "{\"message\":\"no such payment\"}");
            } else if (p.paidAt == 0) {
                StandInHttps.reply(exchange, 402, "{\"message\":\"payment not completed\"}");
            } else {
                JsonObject invoice = new JsonObject();
                invoice.addProperty("orderId", "order-" + p.id);
                invoice.addProperty("packageName", p.packageName);
                invoice.addProperty("productId", p.skuId);
                invoice.addProperty("purchaseTime", p.paidAt);
                invoice.addProperty("developerPayload", p.developerPayload);
                invoice.addProperty("purchaseToken", p.token);
                invoice.addProperty("purchaseState", 0);
                invoice.addProperty("autoRenew", false);
                JsonObject out = new JsonObject();
                out.addProperty("invoice", invoice.toString());
                out.addProperty("signature", sign(invoice.toString()));
                StandInHttps.reply(exchange, 200, out.toString());
            }
        } else if (method.equals("POST") && parts.length == 6 && path.endsWith("/consume")) {
            JsonObject in = GSON.fromJson(StandInHttps.body(exchange), JsonObject.class);
            Payment p = PAYMENTS.get(parts[4]);
            if (p == null || p.paidAt == 0 || !p.token.equals(text(in, "token")) || !p.skuId.equals(text(in, "skuId"))
                    || !p.packageName.equals(text(in, "packageName"))) {
                StandInHttps.reply(exchange, 404, "{\"message\":\"no such purchase\"}");
            } else if (p.consumed) {
                StandInHttps.reply(exchange, 409, "{\"message\":\"already consumed\"}");
            } else {
                p.consumed = true;
                JsonObject out = new JsonObject();
                out.addProperty("code", 200);
                out.addProperty("messageCode", "CONSUMED");
                out.addProperty("translatedMessage", "Purchase " + p.id + " consumed");
                StandInHttps.reply(exchange, 200, out.toString());
            }
        } else if (method.equals("POST") && parts.length == 7 && path.startsWith("/api/v1/applications/")
                && path.endsWith("/purchases/skus")) {
            JsonObject in = GSON.fromJson(StandInHttps.body(exchange), JsonObject.class);
            JsonObject out = new JsonObject();
            out.add("skus", in.has("skus") ? in.get("skus") : new com.google.gson.JsonArray());
            StandInHttps.reply(exchange, 200, out.toString());
        } else {
            StandInHttps.reply(exchange, 404, "{\"message\":\"not found\"}");
        }
    }

    private static String text(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : null;
    }

    private static String sign(String invoice) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(invoice.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

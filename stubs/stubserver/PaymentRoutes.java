/*
 * Part of the server stand-in: the game's payment server (the payment module's mobile_domain_list and the googleiab
 * adapter's payment_server_url, "{server}/payment/"). It creates the order of a buy (order/payload/), looks an order
 * up (order/info/), and verifies Google Play purchases before they are delivered (callback/googleplayiap/ for a
 * purchase made on an order, callback/google_points/ for one made outside the game's buy, which it delivers on a new
 * order with the game's cargo). A purchase is verified as a payment server does with the store's server: the store
 * (the billing stand-in) must hold it under its purchase token with that JSON and that signature. With
 * backend_ensure "true" the server finishes the purchase at the store itself (consume or acknowledge); with "false"
 * the SDK does. Each request must carry the SDK's signature (Authorization "FP <game id>:md5(values sorted by key,
 * each followed by '#', then the game key)") and the game's payment app id (example/server/modules/payment.json).
 * Orders are kept in memory; prices come from the store's record of the product.
 */
package stubserver;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The paths under {@code /payment/}.
 */
public final class PaymentRoutes {

    /** An order of the payment server. */
    public static final class Order {
        /** The server's order id (provider_order_id). */
        public final String providerOrderId;
        /** The buyer's fpid. */
        public final String uid;
        /** The product ordered. */
        public final String productId;
        /** The game's cargo, handed back on delivery. */
        public final String throughCargo;
        /** The game server the cargo is for, or null. */
        public final String serverId;
        /** The token of the purchase that paid the order, once verified; null before. */
        public volatile String purchaseToken;

        Order(String providerOrderId, String uid, String productId, String throughCargo, String serverId) {
            this.providerOrderId = providerOrderId;
            this.uid = uid;
            this.productId = productId;
            this.throughCargo = throughCargo;
            this.serverId = serverId;
        }
    }

    /** A refused request. */
    private static final class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    /** A purchase already delivered on its order: answered with status 1, reason "repeated" and the delivery data. */
    private static final class Repeated extends Exception {
        final JSONObject data;

        Repeated(JSONObject data) {
            super("repeated");
            this.data = data;
        }
    }

    private interface Answer {
        JSONObject data(StubServer.Request request) throws Exception;
    }

    private static final List<Order> ORDERS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private PaymentRoutes() {
    }

    /**
     * @param uid       the buyer's fpid
     * @param productId the product
     * @return the buyer's latest order of the product, or null
     */
    public static Order lastOrder(String uid, String productId) {
        Order last = null;
        for (Order order : ORDERS) {
            if (order.uid.equals(uid) && order.productId.equals(productId)) {
                last = order;
            }
        }
        return last;
    }

    static void register(StubServer server) throws Exception {
        JSONObject game = read("example/server/config.json");
        String gameId = game.getString("game_id");
        String gameKey = game.getString("game_key");
        String appId = read("example/server/modules/payment.json").getJSONObject("googleiab").getString("payment_app_id");
        server.route("/payment/order/payload/", request -> answer(request, gameId, gameKey, appId, PaymentRoutes::payload));
        server.route("/payment/order/info/", request -> answer(request, gameId, gameKey, null, PaymentRoutes::info));
        server.route("/payment/callback/googleplayiap/", request -> answer(request, gameId, gameKey, appId, PaymentRoutes::verify));
        server.route("/payment/callback/google_points/", request -> answer(request, gameId, gameKey, appId, PaymentRoutes::points));
    }

    /** Checks the signature (and the app id where one is asked for), then answers {status:1, data} or {status:0, reason}. */
    private static StubServer.Response answer(StubServer.Request request, String gameId, String gameKey, String appId,
                                              Answer answer) throws Exception {
        JSONObject body = new JSONObject();
        try {
            if (!"POST".equals(request.method)) {
                throw new Refused("POST only");
            }
            if (!CoreRoutes.signed(request.params, gameId, gameKey).equals(request.header("authorization"))) {
                throw new Refused("bad signature");
            }
            if (appId != null && !appId.equals(request.param("appid"))) {
                throw new Refused("unknown appid " + request.param("appid"));
            }
            body.put("status", 1).put("data", answer.data(request));
        } catch (Repeated repeated) {
            body.put("status", 1).put("reason", "repeated").put("data", repeated.data);
        } catch (Refused refused) {
            body.put("status", 0).put("reason", refused.getMessage());
        }
        return StubServer.Response.json(body);
    }

    /** order/payload/: a new order for the user's buy. */
    private static JSONObject payload(StubServer.Request request) throws Exception {
        String uid = required(request, "uid");
        String productId = required(request, "product_id");
        String providerOrderId = String.format(Locale.ROOT, "PO%d%04d", System.currentTimeMillis(), SEQUENCE.incrementAndGet());
        ORDERS.add(new Order(providerOrderId, uid, productId, nullToEmpty(request.param("through_cargo")), request.param("appservid")));
        return new JSONObject().put("provider_order_id", providerOrderId);
    }

    /** order/info/: the product and cargo of one of the user's orders. */
    private static JSONObject info(StubServer.Request request) throws Exception {
        Order order = find(required(request, "provider_order_id"));
        if (order == null || !order.uid.equals(request.param("uid"))) {
            throw new Refused("no such order");
        }
        return new JSONObject().put("provider_order_id", order.providerOrderId).put("product_id", order.productId)
                .put("through_cargo", order.throughCargo);
    }

    /** callback/googleplayiap/: a purchase paying one of the user's orders. */
    private static JSONObject verify(StubServer.Request request) throws Exception {
        Purchase purchase = storePurchase(request);
        String providerOrderId = request.param("provider_order_id");
        if (empty(providerOrderId)) {
            providerOrderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        }
        Order order = providerOrderId == null ? null : find(providerOrderId);
        if (order == null || !order.uid.equals(request.param("uid")) || !order.productId.equals(request.param("product_id"))) {
            throw new Refused("no order of this user and product for the purchase");
        }
        return deliver(order, purchase, request);
    }

    /** callback/google_points/: a purchase made outside the game's buy, delivered on a new order with the game's cargo. */
    private static JSONObject points(StubServer.Request request) throws Exception {
        Purchase purchase = storePurchase(request);
        for (Order order : ORDERS) {
            if (purchase.getPurchaseToken().equals(order.purchaseToken)) {
                return deliver(order, purchase, request);
            }
        }
        String providerOrderId = String.format(Locale.ROOT, "PO%d%04d", System.currentTimeMillis(), SEQUENCE.incrementAndGet());
        Order order = new Order(providerOrderId, required(request, "uid"), request.param("product_id"),
                nullToEmpty(request.param("through_cargo")), request.param("appservid"));
        ORDERS.add(order);
        return deliver(order, purchase, request);
    }

    /**
     * The purchase the request names (signed_data, signature, product_id), as the store holds it.
     */
    private static Purchase storePurchase(StubServer.Request request) throws Exception {
        String signedData = required(request, "signed_data");
        String token;
        try {
            token = new JSONObject(signedData).optString("purchaseToken", "");
        } catch (JSONException e) {
            throw new Refused("signed_data is not a purchase");
        }
        Purchase owned = BillingClient.ownedPurchase(token);
        if (owned == null || !owned.getOriginalJson().equals(signedData) || !String.valueOf(owned.getSignature()).equals(request.param("signature"))) {
            throw new Refused("purchase not verified by the store");
        }
        if (!owned.getProducts().contains(request.param("product_id"))) {
            throw new Refused("purchase is not of product " + request.param("product_id"));
        }
        return owned;
    }

    /**
     * Marks the order paid by the purchase and answers the delivery data; an order already paid by this purchase is
     * answered as repeated.
     */
    private static JSONObject deliver(Order order, Purchase purchase, StubServer.Request request) throws Exception {
        boolean repeated;
        synchronized (order) {
            if (order.purchaseToken != null && !order.purchaseToken.equals(purchase.getPurchaseToken())) {
                throw new Refused("order already paid by another purchase");
            }
            repeated = order.purchaseToken != null;
            order.purchaseToken = purchase.getPurchaseToken();
        }
        JSONObject data = new JSONObject().put("provider_order_id", order.providerOrderId).put("product_id", order.productId)
                .put("through_cargo", order.throughCargo).put("transaction_id", purchase.getOrderId());
        ProductDetails product = BillingClient.registeredProduct(order.productId);
        if (product != null) {
            boolean oneTime = product.getOneTimePurchaseOfferDetails() != null;
            long micros = oneTime ? product.getOneTimePurchaseOfferDetails().getPriceAmountMicros()
                    : product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            String currency = oneTime ? product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                    : product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
            data.put("real_amount", String.valueOf(micros / 1e6)).put("real_currency", currency);
        }
        if (repeated) {
            throw new Repeated(data);
        }
        if ("true".equals(request.param("backend_ensure"))) {
            BillingClient.finishOwned(purchase.getPurchaseToken());
        }
        return data;
    }

    private static Order find(String providerOrderId) {
        for (Order order : ORDERS) {
            if (order.providerOrderId.equals(providerOrderId)) {
                return order;
            }
        }
        return null;
    }

    private static String required(StubServer.Request request, String name) throws Refused {
        String value = request.param(name);
        if (empty(value)) {
            throw new Refused(name + " is required");
        }
        return value;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static JSONObject read(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }
}

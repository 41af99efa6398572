// Stand-in for the SD payment gateway (sd-gateway.com), the billing service that
// SDGatewayPaymentActivity talks to directly: its own small JDK HttpServer on 127.0.0.1:8766, the
// address of the app's sd_gateway_base_url setting. The shop opens a payment here for an invoice
// (add_funds_continue.php); the gateway answers that invoice, its methods and remaining time, and
// says "unpaid" until a test marks the payment paid, which nothing else does. Then, as the real
// gateway's callback would, it tells the shop, which credits the account. The QR image service's
// stand-in (QrImageService) is a page of this server.
package com.zenvorix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class SdGateway {

    public static final int PORT = 8766;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    // The shop's merchant account at the gateway: where the customer sends the USDT.
    private static final String BINANCE_UID = "354120987";
    private static final String BEP20_WALLET = "0x5c1F3a9D2b7E84c06A1d9e3B7F20c4D8a6E19b35";
    private static final String TRC20_WALLET = "TQ7kV2mXo9LrPz4eYc8NwJ3uHb6GdA1sFt";
    private static final long PAY_WITHIN_SECONDS = 30 * 60;

    // One gateway at a time, started and stopped with the shop stand-in (one per test), so no
    // payment outlives its shop.
    private static SdGateway running;

    private final ShopServer shop;
    /**
     * The payments the shop opened, by their token. They are read and changed only under the
     * shop's lock (the shop opens them while answering a request), so gateway and shop never wait
     * on each other in opposite orders.
     */
    private final Map<String, JSONObject> payments = new HashMap<>();
    private final HttpServer http;

    private SdGateway(ShopServer shop) throws Exception {
        this.shop = shop;
        http = bind();
        // A request held back by a test (ShopServer.hold) waits on its own thread.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.createContext("/v1/create-qr-code/", QrImageService::handle);
        http.start();
    }

    public static synchronized SdGateway start(ShopServer shop) throws Exception {
        // A shop that failed to start after its gateway did never stopped it.
        stop();
        running = new SdGateway(shop);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /**
     * Binds the port, waiting up to a minute while another run of the stand-in on this machine
     * still holds it (as ShopServer does).
     */
    private static HttpServer bind() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Opens a payment for the shop's invoice; its token is what the app polls with. */
    public String open(JSONObject invoice) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        payments.put(token, new JSONObject().put("token", token).put("invoice_id", invoice.getInt("id"))
                .put("method", "").put("paid", false).put("opened", System.currentTimeMillis()));
        return token;
    }

    /**
     * The customer's payment for the invoice arrived (tests only): the gateway's status turns
     * "paid" and the shop is told, which credits the account and marks the invoice Paid.
     */
    public static void markPaid(int invoiceId) throws Exception {
        SdGateway gateway = running;
        synchronized (gateway.shop) {
            for (JSONObject payment : gateway.payments.values()) {
                if (payment.getInt("invoice_id") == invoiceId) {
                    payment.put("paid", true);
                    FundsEndpoints.invoicePaid(gateway.shop, invoiceId,
                            "SDG-" + payment.getString("token").substring(0, 12).toUpperCase());
                }
            }
        }
    }

    private JSONObject answer(String name, Map<String, String> params) throws Exception {
        JSONObject payment = payments.get(params.getOrDefault("token", ""));
        if (payment == null) {
            return ShopServer.fail("Invalid payment token");
        }
        if (name.equals("mobile_select_method.php")) {
            payment.put("method", params.getOrDefault("payment_type", ""));
            return ShopServer.ok();
        }
        if (name.equals("check_status.php")) {
            return ShopServer.ok().put("status", payment.getBoolean("paid") ? "paid" : "unpaid");
        }
        if (!name.equals("mobile_payment.php")) {
            return ShopServer.fail("Unknown page " + name);
        }
        JSONObject invoice = FundsEndpoints.invoice(shop, payment.getInt("invoice_id"));
        long elapsed = (System.currentTimeMillis() - payment.getLong("opened")) / 1000;
        String note = "INV" + invoice.getString("invoice_id");
        return ShopServer.ok()
                .put("invoice", new JSONObject()
                        .put("invoice_id", invoice.getString("invoice_id"))
                        .put("amount", invoice.getString("total"))
                        .put("remaining_seconds", Math.max(0, PAY_WITHIN_SECONDS - elapsed)))
                .put("methods", new JSONObject()
                        .put("c2c", new JSONObject()
                                .put("note", note)
                                .put("binance_uid", BINANCE_UID)
                                // Binance's QR of this UID, drawn by the QR image service the app
                                // uses for wallets (its stand-in, QrImageService).
                                .put("qr_url", BASE + "v1/create-qr-code/?size=250x250&data="
                                        + URLEncoder.encode(BINANCE_UID, "UTF-8")))
                        .put("crypto", new JSONObject().put("networks", new JSONObject()
                                .put("BEP20", new JSONObject().put("enabled", true).put("wallet", BEP20_WALLET))
                                .put("TRC20", new JSONObject().put("enabled", true).put("wallet", TRC20_WALLET)))));
    }

    private void handle(HttpExchange exchange) {
        try {
            // The app sends the token in the query (GET) or as a form body (POST).
            Map<String, String> params = ShopServer.parseQuery(exchange.getRequestURI().getRawQuery());
            params.putAll(ShopServer.parseQuery(new String(ShopServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            String name = exchange.getRequestURI().getPath().substring(1);
            JSONObject answer;
            synchronized (shop) {
                answer = answer(name, params);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }
}

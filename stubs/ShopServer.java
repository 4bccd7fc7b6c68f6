/*
 * Shop-server stand-in: a small replacement for the shop server, which is not part of this project.
 * It takes the payment alerts that HelaPosNotificationService forwards and does the server's work
 * for them: POST /api/helapos_notify and POST /api/payment/sms_webhook alike read the amount paid
 * from the alert's "message", take the pending order of that amount, mark it paid and deliver it
 * when the top-up balance covers the amount, deducting it. Each request and its answer is printed.
 *
 * Start: ShopServer <port> <top-up balance> <order code>=<amount> ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ShopServer {

    /** "Rs. 1,500.00", "Rs 500", "LKR 750" */
    private static final Pattern AMOUNT = Pattern.compile("(?i)\\b(?:rs\\.?|lkr)\\s*(\\d[\\d,]*(?:\\.\\d+)?)");

    private final Map<String, BigDecimal> pendingOrders;
    private BigDecimal balance;
    private final PrintStream log;
    private final HttpServer server;

    public ShopServer(int port, BigDecimal balance, Map<String, BigDecimal> pendingOrders, PrintStream log)
            throws IOException {
        this.balance = balance;
        this.pendingOrders = new LinkedHashMap<>(pendingOrders);
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/helapos_notify", this::handle);
        server.createContext("/api/payment/sms_webhook", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String message;
        try {
            message = new JSONObject(body).optString("message", "");
        } catch (Exception notJson) {
            message = "";
        }
        int status = 200;
        JSONObject answer = new JSONObject();
        if (message.isEmpty()) {
            status = 400;
            answer.put("success", false).put("message", "The request has no message");
        } else {
            BigDecimal paid = amountPaid(message);
            String order = null;
            for (Map.Entry<String, BigDecimal> pending : pendingOrders.entrySet()) {
                if (paid != null && pending.getValue().compareTo(paid) == 0) {
                    order = pending.getKey();
                    break;
                }
            }
            if (order == null) {
                answer.put("success", false).put("message", "No pending order of amount " + paid);
            } else {
                pendingOrders.remove(order);
                boolean delivered = balance.compareTo(paid) >= 0;
                if (delivered) {
                    balance = balance.subtract(paid);
                }
                answer.put("success", true).put("matched_order", order)
                        .put("delivery", new JSONObject().put("success", delivered));
            }
        }
        log.println("POST " + exchange.getRequestURI().getPath() + " " + body + " -> " + status + " " + answer
                + " (balance " + balance + ", pending " + pendingOrders + ")");
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static BigDecimal amountPaid(String message) {
        Matcher m = AMOUNT.matcher(message);
        return m.find() ? new BigDecimal(m.group(1).replace(",", "")) : null;
    }

    public static void main(String[] args) throws IOException {
        Map<String, BigDecimal> orders = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] order = args[i].split("=", 2);
            orders.put(order[0], new BigDecimal(order[1]));
        }
        ShopServer shop = new ShopServer(Integer.parseInt(args[0]), new BigDecimal(args[1]), orders, System.out);
        System.out.println("Shop-server stand-in on http://127.0.0.1:" + shop.port()
                + " (balance " + args[1] + ", pending " + orders + ")");
    }
}

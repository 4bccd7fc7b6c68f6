/*
 * Tests HelaPosNotificationService by posting notifications through Alerts.post against a local
 * ShopServer that starts with a balance of 2000 and pending orders A100 (1500) and A200 (1000).
 * Each test then checks which requests reached the server, which keys the service stored as
 * processed, and what it spoke, vibrated and broadcast. Every test gets a fresh server on a free
 * port, whose address is saved as server_url. The server's request log is collected in memory, one
 * line per request, so assertions can read it.
 */
package com.weltavia.topupadmin;

import static com.weltavia.topupadmin.Alerts.key;
import static com.weltavia.topupadmin.Alerts.notification;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.ShopServer;

/** The forwarding job, against the shop-server stand-in, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

    private static final String HELAPOS = "lk.helapos.merchant";
    /**
     * Taken once when the class loads; every post time in the tests is set relative to it.
     */
    private static final long NOW = System.currentTimeMillis();

    /**
     * The PrintStream wrapping this buffer flushes on each println, so every request line the
     * server logs can be read at once through shopRequests.
     */
    private final ByteArrayOutputStream shopLog = new ByteArrayOutputStream();
    private ShopServer shop;
    private Application app;
    private SharedPreferences adminPrefs;
    private SharedPreferences processed;
    private HelaPosNotificationService service;

    @Before
    public void startShopAndService() throws Exception {
        // Port 0 lets the system pick a free port, which shop.port() reads back; the 2000 balance
        // covers A100 (1500) and leaves 500.
        shop = new ShopServer(0, new BigDecimal("2000"),
                Map.of("A100", new BigDecimal("1500"), "A200", new BigDecimal("1000")), new PrintStream(shopLog, true));
        app = RuntimeEnvironment.getApplication();
        adminPrefs = app.getSharedPreferences("weltavia_admin_prefs", Context.MODE_PRIVATE);
        adminPrefs.edit().putString("server_url", "http://127.0.0.1:" + shop.port()).commit();
        // The service's store of handled alerts, under keys built as in Alerts.key, each mapped to
        // a time.
        processed = app.getSharedPreferences("weltavia_processed_notifs", Context.MODE_PRIVATE);
        service = Robolectric.buildService(HelaPosNotificationService.class).create().get();
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    /**
     * True only when the post started a forward and that forward finished.
     */
    private boolean post(StatusBarNotification sbn) throws InterruptedException {
        return Alerts.post(service, sbn);
    }

    private String shopRequests() {
        return shopLog.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void paymentAlertIsDeliveredAnnouncedAndRemembered() throws Exception {
        // The amount 1500 matches pending order A100, and the 2000 balance covers it, so the order
        // is delivered and the balance drops to 500.
        StatusBarNotification paid = notification(1, HELAPOS, "Payment received", "Rs. 1,500.00 credited via LankaQR", NOW);
        assertTrue(post(paid));

        // The exact JSON body expected: the sender is a prefix joined to the package, and the
        // message is the title and text joined by one space.
        assertTrue(shopRequests().contains("POST /api/helapos_notify {\"sender\":\"Phone_HelaPOS_" + HELAPOS
                + "\",\"message\":\"Payment received Rs. 1,500.00 credited via LankaQR\",\"package\":\"" + HELAPOS + "\"}"));
        assertTrue(processed.contains(key(paid)));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("HelaPOS ගෙවීම සාර්ථකයි! Order එක ක්ෂණිකව Deliver විය!", tts.getLastSpokenText());
        // Vibrator pattern as delay then alternating on and off times: wait 0 ms, buzz 300, pause
        // 100, buzz 300.
        assertArrayEquals(new long[] {0, 300, 100, 300}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertEquals("com.weltavia.topupadmin.REFRESH_ORDERS", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The balance left (500) cannot cover order A200: it is matched, not delivered
        assertTrue(post(notification(2, HELAPOS, "Payment received", "LKR 1,000 credited via LankaQR", NOW)));
        // The spoken text differs from the first alert's because the server's answer reports the
        // match as successful but the delivery as failed.
        assertEquals("HelaPOS ගෙවීම ලැබුණි! Order A200 තහවුරු විය!", tts.getLastSpokenText());
    }

    @Test
    public void debitsForeignOwnStaleSeenAndRepeatedAlertsAreNotSent() throws Exception {
        // Debit alerts from the payment package are not forwarded, both for "debited" and for the
        // "Debit for" wording.
        assertFalse(post(notification(1, HELAPOS, "Alert", "Rs. 700.00 debited from A/C", NOW)));
        assertFalse(post(notification(2, HELAPOS, "Alert", "Debit for Rs. 700.00 at Keells", NOW)));
        // Alerts from the app's own package and from other packages are ignored, even when they
        // quote an amount.
        assertFalse(post(notification(3, app.getPackageName(), "Payment", "Rs. 1,500.00 received", NOW)));
        assertFalse(post(notification(4, "com.example.chat", "Ann", "See you at lunch", NOW)));
        assertFalse(post(notification(4, "com.example.chat", "Ann", "I sent the payment, Rs. 1,500.00", NOW)));
        // Posted 16 minutes before NOW, so this one counts as too old.
        assertFalse(post(notification(5, HELAPOS, "Payment", "Rs. 1,200.00 received", NOW - 16 * 60_000)));
        StatusBarNotification seen = notification(6, HELAPOS, "Payment", "Rs. 1,300.00 received", NOW);
        // Storing the key in advance makes the alert look already handled, so it is skipped.
        processed.edit().putLong(key(seen), NOW).commit();
        assertFalse(post(seen));

        // Forwarded even though 333 matches no pending order; the next post has a new id and a
        // post time 1 ms later, so its key differs, yet the same text is still treated as a
        // repeat.
        assertTrue(post(notification(7, HELAPOS, "Payment", "Rs. 333.00 received", NOW)));
        assertFalse(post(notification(8, HELAPOS, "Payment", "Rs. 333.00 received", NOW + 1)));
        // With auto-accept turned off, even a fresh payment alert starts no forward.
        adminPrefs.edit().putBoolean("auto_accept_helapos", false).commit();
        assertFalse(post(notification(9, HELAPOS, "Payment", "Rs. 444.00 received", NOW)));

        // Of all the posts in this test, only the 333 alert reached the server.
        assertEquals(1, shopRequests().lines().count());
    }

    @Test
    public void missingOrBrokenServerUrlIsReplacedByTheDefaultAndSaved() {
        // Auto-accept is off, so these posts start no forward and onNotificationPosted can be
        // called directly, with nothing to wait for.
        adminPrefs.edit().putBoolean("auto_accept_helapos", false).commit();
        int id = 0;
        // Each of the three stored values, none equal to the expected default, must be replaced by
        // it after a single post; the url passed as the assertion message names the value that
        // failed.
        for (String url : new String[] {"", "https://weltavia.shop", "https://shop-servr.example"}) {
            adminPrefs.edit().putString("server_url", url).commit();
            service.onNotificationPosted(notification(++id, HELAPOS, "Payment", "Rs. 120.00 received", NOW));
            assertEquals(url, "https://shop-server.example", adminPrefs.getString("server_url", null));
        }
    }

    @Test
    public void httpErrorFromHelaposNotifyFallsBackToSmsWebhook() throws Exception {
        List<String> paths = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path except the webhook gets a 503; the webhook answers 200 but reports that no
        // order matched.
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            boolean webhook = exchange.getRequestURI().getPath().equals("/api/payment/sms_webhook");
            byte[] body = (webhook ? "{\"success\":false,\"message\":\"No pending order\"}" : "down")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(webhook ? 200 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        adminPrefs.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        StatusBarNotification alert = notification(1, HELAPOS, "Payment", "Rs. 910.00 received", NOW);
        try {
            assertTrue(post(alert));
        } finally {
            server.stop(0);
        }
        // The notify endpoint is tried first, and the webhook only after it fails.
        assertEquals(List.of("/api/helapos_notify", "/api/payment/sms_webhook"), paths);
        // The alert is marked processed even though the webhook matched no order: an answer with
        // status 200 is enough.
        assertTrue(processed.contains(key(alert)));
    }

    @Test
    public void alertIsNotMarkedProcessedWhenNoServerAnswers() throws Exception {
        // With the server stopped the connection fails, but the forward still runs to its end,
        // which is why post returns true.
        shop.stop();
        StatusBarNotification alert = notification(1, HELAPOS, "Payment", "Rs. 920.00 received", NOW);
        assertTrue(post(alert));
        // The key is not stored, so a later post of the same alert is not skipped as already seen.
        assertFalse(processed.contains(key(alert)));
    }

    @Test
    public void keysStoredOverADayAgoAreDroppedOnceMoreThan300AreStored() throws Exception {
        SharedPreferences.Editor editor = processed.edit();
        // 299 keys from 25 hours ago plus one from 1 hour ago make 300 stored keys; the alert's
        // key makes 301, which is over the limit, so the keys older than a day are dropped.
        for (int i = 0; i < 299; i++) {
            editor.putLong("old_" + i, NOW - 25 * 60 * 60_000L);
        }
        editor.putLong("recent", NOW - 60 * 60_000L).commit();
        StatusBarNotification alert = notification(1, HELAPOS, "Payment", "Rs. 930.00 received", NOW);
        assertTrue(post(alert));
        assertEquals(Set.of("recent", key(alert)), processed.getAll().keySet());
    }
}

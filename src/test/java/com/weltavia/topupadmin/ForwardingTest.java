package com.weltavia.topupadmin;

import static com.weltavia.topupadmin.Alerts.key;
import static com.weltavia.topupadmin.Alerts.notification;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.ShopServer;

/** The forwarding job, against the shop-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

    private static final String HELAPOS = "lk.helapos.merchant";
    private static final long NOW = System.currentTimeMillis();

    private final ByteArrayOutputStream shopLog = new ByteArrayOutputStream();
    private ShopServer shop;
    private Application app;
    private SharedPreferences adminPrefs;
    private SharedPreferences processed;
    private HelaPosNotificationService service;

    @Before
    public void startShopAndService() throws Exception {
        shop = new ShopServer(0, new BigDecimal("2000"),
                Map.of("A100", new BigDecimal("1500"), "A200", new BigDecimal("1000")), new PrintStream(shopLog, true));
        app = RuntimeEnvironment.getApplication();
        adminPrefs = app.getSharedPreferences("weltavia_admin_prefs", Context.MODE_PRIVATE);
        adminPrefs.edit().putString("server_url", "http://127.0.0.1:" + shop.port()).commit();
        processed = app.getSharedPreferences("weltavia_processed_notifs", Context.MODE_PRIVATE);
        service = Robolectric.buildService(HelaPosNotificationService.class).create().get();
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    private boolean post(StatusBarNotification sbn) throws InterruptedException {
        return Alerts.post(service, sbn);
    }

    private String shopRequests() {
        return shopLog.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void paymentAlertIsDeliveredAnnouncedAndRemembered() throws Exception {
        StatusBarNotification paid = notification(1, HELAPOS, "Payment received", "Rs. 1,500.00 credited via LankaQR", NOW);
        assertTrue(post(paid));

        assertTrue(shopRequests().contains("POST /api/helapos_notify {\"sender\":\"Phone_HelaPOS_" + HELAPOS
                + "\",\"message\":\"Payment received Rs. 1,500.00 credited via LankaQR\",\"package\":\"" + HELAPOS + "\"}"));
        assertTrue(processed.contains(key(paid)));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("HelaPOS ගෙවීම සාර්ථකයි! Order එක ක්ෂණිකව Deliver විය!", tts.getLastSpokenText());
        assertArrayEquals(new long[] {0, 300, 100, 300}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertEquals("com.weltavia.topupadmin.REFRESH_ORDERS", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The balance left (500) cannot cover order A200: it is matched, not delivered
        assertTrue(post(notification(2, HELAPOS, "Payment received", "LKR 1,000 credited via LankaQR", NOW)));
        assertEquals("HelaPOS ගෙවීම ලැබුණි! Order A200 තහවුරු විය!", tts.getLastSpokenText());
    }
}

package com.weltavia.topupadmin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Background Notification Listener Service for HelaPOS & SeylanPOS & LankaQR.
 * Runs as a persistent foreground service, wakes the device on payment notifications
 * and forwards bank/SMS alerts to the server webhook for auto-delivery.
 */
public class HelaPosNotificationService extends NotificationListenerService {

    private static final String TAG = "HelaPosListener";
    private static final String BG_CHANNEL_ID = "WELTAVIA_BG_LISTENER_CHANNEL";
    private static final int FOREGROUND_NOTIFICATION_ID = 9981;

    private static final Set<String> processedMessages = Collections.synchronizedSet(new HashSet<>());
    private static final String DEFAULT_SERVER = "https://shop-server.example";
    private static TextToSpeech tts;
    private android.os.PowerManager.WakeLock persistentCpuLock;
    private android.os.PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "HelaPOS Notification Listener Service Started!");

        // Run as a foreground service so the system is less likely to kill it when idle
        startForegroundNotification();

        // Acquire a continuous CPU wake lock so auto-delivery keeps running while the screen is locked
        ensurePersistentCpuLock();

        // Initialize TextToSpeech for background auto accept announcement
        try {
            tts = new TextToSpeech(getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(new Locale("si", "LK"));
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restart persistence if service is killed by system
        startForegroundNotification();
        ensurePersistentCpuLock();
        return START_STICKY; // Service will automatically restart if killed by the OS!
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.i(TAG, "Notification listener connected to Android system!");
        // Re-launch foreground persistence on (re)connection
        startForegroundNotification();
        ensurePersistentCpuLock();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.w(TAG, "Notification listener disconnected! Requesting immediate rebind...");
        // Ask the system to rebind the listener right away
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(new ComponentName(this, HelaPosNotificationService.class));
        }
    }

    private void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        BG_CHANNEL_ID,
                        "WELTAVIA Background Payment Monitor",
                        NotificationManager.IMPORTANCE_LOW // Low importance = Silent, no sound, no interruption!
                );
                channel.setDescription("Keeps payment auto-delivery running 24/7 even when app is closed or phone is locked");
                channel.setShowBadge(false);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                }
            }

            // Intent to open MainActivity when tapped
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int pendingFlags = PendingIntent.FLAG_IMMUTABLE;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                pendingFlags = 0;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BG_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("🟢 WELTAVIA Auto-Delivery Service Active")
                    .setContentText("Monitoring LankaQR, HelaPOS & Bank payments 24/7 (Lock Screen Awake)")
                    .setOngoing(true) // Ongoing notification, cannot be swiped away
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                        FOREGROUND_NOTIFICATION_ID,
                        builder.build(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                );
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground notification: " + e.getMessage());
        }
    }

    // Keep a continuous wake lock so auto-accept works in lock screen mode without sleeping
    private synchronized void ensurePersistentCpuLock() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (persistentCpuLock == null || !persistentCpuLock.isHeld()) {
                    persistentCpuLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "WELTAVIA:PersistentListenerLock");
                    persistentCpuLock.setReferenceCounted(false);
                    persistentCpuLock.acquire(); // Held indefinitely to prevent CPU sleep!
                    Log.i(TAG, "🔒 Continuous Partial WakeLock active - screen lock won't sleep auto-delivery!");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not acquire persistentCpuLock: " + e.getMessage());
        }
    }

    private void wakeUpScreenAndCpu(long timeoutMs) {
        // Wake up the screen when a payment notification arrives
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Wake up screen immediately on real payment receipt even if phone is locked
                android.os.PowerManager.WakeLock screenWakeLock = pm.newWakeLock(
                        android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | android.os.PowerManager.ON_AFTER_RELEASE,
                        "WELTAVIA:ScreenWakeUpLock"
                );
                screenWakeLock.acquire(Math.min(timeoutMs, 10000)); // Wake screen for up to 10s
                
                // Ensure CPU stays fully awake while processing payment
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK,
                            "WELTAVIA:PaymentProcessorWakeLock"
                    );
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(timeoutMs);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "wakeUpScreenAndCpu error: " + e.getMessage());
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) return;

        try {
            String pkg = sbn.getPackageName();
            Bundle extras = sbn.getNotification().extras;
            if (extras == null) return;

            String title = extras.getString(Notification.EXTRA_TITLE, "");
            CharSequence textSeq = extras.getCharSequence(Notification.EXTRA_TEXT);
            String text = textSeq != null ? textSeq.toString() : "";
            CharSequence bigTextSeq = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            String bigText = bigTextSeq != null ? bigTextSeq.toString() : "";

            // Compile all text chunks
            String fullMessage = (title + " " + text + " " + bigText).trim();
            if (fullMessage.isEmpty()) return;

            String lower = fullMessage.toLowerCase(Locale.ROOT);
            String pkgLower = pkg != null ? pkg.toLowerCase(Locale.ROOT) : "";

            // Check if it's from known payment apps or SMS
            boolean isFromPaymentApp = pkgLower.contains("helapos") || pkgLower.contains("seylan") || 
                                       pkgLower.contains("epassbook") || pkgLower.contains("commercial") || 
                                       pkgLower.contains("combank") || pkgLower.contains("cbc") || 
                                       pkgLower.contains("helakuru") || pkgLower.contains("pos") ||
                                       pkgLower.contains("messaging") || pkgLower.contains("mms");

            // Contains valid transaction keywords
            boolean hasPaymentKeywords = lower.contains("helapos") || lower.contains("seylan") || 
                                         lower.contains("epassbook") || lower.contains("commercial") || 
                                         lower.contains("85799") || lower.contains("authorized at") || 
                                         lower.contains("credit for") || lower.contains("lankaqr") || 
                                         lower.contains("credited") || lower.contains("payment") || 
                                         lower.contains("received") || lower.contains("මුදල්") || 
                                         lower.contains("ගෙවීම") || lower.contains("රු") || 
                                         lower.contains("lkr") || lower.contains("rs.") || 
                                         lower.contains("trans id") || lower.contains("ref:");

            if (lower.contains("debit for") || lower.contains("debited")) {
                return; // Skip debits (purchases we don't want to accept as top-ups)
            }

            // Skip our own notifications
            String ownPkg = getPackageName();
            if (ownPkg.equalsIgnoreCase(pkg)) return;

            if (isFromPaymentApp && hasPaymentKeywords) {
                // Wake up screen and CPU when a payment arrives on the lock screen
                wakeUpScreenAndCpu(25000); // Awake for 25 seconds to ensure transaction request finishes

                // 1. Drop stale notifications posted more than 15 minutes ago (prevents old notif loop spam)
                long postTime = sbn.getPostTime();
                long nowTime = System.currentTimeMillis();
                if (postTime > 0 && (nowTime - postTime) > 15 * 60 * 1000) {
                    Log.i(TAG, "⏱️ [STALE NOTIFICATION IGNORED] Posted " + ((nowTime - postTime)/1000) + "s ago from " + pkg);
                    return;
                }

                // 2. Persistently check if this notification was already processed by ID and timestamp
                String notifKey = pkg + "_" + sbn.getId() + "_" + postTime + "_" + fullMessage.hashCode();
                SharedPreferences notifPrefs = getSharedPreferences("weltavia_processed_notifs", MODE_PRIVATE);
                if (notifPrefs.contains(notifKey)) {
                    Log.i(TAG, "🛡️ [DUPLICATE NOTIFICATION IGNORED] Already processed: " + notifKey);
                    return;
                }

                // In-memory deduplication of identical message text
                String normalizedMessage = fullMessage.replaceAll("\\s+", " ").trim();
                if (processedMessages.contains(normalizedMessage)) {
                    return;
                }

                Log.i(TAG, "⚡ [NEW REAL-TIME PAYMENT DETECTED] from " + pkg + ": " + fullMessage);

                // 3. Dispatch to the server webhook to process auto accept and delivery
                SharedPreferences prefs = getSharedPreferences("weltavia_admin_prefs", MODE_PRIVATE);
                boolean autoAccept = prefs.getBoolean("auto_accept_helapos", true);
                String serverBase = prefs.getString("server_url", DEFAULT_SERVER);
                if (serverBase == null || serverBase.contains(".shop") || serverBase.contains("shop-servr") || serverBase.isEmpty()) {
                    serverBase = DEFAULT_SERVER;
                    prefs.edit().putString("server_url", DEFAULT_SERVER).apply();
                }

                if (autoAccept) {
                    processedMessages.add(normalizedMessage); // Marked before sending so a repost is not sent again meanwhile
                    processIncomingPayment(serverBase, pkg, fullMessage, notifKey, normalizedMessage);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling notification: " + e.getMessage());
        }
    }

    private void cleanupOldSeenNotifications(SharedPreferences prefs, long now) {
        try {
            java.util.Map<String, ?> all = prefs.getAll();
            if (all.size() > 300) {
                long thresholdTime = now - (24 * 60 * 60 * 1000); // delete seen keys older than 24 hrs
                SharedPreferences.Editor editor = prefs.edit();
                for (java.util.Map.Entry<String, ?> entry : all.entrySet()) {
                    if (entry.getValue() instanceof Long && (Long) entry.getValue() < thresholdTime) {
                        editor.remove(entry.getKey());
                    }
                }
                editor.apply();
            }
        } catch (Exception ignored) {
        }
    }

    private void processIncomingPayment(String serverBase, String senderPkg, String messageText, String notifKey, String normalizedMessage) {
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            android.os.PowerManager.WakeLock deliveryWakeLock = null;
            try {
                // Acquire a wake lock so retries and delivery can run while the screen is locked
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    deliveryWakeLock = pm.newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK,
                            "WELTAVIA:PaymentDeliveryLock"
                    );
                    // Keep CPU alive for up to 1 minute to complete the payment delivery
                    deliveryWakeLock.acquire(60000);
                }
                // Create Webhook payload
                JSONObject payload = new JSONObject();
                payload.put("sender", "Phone_HelaPOS_" + senderPkg);
                payload.put("message", messageText);
                payload.put("package", senderPkg);

                // Send request to webhook endpoints with progressive transient disconnection retries
                int maxRetries = 4;
                long[] retryDelays = {1500, 3500, 7000, 12000};
                String res = null;
                
                for (int attempt = 0; attempt <= maxRetries; attempt++) {
                    // Try api/helapos_notify first
                    res = postJson(serverBase + "/api/helapos_notify", payload.toString());
                    
                    // Fall back to api/payment/sms_webhook if response is null or lacks "success"
                    if (res == null || !res.contains("success")) {
                        res = postJson(serverBase + "/api/payment/sms_webhook", payload.toString());
                    }

                    if (res != null && res.contains("success")) {
                        Log.i(TAG, "✅ [SUCCESS] Webhook delivered on attempt " + (attempt + 1) + ": " + res);
                        break;
                    }

                    if (attempt < maxRetries) {
                        Log.w(TAG, "📡 Network offline or server unreachable. Retrying in " + (retryDelays[attempt] / 1000.0) + "s... (Attempt " + (attempt + 1) + ")");
                        try {
                            Thread.sleep(retryDelays[attempt]);
                        } catch (InterruptedException ignored) {}
                    }
                }

                Log.i(TAG, "Final Webhook Response: " + res);

                // Only mark this notification as processed if the webhook returned a response
                if (res != null) {
                    SharedPreferences notifPrefs = getSharedPreferences("weltavia_processed_notifs", MODE_PRIVATE);
                    long savedTime = System.currentTimeMillis();
                    notifPrefs.edit().putLong(notifKey, savedTime).apply();
                    
                    cleanupOldSeenNotifications(notifPrefs, savedTime);

                    // Parse response to trigger real-time UI success indicators
                    JSONObject jsonRes = new JSONObject(res);
                    if (jsonRes.optBoolean("success")) {
                        String matchedOrder = jsonRes.optString("matched_order", "");
                        JSONObject delivery = jsonRes.optJSONObject("delivery");
                        boolean deliveryOk = delivery != null && delivery.optBoolean("success");

                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            triggerAutoAcceptAlert(matchedOrder, deliveryOk);
                            
                            // Let MainActivity know if app is still in foreground to auto-refresh elements
                            Intent refreshIntent = new Intent("com.weltavia.topupadmin.REFRESH_ORDERS");
                            sendBroadcast(refreshIntent);
                        });
                    }
                } else {
                    processedMessages.remove(normalizedMessage);
                    Log.e(TAG, "❌ Webhook delivery failed after all retries. Will NOT mark as processed so it can retry!");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error in processIncomingPayment: " + e.getMessage());
            } finally {
                if (deliveryWakeLock != null && deliveryWakeLock.isHeld()) {
                    try {
                        deliveryWakeLock.release();
                    } catch (Exception ignored) {}
                }
            }
        });
        executor.shutdown(); // The thread ends once this delivery is done
    }

    private void triggerAutoAcceptAlert(String orderCode, boolean deliveryOk) {
        // Play a tone, vibrate and announce the result
        try {
            android.media.ToneGenerator tg = new android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 100);
            tg.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 800);
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(tg::release, 1000);
        } catch (Exception ignored) {
        }
        
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                long[] pattern = {0, 300, 100, 300};
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}

        if (tts != null) {
            try {
                if (deliveryOk) {
                    tts.speak("HelaPOS ගෙවීම සාර්ථකයි! Order එක ක්ෂණිකව Deliver විය!", TextToSpeech.QUEUE_FLUSH, null, "AUTO");
                } else {
                    tts.speak("HelaPOS ගෙවීම ලැබුණි! Order " + orderCode + " තහවුරු විය!", TextToSpeech.QUEUE_FLUSH, null, "AUTO");
                }
            } catch (Exception ignored) {}
        }
    }

    private String postJson(String urlStr, String jsonBody) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; WELTAVIA-Admin)");
            
            // Follow redirects
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(input, 0, input.length);
            }

            int code = conn.getResponseCode();
            // Support HTTP success codes only
            if (code >= 200 && code < 300) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                return sb.toString();
            } else {
                Log.w(TAG, "postJson response error: HTTP " + code + " for " + urlStr);
                // Try reading error stream for diagnostic
                java.io.InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    Log.w(TAG, "Error body: " + sb.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "postJson exception for " + urlStr + ": " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect(); // Also closes the response stream when reading it fails
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        if (persistentCpuLock != null && persistentCpuLock.isHeld()) {
            try {
                persistentCpuLock.release();
            } catch (Exception ignored) {}
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {}
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
}

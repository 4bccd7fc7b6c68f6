package com.weltavia.topupadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Posts notifications to the service as Android does and waits for the forward each one starts. */
final class Alerts {

    private Alerts() {}

    static StatusBarNotification notification(int id, String pkg, String title, String text, long postTime) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "alerts")
                .setContentTitle(title)
                .setContentText(text)
                .build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification,
                Process.myUserHandle(), null, postTime);
    }

    /** The key under which the service stores a processed notification. */
    static String key(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        String message = n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return sbn.getPackageName() + "_" + sbn.getId() + "_" + sbn.getPostTime() + "_" + message.hashCode();
    }

    /**
     * Posts the notification; when it starts a forward, waits until the forward's wake lock is
     * released (its last step) and runs the alert it posts to the main thread.
     * Returns whether a forward ran.
     */
    static boolean post(HelaPosNotificationService service, StatusBarNotification sbn) throws InterruptedException {
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        service.onNotificationPosted(sbn);
        long started = System.currentTimeMillis();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        while (lock == before || !"WELTAVIA:PaymentDeliveryLock".equals(shadowOf(lock).getTag())) {
            if (System.currentTimeMillis() - started > 2000) {
                return false;
            }
            Thread.sleep(10);
            lock = ShadowPowerManager.getLatestWakeLock();
        }
        while (shadowOf(lock).getTimesHeld() == 0 || lock.isHeld()) {
            if (System.currentTimeMillis() - started > 120_000) {
                throw new AssertionError("The forward did not end");
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}

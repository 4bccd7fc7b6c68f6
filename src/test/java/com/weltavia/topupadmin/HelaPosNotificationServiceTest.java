/*
 * Builds the service with create alone and checks its foreground state: notification id 9981 on
 * the listener channel, flagged as ongoing, and a held wake lock carrying the persistent listener
 * tag. It then checks that onStartCommand asks to be restarted and that destroy releases the lock.
 * Last, it checks that the notification's tap intent opens MainActivity and that the screen shows
 * the app's title text.
 */
package com.weltavia.topupadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HelaPosNotificationServiceTest {

    @Test
    public void staysInForegroundUntilDestroyedAndItsNotificationOpensMainActivity() {
        ServiceController<HelaPosNotificationService> controller =
                Robolectric.buildService(HelaPosNotificationService.class).create();
        HelaPosNotificationService service = controller.get();

        assertEquals(9981, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("WELTAVIA_BG_LISTENER_CHANNEL", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("WELTAVIA:PersistentListenerLock", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());

        // START_STICKY tells the system to recreate the service after it has been killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        controller.destroy();
        assertFalse(lock.isHeld());

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The layout's root is the first child of the content frame, and the cast requires that
        // root to be a TextView.
        TextView shown = (TextView) activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertEquals("WELTAVIA Topup Admin", shown.getText().toString());
    }
}

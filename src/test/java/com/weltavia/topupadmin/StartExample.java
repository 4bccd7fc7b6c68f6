/*
 * Runs the service on the JVM under Robolectric against the server named by -Dserver and replays
 * the notifications listed in the -Dalerts file. For each one it prints whether it was forwarded,
 * then the new log lines under the HelaPosListener tag, any spoken text and any new broadcasts.
 * The logsShown and broadcastsShown counters record how much of those ever-growing lists was
 * already printed, so each notification shows only its own output. At the end it opens
 * MainActivity through the foreground notification's tap intent and prints the text that screen
 * shows.
 */
package com.weltavia.topupadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app on its host (Robolectric) and does Android's part only:
 * mvn test -Dtest=StartExample -Dserver=&lt;shop server URL&gt; -Dalerts=&lt;file&gt;
 * Each line of the file is one notification: package|title|text[|minutes since it was posted].
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The -Dserver value is stored unchecked as the URL the service posts to.
        app.getSharedPreferences("weltavia_admin_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", System.getProperty("server")).commit();
        HelaPosNotificationService service = Robolectric.buildService(HelaPosNotificationService.class).create().get();
        // Called by hand here, as the system would call it once the listener is bound.
        service.onListenerConnected();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        System.out.println("Foreground notification " + shadowOf(service).getLastForegroundNotificationId() + ": "
                + foreground.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + foreground.extras.getCharSequence(Notification.EXTRA_TEXT));

        // Fetched once, before any alert is posted, so spoken text is always read from the speech
        // instance that exists at this point.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        int id = 0;
        int logsShown = 0;
        int broadcastsShown = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("alerts")))) {
            if (line.isBlank()) {
                continue;
            }
            // The pipe is escaped because split takes a regular expression; a line with fewer than
            // three fields makes the field[2] lookup throw.
            String[] field = line.split("\\|");
            // The optional fourth field gives the age in minutes: for example, 20 becomes a post
            // time 1,200,000 ms before now.
            long minutesAgo = field.length > 3 ? Long.parseLong(field[3].trim()) : 0;
            System.out.println("\n> " + line);
            boolean forwarded = Alerts.post(service, Alerts.notification(++id, field[0], field[1], field[2],
                    System.currentTimeMillis() - minutesAgo * 60_000));
            System.out.println(forwarded ? "  forwarded" : "  not forwarded");
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HelaPosListener");
            for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size())) {
                System.out.println("  log: " + log.msg);
            }
            logsShown = logs.size();
            if (tts.getLastSpokenText() != null) {
                System.out.println("  spoken: " + tts.getLastSpokenText());
                // Cleared so that the next alert prints only its own speech; null means nothing
                // has been spoken since the last clear.
                tts.clearLastSpokenText();
            }
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            for (Intent broadcast : broadcasts.subList(broadcastsShown, broadcasts.size())) {
                System.out.println("  broadcast: " + broadcast.getAction());
            }
            broadcastsShown = broadcasts.size();
        }

        // The same tap intent the foreground notification carries, built into the activity the way
        // a tap would start it.
        Intent opened = shadowOf(foreground.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        TextView shown = (TextView) activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        System.out.println("\nThe notification opens " + opened.getComponent().getShortClassName()
                + ", which shows: " + shown.getText());
    }
}

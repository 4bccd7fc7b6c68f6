package com.weltavia.topupadmin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Main admin screen, opened from HelaPosNotificationService's foreground notification.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

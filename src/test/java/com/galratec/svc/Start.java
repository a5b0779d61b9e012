package com.galratec.svc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

// Starts the app. Robolectric is the Android host here, so this runs the app in it: the API stand-in with
// the messages file -Dmessages names, the manifest's launcher intent, the host's part for the
// PushService that MainActivity asks to start (Robolectric only records startService), each site URL
// of -Durls handed to the WebView's client as the site's own navigation; then PushService's timer
// polls -Dpolls times. It prints each URL the WebView loads and each notification posted.
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Keyed by identity, so a notification posted again under the same id is a new object and is
     * printed again.
     */
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private String loaded;

    @Test
    public void start() throws Exception {
        // This server is never stopped. It serves and proxies for the whole run.
        new ApiServer(new File(System.getProperty("messages", "stubs/messages.json")));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Hands the service the start intent MainActivity recorded.
        Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        show(app);
        // An empty -Durls gives one empty string, which is skipped below.
        for (String url : System.getProperty("urls", "").split("\\s+")) {
            // Only URLs the client doesn't override are loaded, as a WebView would do.
            if (!url.isEmpty() && !shadowOf(MainActivity.mWeb).getWebViewClient()
                    .shouldOverrideUrlLoading(MainActivity.mWeb, new Navigation(url)))
                MainActivity.mWeb.loadUrl(url);
            show(app);
        }
        // Waits 1.5 s plus 10 s for each poll after the first. For example, polls=3 gives 21.5 s.
        long end = System.currentTimeMillis() + 1500 + 10000L * (Integer.getInteger("polls", 3) - 1);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            show(app);
        }
    }

    private void show(Application app) {
        String url = shadowOf(MainActivity.mWeb).getLastLoadedUrl();
        // The first call always prints, since loaded starts as null.
        if (!url.equals(loaded))
            System.out.println("WebView loads " + (loaded = url));
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shown.add(notification))
                System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.get(Notification.EXTRA_TEXT) + " | tap: PushKey="
                        + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("PushKey"));
        }
    }
}

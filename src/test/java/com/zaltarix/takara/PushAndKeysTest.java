/*
 * Checks three pieces outside the map flow. A push broadcast must post a notification and start
 * GcmIntentService with the message. The launcher must load its hidden key page and ask it for a
 * new private key without logging what comes back. Crypty must encrypt and decrypt on the JVM
 * through JNCryptor.
 */
package com.zaltarix.takara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushAndKeysTest extends ServerTestBase {

    @Test
    public void pushPostsANotificationAndReachesTheIntentService() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling the main looper below is what delivers this broadcast and lets the receiver act
        // on it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A takara was dropped near you"));
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records posted notifications instead of showing them; the app is expected to
        // post under id 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Dsaf", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.takara_box_small, notification.getSmallIcon().getResId());
        // Robolectric only records started services, so the intent is inspected rather than the
        // service run.
        Intent pushed = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), pushed.getComponent().getClassName());
        assertEquals("A takara was dropped near you", pushed.getStringExtra("message"));
    }

    @Test
    public void launcherLoadsTheKeyPageAndAsksItForAKey() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // No location was simulated, so the no-location alert is expected first.
        assertEquals(activity.getString(R.string.no_location), alertMessage());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The key page's WebView is expected as the last view added to the content frame, kept
        // hidden.
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("file:///android_asset/functions.html", shadowOf(web).getLastLoadedUrl());

        // Robolectric does not load pages, so the page-finished callback is fired by hand to reach
        // the code that asks for a key.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/functions.html");
        assertEquals("createNewPrivateKey()", shadowOf(web).getLastEvaluatedJavascript());

        // The page's keys reach their callbacks but never the log
        String key = "9f".repeat(32);
        // This WebView answers at once, with the result JSON-quoted as evaluateJavascript returns
        // strings, so the callbacks have already run when the log is checked.
        shadowOf(web).getWebViewClient().onPageFinished(new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                callback.onReceiveValue("\"" + key + "\"");
            }
        }, "file:///android_asset/functions.html");
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(key)));
    }

    @Test
    public void cryptorFallsBackToJNCryptorAndRoundTrips() {
        // The JVM run is expected to take the JNCryptor path.
        assertTrue(Crypty.useJN());
        String enc = Crypty.encrypt("takara box", Constants3.getKey1(), false);
        assertEquals("takara box", Crypty.decrypt(enc, Constants3.getKey1(), true));
        // Decrypting with the wrong key is expected to yield "ee" rather than throw.
        assertEquals("ee", Crypty.decrypt(enc, Constants3.getKey2(), true));
    }
}

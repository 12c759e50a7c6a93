/*
 * Gives every test a fresh in-process server on a free port and a way to start the map screen at a
 * simulated GPS fix. It also has helpers that post to the server as another player, poll the main
 * looper until a condition holds, and read the showing alert. App work posted to the main looper
 * runs only when waitFor idles it, so tests move forward through that call.
 */
package com.zaltarix.takara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import takaraserver.TakaraServer;

// Starts the stand-in server for each test and points the app at it
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, so back-to-back runs do not collide.
        server = TakaraServer.start(0);
        // call() builds its URLs from Constants.getDomainURL(), so this property must name the new
        // port before any request or activity start.
        System.setProperty("takara.domainURL", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    // Runs the main looper until the condition holds (server answers arrive on it)
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s. The condition is tested first, so one that
        // already holds returns with no sleep.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Sleeping gives network threads time to finish; idle then runs whatever they posted
            // to the main thread.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if time ran out with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    // The launcher, started where the player stands
    static MapsActivity startMaps(double lat, double lng) {
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Set on the not-yet-created activity's location service before setup() runs onCreate
        // through onResume, so the first location lookup already finds this fix.
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        return controller.setup().get();
    }

    // A server call as another player's app makes it, e.g. /dropTakara or /charge
    static String call(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.getDomainURL() + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST. The server also reads query fields,
        // but here everything goes in the body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes());
        // A non-2xx reply, such as the server's 400 for a bad request, makes getInputStream throw
        // IOException.
        return new String(connection.getInputStream().readAllBytes());
    }

    // Another player's takara at that place, as the app drops it
    static void dropOnServer(String token, double amount, double lat, double lng) throws IOException {
        // amount is a double, so 5 is written as 5.0, which is how the row and claim texts show
        // it.
        String takara = "{\"wallet_address\":\"1BoatSLRHtKNngkdXEeobR76b53LETtpyT\",\"takara_type\":\"token\",\"amount\":"
                + amount + ",\"token\":\"" + token + "\",\"image\":\"\"}";
        // The server only checks that data1 decrypts under key 1 to non-empty text. URLEncoder
        // keeps Base64's +, / and = intact through form decoding.
        call("/dropTakara", "data1=" + URLEncoder.encode(Crypty.encrypt("5Kwif", Constants3.getKey1(), false), "UTF-8")
                + "&data2=" + URLEncoder.encode(Crypty.encrypt(takara, Constants3.getKey2(), false), "UTF-8")
                + "&lat=" + lat + "&lng=" + lng);
    }

    static String alertMessage() {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when no dialog exists or the latest was dismissed, so a waitFor on a message keeps
        // polling until that very message shows.
        return alert == null || !alert.isShowing() ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }
}

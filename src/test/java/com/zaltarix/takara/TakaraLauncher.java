/*
 * Starts the server in-process on a free port, points the app at it and brings the map screen up
 * with no location set. It then prints every visible text view, showing its text or its hint when
 * empty, plus the message of any alert that is showing.
 */
package com.zaltarix.takara;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import takaraserver.TakaraServer;

// Starts the app in its host, Robolectric, against the stand-in server, and prints what the screen shows
@RunWith(RobolectricTestRunner.class)
public class TakaraLauncher {

    @Test
    public void start() throws Exception {
        HttpServer server = TakaraServer.start(0);
        System.setProperty("takara.domainURL", "http://localhost:" + server.getAddress().getPort());
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        print(activity.getWindow().getDecorView());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("[alert] " + ((TextView) alert.findViewById(android.R.id.message)).getText());
        }
        server.stop(0);
    }

    static void print(View view) {
        // Returning here skips the whole subtree, so children of a hidden group are never printed,
        // even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button extend TextView, so fields and buttons print too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("[" + view.getClass().getSimpleName() + "] " + (text.getText().length() > 0 ? text.getText() : text.getHint()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

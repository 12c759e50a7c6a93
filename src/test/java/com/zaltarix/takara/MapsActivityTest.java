/*
 * Drives the map screen end to end against the in-process server. Each test drops takaras through
 * the server's drop endpoint, starts the activity at a chosen position, then acts on the takara
 * list and waits for the screen to catch up. Search, token picking, claiming, a failing request
 * and the two claim refusals are each judged by the list's row count and the showing alert's text.
 */
package com.zaltarix.takara;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;

public class MapsActivityTest extends ServerTestBase {

    static ListView takaraList(MapsActivity activity) {
        return (ListView) activity.findViewById(R.id.takara_list);
    }

    static int rows(MapsActivity activity) {
        // Gives -1 while no adapter is set, so a wait for 0 rows cannot pass before the list has
        // ever loaded.
        return takaraList(activity).getAdapter() == null ? -1 : takaraList(activity).getAdapter().getCount();
    }

    @Test
    public void searchingOrPickingATokenListsOnlyItsTakaras() throws Exception {
        dropOnServer("XCP", 5, 35.0, 139.0);
        // 0.0003 degrees of latitude is about 33 m (0.0003 × ~111 km), the distance the row text
        // below expects.
        dropOnServer("PEPECASH", 7, 35.0003, 139.0);
        final MapsActivity activity = startMaps(35.0, 139.0);
        waitFor(() -> rows(activity) == 2);

        EditText search = (EditText) activity.findViewById(R.id.search_tokens);
        // The server matches tokens with equalsIgnoreCase, so lowercase text still finds the
        // PEPECASH takara.
        search.setText("pepecash");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(activity) == 1);
        assertEquals("PEPECASH", activity.takara_type);
        assertEquals("7.0 PEPECASH, 33 m away", takaraList(activity).getAdapter().getItem(0));

        ((ListView) activity.findViewById(R.id.featured_list)).performItemClick(null, 4, 0);
        waitFor(() -> "5.0 XCP, 0 m away".equals(takaraList(activity).getAdapter().getItem(0)));
        assertEquals(1, rows(activity));
    }

    @Test
    public void claimingANearTakaraShowsTheAnswerAndTakesItOffTheMap() throws Exception {
        dropOnServer("XCP", 5, 35.0, 139.0);
        // 0.0001 degrees of longitude at latitude 35 is about 9 m, inside the server's 100 m
        // threshold.
        final MapsActivity activity = startMaps(35.0, 139.0001);
        activity.getSharedPreferences(Constants.getPrefsName(), 0).edit().putString("INDIEADDRESS", "1BoatSLRHtKNngkdXEeobR76b53LETtpyT").commit();
        // Waiting for the threshold too keeps the click from running before the server's distance
        // has arrived.
        waitFor(() -> rows(activity) == 1 && activity.distanceThreshold == 100);

        takaraList(activity).performItemClick(null, 0, 0);
        waitFor(() -> "You claimed 5.0 XCP!".equals(alertMessage()));
        // The claim removes the takara from the server's store, and the list is expected to fall
        // to zero rows.
        waitFor(() -> rows(activity) == 0);
    }

    @Test
    public void aFailedRequestShowsAnAlert() throws Exception {
        // This context's longer path wins over the server's catch-all "/" context, so only the
        // threshold request fails, with 500 and no body.
        server.createContext("/getDistanceThreshold", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        final MapsActivity activity = startMaps(35.0, 139.0);
        waitFor(() -> activity.getString(R.string.server_error).equals(alertMessage()));
    }

    @Test
    public void claimNeedsALinkedAddressAndNearness() throws Exception {
        dropOnServer("XCP", 5, 35.0, 139.0);
        // 0.01 degrees of latitude is about 1.1 km, far past the 100 m threshold.
        final MapsActivity activity = startMaps(35.01, 139.0);
        waitFor(() -> rows(activity) == 1 && activity.distanceThreshold == 100);

        takaraList(activity).performItemClick(null, 0, 0);
        // Checked straight after the click with no waitFor, so both refusals must show during the
        // click itself, and the missing address is reported before the distance.
        assertEquals(activity.getString(R.string.link_indiesquare), alertMessage());

        activity.getSharedPreferences(Constants.getPrefsName(), 0).edit().putString("INDIEADDRESS", "1BoatSLRHtKNngkdXEeobR76b53LETtpyT").commit();
        takaraList(activity).performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.too_far), alertMessage());
        assertEquals(1, rows(activity));
    }
}

/*
 * Robolectric tests of MapsActivity's drop list. They cover creating boxes, the box and daily
 * limits, the row for each balance state the test server reports, dropping a charged box onto the
 * map, charging by QR code, key options, a refused balance request and deletion. Boxes are made
 * from fresh bitcoinj keys and written straight into shared preferences with the activity's own
 * JSON helpers. Row positions count the top sentinel row, so the first box sits at position 1.
 */
package com.zaltarix.takara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;


import com.android.volley.NetworkDispatcher;

import org.bitcoinj.core.ECKey;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DropListTest extends ServerTestBase {

    static ListView dropList(MapsActivity activity) {
        return (ListView) activity.findViewById(R.id.drop_list);
    }

    // The drop list's row at that place, as the list makes it
    static View row(MapsActivity activity, int position) {
        ListView list = dropList(activity);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads the pending boxes back with the activity's own parser.
     */
    static List<DropTakara> stored(MapsActivity activity) {
        return activity.createDropTakaraFromJSON(activity.getSharedPreferences(Constants.getPrefsName(), 0).getString("dropTakarasv1", "[]"));
    }

    /**
     * A new EC key gives the box its address, hex keys and WIF for DropListAdaptor.mainParams,
     * with status "not_dropped" and today as the added date.
     */
    static DropTakara box(String type) {
        ECKey keys = new ECKey();
        return new DropTakara(keys.toAddress(DropListAdaptor.mainParams).toString(), keys.getPrivateKeyAsHex(),
                keys.getPublicKeyAsHex(), keys.getPrivateKeyAsWiF(DropListAdaptor.mainParams), type, "not_dropped", System.currentTimeMillis());
    }

    static void store(MapsActivity activity, String key, List<DropTakara> boxes) {
        // Written with createJSONFromDropTakara, so the stored form matches what the activity
        // reads.
        activity.getSharedPreferences(Constants.getPrefsName(), 0).edit().putString(key, activity.createJSONFromDropTakara(boxes)).commit();
    }

    // The launcher with these boxes stored and its drop list open
    static MapsActivity startWithBoxes(List<DropTakara> boxes) {
        MapsActivity activity = startMaps(35.0, 139.0);
        store(activity, "dropTakarasv1", boxes);
        activity.loadDropList();
        return activity;
    }

    // A box's row once the server's balances arrived
    static View loadedRow(MapsActivity activity, int position) throws Exception {
        View row = row(activity, position);
        // The progress bar disappears when the row's balance request has ended, whether it
        // succeeded or failed.
        waitFor(() -> row.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return row;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Presses a button of the latest alert; its listener runs on the main looper
    static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsABitcoinAndATokenBoxAndListsThem() {
        MapsActivity activity = startMaps(35.0, 139.0);
        activity.findViewById(R.id.drop_list_button).performClick();
        assertEquals(View.VISIBLE, dropList(activity).getVisibility());
        assertEquals(2, dropList(activity).getAdapter().getCount());

        row(activity, 1).findViewById(R.id.bitcoin_takara).performClick();
        row(activity, 2).findViewById(R.id.token_takara).performClick();
        assertEquals(4, dropList(activity).getAdapter().getCount());
        List<DropTakara> boxes = stored(activity);
        assertEquals("bitcoin", boxes.get(0).takara_type);
        assertEquals("token", boxes.get(1).takara_type);
        // Legacy bitcoin mainnet addresses start with "1".
        assertTrue(boxes.get(0).wallet_address.startsWith("1"));

        row(activity, 0).findViewById(R.id.dropTakaraCloseButton).performClick();
        assertEquals(View.GONE, dropList(activity).getVisibility());
    }

    @Test
    public void boxLimitAndDailyDropLimitShowTheirAlerts() {
        List<DropTakara> boxes = new ArrayList<DropTakara>();
        for (int i = 0; i < 6; i++) {
            boxes.add(box("bitcoin"));
        }
        MapsActivity activity = startWithBoxes(boxes);
        row(activity, 7).findViewById(R.id.bitcoin_takara).performClick();
        assertEquals(activity.getString(R.string.add_takara_limit), alertMessage());
        assertEquals(6, stored(activity).size());

        for (DropTakara t : boxes) {
            t.date_dropped = System.currentTimeMillis() - 60000;
        }
        store(activity, "dropTakaraHistoryv1", boxes);
        store(activity, "dropTakarasv1", new ArrayList<DropTakara>());
        activity.loadDropList();
        row(activity, 1).findViewById(R.id.token_takara).performClick();
        assertEquals(activity.getString(R.string.add_takara_history_limit), alertMessage());
        assertEquals(0, stored(activity).size());
    }

    @Test
    public void rowsShowEachBalanceState() throws Exception {
        List<DropTakara> boxes = List.of(box("bitcoin"), box("bitcoin"), box("bitcoin"), box("token"));
        // /charge sets each address's balances on the test server before the rows ask for them;
        // the first box gets none.
        call("/charge", "wallet_address=" + boxes.get(1).wallet_address + "&btc_balance=0.2");
        call("/charge", "wallet_address=" + boxes.get(2).wallet_address + "&btc_unconfirmed_balance=0.0005");
        call("/charge", "wallet_address=" + boxes.get(3).wallet_address + "&btc_balance=0.001&token_balance=100&token=XCP");
        MapsActivity activity = startWithBoxes(boxes);

        View uncharged = loadedRow(activity, 1);
        // 100 bits is 0.0001 BTC, that is 10,000 satoshi.
        assertEquals("Please charge at least 100 bits (0.0001 BTC)", text(uncharged, R.id.takara_drop_title_1));
        assertEquals(View.GONE, uncharged.findViewById(R.id.takara_drop_button).getVisibility());

        View diamond = loadedRow(activity, 2);
        // 0.2 BTC is 200,000 bits, or 20,000,000 satoshi.
        assertEquals("200000.00 bits", text(diamond, R.id.takara_drop_title_1));
        assertEquals(activity.getString(R.string.takara_ready_drop), text(diamond, R.id.takara_drop_title_3));
        assertEquals(View.VISIBLE, diamond.findViewById(R.id.takara_drop_button).getVisibility());
        assertEquals(R.drawable.diamond_pin, shadowOf(((ImageView) diamond.findViewById(R.id.takara_image)).getDrawable()).getCreatedFromResId());

        View unconfirmed = loadedRow(activity, 3);
        // 0.0005 BTC unconfirmed is 500 bits.
        assertEquals("500.00 bits unconfirmed", text(unconfirmed, R.id.takara_drop_title_1));
        assertEquals(activity.getString(R.string.waiting_conf), text(unconfirmed, R.id.takara_drop_title_3));
        assertEquals(R.drawable.bitcoin_pin, shadowOf(((ImageView) unconfirmed.findViewById(R.id.takara_image)).getDrawable()).getCreatedFromResId());

        View token = loadedRow(activity, 4);
        assertEquals("100.000000 XCP", text(token, R.id.takara_drop_title_1));
        assertEquals(activity.getString(R.string.takara_ready_drop), text(token, R.id.takara_drop_title_3));
        DropTakara tokenBox = (DropTakara) dropList(activity).getAdapter().getItem(4);
        // A token row stores the server's pin image URL for its token, at width 200, in the box.
        assertEquals(Constants.getDomainURL() + "/getPinImage?token=XCP&width=200", tokenBox.takaraImage);
    }

    @Test
    public void aChargedBoxDropsAndStandsOnTheMap() throws Exception {
        DropTakara box = box("bitcoin");
        call("/charge", "wallet_address=" + box.wallet_address + "&btc_balance=0.002");
        MapsActivity activity = startWithBoxes(List.of(box));

        loadedRow(activity, 1).findViewById(R.id.takara_drop_button).performClick();
        assertEquals(View.GONE, dropList(activity).getVisibility());
        press(DialogInterface.BUTTON_POSITIVE);
        ListView takaraList = (ListView) activity.findViewById(R.id.takara_list);
        waitFor(() -> takaraList.getAdapter() != null && takaraList.getAdapter().getCount() == 1);
        assertEquals("0.002 BTC, 0 m away", takaraList.getAdapter().getItem(0));
        assertEquals(0, stored(activity).size());
        assertEquals(2, dropList(activity).getAdapter().getCount());
        DropTakara dropped = activity.createDropTakaraFromJSON(activity.getSharedPreferences(Constants.getPrefsName(), 0).getString("dropTakaraHistoryv1", "[]")).get(0);
        assertEquals(box.wallet_address, dropped.wallet_address);
        assertEquals("1", dropped.link_id);
        assertEquals(35.0, dropped.lat, 0);
    }

    @Test
    public void chargeShowsTheAddressAsAQRCode() throws Exception {
        DropTakara box = box("bitcoin");
        MapsActivity activity = startWithBoxes(List.of(box));

        loadedRow(activity, 1).findViewById(R.id.charge_button).performClick();
        assertEquals(box.wallet_address, alertMessage());
        ImageView qr = (ImageView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void optionsShowCopyAndExploreTheKey() throws Exception {
        DropTakara box = box("bitcoin");
        MapsActivity activity = startWithBoxes(List.of(box));
        View row = loadedRow(activity, 1);

        row.findViewById(R.id.options_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(box.wif, alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.sure_copy), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(box.wif, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row.findViewById(R.id.options_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent explorer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, explorer.getAction());
        assertTrue(explorer.getDataString().endsWith(box.wallet_address));
    }

    @Test
    public void aRefusedBalanceRequestEndsItsRowAndRowsShareOneQueue() throws Exception {
        // Makes the balance endpoint answer 401, which Volley reports as an error.
        server.createContext("/getTakaraBlockchainInfo", exchange -> {
            exchange.sendResponseHeaders(401, 0);
            exchange.getResponseBody().write("refused".getBytes());
            exchange.close();
        });
        MapsActivity activity = startWithBoxes(List.of(box("bitcoin")));

        View row = loadedRow(activity, 1);
        assertEquals(activity.getString(R.string.server_error), text(row, R.id.takara_drop_title_3));
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_button).getVisibility());

        // Builds the row a second time, so a second balance request is made. Volley's default of
        // four network dispatchers per queue means exactly four threads show a single shared
        // queue; a second queue would make eight.
        loadedRow(activity, 1);
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void deleteRemovesTheBox() throws Exception {
        DropTakara kept = box("bitcoin");
        MapsActivity activity = startWithBoxes(List.of(box("token"), kept));

        loadedRow(activity, 1).findViewById(R.id.delete_button).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, stored(activity).size());
        assertEquals(kept.wallet_address, stored(activity).get(0).wallet_address);
        assertEquals(3, dropList(activity).getAdapter().getCount());
    }
}

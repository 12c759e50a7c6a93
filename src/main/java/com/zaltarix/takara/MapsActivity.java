/*
 * Runs the main screen: a featured-token list that chooses what to search, a list of nearby
 * takaras from the server, and a drop list of boxes kept on the device. Every server call goes
 * through the static request helper, which adds Basic auth read through Constants.mapsAct and
 * shows an alert on failure. Searches, claims and drops build a JSON string and hand it to Crypty
 * with a key; public one-string methods carry the work on, posting data (getTakaraMapEnc,
 * claimTakaraMap, encryptClaim2) or reading a reply (continueMapsLoad1, distanceThresholdFunc,
 * askFunc). Boxes are stored in shared preferences as JSON arrays: dropTakarasv1 for boxes not yet
 * dropped, dropTakaraHistoryv1 for dropped ones.
 */
package com.zaltarix.takara;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends Activity {

    /**
     * Becomes "YES" once a featured entry is picked and is sent as is_tag with every search; the
     * first search goes out as "NO" with type "All".
     */
    public String is_tag = "NO";
    public String takara_type = "All";
    public boolean canDropTokens = true;
    public boolean canPressCreateBox = true;
    // Prices in satoshi: a token box's fee, and the balances that make a bitcoin box a gem
    public int boxPrice = 10000;
    public int gem1Price = 10000;
    public int gem2Price = 100000;
    public int gem3Price = 1000000;
    public int gem4Price = 10000000;
    // The server's Basic-auth user:password (placeholder)
    public String credents = "PLACEHOLDER_USER:PLACEHOLDER_PASSWORD";
    // How many boxes may be dropped in 24 hours
    public int dailyDropLimit = 6;
    // The claim radius in metres, from the server
    public double distanceThreshold = 0;

    private ListView takaraList;
    private ListView dropList;
    /**
     * The takara objects behind the map list; a tapped row's position is used as the index into
     * this list to choose what to claim.
     */
    private final ArrayList<JSONObject> takaras = new ArrayList<JSONObject>();
    /**
     * Set by findLocation before each search, claim and drop; distanceTo reads it and needs it
     * non-null.
     */
    private Location location;
    /**
     * The box being dropped: set in showAddTakara, then read by encryptClaim1 and encryptClaim2,
     * so it must be set before either runs.
     */
    private DropTakara droppingTakara;
    /**
     * Kept from encryptClaim1 until encryptClaim2 posts it as data1.
     */
    private String droppingEnc1;
    /**
     * Static, so every activity that calls request shares one queue.
     */
    private static RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Must come before the first request, because each request's getHeaders reads credents
        // through Constants.mapsAct.
        Constants.mapsAct = this;

        String[] tokens = getResources().getStringArray(R.array.featured_token_names);
        // Three fixed entries come before the featured names. With the names A and B the array is
        // [search label, featured label, "All", A, B].
        final String[] values = new String[tokens.length + 3];
        values[0] = getString(R.string.search_tokens);
        values[1] = getString(R.string.featured_tokens);
        values[2] = "All";
        System.arraycopy(tokens, 0, values, 3, tokens.length);
        ListView featuredList = (ListView) findViewById(R.id.featured_list);
        featuredList.setAdapter(new FeaturedListAdaptor(this, values, this));
        featuredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 are the two labels and do nothing. Position 2 searches "All"
                // as a tag, and in the example above position 3 searches A.
                if (position > 1) {
                    is_tag = "YES";
                    takara_type = values[position];
                    loadFromSearch();
                }
            }
        });

        takaraList = (ListView) findViewById(R.id.takara_list);
        takaraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                claimTakara(takaras.get(position));
            }
        });
        dropList = (ListView) findViewById(R.id.drop_list);

        findViewById(R.id.drop_list_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadDropList();
            }
        });
        findViewById(R.id.campaigns_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MapsActivity.this, CampaignsActivity.class));
            }
        });
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MapsActivity.this, SettingsActivity.class));
            }
        });

        new GenerateWallet().startLoad(this);

        // Until this reply has been handled, distanceThreshold stays 0.
        request(this, Request.Method.GET, "/getDistanceThreshold", null, new Response.Listener<String>() {
            public void onResponse(String response) {
                Crypty.distanceThreshold1(response, Constants3.getKey1());
            }
        });
        // The first search uses the defaults "All" and "NO".
        loadFromSearch();
    }

    // The app's one request queue, started at its first request
    static RequestQueue queue(Context context) {
        // Created lazily, with the application context, so that the shared queue keeps no activity
        // alive after it closes.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    // A Volley request to the server, with its Basic-auth header; a failure shows an alert
    static void request(final Activity activity, int method, String path, final Map<String, String> params, Response.Listener<String> listener) {
        StringRequest stringRequest = new StringRequest(method, Constants.getDomainURL() + path, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", "request error " + error);
                showAlert(activity, activity.getString(R.string.server_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // GET callers pass null, and Volley then sends no body; for POST this map is sent
                // form-encoded.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Encodes "user:password" with NO_WRAP so the header holds no line break. It is
                // read when the request is sent, so it takes credents as they are at that moment.
                String auth = "Basic " + Base64.encodeToString(Constants.mapsAct.credents.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        queue(activity).add(stringRequest);
    }

    static void showAlert(Activity activity, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // The last known location, GPS first; none known: an alert and null
    private Location findLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS comes first and the network provider second. If neither has a fix, the alert shows
        // and null is returned.
        Location found = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (found == null) {
            found = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (found == null) {
            showAlert(this, getString(R.string.no_location));
        }
        return found;
    }

    private float distanceTo(JSONObject takara) throws JSONException {
        float[] results = new float[1];
        // The distance in metres is written into results[0]; a takara without lat or lng throws
        // JSONException.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), takara.getDouble("lat"), takara.getDouble("lng"), results);
        return results[0];
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(Constants.getPrefsName(), 0);
    }

    public void loadFromSearch() {
        // The location is refreshed on every search; without one nothing is sent and the map list
        // keeps its old rows.
        location = findLocation();
        if (location == null) {
            return;
        }
        try {
            JSONObject search = new JSONObject();
            search.put("lat", location.getLatitude());
            search.put("lng", location.getLongitude());
            search.put("takara_type", takara_type);
            search.put("is_tag", is_tag);
            // Sends an object holding lat, lng, takara_type and is_tag, for example 35.0, 139.0,
            // "All", "NO".
            Crypty.getTakaraMapEnc(search.toString(), Constants3.getKey1());
        } catch (JSONException e) {
            Log.e("TAG", "search error " + e);
        }
    }

    public void getTakaraMapEnc(String enc) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", enc);
        request(this, Request.Method.POST, "/getTakaraMap", params, new Response.Listener<String>() {
            public void onResponse(String response) {
                Crypty.mapsLoad1(response, Constants3.getKey1());
            }
        });
    }

    public void continueMapsLoad1(String s) {
        // Cleared first, so the list reflects only this reply; a parse error keeps the takaras
        // read before it.
        takaras.clear();
        ArrayList<String> rows = new ArrayList<String>();
        try {
            JSONArray found = new JSONArray(s);
            for (int i = 0; i < found.length(); i++) {
                JSONObject takara = found.getJSONObject(i);
                takaras.add(takara);
                // For example, amount "0.002" and token "BTC" at 0.3 m round to 0, giving "0.002
                // BTC, 0 m away".
                rows.add(getString(R.string.takara_row, takara.getString("amount"), takara.getString("token"), Math.round(distanceTo(takara))));
            }
        } catch (JSONException e) {
            Log.e("TAG", "map load error " + s);
        }
        takaraList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    public void distanceThresholdFunc(String s) {
        try {
            // trim lets whitespace or a newline around the number parse. Bad text leaves the old
            // value, which is 0 at start.
            distanceThreshold = Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            Log.e("TAG", "distance threshold error " + s);
        }
    }

    private void claimTakara(JSONObject takara) {
        // "empty" is the default meaning no address is linked; CampaignsActivity.checkStatus reads
        // the same key.
        String address = prefs().getString("INDIEADDRESS", "empty");
        if (address.equals("empty")) {
            showAlert(this, getString(R.string.link_indiesquare));
            return;
        }
        location = findLocation();
        if (location == null) {
            return;
        }
        try {
            // The comparison is strictly greater. With a threshold of 50, a takara 80 m away is
            // refused and one exactly 50 m away is claimed. While the threshold is still 0, only a
            // takara at 0 m passes.
            if (distanceTo(takara) > distanceThreshold) {
                showAlert(this, getString(R.string.too_far));
                return;
            }
            JSONObject claim = new JSONObject();
            claim.put("link_id", takara.getString("link_id"));
            claim.put("lat", location.getLatitude());
            claim.put("lng", location.getLongitude());
            claim.put("address", address);
            Crypty.claimTakaraMap(claim.toString(), Constants3.getKey2());
        } catch (JSONException e) {
            Log.e("TAG", "claim error " + e);
        }
    }

    public void claimTakaraMap(String enc) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", enc);
        request(this, Request.Method.POST, "/claimTakara", params, new Response.Listener<String>() {
            public void onResponse(String response) {
                Crypty.ask1(response, Constants3.getKey2());
            }
        });
    }

    public void askFunc(String s) {
        try {
            // The message is shown if it parses, and the search reruns whatever the reply held.
            showAlert(this, new JSONObject(s).getString("message"));
        } catch (JSONException e) {
            Log.e("TAG", "claim answer error " + s);
        }
        loadFromSearch();
    }

    public void loadDropList() {
        ArrayList<DropTakara> rows = new ArrayList<DropTakara>();
        // "top" and "bottom" in the type slot mark the header and footer rows. With no stored
        // boxes the list has two rows.
        rows.add(new DropTakara("", "", "", "", "top", "", 0L));
        rows.addAll(createDropTakaraFromJSON(prefs().getString("dropTakarasv1", "[]")));
        rows.add(new DropTakara("", "", "", "", "bottom", "", 0L));
        dropList.setAdapter(new DropListAdaptor(this, rows.toArray(new DropTakara[0]), this));
        dropList.setVisibility(View.VISIBLE);
    }

    public void hideList() {
        dropList.setVisibility(View.GONE);
    }

    public void showDropHelp() {
        showAlert(this, getString(R.string.drop_help));
    }

    /**
     * Required fields use getString, getLong and getDouble; optional ones use has or optString
     * with a null fallback. A JSONException stops reading, so one bad entry hides itself and every
     * entry after it.
     */
    public List<DropTakara> createDropTakaraFromJSON(String s) {
        List<DropTakara> list = new ArrayList<DropTakara>();
        try {
            JSONArray array = new JSONArray(s);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                DropTakara t = new DropTakara(o.getString("wallet_address"), o.getString("private_key"), o.getString("public_key"),
                        o.getString("wif"), o.getString("takara_type"), o.getString("status"), o.getLong("date_added"));
                t.amount = o.getDouble("amount");
                // Stays null for boxes not yet dropped; canAddTakaraHistory skips those.
                t.date_dropped = o.has("date_dropped") ? o.getLong("date_dropped") : null;
                t.link_id = o.optString("link_id", null);
                t.lat = o.getDouble("lat");
                t.lng = o.getDouble("lng");
                t.address = o.optString("address", null);
                t.tokenName = o.optString("tokenName", null);
                t.takaraImage = o.optString("takaraImage", null);
                list.add(t);
            }
        } catch (JSONException e) {
            Log.e("TAG", "drop takara read error " + e);
        }
        return list;
    }

    public String createJSONFromDropTakara(List<DropTakara> list) {
        JSONArray array = new JSONArray();
        try {
            for (DropTakara t : list) {
                // In org.json, put with a null Object removes the key, so null date_dropped,
                // link_id, address, tokenName or takaraImage are left out and come back as null
                // when read again.
                array.put(new JSONObject().put("wallet_address", t.wallet_address).put("private_key", t.private_key)
                        .put("public_key", t.public_key).put("wif", t.wif).put("takara_type", t.takara_type)
                        .put("status", t.status).put("date_added", t.date_added).put("amount", t.amount)
                        .put("date_dropped", t.date_dropped).put("link_id", t.link_id).put("lat", t.lat).put("lng", t.lng)
                        .put("address", t.address).put("tokenName", t.tokenName).put("takaraImage", t.takaraImage));
            }
        } catch (JSONException e) {
            Log.e("TAG", "drop takara write error " + e);
        }
        // After an error, the array holds the boxes written before it.
        return array.toString();
    }

    // False once dailyDropLimit boxes were dropped in the last 24 hours
    public boolean canAddTakaraHistory() {
        int dropped = 0;
        for (DropTakara t : createDropTakaraFromJSON(prefs().getString("dropTakaraHistoryv1", "[]"))) {
            // 24*60*60*1000L is 86,400,000 ms. A drop 60,000 ms ago counts; one exactly 24 hours
            // old does not.
            if (t.date_dropped != null && System.currentTimeMillis() - t.date_dropped < 24 * 60 * 60 * 1000L) {
                dropped++;
            }
        }
        // With the limit at 6, six drops in the window return false.
        return dropped < dailyDropLimit;
    }

    public void showDropQR(DropTakara takara) {
        ImageView qrImage = new ImageView(this);
        try {
            // Asks for a 400×400 matrix and copies it row by row into pixels at y*width+x, black
            // for set modules and white otherwise.
            BitMatrix matrix = new QRCodeWriter().encode(takara.wallet_address, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            qrImage.setImageBitmap(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            // On an error the dialog still shows the address, with an empty image.
            Log.e("TAG", "qr error " + e);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.charge_box));
        alertDialog.setMessage(takara.wallet_address);
        alertDialog.setView(qrImage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showAddTakara(final DropTakara takara, final String image) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(getString(R.string.drop_confirm));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.drop), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Read when the button is pressed, so the box takes the device's position. Without
                // a fix, findLocation's alert shows, nothing is dropped and the dialog still
                // closes.
                location = findLocation();
                if (location != null) {
                    takara.lat = location.getLatitude();
                    takara.lng = location.getLongitude();
                    takara.takaraImage = image;
                    // Set before Crypty is called, because encryptClaim1 and encryptClaim2 read it
                    // later.
                    droppingTakara = takara;
                    Crypty.claimTakara1(takara.wif, Constants3.getKey1());
                }
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void encryptClaim1(String enc1) {
        droppingEnc1 = enc1;
        try {
            JSONObject takara = new JSONObject();
            takara.put("wallet_address", droppingTakara.wallet_address);
            takara.put("takara_type", droppingTakara.takara_type);
            takara.put("amount", droppingTakara.amount);
            // A token box is sent with its tokenName; any other type is sent as "BTC".
            takara.put("token", droppingTakara.takara_type.equals("token") ? droppingTakara.tokenName : "BTC");
            takara.put("image", droppingTakara.takaraImage);
            Crypty.claimTakara2(takara.toString(), Constants3.getKey2());
        } catch (JSONException e) {
            Log.e("TAG", "drop error " + e);
        }
    }

    public void encryptClaim2(String enc2) {
        // Captured so that the reply updates the box this call posted, even if droppingTakara is
        // replaced before the reply arrives.
        final DropTakara dropped = droppingTakara;
        Map<String, String> params = new HashMap<String, String>();
        // Whatever droppingEnc1 holds is posted, so encryptClaim1 must have run for the same box
        // first.
        params.put("data1", droppingEnc1);
        params.put("data2", enc2);
        params.put("lat", String.valueOf(dropped.lat));
        params.put("lng", String.valueOf(dropped.lng));
        request(this, Request.Method.POST, "/dropTakara", params, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    dropped.link_id = new JSONObject(response).getString("link_id");
                    // Set when the server answers; this is the time canAddTakaraHistory counts
                    // against the daily limit.
                    dropped.date_dropped = System.currentTimeMillis();
                    // The box leaves the pending list before loadDropList, so the refreshed list
                    // no longer shows it; it is then added to the history.
                    deleteTakaraFromDropList(dropped);
                    List<DropTakara> history = createDropTakaraFromJSON(prefs().getString("dropTakaraHistoryv1", "[]"));
                    history.add(dropped);
                    // commit writes synchronously, so the reloads below read the new history.
                    prefs().edit().putString("dropTakaraHistoryv1", createJSONFromDropTakara(history)).commit();
                    loadDropList();
                    loadFromSearch();
                } catch (JSONException e) {
                    Log.e("TAG", "drop answer error " + response);
                }
            }
        });
    }

    public void deleteTakaraFromDropList(DropTakara takara) {
        List<DropTakara> list = createDropTakaraFromJSON(prefs().getString("dropTakarasv1", "[]"));
        for (Iterator<DropTakara> it = list.iterator(); it.hasNext(); ) {
            // Matches by wallet address and removes every match. Removing through the iterator
            // avoids ConcurrentModificationException.
            if (it.next().wallet_address.equals(takara.wallet_address)) {
                it.remove();
            }
        }
        prefs().edit().putString("dropTakarasv1", createJSONFromDropTakara(list)).commit();
    }
}

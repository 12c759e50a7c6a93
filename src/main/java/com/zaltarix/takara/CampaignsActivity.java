/*
 * Shows the server's campaigns in a list built in code and, through checkStatus, fetches the claim
 * status of the linked address. Both calls go through MapsActivity.request. That helper reads its
 * credentials through Constants.mapsAct, so a MapsActivity must already have been created.
 */
package com.zaltarix.takara;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignsActivity extends Activity {

    private ListView campaignList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaignList = new ListView(this);
        setContentView(campaignList);

        MapsActivity.request(this, Request.Method.GET, "/getCampaigns", null, new Response.Listener<String>() {
            public void onResponse(String response) {
                // Filled one object at a time, so a parse error keeps the campaigns read before
                // it.
                ArrayList<JSONObject> campaigns = new ArrayList<JSONObject>();
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        campaigns.add(array.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    Log.e("TAG", "campaigns error " + response);
                    MapsActivity.showAlert(CampaignsActivity.this, getString(R.string.server_error));
                }
                // Set even after an error, so a bad reply leaves the list empty or partly filled
                // rather than unset.
                campaignList.setAdapter(new CampaignsAdaptor(CampaignsActivity.this, campaigns, CampaignsActivity.this));
            }
        });
    }

    public void checkStatus() {
        // "empty" is the default for an unlinked address; it is sent as is, as the query value,
        // and the server's message is shown either way.
        String address = getSharedPreferences(Constants.getPrefsName(), 0).getString("INDIEADDRESS", "empty");
        MapsActivity.request(this, Request.Method.GET, "/checkStatus?address=" + address, null, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    MapsActivity.showAlert(CampaignsActivity.this, new JSONObject(response).getString("message"));
                } catch (JSONException e) {
                    Log.e("TAG", "status error " + response);
                }
            }
        });
    }
}

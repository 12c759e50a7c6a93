/*
 * Turns a list of campaign JSON objects into list rows for CampaignsActivity. Each row starts an
 * async Ion image load and wires two buttons. The link button reads two addresses from the app's
 * shared preferences and opens WebviewActivity with the campaign's URLs only when they match. The
 * claim button hands control back to the activity.
 */
package com.zaltarix.takara;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.params.MainNetParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignsAdaptor extends ArrayAdapter<JSONObject> {
    private final Context context;
    /**
     * The same list is passed to ArrayAdapter, so the adapter's count and the rows built here come
     * from one list.
     */
    private final ArrayList<JSONObject> values;
    /**
     * Set by the constructor and used for image loading, preferences, dialogs and starting
     * activities, so it must be non-null before any row is drawn.
     */
    public CampaignsActivity campsAct;
    public SettingsActivity settingsAct;
    static final NetworkParameters mainParams =
            MainNetParams.get();

    public CampaignsAdaptor(Context context, ArrayList<JSONObject> values, CampaignsActivity campAct) {
        // Resource id -1 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default text view.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        campsAct = campAct;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final JSONObject currentCamp = values.get(position);
        View rowView;


        rowView = inflater.inflate(R.layout.campaign_list_item, parent, false);

        final ImageView campaignImage = (ImageView) rowView.findViewById(R.id.campaign_image);

        // A campaign without an "image" key throws JSONException, which is swallowed, so the row
        // is shown with no image.
        try {
            String img = currentCamp.getString("image");
            // The bitmap arrives later on Ion's callback, after this row is returned. Any
            // exception while setting it is ignored.
            Ion.with(campsAct).load(img).withBitmap().asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    try {
                        campaignImage.setImageBitmap(result);
                    }
                    catch (Exception ignored)
                    {

                    }
                }
            });
        }
        catch(JSONException ex)
        {

        }

        Button linkButton = (Button) rowView.findViewById(R.id.link_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences settings = campsAct.getSharedPreferences(
                        Constants.getPrefsName(), 0);
                String indieAddress = settings.getString("INDIEADDRESS", "empty");

                String tokenAddress = settings.getString("tokenAddress", "empty");


                // The dialog is shown unless a token address is stored and equals INDIEADDRESS.
                // For example, with nothing stored, tokenAddress is "empty", so the dialog shows.
                // "1A" against "1B" also shows it. Only "1A" against "1A" goes on to the web view.
                if (tokenAddress.equals("empty")||!tokenAddress.equals(indieAddress)) {


                    AlertDialog alertDialog = new AlertDialog.Builder(
                            campsAct).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("");

                    // Setting Dialog Message
                    alertDialog.setMessage(campsAct.getString(R.string.link_indiesquare));

                    // Setting OK Button
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
                else {


                    // All five keys must exist in the campaign; if any is missing, getString
                    // throws, the error is logged and no activity is started.
                    Intent intent = new Intent(campsAct, WebviewActivity.class);
                    try {
                        intent.putExtra("webURL", currentCamp.getString("url_web"));
                        intent.putExtra("regURL2", currentCamp.getString("url_reg_2"));
                        intent.putExtra("regURL", currentCamp.getString("url_reg"));
                        intent.putExtra("regMSG", currentCamp.getString("url_msg"));
                        intent.putExtra("regSIG", currentCamp.getString("url_sig"));
                    } catch (JSONException ex) {
                        Log.e("TAG", "campaign link error " + ex);
                        return;
                    }
                    campsAct.startActivity(intent);
                }
            }
        });

        Button claimButton = (Button) rowView.findViewById(R.id.claim_button);
        claimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The row's campaign is not passed on; claiming relies wholly on the activity's
                // own checkStatus.
                campsAct.checkStatus();

            }
        });


        return rowView;
    }


}

/*
 * Lets the user enter an address, checks that it parses as a Base58 address for
 * CampaignsAdaptor.mainParams, and on success saves it to the preferences named by
 * Constants.getPrefsName, showing an alert either way.
 */
package com.zaltarix.takara;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final EditText addressField = (EditText) findViewById(R.id.indie_address);
        findViewById(R.id.link_address_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed so leading or trailing spaces don't make the parse fail.
                String address = addressField.getText().toString().trim();
                try {
                    // Used only as a check: the parsed result is discarded, and a malformed string
                    // throws AddressFormatException, which skips the save.
                    Address.fromBase58(CampaignsAdaptor.mainParams, address);
                    // The same address goes under both keys, and commit writes it synchronously
                    // before the confirmation alert.
                    getSharedPreferences(Constants.getPrefsName(), 0).edit()
                            .putString("INDIEADDRESS", address).putString("tokenAddress", address).commit();
                    MapsActivity.showAlert(SettingsActivity.this, getString(R.string.address_linked));
                } catch (AddressFormatException e) {
                    MapsActivity.showAlert(SettingsActivity.this, getString(R.string.invalid_address));
                }
            }
        });
    }
}

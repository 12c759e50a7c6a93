/*
 * Shows the page whose URL arrives in the intent extra webURL in a WebView that fills the screen,
 * with JavaScript on and a certificate-pinning client built from the trusted_keys string array.
 */
package com.zaltarix.takara;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalvetro.dexguard.runtime.net.SimpleSSLPinningWebViewClient;
import com.jalvetro.dexguard.runtime.net.WrongSSLCertificateListener;

public class WebviewActivity extends Activity implements WrongSSLCertificateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);

        SimpleSSLPinningWebViewClient client = new SimpleSSLPinningWebViewClient(getResources().getStringArray(R.array.trusted_keys));
        // Registering this activity sends certificate mismatches to onWrongCertificate, which
        // alerts the user.
        client.addWrongCertificateListener(this);
        web.setWebViewClient(client);
        web.loadUrl(getIntent().getStringExtra("webURL"));
    }

    public void onWrongCertificate() {
        MapsActivity.showAlert(this, getString(R.string.wrong_certificate));
    }
}

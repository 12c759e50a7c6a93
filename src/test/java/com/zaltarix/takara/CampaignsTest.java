/*
 * Robolectric tests of the campaigns screen and the campaign page's key pinning. The first follows
 * a campaign row from an unlinked address through linking in SettingsActivity to opening the page
 * and claiming. The second gives WebViews fixed certificates and passes them to the pinning
 * client, then passes a chain to PublicKeyTrustManager. Both use startMaps, waitFor and
 * alertMessage from ServerTestBase.
 */
package com.zaltarix.takara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvetro.dexguard.runtime.net.PublicKeyTrustManager;
import com.jalvetro.dexguard.runtime.net.SimpleSSLPinningWebViewClient;
import com.jalvetro.dexguard.runtime.net.WrongSSLCertificateListener;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CampaignsTest extends ServerTestBase {

    static final String ADDRESS = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";
    // Two self-signed certificates; the public key of the first, as the trusted keys are written
    static final String TRUSTED_CERT = "MIIBiDCCAS2gAwIBAgIUKZWYsZrsDjy0EfCmEOEsRMrVvOYwCgYIKoZIzj0EAwIwGDEWMBQGA1UEAwwNY2FtcGFpZ24udGVzdDAgFw0yNjEyMTExMDI4MzRaGA8yMTI2MTExNzEwMjgzNFowGDEWMBQGA1UEAwwNY2FtcGFpZ24udGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABD7EI86lMyI/3Aym3TFtpRnpX07nOkgWGOTV/LqJhj1cQ1ptFgH5lOPgco14eNNI0iTKORb02LO8yq/XI+Ve2lujUzBRMB0GA1UdDgQWBBTu7rjezaR9Hu92wYWOOA2AN5RcUjAfBgNVHSMEGDAWgBTu7rjezaR9Hu92wYWOOA2AN5RcUjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDeQl7PGzAYb5xzFufHpVgIGiU7yH71zH8pZ9WcisNGQAIhAN7puBl+ZBhLXK1dBM+FoT+tHGEFndgB1nETp0m6iNIY";
    static final String UNTRUSTED_CERT = "MIIBhzCCAS2gAwIBAgIUT1izTNoenS9GfYsVn0SN3QkTsH0wCgYIKoZIzj0EAwIwGDEWMBQGA1UEAwwNY2FtcGFpZ24udGVzdDAgFw0yNjEyMTExMDI4MzRaGA8yMTI2MTExNzEwMjgzNFowGDEWMBQGA1UEAwwNY2FtcGFpZ24udGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABKppkAi/CeSzs+5uKnDmNeW6JWrA8NZ0skm24p7WgreFAHMj475wJf3PD8USSzfbxe5M3ZeDf0GlnGeyZm5tdpejUzBRMB0GA1UdDgQWBBQvNwcWIYX4OMLuqchQn6X8YpJwuDAfBgNVHSMEGDAWgBQvNwcWIYX4OMLuqchQn6X8YpJwuDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQDMEmbcEsFlYAW58Jb0Zjpp+PHTpE6uUkLiyRI7r90WXQIgUDFaN5VVV8uomJsuYZR34C0ZY0BtQ1jjdCKgbbg10Nw=";
    static final String TRUSTED_KEY = "3059301306072a8648ce3d020106082a8648ce3d030107034200043ec423cea533223fdc0ca6dd316da519e95f4ee73a481618e4d5fcba89863d5c435a6d1601f994e3e0728d7878d348d224ca3916f4d8b3bccaafd723e55eda5b";

    @Test
    public void campaignsListLinkOnceAnAddressIsLinkedAndClaimShowsTheStatus() throws Exception {
        MapsActivity maps = startMaps(35.0, 139.0);
        maps.findViewById(R.id.campaigns_button).performClick();
        // Builds the campaigns screen from the intent the campaigns button started.
        CampaignsActivity campaigns = Robolectric.buildActivity(CampaignsActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
        // onCreate set a bare ListView as the content view, so it is the content frame's first
        // child.
        ListView list = (ListView) ((ViewGroup) campaigns.findViewById(android.R.id.content)).getChildAt(0);
        // The list fills only when the asynchronous reply arrives, so the test waits for exactly
        // one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.link_button).performClick();
        assertEquals(campaigns.getString(R.string.link_indiesquare), alertMessage());

        maps.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
        EditText field = (EditText) settings.findViewById(R.id.indie_address);
        // Changing the address characters must make SettingsActivity answer invalid_address.
        field.setText(ADDRESS.replace('T', 'X'));
        settings.findViewById(R.id.link_address_button).performClick();
        assertEquals(settings.getString(R.string.invalid_address), alertMessage());
        field.setText(ADDRESS);
        settings.findViewById(R.id.link_address_button).performClick();
        assertEquals(settings.getString(R.string.address_linked), alertMessage());

        row.findViewById(R.id.link_button).performClick();
        Intent page = shadowOf(campaigns).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The page extras must carry the server's /campaign URL and the "Takara campaign" message.
        assertEquals(Constants.getDomainURL() + "/campaign", page.getStringExtra("webURL"));
        assertEquals("Takara campaign", page.getStringExtra("regMSG"));

        row.findViewById(R.id.claim_button).performClick();
        // The status message names the linked address, so it shows that checkStatus sent the
        // stored address.
        waitFor(() -> (ADDRESS + " has claimed no takara yet.").equals(alertMessage()));
    }

    /**
     * Parses a Base64 DER certificate into an X509Certificate.
     */
    static X509Certificate x509(String certificate) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
    }

    /**
     * A WebView that reports the given certificate, so the client's onPageFinished check sees it
     * without a real connection.
     */
    static WebView pageWithCertificate(WebviewActivity activity, String certificate) throws Exception {
        final X509Certificate x509 = x509(certificate);
        return new WebView(activity) {
            @Override
            public SslCertificate getCertificate() {
                return new SslCertificate(x509);
            }
        };
    }

    @Test
    public void campaignPageIsPinnedToTheTrustedKeys() throws Exception {
        Intent intent = new Intent().putExtra("webURL", "https://campaign.test/");
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://campaign.test/", shadowOf(web).getLastLoadedUrl());

        WebView untrusted = pageWithCertificate(activity, UNTRUSTED_CERT);
        shadowOf(web).getWebViewClient().onPageFinished(untrusted, "https://campaign.test/");
        assertEquals(activity.getString(R.string.wrong_certificate), alertMessage());
        assertEquals("about:blank", shadowOf(untrusted).getLastLoadedUrl());

        SimpleSSLPinningWebViewClient client = new SimpleSSLPinningWebViewClient(new String[]{TRUSTED_KEY});
        client.addWrongCertificateListener(new WrongSSLCertificateListener() {
            public void onWrongCertificate() {
                throw new AssertionError("trusted certificate refused");
            }
        });
        WebView trusted = pageWithCertificate(activity, TRUSTED_CERT);
        client.onPageFinished(trusted, "https://campaign.test/");
        assertNull(shadowOf(trusted).getLastLoadedUrl());

        // A chain that only carries the pinned certificate behind one it did not sign is refused
        X509Certificate[] chain = {x509(UNTRUSTED_CERT), x509(TRUSTED_CERT)};
        // checkServerTrusted finds no pinned key in the first certificate. At the second
        // certificate it verifies the first against the second's key; that fails and throws before
        // the pinned key is compared.
        assertThrows(CertificateException.class, () -> new PublicKeyTrustManager(new String[]{TRUSTED_KEY}).checkServerTrusted(chain, "EC"));
    }
}

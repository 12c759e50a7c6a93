/*
 * Loads a bundled HTML page into a hidden WebView added to the given activity. Once the page
 * finishes loading, it calls the page's createNewPrivateKey function twice. Both results are only
 * logged and nothing is returned or stored. Each call to startLoad adds another WebView.
 */
package com.zaltarix.takara;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.StringReader;

public class GenerateWallet {

    public void startLoad(Activity mainAct)
    {
        String webURL = "file:///android_asset/functions.html";
        WebView web = new WebView(mainAct.getApplicationContext());
        // JavaScript must be enabled, or evaluateJavascript cannot run the page's functions.
        web.getSettings().setJavaScriptEnabled(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        // GONE keeps the view from being drawn or taking layout space, while it still loads and
        // runs scripts.
        web.setVisibility(View.GONE);

        mainAct.addContentView(web, params);
        // The client is set before loadUrl so that its callbacks see this load.
        web.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                Log.e("TAG", "startstart" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.e("TAG", "load load web");

                // The value comes back JSON-encoded. A lenient JsonReader checks whether it is a
                // non-null string, and only then logs.
                view.evaluateJavascript("createNewPrivateKey()", new ValueCallback<String>() {
                    @TargetApi(11)
                    @Override
                    public void onReceiveValue(String s) {
                        final JsonReader reader = new JsonReader(new StringReader(s));
                        reader.setLenient(true);
                        try {
                            if (reader.peek() != JsonToken.NULL) {
                                if (reader.peek() == JsonToken.STRING) {
                                    String msg = reader.nextString();
                                    if (msg != null) {
                                        Log.d("LogName", "new private key made");
                                    }
                                }
                            }
                        } catch (IOException e) {
                            Log.e("TAG", "MainActivity: IOException", e);
                        } finally {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                // NOOP
                            }
                        }
                    }
                });
                // Runs the function a second time. Its value is logged without being parsed.
                view.evaluateJavascript("createNewPrivateKey()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d("LogName", "new private key made");
                    }
                });



            }


            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Load errors are only logged; nothing is retried or reported to the activity.
                Log.e("TAG", "error error");
            }
        });
        // Only starts the load; the script calls happen later in onPageFinished.
        web.loadUrl(webURL);

    }

}

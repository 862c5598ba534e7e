/*
 * Runs a Stripe checkout inside a WebView for the purchaseId passed in the intent. onCreate sets
 * up the WebView and its client, then loadStripeCheckoutURL asks the API for a checkout session
 * and loads the returned "url". MyWebViewClient hides the progress HUD when a page finishes. It
 * also intercepts navigation under WEB_BASE_URL and shows a success or failure dialog whose button
 * finishes the activity.
 */
package au.com.pelnovex.pelnovex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {
    /**
     * The success and failure URLs sent to the API and the redirect check both use this prefix, so
     * they must change together.
     */
    private static final String WEB_BASE_URL = "https://web.salon-app.example";
    private static final String API_BASE_URL = "https://api.salon-app.example/api";

    WebView paymentWebView;
    /**
     * Stays 0 when the extra is missing, which gives the path "/stripe/0/session".
     */
    int purchaseId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        paymentWebView = (WebView) findViewById(R.id.paymentWebView);
        WebSettings webSettings = paymentWebView.getSettings();
        // Enabled so the scripted checkout page can run.
        webSettings.setJavaScriptEnabled(true);
        // The client is set before any loadUrl so that redirects are intercepted.
        paymentWebView.setWebViewClient(new MyWebViewClient());

        Intent intent = getIntent();
        purchaseId = intent.getIntExtra("purchaseId", 0);

        loadStripeCheckoutURL();
    }

    private void loadStripeCheckoutURL() {
        // The HUD shown here stays up until onPageFinished or onError hides it.
        ProgressHud.show(PaymentActivity.this);
        RestClient restclient = new RestClient(PaymentActivity.this, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // optString yields "" when the response has no "url" key.
                String url = result.optString("url");
                paymentWebView.loadUrl(url);
            }

            @Override
            public void onError(VolleyError error, String errorTitle, String errorMessage) {
                ProgressHud.hide();
                Common.showAlertDialog(PaymentActivity.this, errorTitle, errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });

        // For example, purchaseId 42 builds API_BASE_URL + "/stripe/42/session".
        String apiPath = "/stripe/" + purchaseId + "/session";
        String url = API_BASE_URL + apiPath;
        Map<String, Object> formData = new HashMap<>();
        formData.put("success_url", WEB_BASE_URL + "/success");
        formData.put("failure_url", WEB_BASE_URL + "/failure");
        // The request runs asynchronously, and one of the callbacks above fires later.
        restclient.fireAPI("post", url, formData);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ProgressHud.hide();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The trailing slash means only paths under the base match, such as WEB_BASE_URL +
            // "/success".
            String baseUrl = WEB_BASE_URL + "/";
            if (url.startsWith(baseUrl)) {
                handleRedirect(url);
                // Returning true stops the WebView from loading the redirect page, while false
                // lets every other URL load normally.
                return true;
            }
            return false;
        }

        private void handleRedirect(String url) {
            try {
                // The base and its slash are stripped, so ".../success" becomes "success". Only
                // that exact text, ignoring case, counts as success; "failure" or "success?x=1"
                // takes the failure branch.
                String urlParam = URLDecoder.decode(url.substring(WEB_BASE_URL.length() + 1), "UTF-8");

                if (urlParam.compareToIgnoreCase("success") == 0) {
                    Common.showAlertDialog(PaymentActivity.this, "Success", "Payment is successful. It may take a while to reflect your payment.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                else {
                    Common.showAlertDialog(PaymentActivity.this, "Failed", "Payment is not successful. Please try again later.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this exception is not expected.
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Shows a payment page in a full-screen WebView and turns the page's final result URL into one
 * app-local broadcast. The launching intent gives the page URL, the broadcast action and a token.
 * onCreate builds the outgoing intent once from the action and token. The URL handler or the back
 * button then completes that intent with a BrowsStatus and sends it. BrowsStatus also carries the
 * other half of the protocol: its process methods are called on the receiving side to turn the
 * status into calls on the payment or add-card callback.
 */
package ua.renlalix.payoneclicklib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

@SuppressWarnings("unused")
public final class BrowserActivity extends Activity {

    /**
     * Created before any other setup in onCreate, because the WebViewClient callbacks read its
     * title.
     */
    private WebView mWebView;
    private String mBroadCastAction;
    private BrowsStatus mBrowsStatus;
    /**
     * Built once in onCreate and shared by the result-URL handler and onBackPressed. Extras put on
     * it stay for every later broadcast from this activity.
     */
    private Intent mIntent;

    /**
     * Constant names must match the status text in the result URL exactly, because the handler
     * looks them up with valueOf. Unknown text throws IllegalArgumentException. processResponse
     * runs here, before broadcasting, to add extras to the outgoing intent. process runs in the
     * receiver with whichever callback the action selects. error and send do nothing in process,
     * so the receiver reports them through the API error listener instead.
     */
    protected enum BrowsStatus {

        success() {
            @Override
            protected void processResponse(Uri uri, Intent intent) {
            }

            @Override
            protected void process(Pay.PaymentCallBack paymentCallBack) {
                paymentCallBack.onPaymentSuccess();
            }

            @Override
            protected void process(Pay.AddCardCallBack addCardCallBack) {
                addCardCallBack.onAddCardSuccess();
            }
        },

        error() {
            @Override
            protected void processResponse(Uri uri, Intent intent) {
                // Takes the text after "&description=" and up to "&trans" from the host part. For
                // example, host "status=error&description=Declined&trans=7" gives "Declined".
                String inSubStr = "&description=";
                String description;
                try {
                    description = uri.getHost().substring(uri.getHost().indexOf(inSubStr) + inSubStr.length(), uri.getHost().indexOf("&trans"));
                } catch (Exception e) {
                    // Reached when the first substring throws, for example when "&trans" is absent
                    // so indexOf returns -1 and the end falls before the start. The description
                    // then ends at "&error" instead.
                    description = uri.getHost().substring(uri.getHost().indexOf(inSubStr) + inSubStr.length(), uri.getHost().indexOf("&error"));
                }
                intent.putExtra("error", description);
            }

            @Override
            protected void process(Pay.PaymentCallBack paymentCallBack) {
            }

            @Override
            protected void process(Pay.AddCardCallBack addCardCallBack) {
            }
        },

        send() {
            @Override
            protected void processResponse(Uri uri, Intent intent) {
                // Reads the value between "dt_reason_code=" and "&dt_response_code".
                String inSubStr = "dt_reason_code=";
                String description = null;
                try {
                    description = uri.getHost().substring(uri.getHost().indexOf(inSubStr) + inSubStr.length(), uri.getHost().indexOf("&dt_response_code"));
                } catch (Exception ignore) {
                }
                // If parsing failed, description is still null and null is stored under "error",
                // so the receiver sees a null fail code.
                intent.putExtra("error", description);
            }

            @Override
            protected void process(Pay.PaymentCallBack paymentCallBack) {
            }

            @Override
            protected void process(Pay.AddCardCallBack addCardCallBack) {
            }
        },

        failed() {
            @Override
            protected void processResponse(Uri uri, Intent intent) {
            }

            @Override
            protected void process(Pay.PaymentCallBack paymentCallBack) {
                paymentCallBack.onPaymentFailed();
            }

            @Override
            protected void process(Pay.AddCardCallBack addCardCallBack) {
                addCardCallBack.onAddCardFailed();
            }
        },

        onBackPressed() {
            @Override
            protected void processResponse(Uri uri, Intent intent) {
            }

            @Override
            protected void process(Pay.PaymentCallBack paymentCallBack) {
                paymentCallBack.onBackPressed();
            }

            @Override
            protected void process(Pay.AddCardCallBack addCardCallBack) {
                addCardCallBack.onBackPressed();
            }
        };

        /**
         * Fills the "error" extra for error and send and does nothing for the other statuses.
         */
        protected abstract void processResponse(Uri uri, Intent intent);

        protected abstract void process(Pay.PaymentCallBack paymentCallBack);

        protected abstract void process(Pay.AddCardCallBack addCardCallBack);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        setContentView(mWebView);
        // The caller chooses the action so that its receiver, registered for that same action,
        // picks up the result.
        mBroadCastAction = getIntent().getStringExtra("broad_cast_action");
        mIntent = new Intent(mBroadCastAction);
        // Limiting the broadcast to this app's package keeps other apps from receiving it. The
        // token below lets the receiving Pay ignore broadcasts it did not start.
        mIntent.setPackage(getPackageName());
        mIntent.putExtra("broad_cast_token", getIntent().getStringExtra("broad_cast_token"));
        mWebView.loadUrl(getIntent().getStringExtra("url"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);
                // the payment page reports its result through a paypb: URL carrying "status=..."
                if (URLEncoder.encode(uri.getScheme()).equals("paypb")) {
                    // The status is the text between "status=" and the first "&" in the host. For
                    // example, host "status=success&trans=1" gives "success". A host with no "&"
                    // makes indexOf return -1, and substring throws.
                    String response = uri.getHost().substring(uri.getHost().indexOf("status=") + "status=".length(), uri.getHost().indexOf("&"));
                    // processResponse must run before sendBroadcast so that any "error" extra is
                    // already on the intent. The enum constant travels as a Serializable extra
                    // under "enum".
                    BrowsStatus.valueOf(response).processResponse(uri, mIntent);
                    sendBroadcast(mIntent.putExtra("enum", BrowsStatus.valueOf(response)));
                    finish();
                    // Returning true keeps the WebView from trying to load the paypb URL itself;
                    // the activity is already finishing.
                    return true;
                }
                // Any other scheme is left for the WebView to load normally.
                return false;

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the title-bar progress indicator while a page loads; it is hidden again
                // when the page finishes.
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressBarIndeterminateVisibility(false);
                // The activity title follows the loaded page's title.
                setTitle(mWebView.getTitle());
            }

        });


    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: the page is not navigated back, and the caller is
        // told about the back press through the same broadcast, then the activity closes.
        sendBroadcast(mIntent.putExtra("enum", BrowsStatus.onBackPressed));
        finish();
    }
}

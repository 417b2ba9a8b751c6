/*
 * Shared fixture. Before each test it starts a fresh server on a free loopback port, points
 * NanoMessage at it, and seeds the device's id, its mock-location setting and a GPS fix; after
 * each test it stops the server. Helpers build Pay objects, wait for conditions, open the page
 * activity that Pay started and take a card through code confirmation. Waiting alternates stepping
 * the main looper with a short real sleep, so both posted callbacks and background work can
 * progress.
 */
package ua.renlalix.payoneclicklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import oneclick.OneClickServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.framework.api.Api.ApiEventListener;
import ua.renlalix.framework.api.Message;
import ua.renlalix.payoneclicklib.api.NanoMessage;
import ua.renlalix.payoneclicklib.model.Card;
import ua.renlalix.payoneclicklib.model.Transaction;

/**
 * A device with an id, a location fix and a network, and the stand-in server. Rec records what
 * reaches the app's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {

    /**
     * Stored as ANDROID_ID in setUpDevice; tests also look up the codes sent to the device by it.
     */
    protected static final String DEVICE = "device-1";

    protected OneClickServer server;
    protected Application app;
    protected Api lastApi;
    /**
     * A synchronized list, because callbacks may add to it from other threads while the test
     * thread polls it through await.
     */
    protected final List<Object> events = Collections.synchronizedList(new LinkedList<Object>());

    protected final ApiEventListener<Api> eventListener = new ApiEventListener<Api>() {
        public void onApiStartRequest() {
            events.add("start");
        }

        public void onApiFinishRequest() {
            events.add("finish");
        }

        // Keeps the Api that reported the error, so tests can ask it for its problem flags and its
        // last fail code.
        public void onApiError(Api api, Message.ErrorCode code) {
            lastApi = api;
            events.add(code);
        }
    };

    @Before
    public void setUpDevice() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports.
        server = OneClickServer.start(0);
        // Every NanoMessage reads this property for its base address.
        System.setProperty(NanoMessage.URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // 0 keeps mock locations off; ApiTest changes it to exercise the emulation check.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50.45);
        location.setLongitude(30.52);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that the property does not outlive the stopped server.
        System.clearProperty(NanoMessage.URL_PROPERTY);
    }

    protected Pay newPay() {
        return new Pay(app, eventListener, "merchant-1");
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 10,000 ms of real time, failing with the message timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper's clock by 10 ms and runs what is due, then sleeps 5
            // ms of real time so worker threads move on; the 10 s deadline therefore allows at
            // most about 2000 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    protected static void await(final Rec rec, final String call) throws Exception {
        await(() -> rec.calls.contains(call));
    }

    /** Opens the page that Pay started and follows the address to it. */
    protected BrowserActivity openPage(String address) {
        // getNextStartedActivity removes the intent from the queue, unlike peek, so each call
        // opens the next page exactly once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its WebView exists.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        if (address != null) {
            // Handing the address to the page's WebViewClient acts as the page navigating there.
            shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), address);
        }
        // Runs whatever the result posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static WebView webView(BrowserActivity activity) {
        // Relies on the WebView being the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static List<Card> cards(Pay pay) throws Exception {
        Rec rec = new Rec();
        pay.getCards(rec);
        await(rec, "cards");
        return rec.cards;
    }

    /** Adds a card up to its page: returns after onOtpSuccess. */
    protected Rec addCard(Pay pay, String phone) throws Exception {
        // The page step is left to the caller, which opens the page with openPage when needed.
        Rec rec = new Rec();
        pay.addCard(phone, rec);
        await(rec, "otpSend");
        // The server stores the phone as the library sends it, with a leading plus, so the code is
        // looked up under that form.
        rec.otpCheck.onOtpCheck(phone, server.codeFor("+" + phone), rec);
        await(rec, "otpSuccess");
        return rec;
    }

    /**
     * One recorder for every callback interface; each call appends a fixed name to calls, which
     * await(Rec, String) polls.
     */
    protected static class Rec implements Pay.PaymentCallBack, Pay.AddCardCallBack, Pay.CardListCallBack,
            Pay.SetDefaultCardCallBack, Pay.GetHistoryCallBack, Pay.DelLinkCallBack, Pay.OtpCallBack {
        public final List<String> calls = Collections.synchronizedList(new LinkedList<String>());
        public Pay.OtpCheckListener otpCheck;
        public Pay.OTPListener otpListener;
        public List<Card> cards;
        public List<Transaction> transactions;

        public void onPaymentSuccess() { calls.add("paymentSuccess"); }
        public void onPaymentFailed() { calls.add("paymentFailed"); }
        public void onPaymentProcessing() { calls.add("paymentProcessing"); }
        public void onBackPressed() { calls.add("backPressed"); }
        public void onAddCardSuccess() { calls.add("addCardSuccess"); }
        public void onAddCardFailed() { calls.add("addCardFailed"); }
        public void onGetCardListFailed() { calls.add("cardsFailed"); }
        public void onSetDefCardSuccess() { calls.add("setDefSuccess"); }
        public void onSetDefCardFailed() { calls.add("setDefFailed"); }
        public void onGetHistoryFailed() { calls.add("historyFailed"); }
        public void onDelLinkSuccess() { calls.add("delLinkSuccess"); }
        public void onDelLinkFailed() { calls.add("delLinkFailed"); }
        public void onOtpSuccess() { calls.add("otpSuccess"); }
        public void onOtpFailed() { calls.add("otpFailed"); }

        /**
         * addCard and pay hand over an OtpCheckListener, while delLink hands over an OTPListener;
         * both overloads record otpSend and keep the listener for the test to answer.
         */
        public void onReceiveOtpSend(Pay.OtpCheckListener otpListener) {
            otpCheck = otpListener;
            calls.add("otpSend");
        }

        public void onReceiveOtpSend(Pay.OTPListener otpListener) {
            this.otpListener = otpListener;
            calls.add("otpSend");
        }

        public void onGetCardListSuccess(List<Card> cardList) {
            cards = cardList;
            calls.add("cards");
        }

        public void onGetHistorySuccess(List<Transaction> transactionsList) {
            transactions = transactionsList;
            calls.add("history");
        }
    }
}

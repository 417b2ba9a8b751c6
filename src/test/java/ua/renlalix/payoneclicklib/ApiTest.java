/*
 * Tests the framework Api's behaviour, mostly through Pay and once directly, against the server
 * that PayTestBase starts fresh for each test. Outcomes are read from two places. One is Rec's
 * recorded callback names. The other is the events list, which the shared ApiEventListener fills
 * with start and finish markers and error codes. lastApi is set by the most recent error report.
 */
package ua.renlalix.payoneclicklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Message.ErrorCode;
import ua.renlalix.framework.api.Response;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.payoneclicklib.model.Session;

public class ApiTest extends PayTestBase {

    @Test
    public void unlinksDeviceAfterAddedCard() throws Exception {
        Pay pay = newPay();
        // A card is linked first, so the empty list at the end shows that the unlink took effect.
        addCard(pay, "380501112233");
        Rec rec = new Rec();
        pay.delLink(rec);
        await(rec, "otpSend");
        // The server files the unlink code under the device id rather than a phone, so it is
        // looked up by DEVICE.
        rec.otpListener.onOtpCheck(server.codeFor(DEVICE), rec);
        await(rec, "delLinkSuccess");
        assertTrue(rec.calls.contains("otpSuccess"));
        // Confirming removed the server's record for the device; the next request makes a fresh,
        // empty one, hence no cards.
        assertTrue(cards(pay).isEmpty());
    }

    @Test
    public void requestParkedOfflineIsResentWhenNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network NetDevice.isSwitchedOn reports false; the saved NetworkInfo is
        // put back further down.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Pay pay = newPay();
        Rec rec = new Rec();
        pay.getCards(rec);
        // Waits on the network error event rather than on a callback, since the request is held
        // back, not answered.
        await(() -> events.contains(ErrorCode.CODE_NETWORK_ACCESS));
        assertTrue(lastApi.hasNetProblem());

        events.clear();
        // Still offline, so the error comes straight back; the check below runs with no await, so
        // the event has to be recorded during dropErrorFlags itself.
        pay.dropErrorFlags();
        assertEquals(ErrorCode.CODE_NETWORK_ACCESS, events.get(0));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network restored, dropping the flags lets the held request go out and reach the
        // cards callback.
        pay.dropErrorFlags();
        await(rec, "cards");
        assertFalse(lastApi.hasNetProblem());
    }

    @Test
    public void destroyWaitsForPendingRequestsAndEventsFollowThem() throws Exception {
        Pay pay = newPay();
        Rec rec = new Rec();
        // Holding the stand-in's lock keeps its answer back, so the request outlasts 100 ms.
        synchronized (server) {
            pay.getCards(rec);
            await(() -> events.contains("start"));
        }
        // destroy runs after the lock is released while the request may still be in flight; the
        // checks below expect that request to finish and deliver its answer.
        pay.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cards]", rec.calls.toString());
        // The finish event shows up only after the looper's clock moves on, here by 600 ms, and it
        // comes after every other event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("finish", events.get(events.size() - 1));

        // A destroyed Pay refuses new requests with IllegalStateException.
        try {
            pay.getCards(rec);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Pay already destroyed", e.getMessage());
        }
    }

    @Test
    public void syncReturnsWhenWorkerEndedFirst() throws Exception {
        // Builds Api directly, without Pay, from a model Session made of debug off, DEVICE and the
        // merchant string that newPay also uses.
        final Api api = new Api(app, new NetDevice(app), new Session(false, DEVICE, "merchant-1"), eventListener);
        final Message message = api.get_card_list(new ResponseListener() {
            public void onResponseOk(Response response) {
            }

            public void onResponseError() {
            }
        });
        // Joining the message's own thread makes sure the worker has ended before syncWithMessage
        // is called, which is the case under test.
        message.getCurrentThread().join();
        Thread sync = new Thread(() -> api.syncWithMessage(message));
        // Daemon, so a sync that never returns cannot keep the JVM alive after the test fails.
        sync.setDaemon(true);
        sync.start();
        // Waits at most 5000 ms; a thread still alive after that means syncWithMessage blocked.
        sync.join(5000);
        assertFalse(sync.isAlive());
    }

    @Test
    public void geolocationErrors() throws Exception {
        // A null ALLOW_MOCK_LOCATION acts like emulation off: the list still comes back, empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, null);
        assertTrue(cards(newPay()).isEmpty());

        // Removing the GPS fix yields the geolocation-disabled error and sets the Api's
        // geolocation-problem flag.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        newPay().getCards(new Rec());
        await(() -> events.contains(ErrorCode.CODE_GEOLOCATION_DISABLED));
        assertTrue(lastApi.hasGeolocationProblem());

        // With mock locations allowed and the fix still absent, the emulation error is reported
        // and the card-list request fails.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        Rec rec = new Rec();
        newPay().getCards(rec);
        await(() -> events.contains(ErrorCode.CODE_GEOLOCATION_EMULATION_WORKS));
        await(rec, "cardsFailed");
    }
}

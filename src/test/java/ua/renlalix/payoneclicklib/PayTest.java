/*
 * Drives Pay.pay against the test server, whose reply to each payment is chosen beforehand with
 * setPayAnswer. Each reply is followed to the callback it should reach, going through the page
 * activity when the reply is need_check. Every test links one card first, because the server
 * refuses payment from a device with no card.
 */
package ua.renlalix.payoneclicklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import ua.renlalix.framework.api.Message.ErrorCode;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Transaction;

public class PayTest extends PayTestBase {

    /**
     * Payment data in UAH with no card id set.
     */
    private static PayData payData(String amount, String description) {
        PayData payData = new PayData();
        payData.setAmount(amount);
        payData.setCcy("UAH");
        payData.setDescription(description);
        return payData;
    }

    /**
     * Sets the server's reply before paying, then waits for the named callback; the returned Rec
     * holds any OTP listener handed over.
     */
    private Rec pay(Pay pay, String answer, String awaited) throws Exception {
        server.setPayAnswer(answer);
        Rec rec = new Rec();
        pay.pay(payData("10.00", "coffee"), rec);
        await(rec, awaited);
        return rec;
    }

    /** Pays and waits on the payment page. */
    private Rec payOnPage(Pay pay) throws Exception {
        // Cleared first, so the peek below sees only the activity that this payment starts.
        shadowOf(app).clearNextStartedActivities();
        server.setPayAnswer("need_check");
        Rec rec = new Rec();
        pay.pay(payData("10.00", "coffee"), rec);
        // Waits for the page intent rather than a callback, leaving the payment pending on its
        // page.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return rec;
    }

    @Test
    public void paysWithEachAnswer() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");

        // declined comes back as an error whose description becomes the last server fail code.
        pay(pay, "declined", "paymentFailed");
        assertTrue(events.contains(ErrorCode.CODE_SERVER_ERROR));
        assertEquals("payment declined", lastApi.getLastServerFailCode());
        pay(pay, "success", "paymentSuccess");
        // send is reported as still processing.
        pay(pay, "send", "paymentProcessing");
    }

    @Test
    public void pageResultReachesPaymentCallBack() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        Rec rec = payOnPage(pay);
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // The intent names the need_check action and carries the server's page address for this
        // transaction.
        assertEquals("pay_need_check", intent.getStringExtra("broad_cast_action"));
        assertTrue(intent.getStringExtra("url").startsWith(server.url() + "page?trans="));
        openPage("paypb://status=success&trans=1");
        await(rec, "paymentSuccess");

        rec = payOnPage(pay);
        openPage("paypb://status=failed&trans=1");
        await(rec, "paymentFailed");

        rec = payOnPage(pay);
        BrowserActivity page = openPage(null);
        // A broadcast carrying a token other than this payment's must not reach the callback; only
        // the later back press is recorded, as the size check below shows.
        app.sendBroadcast(new Intent("pay_need_check").setPackage(app.getPackageName())
                .putExtra("broad_cast_token", "another").putExtra("enum", BrowserActivity.BrowsStatus.success));
        // Delivers the broadcast before the back press.
        shadowOf(Looper.getMainLooper()).idle();
        page.onBackPressed();
        await(rec, "backPressed");
        assertEquals(1, rec.calls.size());

        // A payment is left pending on its page; destroy must still leave no receiver registered.
        payOnPage(pay);
        pay.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void historyListsPaymentsNewestFirst() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        // Two payments with different replies; the server stores each reply as that payment's
        // dt_status.
        server.setPayAnswer("success");
        Rec rec = new Rec();
        pay.pay(payData("10.00", "coffee"), rec);
        await(rec, "paymentSuccess");
        server.setPayAnswer("send");
        pay.pay(payData("25.50", "cake"), rec);
        await(rec, "paymentProcessing");

        // The server lists payments in the order they were made, oldest first, so the newest-first
        // order asserted below comes from the library's side.
        pay.getHistory(rec);
        await(rec, "history");
        assertEquals(2, rec.transactions.size());
        Transaction newest = rec.transactions.get(0);
        assertEquals("25.50", newest.getAmount());
        assertEquals("UAH", newest.getCcy());
        assertEquals("cake", newest.getDescription());
        assertEquals("send", newest.getDtStatus());
        assertEquals("coffee", rec.transactions.get(1).getDescription());
        assertEquals("success", rec.transactions.get(1).getDtStatus());
    }

    @Test
    public void pageErrorAndSendAddressesReportServerError() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        payOnPage(pay);
        // An error result from the page carries its own description, which becomes the last server
        // fail code.
        openPage("paypb://status=error&description=card expired&trans=7");
        await(() -> events.contains(ErrorCode.CODE_SERVER_ERROR));
        assertEquals("card expired", lastApi.getLastServerFailCode());

        events.clear();
        payOnPage(pay);
        // For a send result, the reason code, not the response code, becomes the last server fail
        // code.
        openPage("paypb://status=send&dt_reason_code=R05&dt_response_code=C1");
        await(() -> events.contains(ErrorCode.CODE_SERVER_ERROR));
        assertEquals("R05", lastApi.getLastServerFailCode());
    }

    @Test
    public void otpAnswerIsConfirmedAtPay() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        // An OTP_send reply makes the payment wait for a code, which the server files under the
        // phone stored when the card was added.
        Rec rec = pay(pay, "OTP_send", "otpSend");
        // The code is looked up with a leading plus, the form the phone was stored in, while the
        // check itself takes the plain phone.
        rec.otpCheck.onOtpCheck("380501112233", server.codeFor("+380501112233"), rec);
        // Confirming marks the last payment successful, giving both otpSuccess and paymentSuccess.
        await(rec, "paymentSuccess");
        assertTrue(rec.calls.contains("otpSuccess"));
    }

    @Test
    public void unknownCardAndNullArgumentsAreRefused() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        server.setPayAnswer("success");
        PayData payData = payData("10.00", "coffee");
        // A card id the device does not own fails the payment with a server error naming that id.
        payData.setCardId("999");
        Rec rec = new Rec();
        pay.pay(payData, rec);
        await(rec, "paymentFailed");
        assertEquals("unknown card 999", lastApi.getLastServerFailCode());

        // Each entry lacks exactly one value and is paired by index with the message its check
        // should give.
        String[] messages = {"payDada_object_is_null", "amount_is_null", "ccy_is_null", "description_is_null"};
        PayData[] data = {null, payData(null, "x"), payData("1", "x"), payData("1", null)};
        // payData always sets UAH, so the currency is cleared afterwards.
        data[2].setCcy(null);
        for (int i = 0; i < data.length; i++) {
            try {
                pay.pay(data[i], rec);
                fail();
            } catch (NullArgumentException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }
}

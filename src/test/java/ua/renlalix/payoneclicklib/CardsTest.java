/*
 * Covers adding, listing and defaulting cards through Pay, including the page step after a
 * confirmed code. Each test creates several Pays, but the server keeps its per-device records for
 * the whole test, so cards added through one Pay stay visible to the next.
 */
package ua.renlalix.payoneclicklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;

import ua.renlalix.framework.api.Message.ErrorCode;
import ua.renlalix.payoneclicklib.model.Card;

public class CardsTest extends PayTestBase {

    @Test
    public void newDeviceListsNoCard() throws Exception {
        // A device the server has not seen before gets an empty record, so no cards.
        assertTrue(cards(newPay()).isEmpty());
    }

    @Test
    public void addsCardThroughItsPage() throws Exception {
        // With the card page on, confirming the code makes the server answer need_check with a
        // page address, and Pay starts the page activity.
        Rec rec = addCard(newPay(), "380501112233");
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertEquals("add_card_otp_sent", intent.getStringExtra("broad_cast_action"));
        // null opens the page without following any address, so the result is driven by hand
        // below.
        BrowserActivity activity = openPage(null);
        WebView webView = webView(activity);
        // The WebView was sent to the server's page path, with the new card id as trans.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "page?trans="));
        // Handing the success result address to the WebViewClient acts as the page's confirm link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "paypb://status=success&trans=1");
        await(rec, "addCardSuccess");
        assertTrue(activity.isFinishing());

        // A fresh Pay on the same device; a failed status gives addCardFailed.
        rec = addCard(newPay(), "380501112233");
        openPage("paypb://status=failed&trans=2");
        await(rec, "addCardFailed");

        rec = addCard(newPay(), "380501112233");
        // Leaving the page with back reports backPressed rather than a failure.
        openPage(null).onBackPressed();
        await(rec, "backPressed");

        // The server now links the card when the code is confirmed and answers success, so no page
        // opens and addCardSuccess arrives directly.
        server.setCardPage(false);
        await(addCard(newPay(), "380501112233"), "addCardSuccess");
    }

    @Test
    public void listsTwoAddedCardsFirstAsDefault() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        // The same phone twice gives two cards; the server marks a new card default only when the
        // list was empty.
        addCard(pay, "380501112233");
        List<Card> cards = cards(pay);
        assertEquals(2, cards.size());
        assertTrue(cards.get(0).getDefault_card());
        assertFalse(cards.get(1).getDefault_card());
        // Every card the server creates is verified.
        assertTrue(cards.get(1).isIsVerify());
    }

    @Test
    public void makesSecondCardTheDefault() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        addCard(pay, "380501112233");
        Rec rec = new Rec();
        // Passes the second card's id; the server then sets default_card to true on that card
        // alone.
        pay.setDefaultCard(cards(pay).get(1).getCard_id(), rec);
        await(rec, "setDefSuccess");
        List<Card> cards = cards(pay);
        assertFalse(cards.get(0).getDefault_card());
        assertTrue(cards.get(1).getDefault_card());
    }

    @Test
    public void wrongCodeUnknownCardAndNullArgumentsFail() throws Exception {
        Pay pay = newPay();
        Rec rec = new Rec();
        pay.addCard("380501112233", rec);
        await(rec, "otpSend");
        // A wrong code draws the server's error answer: the OTP callback fails, a server-error
        // event is raised, and the description becomes the last server fail code.
        rec.otpCheck.onOtpCheck("380501112233", "wrong", rec);
        await(rec, "otpFailed");
        assertTrue(events.contains(ErrorCode.CODE_SERVER_ERROR));
        assertEquals("wrong otp code", lastApi.getLastServerFailCode());

        // No card on this device has id 999, so the server answers with an error naming it.
        pay.setDefaultCard("999", rec);
        await(rec, "setDefFailed");
        assertEquals("unknown card 999", lastApi.getLastServerFailCode());

        // Null arguments are rejected by the call itself, with a message naming the argument.
        try {
            pay.addCard(null, rec);
            fail();
        } catch (NullArgumentException e) {
            assertEquals("phone_is_null", e.getMessage());
        }
        try {
            pay.setDefaultCard(null, rec);
            fail();
        } catch (NullArgumentException e) {
            assertEquals("cardId_is_null", e.getMessage());
        }
        try {
            pay.getCards(null);
            fail();
        } catch (NullArgumentException e) {
            assertEquals("callBack_is_null", e.getMessage());
        }
    }
}

package ua.renlalix.payoneclicklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import ua.renlalix.framework.api.Message.ErrorCode;

public class CardsTest extends PayTestBase {

    @Test
    public void newDeviceListsNoCard() throws Exception {
        Rec rec = new Rec();
        newPay().getCards(rec);
        await(rec, "cards");
        assertTrue(rec.cards.isEmpty());
    }

    @Test
    public void addsCardThroughItsPage() throws Exception {
        Rec rec = addCard(newPay(), "380501112233");
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertEquals("add_card_otp_sent", intent.getStringExtra("broad_cast_action"));
        BrowserActivity activity = openPage(null);
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "page?trans="));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "paypb://status=success&trans=1");
        await(rec, "addCardSuccess");
        assertTrue(activity.isFinishing());

        rec = addCard(newPay(), "380501112233");
        openPage("paypb://status=failed&trans=2");
        await(rec, "addCardFailed");

        rec = addCard(newPay(), "380501112233");
        openPage(null).onBackPressed();
        await(rec, "backPressed");
    }

    @Test
    public void listsTwoAddedCardsFirstAsDefault() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        addCard(pay, "380501112233");
        Rec rec = new Rec();
        pay.getCards(rec);
        await(rec, "cards");
        assertEquals(2, rec.cards.size());
        assertTrue(rec.cards.get(0).getDefault_card());
        assertFalse(rec.cards.get(1).getDefault_card());
        assertTrue(rec.cards.get(1).isIsVerify());
    }

    @Test
    public void makesSecondCardTheDefault() throws Exception {
        Pay pay = newPay();
        addCard(pay, "380501112233");
        addCard(pay, "380501112233");
        Rec rec = new Rec();
        pay.getCards(rec);
        await(rec, "cards");
        String second = rec.cards.get(1).getCard_id();

        pay.setDefaultCard(second, rec);
        await(rec, "setDefSuccess");
        rec = new Rec();
        pay.getCards(rec);
        await(rec, "cards");
        assertFalse(rec.cards.get(0).getDefault_card());
        assertTrue(rec.cards.get(1).getDefault_card());
    }

    @Test
    public void wrongCodeUnknownCardAndNullArgumentsFail() throws Exception {
        Pay pay = newPay();
        Rec rec = new Rec();
        pay.addCard("380501112233", rec);
        await(rec, "otpSend");
        rec.otpCheck.onOtpCheck("380501112233", "wrong", rec);
        await(rec, "otpFailed");
        assertTrue(events.contains(ErrorCode.CODE_SERVER_ERROR));
        assertEquals("wrong otp code", lastApi.getLastServerFailCode());

        pay.setDefaultCard("999", rec);
        await(rec, "setDefFailed");
        assertEquals("unknown card 999", lastApi.getLastServerFailCode());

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

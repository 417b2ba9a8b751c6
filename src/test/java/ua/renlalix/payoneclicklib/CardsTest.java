package ua.renlalix.payoneclicklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardsTest extends PayTestBase {

    @Test
    public void newDeviceListsNoCard() throws Exception {
        Rec rec = new Rec();
        newPay().getCards(rec);
        await(rec, "cards");
        assertTrue(rec.cards.isEmpty());
    }
}

/*
 * Card-list request: it adds get_card_list to the base address and turns the JSON answer into a
 * CardListResponse. Decoding walks the array under F_CARD_LIST in order and builds one Card per
 * element from its id, its default flag and its verify flag.
 */
package ua.renlalix.payoneclicklib.api.nano;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Card;
import ua.renlalix.payoneclicklib.model.Session;

public final class get_card_list extends JSONNanoMessage {

    public get_card_list(final Api api, final Session session) {
        super(api, session);
    }

    @Override
    protected String getUrl() {
        return super.getUrl() + "get_card_list";
    }

    @Override
    public CardListResponse decodeJSON(final JSONObject jsonObject) throws JSONException {
        final CardListResponse cards = new CardListResponse();
        // This call and the getters below throw JSONException on a missing or mistyped field, so
        // one bad card fails the whole list; an empty array gives an empty list.
        final JSONArray jsonList = jsonObject.getJSONArray(F_CARD_LIST);
        for (int i = 0; i < jsonList.length(); ++i) {
            final JSONObject jsonCard = jsonList.getJSONObject(i);
            final Card card = new Card();
            card.setCard_id(jsonCard.getString(F_CARD_ID));
            card.setDefault_card(jsonCard.getBoolean(F_DEFAULT_CARD));
            card.setIsVerify(jsonCard.getBoolean(F_IS_VERIFY));
            cards.add(card);
        }
        return cards;
    }

    /**
     * Being both an ArrayList<Card> and a Response lets the list itself be the decoded answer.
     */
    public static class CardListResponse extends ArrayList<Card> implements Response {
    }
}

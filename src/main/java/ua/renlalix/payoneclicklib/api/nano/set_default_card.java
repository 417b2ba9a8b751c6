/*
 * Request that makes one card the default: it appends set_default_card to the base address and
 * puts the constructor's card id into the JSON body.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

public final class set_default_card extends JSONNanoMessage {

    private String mCardId;

    public set_default_card(final Api api, final Session session, final String cardId) {
        super(api, session);
        mCardId = cardId;
    }

    @Override
    protected String getUrl() {
        return super.getUrl() + "set_default_card";
    }

    @Override
    public void encodeJSON(final JSONObject jsonObject) throws JSONException {
        // A null id leaves the key out, since JSONObject.put with null removes the mapping.
        jsonObject.put(F_CARD_ID, mCardId);
    }
}

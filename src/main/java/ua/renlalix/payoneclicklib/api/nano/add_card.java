/*
 * Builds the add_card request, which sends the phone number with a single leading "+". A reply
 * with the OTP-sent status is decoded into a CardResponse holding the transaction id, and any
 * other status goes to onReceiveError. CardResponse reuses pay's response type.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

public final class add_card extends JSONNanoMessage {

    private String mPhone;

    public add_card(final Api api, final Session session, final String phone) {
        super(api, session);
        mPhone = phone;
    }

    @Override
    protected String getUrl() {

        return super.getUrl()
                + "add_card";
    }

    @Override
    public void encodeJSON(final JSONObject jsonObject) throws JSONException {
        // The prefix ensures exactly one leading plus: "12345" is sent as "+12345", and "+12345"
        // is sent unchanged. mPhone must be non-null, or startsWith throws.
        if (mPhone.startsWith("+"))
            jsonObject.put(F_PHONE, mPhone);
        else
            jsonObject.put(F_PHONE, "+" + mPhone);
    }

    @Override
    protected Response onReceive(final String data) throws Exception {
        final JSONObject input = getResponseBody(new JSONObject(data));
        // Only the OTP-sent status counts as success here. Every other status, including the
        // generic OK, goes to onReceiveError.
        if (input.getString(F_STATUS).equals(F_STATUS_OTP_SEND))
            return decodeJSON(input);
        else
            return onReceiveError(input);
    }

    public CardResponse decodeJSON(final JSONObject jsonObject) throws JSONException {
        final CardResponse answer = new CardResponse();

        final String tranId = jsonObject.optString(F_TRANC_ID);
        if (tranId != null)
            answer.setTransactionId(tranId);

        return answer;
    }

    public static class CardResponse extends  pay.PayResponce{}
}

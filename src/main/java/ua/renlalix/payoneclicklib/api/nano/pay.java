/*
 * Sends a payment request built from PayData and decodes the reply into a PayResponce that records
 * the status, URL and transaction id. Four statuses count as success, so callers must read the
 * recorded status to tell which one came back. PayResponce is also the base of the add_card and
 * otp_confirm response types.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Session;

public final class pay extends JSONNanoMessage {

    private PayData mPayData;

    public pay(final Api api, final Session session, final PayData payData) {
        super(api, session);
        this.mPayData = payData;
    }

    @Override
    protected String getUrl() {
        return super.getUrl() + "pay";
    }

    @Override
    public void encodeJSON(final JSONObject jsonObject) throws JSONException {
        // Unlike in add_card, the phone is optional here. When present, it is sent with a single
        // leading plus.
        if (mPayData.getPhone() != null) {
            if (mPayData.getPhone().startsWith("+"))
                jsonObject.put(F_PHONE, mPayData.getPhone());
            else
                jsonObject.put(F_PHONE, "+" + mPayData.getPhone());
        }


        // These three fields are always written. org.json's put removes the key when the value is
        // null, so a null amount, currency or description leaves that key out.
        jsonObject.put(F_AMOUNT, mPayData.getAmount());
        jsonObject.put(F_CCY, mPayData.getCcy());
        jsonObject.put(F_DESCRIPTION, mPayData.getDescription());

        // Each optional field is added only when set, so for an unset flag the request has no key
        // at all rather than a null value.
        if (mPayData.getCardId() != null)
            jsonObject.put(F_CARD_ID, mPayData.getCardId());
        if (mPayData.getNeedCvv2Flag() != null)
            jsonObject.put(F_NEED_CVV2_FLAG, mPayData.getNeedCvv2Flag());
        if (mPayData.getNeed3DSFlag() != null)
            jsonObject.put(F_NEED_3DS_FLAG, mPayData.getNeed3DSFlag());
        if (mPayData.getNeedOtpFlag() != null)
            jsonObject.put(F_NEED_OTP_FLAG, mPayData.getNeedOtpFlag());
        if (mPayData.getGetDefCardFlag() != null)
            jsonObject.put(F_SET_DEF_CARD, mPayData.getGetDefCardFlag());
    }

    @Override
    protected Response onReceive(final String data) throws Exception {
        final JSONObject input = getResponseBody(new JSONObject(data));
        final String status = input.getString(F_STATUS);
        // OK, need-check, OTP-sent and sent are all decoded; any other status goes to
        // onReceiveError. A missing status field makes getString throw before this check is
        // reached.
        if (status.equals(STATUS_OK)
                || status.equals(F_STATUS_NEED_CHECK)
                || status.equals(F_STATUS_OTP_SEND)
                || status.equals(F_STATUS_SEND))
            return decodeJSON(input);
        else
            return onReceiveError(input);
    }

    @Override
    public PayResponce decodeJSON(final JSONObject jsonObject) throws JSONException {
        final PayResponce answer = new PayResponce();
        // The raw status is stored so that callers can branch on which of the four accepted
        // statuses arrived.
        answer.setPaymentStatus(jsonObject.getString(F_STATUS));
        answer.setUrl(jsonObject.optString(F_URL));
        answer.setTransactionId(jsonObject.optString(F_TRANC_ID));
        return answer;
    }

    /**
     * Because it extends PayData, the reply has the same setters as the request model, and
     * implementing Response lets it be returned as the call's result.
     */
    public static class PayResponce extends PayData implements Response {
    }
}

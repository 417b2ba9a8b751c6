/*
 * Sends a one-time password to an endpoint chosen by the caller. The client is identified by phone
 * number or, when no phone is given, by the session's IMEI. A reply with the OK or need-check
 * status is decoded into an OtpResponse holding the returned URL, and other statuses go to
 * onReceiveError.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

public final class otp_confirm extends JSONNanoMessage {

    /**
     * mActionUrl is the endpoint suffix appended to the base URL, so one class can serve several
     * confirmation endpoints.
     */
    private String mOtp, mPhone, mActionUrl;


    public otp_confirm(final Api api, final Session session,
                       final String otp, String phone, String url) {
        super(api, session);
        this.mOtp = otp;
        this.mPhone = phone;
        this.mActionUrl = url;
    }

    /**
     * With no phone given, encodeJSON sends mSession.imei instead.
     */
    public otp_confirm(final Api api, final Session session,
                       final String otp, String url) {
        super(api, session);
        this.mOtp = otp;
        this.mPhone = null;
        this.mActionUrl = url;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + mActionUrl;
    }

    @Override
    public void encodeJSON(final JSONObject jsonObject) throws JSONException {
        jsonObject.put(F_OTP, mOtp);
        // The inner if has its own else, so the final else pairs with the null check. The IMEI is
        // sent only when mPhone is null; otherwise the phone is sent with a single leading plus.
        if (mPhone != null)
            if (mPhone.startsWith("+"))
                jsonObject.put(F_PHONE, mPhone);
            else
                jsonObject.put(F_PHONE, "+" + mPhone);
        else
            jsonObject.put(F_IMEI, mSession.imei);
    }

    @Override
    protected Response onReceive(final String data) throws Exception {
        final JSONObject input = getResponseBody(new JSONObject(data));
        final String status = input.getString(F_STATUS);
        if (status.equals(STATUS_OK) || status.equals(F_STATUS_NEED_CHECK))
            return decodeJSON(input);
        else
            return onReceiveError(input);
    }

    /**
     * Only the URL is copied. Unlike pay.decodeJSON, the status that passed onReceive is not
     * stored.
     */
    public OtpResponse decodeJSON(final JSONObject jsonObject) throws JSONException {
        final OtpResponse answer = new OtpResponse();

        final String url = jsonObject.optString(F_URL);
        if (url != null)
            answer.setUrl(url);

        return answer;
    }

    public static class OtpResponse extends pay.PayResponce {
    }
}

/*
 * Builds the JSON request body for a server action and turns the JSON reply into a typed response.
 * onSend names the action after the concrete subclass, adds the device hash and merchant id
 * depending on that name, attaches the device coordinates, then lets the subclass add its own
 * fields through encodeJSON. onReceive unwraps an optional "response" envelope and checks the
 * status field. It passes a success to decodeJSON and any other status to onReceiveError, which by
 * default throws a server error carrying the description.
 */
package ua.renlalix.payoneclicklib.api;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.GeolocationDisabledException;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.model.Session;

public abstract class JSONNanoMessage<R extends Response> extends NanoMessage<R> {


    protected static final String F_ACTION = "action";
    protected static final String F_RESPONCE = "response";
    protected static final String F_ERROR = "error";
    protected static final String F_STATUS = "status";
    protected static final String STATUS_OK = "success";
    protected static final String F_STATUS_OTP_SEND = "OTP_send";
    protected static final String F_STATUS_NEED_CHECK = "need_check";
    protected static final String F_PHONE = "phone";
    protected static final String F_DESCRIPTION = "description";
    protected static final String F_OTP = "otp";
    protected static final String F_IMEI = "hash_device";
    protected static final String F_MERCH_ID = "merchant_id";
    protected static final String F_AMOUNT = "amount";
    protected static final String F_CCY = "ccy";
    protected static final String F_CARD_ID = "card_id";
    protected static final String F_NEED_CVV2_FLAG = "cvv2_flag";
    protected static final String F_NEED_3DS_FLAG = "3ds_flag";
    protected static final String F_NEED_OTP_FLAG = "otp_flag";
    protected static final String F_SET_DEF_CARD = "set_default";
    protected static final String F_URL = "url";
    protected static final String F_TRANC_ID = "transaction_id";
    protected static final String F_TRANSACTIONS = "transactions";
    protected static final String F_DATE = "date";
    protected static final String F_ID = "id";
    protected static final String F_DT_STATUS = "dt_status";
    protected static final String F_CARD_LIST = "card_list";
    protected static final String F_DEFAULT_CARD = "default_card";
    protected static final String F_STATUS_SEND = "send";
    protected static final String F_IS_VERIFY = "is_verify";

    protected Session mSession;

    public JSONNanoMessage(Api api, Session session) {
        super(api, session);
    }

    @Override
    protected String onSend() {
        // Copies the session held by the base class so the field reads below use it.
        mSession = session;
        JSONObject json = new JSONObject();
        try {
            // The action name is the subclass's simple name, so a subclass named del_link sends
            // "action":"del_link".
            json.put(F_ACTION, this.getClass().getSimpleName());
            String currentActionName = this.getClass().getSimpleName();
            // otp_confirm sends neither hash_device nor merchant_id, del_link sends only
            // hash_device, and every other action sends both.
            if (!(currentActionName.equals("otp_confirm")) && !(currentActionName.equals("del_link"))) {
                json.put(F_IMEI, mSession.imei);
                json.put(F_MERCH_ID, mSession.merch_id);
            } else if (currentActionName.equals("del_link"))
                json.put(F_IMEI, mSession.imei);
            // A null location aborts the send with GeolocationDisabledException, which is not a
            // JSONException and so leaves this method. Otherwise the coordinates go as [latitude,
            // longitude] under "_coordinates".
            Location location = getApi().getDeviceLocation();
            if (location == null) {
                throw new GeolocationDisabledException();
            } else {
                JSONArray array = new JSONArray();
                array.put(location.getLatitude());
                array.put(location.getLongitude());
                json.put("_coordinates", array);
            }

            // Runs after the common fields, so a subclass that writes one of the same keys
            // replaces its value.
            encodeJSON(json);
        } catch (JSONException jse) {
            // The message is marked failed with CODE_WRONG_OUTPUT, and the body built up to the
            // failing put is still returned.
            performFinishFailed(Message.ErrorCode.CODE_WRONG_OUTPUT);
        }
        return json.toString();
    }


    /**
     * Hook for action-specific fields; the default adds nothing.
     */
    protected void encodeJSON(JSONObject json) throws JSONException {

    }

    @Override
    protected R onReceive(String body) throws Exception {
        JSONObject json = getResponseBody(new JSONObject(body));

        // A missing status makes getString throw JSONException out of onReceive. Only the exact
        // value "success" counts as success; "OTP_send", for example, goes to onReceiveError.
        String status = json.getString(F_STATUS);
        if (status.equals(STATUS_OK)) {
            return decodeJSON(json);
        } else {
            return onReceiveError(json);
        }
    }

    /**
     * Overriding lets a subclass return a result for a non-success status instead of throwing.
     */
    protected R onReceiveError(JSONObject json) throws Exception {
        throw new OneClickServerError(json.getString(F_DESCRIPTION));
    }


    protected R decodeJSON(JSONObject json) throws Exception {
        // Unchecked cast, so a subclass expecting a real response type must override this method.
        return (R) new ResponseStub();
    }


    /**
     * {"response":{"status":"success"}} yields the inner object, while {"status":"success"} is
     * returned unchanged.
     */
    public static JSONObject getResponseBody(JSONObject object) throws JSONException {
        if (object.has(F_RESPONCE)) {
            return object.getJSONObject(F_RESPONCE);
        } else {
            return object;
        }
    }

    /**
     * ServerError subtype whose message is the server's description text.
     */
    public static class OneClickServerError extends Message.ServerError {
        public OneClickServerError(String fail) {
            super(fail);
        }
    }

}

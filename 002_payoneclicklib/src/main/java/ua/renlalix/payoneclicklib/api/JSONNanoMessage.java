package ua.renlalix.payoneclicklib.api;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.model.Session;

/**
 * Base for one-click requests. It builds a JSON body with the action and, depending on the class
 * name, the device hash and merchant id. Subclasses add their own fields and parse the reply.
 */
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

    public JSONNanoMessage(final Api api, final Session session) {
        super(api, session);
    }

    @Override
    protected String onSend() {
        // mSession is only set here, so subclasses can use it from encodeJSON onward, not earlier.
        mSession = (Session) session;
        JSONObject output = new JSONObject();
        try {
            // The action sent is the subclass's simple name, so renaming a request class changes
            // what goes on the wire and breaks the name checks below.
            output.put(F_ACTION, getClass().getSimpleName());
            String className = getClass().getSimpleName();
            // otp_confirm gets neither device hash nor merchant id here, del_link gets only the
            // device hash, and every other request gets both.
            if (className.equals("otp_confirm") || className.equals("del_link"))
                if (className.equals("del_link"))
                    output.put(F_IMEI, mSession.imei);
                else
                    ;//DO NOTHING
            else {
                output.put(F_IMEI, mSession.imei);
                output.put(F_MERCH_ID, mSession.merch_id);
            }
            // Runs after the common fields, so a subclass putting the same key replaces them.
            encodeJSON(output);
        } catch (final JSONException e) {
            performFinishFailed(Message.ErrorCode.CODE_WRONG_OUTPUT);
        }
        return output.toString();
    }

    @Override
    protected R onReceive(final String data) throws Exception {
        final JSONObject input = getResponseBody(new JSONObject(data));
        // Only "success" decodes here. A missing status field throws JSONException instead of
        // reaching onReceiveError.
        if (input.getString(F_STATUS).equals(STATUS_OK))
            return decodeJSON(input);
        else
            return onReceiveError(input);
    }

    protected R onReceiveError(final JSONObject input) throws Exception {
        // A reply without a description also ends in JSONException, not in the server error.
        throw new OneClickServerError(input.getString(F_DESCRIPTION));
    }

    protected void encodeJSON(final JSONObject jsonObject) throws JSONException {
    }

    /**
     * Subclasses that don't override this get a ResponseStub. The cast is unchecked, so R must
     * accept it.
     */
    @SuppressWarnings("unchecked")
    protected R decodeJSON(final JSONObject jsonObject) throws Exception {
        return (R) new ResponseStub();
    }

    public static class OneClickServerError extends Message.ServerError {
        public OneClickServerError(final String fail) {
            super(fail);
        }
    }

    /**
     * The body may come wrapped in a "response" object or at the top level, and both are accepted.
     */
    public static JSONObject getResponseBody(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has(F_RESPONCE))
            return jsonObject.getJSONObject(F_RESPONCE);
        else return jsonObject;
    }
}

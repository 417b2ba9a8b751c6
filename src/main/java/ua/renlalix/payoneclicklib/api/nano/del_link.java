/*
 * Calls the delete_user endpoint for the session. As in add_card, only the OTP-sent status counts
 * as success and is decoded with the inherited decodeJSON; any other status goes to
 * onReceiveError.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

public final class del_link extends JSONNanoMessage {

    public del_link(final Api api, final Session session) {
        super(api, session);
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "delete_user";
    }

    @Override
    protected Response onReceive(String data) throws Exception {
        JSONObject input = getResponseBody(new JSONObject(data));
        // getString throws JSONException when the status field is absent, so such a reply fails
        // with an exception and reaches neither branch.
        String status = input.getString(F_STATUS);
        if (status.equals(F_STATUS_OTP_SEND))
            return decodeJSON(input);
        else
            return onReceiveError(input);
    }
}

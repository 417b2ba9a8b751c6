/*
 * Exposes one request method per one-click action, each forwarding to the base makeRequest, which
 * picks a matching request constructor, registers the listener, starts a worker thread and returns
 * the Message at once. Results reach the ResponseListener, and start, finish and error events
 * reach the ApiEventListener, on the base handler's looper.
 */
package ua.renlalix.payoneclicklib;

import android.content.Context;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.payoneclicklib.api.nano.add_card;
import ua.renlalix.payoneclicklib.api.nano.del_link;
import ua.renlalix.payoneclicklib.api.nano.get_card_list;
import ua.renlalix.payoneclicklib.api.nano.history;
import ua.renlalix.payoneclicklib.api.nano.otp_confirm;
import ua.renlalix.payoneclicklib.api.nano.pay;
import ua.renlalix.payoneclicklib.api.nano.set_default_card;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Session;

/**
 * The one-click requests. Each call builds its request class with the values in the order of
 * that class's constructor.
 */
public class Api extends ua.renlalix.framework.api.Api<Api> {

    public Api(Context context, NetDevice netDevice, Session session, ApiEventListener<Api> eventListener) {
        super(context, netDevice, session, eventListener);
    }

    @Override
    protected Object[] createInitParams() {
        // The base constructor calls this after setting mSession, so both entries are non-null and
        // fill constructor slots 0 and 1 during matching.
        return new Object[]{this, mSession};
    }

    public Message get_card_list(ResponseListener listener) {
        // With no values, matching needs a constructor of exactly two parameters.
        return makeRequest(listener, get_card_list.class);
    }

    public Message history(ResponseListener listener) {
        return makeRequest(listener, history.class);
    }

    public Message pay(PayData payData, ResponseListener listener) {
        return makeRequest(listener, pay.class, payData);
    }

    public Message add_card(String phone, ResponseListener listener) {
        return makeRequest(listener, add_card.class, phone);
    }

    public Message otp_confirm(String action, String phone, String otp, ResponseListener listener) {
        // The values are reordered to otp, phone, action; any null among them matches any
        // parameter type.
        return makeRequest(listener, otp_confirm.class, otp, phone, action);
    }

    public Message otp_confirm(String action, String otp, ResponseListener listener) {
        // Its cache key is "…otp_confirm/2" and the other overload's is "/3", so each keeps its
        // own cached constructor.
        return makeRequest(listener, otp_confirm.class, otp, action);
    }

    public Message set_default_card(String cardId, ResponseListener listener) {
        return makeRequest(listener, set_default_card.class, cardId);
    }

    public Message del_link(ResponseListener listener) {
        return makeRequest(listener, del_link.class);
    }

    @Override
    protected void setLastServerFailCode(String lastServerFailCode) {
        super.setLastServerFailCode(lastServerFailCode);
    }
}

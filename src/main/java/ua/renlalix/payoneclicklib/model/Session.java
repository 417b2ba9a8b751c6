/*
 * Extends the framework session with a device imei and merchant id, both fixed at construction,
 * plus a phone number that can change.
 */
package ua.renlalix.payoneclicklib.model;

public class Session extends ua.renlalix.framework.api.Session {

    public final String imei;
    public final String merch_id;

    private String mPhone;

    public Session(boolean debug, String imei, String merch_id) {
        super(debug);
        this.imei = imei;
        this.merch_id = merch_id;
    }


    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * Clears only the phone; imei, merch_id and the debug flag passed to super stay as
     * constructed.
     */
    public void reset() {
        mPhone = null;
    }

}

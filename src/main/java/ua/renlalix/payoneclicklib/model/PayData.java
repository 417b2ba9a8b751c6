/*
 * Carries the inputs and outcome of one payment as mutable text fields and Boolean flags. Callers
 * fill the phone, amount, currency, description and card fields before a payment, and store the
 * URL, payment status and transaction id once a result is known. No step here checks or converts
 * any value, and each accessor only reads or writes its own field.
 */
package ua.renlalix.payoneclicklib.model;

public class PayData {

    private String mPhone;

    /**
     * The amount is kept as text, so format and precision are left to whoever sets and reads it.
     */
    private String mAmount;

    private String mCcy;

    private String mDescription;

    private String mCardId;

    /**
     * The flags are boxed Booleans and stay null until set, so unboxing an unset flag into a
     * boolean throws NullPointerException.
     */
    private Boolean mNeedCvv2Flag;

    private Boolean mNeed3DSFlag;

    private Boolean mNeedOtpFlag;

    private Boolean mDefCardFlag;

    private String mUrl;

    private String mPaymentStatus;

    private String mTransactionId;

    /**
     * Reads the flag written by setDefCardFlag; it may return null if the setter was never called.
     */
    public Boolean getGetDefCardFlag() {
        return mDefCardFlag;
    }

    public void setDefCardFlag(Boolean defCard) {
        mDefCardFlag = defCard;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        mPaymentStatus = paymentStatus;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getCcy() {
        return mCcy;
    }

    public void setCcy(String ccy) {
        mCcy = ccy;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getCardId() {
        return mCardId;
    }

    public void setCardId(String cardId) {
        mCardId = cardId;
    }

    public Boolean getNeedCvv2Flag() {
        return mNeedCvv2Flag;
    }

    public void setNeedCvv2Flag(Boolean cvv2Flag) {
        mNeedCvv2Flag = cvv2Flag;
    }

    public Boolean getNeed3DSFlag() {
        return mNeed3DSFlag;
    }

    public void setNeed3DSFlag(Boolean m3DSFlag) {
        mNeed3DSFlag = m3DSFlag;
    }

    public Boolean getNeedOtpFlag() {
        return mNeedOtpFlag;
    }

    public void setNeedOtpFlag(Boolean otpFlag) {
        mNeedOtpFlag = otpFlag;
    }

}

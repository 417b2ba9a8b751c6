/*
 * Holds one transaction as it will be shown or stored: id, description, amount, currency, date and
 * status, all as unparsed strings.
 */
package ua.renlalix.payoneclicklib.model;

public class Transaction {

	private String mId;

	private String mDescription;

	private String mAmount;

	private String mCcy;

	/**
	 * The date is stored as given, with no parsing or format check.
	 */
	private String mDate;

	private String mDtStatus;

	public String getCcy() {
		return mCcy;
	}

	public void setCcy(String ccy) {
		mCcy = ccy;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * This is the only setter for the description, despite its spelling.
	 */
	public void setDesription(String description) {
		mDescription = description;
	}

	public String getAmount() {
		return mAmount;
	}

	public void setAmount(String amount) {
		mAmount = amount;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getDtStatus() {
		return mDtStatus;
	}

	public void setDtStatus(String dtStatus) {
		mDtStatus = dtStatus;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

}

/*
 * Holds one saved payment card: its identifier and whether it is the default card and verified;
 * accessors use the card_id and default_card spellings.
 */
package ua.renlalix.payoneclicklib.model;

public class Card {

	private String mCardId;

	private boolean mDefaultCard;

	private boolean mIsVerify;

	public boolean getDefault_card() {
		return mDefaultCard;
	}

	public void setDefault_card(boolean default_card) {
		mDefaultCard = default_card;
	}

	public String getCard_id() {
		return mCardId;
	}

	public void setCard_id(String card_id) {
		mCardId = card_id;
	}

	public boolean isIsVerify() {
		return mIsVerify;
	}

	public void setIsVerify(boolean isVerify) {
		mIsVerify = isVerify;
	}

}

package jp.co.brisarex.android.billing;

/**
 * In-app billing constants.
 */
public class Consts {

	/**
	 * purchaseState of the billing service's purchase data; the ordinal is the value it sends.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}

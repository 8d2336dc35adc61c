package net.galmevel.iab;

public class IABConsts {

	public static final boolean DEBUG = false;

	/**
	 * The ordinal is Google Play's purchaseState value (0 purchased, 1 canceled, 2 refunded,
	 * 3 subscription expired); DBA stores ordinal() and reads it back with valueOf(int).
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED, SUBSCRIPTION_EXPIRED;

		// An unknown value is taken as CANCELED, so it never counts as a purchase.
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}

// Stand-in for Google Play in-app billing, which can't run here. It answers unpaid and owns nothing,
// unless a test's own addPurchase call puts a purchase in; consume removes it.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InAppBillingService {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Owned purchases: {type, purchase data, signature, productId}.
	private static final List<String[]> sOwned = new CopyOnWriteArrayList<String[]>();

	public static void addPurchase(String type, String productId, String data, String signature) {
		sOwned.add(new String[] {type, data, signature, productId});
	}

	// The purchase made, or null when it was not paid for.
	public String[] purchase(String productId, String type) {
		for (String[] purchase : sOwned) {
			if (purchase[0].equals(type) && purchase[3].equals(productId)) {
				return purchase;
			}
		}
		return null;
	}

	public List<String[]> getPurchases() {
		return new ArrayList<String[]>(sOwned);
	}

	public void consume(String[] purchase) {
		sOwned.remove(purchase);
	}
}

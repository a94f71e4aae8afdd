// Stand-in for Tapjoy's ads SDK, which no registry serves: shows no offers, keeps the events sent.
package com.tapjoy;

import java.util.ArrayList;
import java.util.List;

public class TapjoyConnect {
	private static final TapjoyConnect sInstance = new TapjoyConnect();

	public int offersShown;
	public final List<TJEvent> sentEvents = new ArrayList<TJEvent>();

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void showOffers() {
		offersShown++;
	}
}

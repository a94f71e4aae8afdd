// Stand-in for Tapjoy's event: send() completes with no content, as there are no ads here.
package com.tapjoy;

import android.content.Context;

public class TJEvent {
	public final String type;
	public final String value;
	private TJEventCallback mCallback;

	public TJEvent(Context context, String type, TJEventCallback callback) {
		this(context, type, null, callback);
	}

	public TJEvent(Context context, String type, String value, TJEventCallback callback) {
		this.type = type;
		this.value = value;
		mCallback = callback;
	}

	/**
	 * Does nothing here; in Tapjoy it controls automatic presenting of content.
	 */
	public void enableAutoPresent(boolean autoPresent) {
	}

	public void send() {
		TapjoyConnect.getTapjoyConnectInstance().sentEvents.add(this);
		mCallback.sendEventCompleted(this, false);
	}
}

/*
 * Stores the install broadcast's "referrer" extra in the "pref" preferences, overwriting any
 * earlier value, so the next launch can read it.
 */
package jp.weltedex.f23a211.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("referrer", intent.getStringExtra("referrer")).commit();
	}
}

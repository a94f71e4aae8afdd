/*
 * Checks for Google Play services and gets a GCM registration id. The id is stored under
 * "registration_id" in the "pref" preferences, so later launches can read it through
 * getRegistrationId instead of registering again.
 */
package jp.weltedex.f23a211.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.weltedex.f23a211.common.Config;

public class GcmHelper {
	private Context mContext;
	private SharedPreferences mPrefs;

	public GcmHelper(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	public boolean checkPlayServices(Activity activity) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	public String getRegistrationId() {
		// Gives the empty string until registerInBackground has stored an id.
		return mPrefs.getString("registration_id", "");
	}

	public void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// register blocks on the network, hence the background task; a failure is only
					// printed and stores nothing.
					String regId = GoogleCloudMessaging.getInstance(mContext).register(Config.GCM_SENDER_ID);
					mPrefs.edit().putString("registration_id", regId).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}

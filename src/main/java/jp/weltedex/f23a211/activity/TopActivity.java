/*
 * Splash screen that ensures a uid exists, then hands over to MainActivity. Each resume registers
 * a receiver and starts TopTask, which waits one second, creates and commits a uid if none is
 * stored, and broadcasts TOP_ACTION. The receiver then starts MainActivity with any stored
 * referrer and finishes the splash. Creation also schedules an hourly AlarmReceiver broadcast.
 */
package jp.weltedex.f23a211.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.UUID;

import jp.weltedex.f23a211.R;
import jp.weltedex.f23a211.receiver.AlarmReceiver;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class TopActivity extends Activity {
	public static final String TAG = "TopActivity";

	/**
	 * TopTask sends this action and the receiver filters on it, linking the task to the hand-off.
	 */
	public static final String TOP_ACTION = "jp.weltedex.activity.TOP";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_top);

		// Fires AlarmReceiver one hour after creation and hourly after that; ELAPSED_REALTIME does
		// not wake the device. The PendingIntent is the same on every creation, so the new alarm
		// replaces the earlier one instead of adding another.
		Intent launchIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, launchIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long alarmInterval = AlarmManager.INTERVAL_HOUR;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + alarmInterval,
                alarmInterval, alarmIntent);
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Registered before the task starts so its broadcast cannot go unheard; if the activity
        // pauses first, the broadcast is lost and the next onResume starts a new task.
        registerReceiver(receiver, new IntentFilter(TOP_ACTION));
        TopTask task = new TopTask(this, TOP_ACTION);
        task.execute("");
    }

	@Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

	// Makes sure a uid exists, then broadcasts the action to move on to MainActivity.
	private class TopTask extends AsyncTask<String, Void, String> {
        public static final String TAG = "TopTask";

        public static final String RESULT = "RESULT";

        private Context mContext;
        private String mAction;
        private HttpClient mClient;

        public TopTask(Context context, String action) {
            super();
            mContext = context;
            mAction = action;
            mClient = new DefaultHttpClient();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Keeps the splash on screen for at least one second.
                Thread.sleep(1000);
                SharedPreferences prefs = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
                String uid = prefs.getString("uid", null);
                if (uid == null) {
                    // The UUID text has 36 chars with four hyphens; removing them leaves 32 hex
                    // digits. commit writes synchronously, so MainActivity can read the uid right
                    // away.
                    uid = UUID.randomUUID().toString().replaceAll("-", "");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("uid", uid);
                    editor.commit();
                }
            } catch (Exception e) {
                // Errors are only printed; onPostExecute still broadcasts, so MainActivity may
                // start without a uid.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread once doInBackground returns.
            Intent intent = new Intent(mAction);
            mContext.sendBroadcast(intent);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The referrer is added only when the preference is non-empty; finish removes the
            // splash so Back does not return to it.
            Intent i = new Intent(context, MainActivity.class);
            SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
            String referrer = prefs.getString("referrer", null);
            if (!TextUtils.isEmpty(referrer)) {
                i.putExtra("referrer", referrer);
            }
            startActivity(i);
            finish();
        }
    };

}

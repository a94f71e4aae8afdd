/*
 * Posts the app's notification each time its alarm broadcast arrives, and tapping it opens
 * TopActivity. The fixed id 1 makes each new alarm replace the previous notification instead of
 * adding another.
 */
package jp.weltedex.f23a211.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.weltedex.f23a211.R;
import jp.weltedex.f23a211.activity.TopActivity;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.alarm_text))
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, TopActivity.class), 0))
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
	}
}

// Stand-in for the AppVisor push service, which no registry serves: keeps each call's arguments, pushes nothing.
package biz.appvisor.push.android.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppVisorPush {
	private static final AppVisorPush sInstance = new AppVisorPush();

	public final List<List<Object>> calls = new ArrayList<List<Object>>();

	public static AppVisorPush sharedInstance() {
		return sInstance;
	}

	private void keep(Object... call) {
		calls.add(Arrays.asList(call));
	}

	public void setAppInfor(Context context, String appKey) {
		keep("setAppInfor", appKey);
	}

	public void startPush(String senderId, int iconId, int statusbarIconId, Class<?> activity, String title) {
		keep("startPush", senderId, iconId, statusbarIconId, activity, title);
	}

	public void trackPushWithActivity(Activity activity) {
		keep("trackPushWithActivity", activity);
	}

	public void setUserPropertyWithGroup(String value, int group) {
		keep("setUserPropertyWithGroup", value, group);
	}

	public void synchronizeUserProperties() {
		keep("synchronizeUserProperties");
	}
}

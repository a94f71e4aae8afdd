/*
 * A test helper that starts the app the way a device launches it. launch() starts the launcher
 * activity, waits for the activity it starts next, tears the first one down and sets up that next
 * one as MainActivity. waitFor runs the main looper between polls, so results that background
 * tasks post to the main thread get delivered. Run on its own, start() prints the page that was
 * loaded.
 */
package jp.weltedex.f23a211;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import jp.weltedex.f23a211.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the app as Android's launcher does and prints the screen: mvn -B test -Dtest=Launcher
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		MainActivity main = launch().get();
		System.out.println("Screen: " + main + " showing " + shadowOf(main.mWebView).getLastLoadedUrl());
	}

	// Starts the launcher activity, runs its task and broadcast, follows its hand-over.
	public static ActivityController<MainActivity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<?> top = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		// Polled, because the next start may come only after the launcher's background work
		// reaches the main looper.
		Intent next = waitFor(() -> shadowOf(top.get()).getNextStartedActivity());
		top.pause().stop().destroy();
		return (ActivityController<MainActivity>) start(next);
	}

	private static ActivityController<?> start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	// Runs the main thread's tasks until the condition answers neither null nor false.
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		// At 50 ms per try, 200 tries give about ten seconds before timing out.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			// Any value that is neither null nor false counts, so a condition can return what it
			// waited for, such as an intent or a preference.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}

/*
 * Exercises the app end to end under Robolectric. Each test launches it through Launcher, then
 * drives MainActivity through its menu, keys, lifecycle and the page's JavaScript bridge. It then
 * checks preferences, the WebView, notifications, media shadows and the SDK classes' recorded
 * calls. serve() starts a local HTTP server that records each request in requests, so billing
 * posts and sound downloads are checked by what reached the network. stopServer runs after every
 * test so the port is free for the next one.
 */
package jp.weltedex.f23a211;

import static jp.weltedex.f23a211.Launcher.launch;
import static jp.weltedex.f23a211.Launcher.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.*;
import biz.appvisor.push.android.sdk.AppVisorPush;
import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.tapjoy.*;
import java.io.File;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.*;
import java.util.*;
import jp.weltedex.f23a211.activity.*;
import jp.weltedex.f23a211.extension.*;
import jp.weltedex.f23a211.receiver.AlarmReceiver;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A Vector because the server thread appends while the test thread reads.
	 */
	private final List<String> requests = new Vector<String>();
	private HttpServer server;

	/**
	 * Null when the key is absent, which waitFor treats as not there yet.
	 */
	private String pref(String key) {
		return app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * The last URL loaded, including the javascript: URLs used for callbacks.
	 */
	private static String page(MainActivity main) {
		return shadowOf(main.mWebView).getLastLoadedUrl();
	}

	// As WebView rules for the app's target SDK: from 17 on, the page reaches annotated methods alone.
	private static boolean pageCanCall(Method method) {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 17 || method.isAnnotationPresent(JavascriptInterface.class);
	}

	private static void call(MainActivity main, String name, Object... args) throws Exception {
		Object bridge = shadowOf(main.mWebView).getJavascriptInterface("jsInterface");
		// Takes the first public method with that name that the page could call; get() throws if
		// there is none, failing the test.
		Method method = Arrays.stream(bridge.getClass().getMethods()).filter(m -> m.getName().equals(name) && pageCanCall(m)).findFirst().get();
		// Needed because the bridge's class may not be public, even though the method is.
		method.setAccessible(true);
		method.invoke(bridge, args);
	}

	// Answers OK, then records "path body".
	private String serve(int port) throws Exception {
		// Port 0 lets the system pick a free port; the billing tests take 80, where the app's
		// billing posts arrive.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes());
			// A length of 2 matches the "OK" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
			// The request is recorded only after the reply is closed, so the client can hold its
			// answer before requests shows it; tests therefore poll.
			requests.add(request);
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		// get(0) throws if launch scheduled no alarm.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0);
	}

	@Test
	public void launchMakesUidOnceSetsHourlyAlarmAndOpensMain() throws Exception {
		MainActivity main = launch().get();
		String uid = pref("uid");
		// 32 lowercase hex digits, made on the first launch.
		assertTrue(uid, uid.matches("[0-9a-f]{32}"));
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm().getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
		// A second launch must leave the stored uid as it was.
		launch();
		assertEquals(uid, pref("uid"));
	}

	@Test
	public void hourlyAlarmPostsNotificationOpeningTop() throws Exception {
		launch();
		// Fires the alarm's PendingIntent as the system would, sending the broadcast to
		// AlarmReceiver.
		alarm().operation.send();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The broadcast is delivered through the main looper, hence the wait.
		waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("f23a211", shadowOf(posted.get(0)).getContentTitle());
		assertEquals(R.drawable.ic_launcher, posted.get(0).icon);
		assertEquals(TopActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void installReferrerIsStoredAndSentAsAid() throws Exception {
		// Acts as the store's install broadcast; the wait lets it reach InstallReferrerReceiver
		// before launch reads the preference.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "campaign7"));
		waitFor(() -> pref("referrer"));
		MainActivity main = launch().get();
		assertEquals("campaign7", main.getIntent().getStringExtra("referrer"));
		// The stored referrer comes last in the page URL, as aid.
		assertTrue(page(main).endsWith("&aid=campaign7"));
	}

	@Test
	public void mainLoadsGamePageInScriptedWebView() throws Exception {
		MainActivity main = launch().get();
		// The game page takes uid and then Util's parameters in order, with the values Robolectric
		// reports here.
		assertEquals("http://app.example/index.php?uid=" + pref("uid") + "&os=android&os_version=15&model=robolectric", page(main));
		assertTrue(main.mWebView.getSettings().getJavaScriptEnabled() && main.mWebView.getSettings().getDomStorageEnabled());
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertEquals(main, shadowOf(main.mWebView).getJavascriptInterface("droid"));
		// MainActivity is registered as droid, yet none of its methods may be reachable from the
		// page.
		assertFalse(Arrays.stream(MainActivity.class.getMethods()).anyMatch(AppTest::pageCanCall));
	}

	@Test
	public void pushIsSetUpAndGcmRegistersOnce() throws Exception {
		MainActivity main = launch().get();
		// The push object is a process-wide singleton whose list keeps every launch's calls, so
		// only the last five are compared.
		List<List<Object>> calls = AppVisorPush.sharedInstance().calls;
		assertEquals(List.of(List.of("setAppInfor", "YOUR_APPVISOR_APP_KEY"),
				List.of("startPush", "YOUR_GCM_SENDER_ID", R.drawable.ic_launcher, R.drawable.ic_launcher, MainActivity.class, "f23a211"),
				List.of("trackPushWithActivity", main), List.of("setUserPropertyWithGroup", pref("uid"), 1),
				List.of("synchronizeUserProperties")), calls.subList(calls.size() - 5, calls.size()));
		String regId = waitFor(() -> pref("registration_id"));
		launch();
		// Gives a second registration, if there were one, time to store its id.
		Thread.sleep(300);
		// GoogleCloudMessaging here returns a fresh id on each register, so an unchanged id shows
		// the second launch did not register.
		assertEquals(regId, waitFor(() -> pref("registration_id")));
	}

	@Test
	public void menuReloadsClearsCacheAndExits() throws Exception {
		MainActivity main = launch().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.update_menu));
		main.onOptionsItemSelected(menu.findItem(R.id.clear_cache));
		// update_menu reloads once, and clear_cache clears the cache without finishing.
		assertEquals(1, shadowOf(main.mWebView).getReloadInvocations());
		assertTrue(shadowOf(main.mWebView).wasClearCacheCalled() && !main.isFinishing());
		main.onOptionsItemSelected(menu.findItem(R.id.exit_menu));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeyGoesBackInPageElseLeaves() throws Exception {
		MainActivity main = launch().get();
		// The same activity serves both rounds: with history, Back goes back once; without it,
		// Back finishes the activity, so the goBack count stays 1.
		for (boolean canGoBack : new boolean[] {true, false}) {
			shadowOf(main.mWebView).setCanGoBack(canGoBack);
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals(1, shadowOf(main.mWebView).getGoBackInvocations());
			assertEquals(!canGoBack, main.isFinishing());
		}
	}

	@Test
	public void overwriteUidNeedsAStoredUidThenSetsCookiesAndCallsBack() throws Exception {
		MainActivity main = launch().get();
		String start = page(main);
		// With no stored uid the overwrite must do nothing: no page change and no cookies.
		main.mSharedPreferences.edit().remove("uid").commit();
		call(main, "overwriteUID", "old1/transfer/onOverwrite");
		// Gives a wrongly posted page load time to arrive before the check.
		Thread.sleep(300);
		assertEquals(start, waitFor(() -> page(main)));
		assertNull(CookieManager.getInstance().getCookie("http://app.example/index.php"));
		main.mSharedPreferences.edit().putString("uid", "old1").commit();
		// The argument is newUid/type/callback, so this one gives after=abc123, type=transfer-in
		// and callback onOverwrite, with before taken from the stored old1.
		call(main, "overwriteUID", "abc123/transfer-in/onOverwrite");
		assertEquals("abc123", pref("uid"));
		assertEquals("overwrite_type=transfer-in; overwrite_after_uid=abc123; overwrite_before_uid=old1",
				CookieManager.getInstance().getCookie("http://app.example/index.php"));
		assertEquals("javascript:onOverwrite('transfer\\u002din','abc123','old1');",
				waitFor(() -> page(main).startsWith("javascript:") ? page(main) : null));
	}

	@Test
	public void bgmLoopsPausesWithActivityResumesAndStops() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		// Registers a 60000 ms track for the URL so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://app.example/bgm.mp3"), new MediaInfo(60000, 0));
		call(main, "bgm", "http://app.example/bgm.mp3");
		ExMediaPlayer player = main.mPlayer;
		assertTrue(player.isPlaying() && player.isLooping());
		// Pausing the activity pauses playing music, and resuming starts it again.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());
		call(main, "stopMediaPlayer");
		// stopMediaPlayer releases the player, which reaches END, and the activity replaces it
		// with a new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNotSame(player, main.mPlayer);
	}

	@Test
	public void pauseAndResumeWithNoMusicDoNothing() throws Exception {
		// With nothing playing, pause records not-playing, so resume must leave the player IDLE
		// instead of starting it.
		ActivityController<MainActivity> controller = launch().pause().resume();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(controller.get().mPlayer).getState());
	}

	private static boolean loadedAndPlayed(ExSoundPool pool, String path) {
		try {
			// Throws until the pool has been asked to load the path, so false means the download
			// has not finished; once notified, the load callback plays the sound.
			shadowOf(pool).notifyPathLoaded(path, true);
		} catch (IllegalArgumentException notLoadedYet) {
			return false;
		}
		return shadowOf(pool).wasPathPlayed(path);
	}

	@Test
	public void clickFetchesSoundOncePlaysItAndPlaySoundRepeats() throws Exception {
		MainActivity main = launch().get();
		String url = serve(0) + "/se/click.ogg";
		// The same cache path ExSoundPool builds from the URL-encoded URL in java.io.tmpdir.
		String path = new File(System.getProperty("java.io.tmpdir"), URLEncoder.encode(url, "UTF-8")).getPath();
		call(main, "click", url);
		waitFor(() -> loadedAndPlayed(main.mPool, path));
		// Clearing the played list lets the next check prove that playSound replays on its own.
		shadowOf(main.mPool).clearPlayed();
		call(main, "playSound");
		assertTrue(shadowOf(main.mPool).wasPathPlayed(path));
		call(main, "stopSoundPool");
		call(main, "click", url);
		waitFor(() -> loadedAndPlayed(main.mPool, path));
		// After stopSoundPool the second click loads the cached file, so the server saw a single
		// request.
		assertEquals(1, requests.size());
	}

	@Test
	public void voicePlaysAgainAfterStopPauseOrFailedLoad() throws Exception {
		// EMULATE makes shadow players handle calls made in the wrong state as a device would
		// instead of throwing, so the sequence below checks that the app keeps its voice player in
		// valid states.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		String path = "http://app.example/v1.ogg";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(path)), new MediaInfo(3000, 0));
		// mVoice is private, so it is read by reflection.
		Field voice = MainActivity.class.getDeclaredField("mVoice");
		voice.setAccessible(true);
		call(main, "playVoice", path);
		call(main, "stopVoice");
		call(main, "playVoice", path);
		assertTrue(((MediaPlayer) voice.get(main)).isPlaying());
		controller.pause().resume();
		call(main, "playVoice", path);
		assertTrue(((MediaPlayer) voice.get(main)).isPlaying());
		String later = "http://app.example/v2.ogg";
		// v2 has no media info yet, so this load fails; once registered, playing it again must
		// work.
		call(main, "playVoice", later);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(later)), new MediaInfo(3000, 0));
		call(main, "playVoice", later);
		assertTrue(((MediaPlayer) voice.get(main)).isPlaying());
	}

	@Test
	public void startExternalAppViewsUrlInNewTask() throws Exception {
		MainActivity main = launch().get();
		// The market URL must go to an app through ACTION_VIEW in a new task.
		call(main, "startExternalApp", "market://details?id=jp.example");
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=jp.example", opened.getDataString());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void pageLinksStayOtherSchemesOpenApps() throws Exception {
		MainActivity main = launch().get();
		WebView web = main.mWebView;
		// false keeps https pages in the WebView; true means an activity was started for mailto.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/news.php"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@app.example"));
		assertEquals("mailto:support@app.example", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void tapjoyShowsOffersAndSendsEvents() throws Exception {
		MainActivity main = launch().get();
		call(main, "tapjoyShowOffers");
		call(main, "tapjoyEvent", "level_up", "5");
		// An empty value must reach Tapjoy as null.
		call(main, "tapjoyEvent", "tutorial", "");
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		List<TJEvent> sent = tapjoy.sentEvents;
		assertEquals(1, tapjoy.offersShown);
		assertEquals(Arrays.asList("level_up", "5", "tutorial", null), Arrays.asList(sent.get(0).type, sent.get(0).value, sent.get(1).type, sent.get(1).value));
	}

	// Billing's posts run in order: once report() has posted, any earlier post has been made.
	private void assertReportIsTheOnlyPost(MainActivity main, String result) throws Exception {
		call(main, "report");
		waitFor(() -> !requests.isEmpty());
		// The form body is URL-encoded, so "unpaid platinum_100" arrives as unpaid+platinum_100.
		assertEquals(List.of("/rewrite/index.php?rewrite=api/purchase_report_android.php uid=" + pref("uid") + "&result=" + result), requests);
		// The report must not replace the page with a callback.
		assertTrue(page(main).startsWith("http://app.example/index.php"));
	}

	@Test
	public void unpaidBillingDeliversNothingAndReportPostsResult() throws Exception {
		MainActivity main = launch().get();
		serve(80);
		// The store owns nothing here. billingSubs sets "unpaid monthly_pass", billing overwrites
		// it with "unpaid platinum_100", and inventory and retry find nothing to deliver.
		call(main, "billingSubs", "monthly_pass");
		call(main, "billing", "platinum_100");
		call(main, "inventory");
		call(main, "retry");
		assertReportIsTheOnlyPost(main, "unpaid+platinum_100");
	}

	@Test
	public void purchaseSignedByAnotherKeyIsRefused() throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		// Signs with a freshly generated key, not the app's, so verification must fail.
		signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		String data = "{\"productId\":\"platinum_500\"}";
		signer.update(data.getBytes());
		InAppBillingService.addPurchase("inapp", "platinum_500", data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		// Owned purchases are static, so this instance sees what addPurchase put in.
		InAppBillingService store = new InAppBillingService();
		try {
			MainActivity main = launch().get();
			serve(80);
			call(main, "billing", "platinum_500");
			assertReportIsTheOnlyPost(main, "signature+refused");
			// A refused purchase is neither delivered nor consumed.
			assertEquals(1, store.getPurchases().size());
		} finally {
			// Consumed in finally so the static purchase cannot leak into other tests.
			store.consume(store.getPurchases().get(0));
		}
	}
}

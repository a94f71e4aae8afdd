/*
 * Hosts the game's web page in a WebView and lets that page drive native features through
 * JavaScript bridges. On creation it reads the stored uid and builds the start URL from the uid,
 * the extra parameters from Util and any referrer passed in by TopActivity. It then registers the
 * device for push delivery. Calls from the page play music, sound effects and voice clips, open
 * other apps, send Tapjoy events and start the billing flow inherited from IapActivity, which
 * reports back through updateUi and the URL getters. The players held in fields are shared: the
 * lifecycle callbacks pause and free them, and the bridge replaces or reloads them. overwriteUID
 * swaps the stored uid and reports the old and new values to the server in cookies and to the page
 * through a callback.
 */
package jp.weltedex.f23a211.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import biz.appvisor.push.android.sdk.AppVisorPush;

import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SimpleTimeZone;
import java.util.concurrent.TimeUnit;

import jp.weltedex.f23a211.R;
import jp.weltedex.f23a211.amazon.iap.IapActivity;
import jp.weltedex.f23a211.common.Config;
import jp.weltedex.f23a211.common.Logger;
import jp.weltedex.f23a211.common.Util;
import jp.weltedex.f23a211.extension.ExMediaPlayer;
import jp.weltedex.f23a211.extension.ExSoundPool;
import jp.weltedex.f23a211.extension.ExWebViewClient;
import jp.weltedex.f23a211.gcm.GcmHelper;

public class MainActivity extends IapActivity {

    /**
     * Preferences file "pref" is shared with TopActivity, which writes the "uid" key before this
     * activity starts; overwriteUID rewrites that key.
     */
    public SharedPreferences mSharedPreferences;
    public WebView mWebView;
    public ExMediaPlayer mPlayer;
    public ExSoundPool mPool;
    /**
     * Created on the main thread in setupWidgets, so runnables posted to it run there, where
     * WebView calls must happen.
     */
    public Handler mHandler;
    /**
     * Voice clip player; loadVoice swaps in a new instance for each clip, while onPause and
     * stopVoice release it but leave the field set.
     */
    private MediaPlayer mVoice;
    /**
     * Path currently loaded into mVoice; null or empty forces loadVoice to load again, which is
     * why every release resets it.
     */
    private String mVoicePath;
    
    @Override
    protected String getBase64EncodedPublicKey() {
        return Config.PUBLIC_KEY;
    }
    
    @Override
    protected void updateUi() {
    	// Hands control back to the page by calling its userCurrentPlatinum function, with the
    	// value of getUUID() quoted as a string literal.
    	mWebView.loadUrl("javascript:userCurrentPlatinum('" + getUUID() + "');");
    }
    
    @Override
    protected String getBillingFinishUrl() {
        // Server endpoint handed to the inherited billing code; getBillingReportUrl below supplies
        // its report counterpart.
        return "http://app.example/rewrite/index.php?rewrite=api/purchase_platinum_android.php";
    }
    
    @Override
    protected String getBillingReportUrl() {
        return "http://app.example/rewrite/index.php?rewrite=api/purchase_report_android.php";
    }

    private AppVisorPush appVisorPush;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Must be assigned before the uid is read here and before the bridge's overwriteUID can
    	// run.
    	mSharedPreferences = super.getSharedPreferences("pref", Context.MODE_PRIVATE);

        // Null if nothing has stored a uid yet; no default is substituted.
        String uid = mSharedPreferences.getString("uid", null);

        // setupWidgets assigns mWebView, so both calls must come before loadUrl below.
        setContentView(R.layout.activity_main);
        setupWidgets();
        

        Uri uriObj = Uri.parse("http://app.example/index.php");
        Uri.Builder builder = uriObj.buildUpon();
        // The fixed start URL has no query string, so this is always null and the stored uid is
        // always appended.
        String queryUid = uriObj.getQueryParameter("uid");
        if (queryUid == null) {
            builder.appendQueryParameter("uid", uid);
        }

        // Every entry from Util.getUrlParams is appended after uid in the map's iteration order; a
        // key that repeats is added again, not replaced.
        Map<String, String> params = Util.getUrlParams(getApplicationContext());
        for (Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }

        Intent intent = getIntent();
        // TopActivity copies this from its "referrer" preference; it is sent as "aid" only when
        // non-empty.
        String referrer = intent.getStringExtra("referrer");
        if (!TextUtils.isEmpty(referrer)) {
            builder.appendQueryParameter("aid", referrer);
        }

        // For example, uid "abc", no extra params and referrer "x" give index.php?uid=abc&aid=x.
        String loadUrl = builder.build().toString();
        mWebView.loadUrl(loadUrl);

        // App info is set before startPush; the launcher icon serves as both notification icons,
        // and MainActivity is the activity named for push.
        appVisorPush = AppVisorPush.sharedInstance();
        appVisorPush.setAppInfor(getApplicationContext(), "YOUR_APPVISOR_APP_KEY");
        appVisorPush.startPush("YOUR_GCM_SENDER_ID", R.drawable.ic_launcher, R.drawable.ic_launcher, MainActivity.class, getString(R.string.app_name));
        appVisorPush.trackPushWithActivity(this);

        // Tags this device with the stored uid in property group 1, then sends the properties.
        appVisorPush.setUserPropertyWithGroup(uid, 1);
        appVisorPush.synchronizeUserProperties();

        // Runs after the page has started loading; GCM registration happens only if it is needed.
        checkGcmPlayServices();
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Resumes music and sound effects when the activity returns to the foreground.
        mPlayer.resumeMusic();
        mPool.resumeSound();
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (mPlayer != null) {
			mPlayer.pause();
	    }
		// The voice clip is released, not paused; clearing mVoicePath makes the next loadVoice
		// build a fresh player.
		if (mVoice != null) {
			mVoice.release();
			mVoicePath = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Frees every player and nulls each field so a second cleanup skips it; any exception is
	    // only printed so destruction still completes.
	    try {
	    	if (mPlayer != null) {
	    		mPlayer.stopMusic();
	    		mPlayer = null;
	    	}
	    	if (mPool != null) {
	    		mPool.release();
	    		mPool = null;
	    	}
	    	if (mVoice != null) {
	    		mVoice.release();
	    		mVoice = null;
	    	}
	    } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Exit closes the activity, update reloads the page, and clear_cache drops the WebView
        // cache including disk files; true is returned for every item.
        switch (item.getItemId()) {
            case R.id.exit_menu:
                finish();
                break;
            case R.id.update_menu:
                mWebView.reload();
                break;
            case R.id.clear_cache:
                mWebView.clearCache(true);
                break;
        }
        return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through the WebView history first; only when the page has no history does the
		// key reach the activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void setupWidgets() {
		mHandler = new Handler();
		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript must be enabled for the page and both bridges; the activity itself is exposed
		// to the page as "droid".
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(this, "droid");
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setWebViewClient(new ExWebViewClient());
		mWebView.setBackgroundColor(Color.BLACK);
		// DOM storage and the database API let the page keep data locally between launches.
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// On Jelly Bean and later, database files go into the app's private "databases" directory,
		// which is created if missing.
		if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            File databaseDir = getDir("databases", MODE_PRIVATE);
            if (!databaseDir.exists()) {
                databaseDir.mkdirs();
            }
            mWebView.getSettings().setDatabasePath(databaseDir.getPath());
        }

		// The sync manager must exist before overwriteUID calls getInstance().sync(); expired
		// cookies are dropped on every start.
		CookieSyncManager.createInstance(this);
	    CookieSyncManager.getInstance().startSync();
	    CookieManager.getInstance().setAcceptCookie(true);
	    CookieManager.getInstance().removeExpiredCookie();

		mPlayer = new ExMediaPlayer();
		// Built with the same arguments stopSoundPool uses when it rebuilds the pool.
		mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Empty player, so release in onPause or loadVoice has an instance before any clip is
		// loaded.
		mVoice = new MediaPlayer();

		// Second bridge; its methods carry @JavascriptInterface, which Android 4.2 and later
		// require before the page can call them.
		mWebView.addJavascriptInterface(new JsInterface(), "jsInterface");
	}

	// Bridge exposed to the page's JavaScript as "jsInterface".
	private class JsInterface {

		@JavascriptInterface
		public void overwriteUID(String arguments) {
            Logger.d(arguments);
            // Expected format: "<uid>/<type>/<callback function>"
            String[] args = arguments.split("/", 0);
	        // For example "abc/1/cb" gives uid abc, type 1 and callback cb; segments past the
	        // third are ignored.
	        String overwriteUID = args[0];
	        String overwriteType = args[1];
	        String javascriptFunction = args[2];

	        Logger.d(overwriteUID);
	        Logger.d(overwriteType);
	        Logger.d(javascriptFunction);

            String beforeUID;
	        String afterUID;
	        try {
                // Reads the old uid, commits the new one synchronously and reads it back; if there
                // was no old uid or the read-back is null, the call ends with no cookies and no
                // callback.
                beforeUID = mSharedPreferences.getString("uid", null);
                SharedPreferences.Editor prefEdit = mSharedPreferences.edit();
                prefEdit.putString("uid", overwriteUID);
                prefEdit.commit();

                afterUID = mSharedPreferences.getString("uid", null);
                if (beforeUID == null || afterUID == null) {
                    return;
                }
            } catch (Exception e) {
                // A preference failure also ends the call silently.
                return;
            }

            Date cookieExpires = new Date();
            // Cookies last 180 days: 180 × 86,400,000 = 15,552,000,000 ms added to the current
            // time.
            cookieExpires.setTime(cookieExpires.getTime() + TimeUnit.DAYS.toMillis(180));
            String expires = toGmtString(cookieExpires);

            // Three cookies, scoped to the server domain and root path, carry the overwrite type
            // and the uids after and before.
            String cookieOverwriteType = String.format("overwrite_type=%1$s; expires=%2$s; domain=%3$s; path=/;", overwriteType, expires, "app.example");
            Logger.d(cookieOverwriteType);

            String cookieOverwriteAfter = String.format("overwrite_after_uid=%1$s; expires=%2$s; domain=%3$s; path=/;", afterUID, expires, "app.example");
            Logger.d(cookieOverwriteAfter);

            String cookieOverwriteBefore = String.format("overwrite_before_uid=%1$s; expires=%2$s; domain=%3$s; path=/;", beforeUID, expires, "app.example");
            Logger.d(cookieOverwriteBefore);

            CookieManager.getInstance().setCookie("http://app.example/index.php", cookieOverwriteType);
            CookieManager.getInstance().setCookie("http://app.example/index.php", cookieOverwriteAfter);
            CookieManager.getInstance().setCookie("http://app.example/index.php", cookieOverwriteBefore);
            // Flushes the cookies to storage so the server receives them on the page's next
            // request.
            CookieSyncManager.getInstance().sync();

            // Calls the page function named by the third segment with the type, the new uid and
            // the old uid, each escaped and placed in a quoted literal.
            final String execFuncString = String.format("javascript:%1$s('%2$s','%3$s','%4$s');", javascriptFunction,
                    escapeJsString(overwriteType), escapeJsString(afterUID), escapeJsString(beforeUID));
            Logger.d(execFuncString);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Bridge calls arrive off the main thread; posting through mHandler makes
                    // loadUrl run on the main thread, where WebView requires it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(execFuncString);
                        }
                    });
                }
            }).start();
        }

        private String escapeJsString(String value) {
            if (value == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(value.length());
            for (int n = 0; n < value.length(); n++) {
                char c = value.charAt(n);
                if (Character.isLetterOrDigit(c) && c < 0x80) {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
            return sb.toString();
        }

        private String toGmtString(final Date date) {

            // Locale.US keeps day and month names in English, and the zero-offset zone named GMT
            // makes zzz print GMT, the form cookie expires values use.
            final SimpleDateFormat sd = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);

            SimpleTimeZone timeZone = new SimpleTimeZone(0, "GMT");
            sd.setTimeZone(timeZone);
            return sd.format(date);
        }

	    @JavascriptInterface
	    public void bgm(String url) {
	    	mPlayer.startMusic(url);
		}

		@JavascriptInterface
		public void click(String url) {
			mPool.startSound(url);
		}

		@JavascriptInterface
		public void playSound() {
			mPool.play();
		}

		@JavascriptInterface
		public void stopMediaPlayer() {
			// Stops the music and swaps in a new player, so later bgm calls and onResume still
			// find an instance.
			try {
				if (mPlayer != null) {
					mPlayer.stopMusic();
					mPlayer = null;
				}
				mPlayer = new ExMediaPlayer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void stopSoundPool() {
			// Same pattern for the sound pool: release, then rebuild, so click and playSound keep
			// working.
			try {
				if (mPool != null) {
					mPool.release();
					mPool = null;
				}
				mPool = new ExSoundPool(1, AudioManager.STREAM_MUSIC, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void loadVoice(String path) {
			// Reloads only when no clip is loaded or a different path is asked for, so replaying
			// the same path reuses the prepared player. prepare() is synchronous and holds the
			// bridge thread until the clip is ready; load errors are swallowed.
			if (TextUtils.isEmpty(mVoicePath) || !mVoicePath.equals(path)) {
				try {
					Uri uri = Uri.parse(path);
					mVoice.release();
					mVoice = new MediaPlayer();
					mVoice.setDataSource(getApplicationContext(), uri);
					mVoice.prepare();
					mVoicePath = path;
				} catch (Exception e) {
				}
			}
		}

		@JavascriptInterface
		public void playVoice(String path) {
			// Loads only if the path differs from the loaded one, then starts playback.
			loadVoice(path);
			mVoice.start();
		}

		@JavascriptInterface
		public void stopVoice() {
			// Releases rather than stops; clearing the path makes the next playVoice build a new
			// player.
			mVoice.release();
			mVoicePath = null;
		}

		@JavascriptInterface
		public void startExternalApp(String path) {
			// Opens the URI in whichever app handles it; NEW_TASK together with MULTIPLE_TASK
			// starts it in its own task, separate from this activity's.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i);
		}

		@JavascriptInterface
		public void inventory() {
		    // This and the next bridges only forward to the billing flow inherited from
		    // IapActivity.
		    execInventory();
		}

		@JavascriptInterface
		public void billing(String productId) {
		    execBilling(productId);
		}
		
		@JavascriptInterface
		public void billingSubs(String productId) {
            execBillingSubs(productId);
        }

		@JavascriptInterface
		public void retry() {
		    execBillingRetry();
		}

		@JavascriptInterface
		public void report() {
		    sendBillingReport();
		}

		@JavascriptInterface
		public void tapjoyShowOffers() {
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}

		@JavascriptInterface
		public void tapjoyEvent(String type, String value) {
			TJEvent event;
			TJEventCallback callback = new TJEventCallback() {
				public void didRequestAction(TJEvent e, TJEventRequest r) {
				}
		        public void contentIsReady(TJEvent e, int contentAvailable) {
				}
		        public void contentDidDisappear(TJEvent e) {
				}
		        public void contentDidShow(TJEvent e) {
				}
		        public void sendEventFail(TJEvent e, TJError error) {
				}
		        public void sendEventCompleted(TJEvent e, boolean success) {
				}
			};

			// An empty or null value selects the constructor without a value argument.
			if (TextUtils.isEmpty(value)) {
				event = new TJEvent(getApplicationContext(), type, callback);
			} else {
				event = new TJEvent(getApplicationContext(), type, value, callback);
			}

			// Auto-present is turned on and every callback above is empty, so no result of the
			// event reaches the page.
			event.enableAutoPresent(true);
            event.send();
		}

		@JavascriptInterface
		public void chartboostShowInterstitial() {
		}
		
		@JavascriptInterface
		public void foxEventTutorial() {
		}

	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current when the activity is reused; the referrer is read only in
        // onCreate, so a new intent does not rebuild the URL.
        setIntent(intent);
    }

    private GcmHelper mGcmHelper;

    /**
     * Registers with GCM only when Play Services is usable and the stored registration id is
     * empty, meaning the device has not registered yet.
     */
    private void checkGcmPlayServices() {
        mGcmHelper = new GcmHelper(this);
        if (mGcmHelper.checkPlayServices(this)) {
            String regId = mGcmHelper.getRegistrationId();
            Logger.d(regId);
            if ("".equals(regId)) {
                mGcmHelper.registerInBackground();
            }
        } else {
            Logger.d("No valid Google Play Services APK found.");
        }
    }

}

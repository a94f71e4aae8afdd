/*
 * Runs in-app purchases through the billing service and passes each purchase whose signature
 * checks out to the app's server. buy() and execInventory() both feed purchases into
 * handlePurchase. handlePurchase checks each one against the subclass's public key, then deliver()
 * posts its data and signature to the finish URL on a background task. Back on the main thread,
 * that task's result either consumes one-time items and refreshes the UI, or keeps the purchase in
 * mKeptPurchases for execBillingRetry. mBillingResult holds the latest outcome as text, and
 * sendBillingReport posts that text to the report URL.
 */
package jp.weltedex.f23a211.amazon.iap;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// A purchase, {type, data, signature, ...} as the store gives it, is delivered only when its signature verifies.
public abstract class IapActivity extends Activity {
	private InAppBillingService mBillingService = new InAppBillingService();
	/**
	 * Purchases whose delivery post failed: onPostExecute adds to this list and execBillingRetry
	 * empties it.
	 */
	private List<String[]> mKeptPurchases = new ArrayList<String[]>();
	/**
	 * Latest outcome, overwritten by each step, so a report carries only the last one.
	 */
	private String mBillingResult = "";

	protected abstract String getBase64EncodedPublicKey();

	protected abstract void updateUi();

	protected abstract String getBillingFinishUrl();

	protected abstract String getBillingReportUrl();

	protected String getUUID() {
		// Null until something stores "uid" in the "pref" file; BillingTask reads it when the task
		// is built.
		return getSharedPreferences("pref", Context.MODE_PRIVATE).getString("uid", null);
	}

	protected void execBilling(String productId) {
		buy(productId, InAppBillingService.ITEM_TYPE_INAPP);
	}

	protected void execBillingSubs(String productId) {
		buy(productId, InAppBillingService.ITEM_TYPE_SUBS);
	}

	protected void execInventory() {
		for (String[] purchase : mBillingService.getPurchases()) {
			handlePurchase(purchase);
		}
	}

	protected void execBillingRetry() {
		// The list is swapped out before the loop, so a purchase that fails again lands in the new
		// list, not in the one being walked.
		List<String[]> kept = mKeptPurchases;
		mKeptPurchases = new ArrayList<String[]>();
		for (String[] purchase : kept) {
			deliver(purchase);
		}
	}

	protected void sendBillingReport() {
		// A null purchase makes onPostExecute return at once, so a failed report is neither kept
		// nor retried.
		new BillingTask(null).execute(getBillingReportUrl(), "result", mBillingResult);
	}

	private void buy(String productId, String type) {
		String[] purchase = mBillingService.purchase(productId, type);
		if (purchase == null) {
			// Nothing is posted here; buying an unpaid platinum_100 only sets the text "unpaid
			// platinum_100".
			mBillingResult = "unpaid " + productId;
		} else {
			handlePurchase(purchase);
		}
	}

	private void handlePurchase(String[] purchase) {
		// Indexes 1 and 2 hold the purchase data and its signature, in the layout the store gives.
		if (verifyPurchase(purchase[1], purchase[2])) {
			deliver(purchase);
		} else {
			mBillingResult = "signature refused";
		}
	}

	private boolean verifyPurchase(String data, String signature) {
		try {
			// Decodes the X.509 public key from Base64, then checks the SHA1withRSA signature over
			// the UTF-8 bytes of data; any exception, such as a malformed key or signature, counts
			// as not verified.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(getBase64EncodedPublicKey(), Base64.DEFAULT))));
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private void deliver(String[] purchase) {
		// The arguments after the URL go in name, value pairs, so the post carries uid, data and
		// signature.
		new BillingTask(purchase).execute(getBillingFinishUrl(), "data", purchase[1], "signature", purchase[2]);
	}

	// POSTs uid, name, value, ... to the url; a purchase is kept when the server does not take it.
	private class BillingTask extends AsyncTask<String, Void, Boolean> {
		private String[] mPurchase;
		/**
		 * Read when the task is constructed, on the caller's thread, not later in doInBackground.
		 */
		private String mUid = getUUID();

		public BillingTask(String[] purchase) {
			mPurchase = purchase;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("uid", mUid));
				// params[0] is the URL and the rest come in pairs: (url, "result", "x") posts
				// uid=...&result=x.
				for (int i = 1; i < params.length; i += 2) {
					pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
				}
				HttpPost post = new HttpPost(params[0]);
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				// Only HTTP 200 counts as taken; any other status, or any exception, gives false.
				return new DefaultHttpClient().execute(post).getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// Reports carry no purchase, so their outcome changes nothing.
			if (mPurchase == null) {
				return;
			}
			if (!ok) {
				mBillingResult = "not delivered";
				mKeptPurchases.add(mPurchase);
				return;
			}
			// Only one-time items are consumed after delivery; subscriptions stay owned.
			if (InAppBillingService.ITEM_TYPE_INAPP.equals(mPurchase[0])) {
				mBillingService.consume(mPurchase);
			}
			mBillingResult = "delivered";
			updateUi();
		}
	}
}

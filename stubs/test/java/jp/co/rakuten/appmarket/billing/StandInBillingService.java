/*
 * Stand-in for the app market's billing service, which is not rebuilt here.
 * It answers unpaid: nothing is owned and no purchase is made, unless the
 * test's own call marks an item owned. Its catalogue is filled by the test.
 */
package jp.co.rakuten.appmarket.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	public static final String PURCHASE_ACTION = "jp.co.rakuten.appmarket.billing.PURCHASE";

	private final Context mContext;
	private final Map<String, String> mPrices = new HashMap<String, String>();
	private final ArrayList<String> mOwned = new ArrayList<String>();

	public StandInBillingService(Context context) {
		mContext = context;
	}

	public void addItem(String productId, String price) {
		mPrices.put(productId, price);
	}

	public void markOwned(String productId) {
		mOwned.add(productId);
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mPrices.containsKey(productId)) {
					// Details carry only productId and price, and apiVersion, packageName and type
					// are never checked.
					details.add(new JSONObject().put("productId", productId).put("price", mPrices.get(productId)).toString());
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = answer();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer();
		// Only the item list is returned; the purchase data and signature lists of a version 3
		// answer are left out, and continuationToken is ignored.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned));
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent(PURCHASE_ACTION).setPackage("jp.co.rakuten.appmarket").putExtra("ITEM_ID", sku);
		Bundle answer = answer();
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	private static Bundle answer() {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		return answer;
	}
}

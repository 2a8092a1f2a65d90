package com.obvolor.subterfuge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * The game's in-app store. It binds Google Play's in-app billing service at setup; until a binder
 * arrives the store is unavailable and owns nothing.
 */
public class Store {
	// Request code of the store's purchase flow; onActivityResult hands its results here.
	static final int PURCHASE_REQUEST_CODE = 10001;
	static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String BILLING_PACKAGE = "com.android.vending";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Activity activity;
	private IBinder billingService;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = service;
			Log.d("sub", "Billing service connected: " + (service != null));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
			Log.d("sub", "Billing service disconnected.");
		}
	};

	public Store(Activity activity) {
		this.activity = activity;
	}

	public void startSetup() {
		Intent serviceIntent = new Intent(BILLING_BIND_ACTION);
		serviceIntent.setPackage(BILLING_PACKAGE);
		bound = activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		Log.d("sub", "Store setup: billing bind " + (bound ? "sent" : "refused"));
	}

	public void dispose() {
		if (bound) {
			activity.unbindService(connection);
			bound = false;
		}
		billingService = null;
	}

	// True for the store's own purchase results, which it consumes; false for everything else.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE)
			return false;
		int responseCode = data == null ? -1 : data.getIntExtra(RESPONSE_CODE, 0);
		Log.d("sub", "Purchase result " + resultCode + ", response code " + responseCode
				+ (billingService == null ? ", billing unavailable" : ""));
		return true;
	}
}

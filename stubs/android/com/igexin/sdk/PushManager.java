/*
 * Stand-in for the Getui push SDK (a push service no registry serves here): initialize hands the app a
 * fresh client id the way the service would, as a broadcast to the app's own package.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

	public static final String ACTION = "com.igexin.sdk.action.PUSH";

	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("clientid", UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}
}

/*
 * Receiver that copies any "clientid" extra into OrderCommonBen.commonClientId. It appends each
 * "payload" extra, followed by a newline, to a static buffer shared across the process.
 */
package com.mibetro.net.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 个推消息接收：保存客户端id，累积透传消息
 */
public class PushDemoReceiver extends BroadcastReceiver {

	public static StringBuilder payloadData = new StringBuilder();

	@Override
	public void onReceive(Context context, Intent intent) {
		String clientid = intent.getStringExtra("clientid");
		if (clientid != null) {
			OrderCommonBen.commonClientId = clientid;
		}
		String payload = intent.getStringExtra("payload");
		if (payload != null) {
			payloadData.append(payload).append("\n");
		}
	}
}

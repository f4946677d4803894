/*
 * Plain ProgressDialog subclass; createDialog is a static factory that only calls the constructor.
 */
package com.mibetro.net.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载进度框
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}
}

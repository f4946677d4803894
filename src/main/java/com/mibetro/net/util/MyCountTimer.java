/*
 * Count-down that disables the given button for 60 seconds and shows the whole seconds left on
 * each tick. It then re-enables the button and restores the text captured at construction.
 */
package com.mibetro.net.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 验证码按钮倒计时：60秒，每秒刷新
 */
public class MyCountTimer extends CountDownTimer {

	private final Button button;
	private final CharSequence text;

	public MyCountTimer(Button button) {
		super(60000, 1000);
		this.button = button;
		this.text = button.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setEnabled(false);
		button.setText(millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		button.setEnabled(true);
		button.setText(text);
	}
}

/*
 * Home screen whose login button opens the login screen for a result under request code 1. When a
 * child screen returns result code 1, it shows the phone number saved under "userPhone" in the
 * "user" preferences.
 */
package com.mibetro.net;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 首页：登录入口，登录成功后显示会员手机号
 */
public class ShouYeActivity extends BaseActivity {

	private TextView phoneText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shou_ye);
		phoneText = (TextView) findViewById(R.id.shouye_phone);
		findViewById(R.id.shouye_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ShouYeActivity.this, LoginActivity.class), 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is tested, not requestCode. If no "userPhone" has been saved, the text
		// is set to an empty string.
		if (resultCode == 1) {// 登录成功
			phoneText.setText(getSharedPreferences("user", MODE_PRIVATE).getString("userPhone", ""));
		}
	}
}

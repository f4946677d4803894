/*
 * Robolectric tests that drive the splash, home and login screens against a fresh local ShopServer
 * for each test, with Sort.BASE_URL pointed at that server's OS-chosen port. Server replies happen
 * in real time, while main-looper work runs only when it is idled. waitFor therefore alternates
 * idling with short sleeps until a condition holds. openLogin keeps the home screen and its
 * for-result request, so a test can later deliver the login result back to home. Preferences,
 * static fields, toasts, dialogs and the server's maps are the observed effects.
 */
package com.mibetro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClientOption;
import com.igexin.sdk.PushManager;
import com.mibetro.net.util.OrderCommonBen;
import com.mibetro.net.util.PushDemoReceiver;
import com.mibetro.net.util.Sort;
import com.mibetro.server.ShopServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Created in setUp and stopped in tearDown; its codes and clientIds maps show what the app
	 * sent.
	 */
	private ShopServer server;
	private Application app;
	/**
	 * Both fields are set by openLogin and used to hand the login result back to the home screen.
	 */
	private ShouYeActivity home;
	private ShadowActivity.IntentForResult loginRequest;

	@Before
	public void setUp() throws Exception {
		server = new ShopServer(0);
		// BASE_URL is static and shared by every test, so each setUp re-points it at this test's
		// port.
		Sort.BASE_URL = "http://127.0.0.1:" + server.getPort();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void networkOff() {
		// A null active network is how these tests put the device offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times, idling before each check and sleeping 50 ms after each miss. It fails
	 * the test after about 5 s of sleeping.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100; i++) {
			idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 从首页的登录按钮打开登录页 */
	private LoginActivity openLogin() {
		home = Robolectric.buildActivity(ShouYeActivity.class).setup().get();
		home.findViewById(R.id.shouye_login).performClick();
		// Takes the intent recorded by the click; building LoginActivity from it reproduces the
		// launch that home requested.
		loginRequest = shadowOf(home).getNextStartedActivityForResult();
		return Robolectric.buildActivity(LoginActivity.class, loginRequest.intent).setup().get();
	}

	/** 获取验证码后登录；code为null时填服务器发出的验证码 */
	private LoginActivity login(String phone, String code) throws Exception {
		LoginActivity a = openLogin();
		((EditText) a.findViewById(R.id.phone_text)).setText(phone);
		a.findViewById(R.id.register_get_code_btn).performClick();
		// The server stores the code when the request arrives, so the test waits for that before
		// typing it in.
		waitFor(() -> server.codes.containsKey(phone));
		((EditText) a.findViewById(R.id.password_text)).setText(code == null ? server.codes.get(phone) : code);
		a.findViewById(R.id.login_btn).performClick();
		return a;
	}

	@Test
	public void splashStoresVersionAndShopThenOpensHomeAfterThreeSeconds() throws Exception {
		long start = System.currentTimeMillis();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertTrue(a.mLocationClient.isStarted());
		assertEquals(LocationClientOption.LocationMode.Hight_Accuracy, a.mLocationClient.getLocOption().mode);
		// A full back press (down then up) must not finish the splash screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		// Both preference files fill only after server replies, so the test waits for a key in
		// each before reading them.
		waitFor(() -> prefs("cityshop").contains("shopbrand") && prefs("version").contains("android_url"));
		assertEquals("2.1.0", prefs("version").getString("versioncode", ""));
		assertEquals("0", prefs("version").getString("updatecode", ""));
		assertEquals("8", prefs("cityshop").getString("shopid", ""));
		assertEquals("08:00-22:00", prefs("cityshop").getString("shophusiness_hours", ""));
		// A default of null separates a stored empty logo from a missing key.
		assertEquals("", prefs("cityshop").getString("shoplogo", null));
		// Sleeps until 2.5 s after the start; no next screen may have been started by then, which
		// bounds the splash delay from below.
		Thread.sleep(Math.max(0, start + 2500 - System.currentTimeMillis()));
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		waitFor(a::isFinishing);
		assertEquals(ShouYeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Pausing and stopping must stop the location client that setup started.
		c.pause().stop();
		assertFalse(a.mLocationClient.isStarted());
	}

	@Test
	public void splashWithoutNetworkOpensHomeAfterTwoSecondsAndPushReachesReceiver() throws Exception {
		networkOff();
		// commonClientId is static and outlives earlier tests, so it is cleared before checking
		// that startup sets it.
		OrderCommonBen.commonClientId = "";
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		long started = System.currentTimeMillis();
		idle();
		// 32 is the length of the id PushManager.initialize broadcasts: a UUID's 36 characters
		// minus its 4 hyphens.
		assertEquals(32, OrderCommonBen.commonClientId.length());
		// A broadcast with the push action, sent to the app's own package, must reach
		// PushDemoReceiver and be appended with a newline.
		app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("payload", "新订单"));
		idle();
		assertEquals("新订单\n", PushDemoReceiver.payloadData.toString());
		waitFor(c.get()::isFinishing);
		// Offline, the home screen must open in under 2.9 s from setup.
		assertTrue(System.currentTimeMillis() - started < 2900);
		assertEquals(ShouYeActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// With no network, neither preference file gets any entry.
		assertTrue(prefs("version").getAll().isEmpty() && prefs("cityshop").getAll().isEmpty());
		c.pause().stop().destroy();
		// After the splash screen is destroyed, the static payload buffer must be empty.
		assertEquals(0, PushDemoReceiver.payloadData.length());
	}

	@Test
	public void loginScreenShowsShopBothWaysTogglesKeyboardAndBackCloses() {
		// commit writes synchronously, so the shop data is saved before the login screen is built.
		prefs("cityshop").edit().putString("shopname", "朝阳店").putString("shopbrand", "鲜果坊").commit();
		LoginActivity a = openLogin();
		assertEquals("登  录", text(a, R.id.title_content));
		assertEquals(View.GONE, a.findViewById(R.id.title_right_btn).getVisibility());
		assertEquals("鲜果坊", text(a, R.id.shop_brand));
		// With a brand saved, the shop name appears in full-width parentheses; the second half
		// shows that without a brand the brand view is gone and the name is bare.
		assertEquals("（朝阳店）", text(a, R.id.shop_name));
		assertNotNull(((ImageView) a.findViewById(R.id.imageset_logo)).getDrawable());
		// A tap on the llp view must bring up the soft keyboard.
		a.findViewById(R.id.llp).performClick();
		assertTrue(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		a.findViewById(R.id.title_left_btn).performClick();
		assertTrue(a.isFinishing());

		prefs("cityshop").edit().remove("shopbrand").commit();
		a = openLogin();
		assertEquals(View.GONE, a.findViewById(R.id.shop_brand).getVisibility());
		assertEquals("朝阳店", text(a, R.id.shop_name));
	}

	@Test
	public void getCodeChecksPhoneThenCountsDownWhileServerSendsCode() throws Exception {
		LoginActivity a = openLogin();
		Button btn = (Button) a.findViewById(R.id.register_get_code_btn);
		// The checks run in order: an empty phone first, then the format. 15412345678 is refused,
		// while 13812345678 is sent.
		btn.performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.phone_text)).setText("15412345678");
		btn.performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.phone_text)).setText("13812345678");
		btn.performClick();
		waitFor(() -> server.codes.containsKey("13812345678"));
		// Only the accepted number reached the server.
		assertEquals(1, server.codes.size());
		assertFalse(btn.isEnabled());
		// The looper clock is paused, so the first tick sees 60000 ms left, and 60000 / 1000 gives
		// "60秒".
		assertEquals("60秒", btn.getText().toString());
		// Advancing the clock by 60 s runs the remaining ticks and onFinish, which restores the
		// captured label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(btn.isEnabled());
		assertEquals("获取验证码", btn.getText().toString());
	}

	@Test
	public void loginWithRightCodeSavesMemberAddressAndPushBindingThenHomeShowsPhone() throws Exception {
		// A known client id lets the test check the push binding the server received.
		OrderCommonBen.commonClientId = "cid42";
		LoginActivity a = login("13812345678", null);
		// The three effects arrive separately: the screen finishing, the address preferences and
		// the server-side binding.
		waitFor(() -> a.isFinishing() && prefs("otherAddressPreferce").contains("is_addreess")
				&& server.clientIds.containsKey("1001"));
		// Result code 1 is the value ShouYeActivity treats as a successful login.
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("1001", prefs("user").getString("userId", ""));
		assertEquals("88.50", prefs("user").getString("balance", ""));
		assertTrue(prefs("otherAddressPreferce").getBoolean("is_addreess", false));
		assertEquals("光华路9号", prefs("otherAddressPreferce").getString("myAddress", ""));
		assertEquals("32", prefs("otherAddressPreferce").getString("id", ""));
		assertEquals("cid42", server.clientIds.get("1001"));
		// The two activities were built separately, so the result is delivered to home explicitly.
		shadowOf(home).callOnActivityResult(loginRequest.requestCode, 1, null);
		assertEquals("13812345678", text(home, R.id.shouye_phone));
	}

	@Test
	public void loginOfMemberWithoutAddressesClearsAddressFlag() throws Exception {
		// Pre-set to true; the wait reads it with a default of true, so only an explicitly stored
		// false ends the wait.
		prefs("otherAddressPreferce").edit().putBoolean("is_addreess", true).commit();
		LoginActivity a = login("15912345678", null);
		waitFor(() -> a.isFinishing() && !prefs("otherAddressPreferce").getBoolean("is_addreess", true));
		assertEquals("1002", prefs("user").getString("userId", ""));
	}

	@Test
	public void loginWithEmptyOrWrongCodeOrNoServerToastsAndStays() throws Exception {
		// An empty code is refused on the screen itself, before any progress dialog exists.
		LoginActivity a = login("13812345678", "");
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		((EditText) a.findViewById(R.id.password_text)).setText("x1");
		a.findViewById(R.id.login_btn).performClick();
		// A wrong code is rejected by the server; the progress dialog must be dismissed and no
		// member saved.
		waitFor(() -> "验证码不正确，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		assertFalse(prefs("user").contains("userId"));
		// With the server stopped the request fails, which must give a different toast and keep
		// the screen open.
		server.stop();
		a.findViewById(R.id.login_btn).performClick();
		waitFor(() -> "登录失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void noNetworkButtonsOpenNetworkDialog() {
		LoginActivity a = openLogin();
		// The network goes off only after the screen is open, so the button handlers are what meet
		// it.
		networkOff();
		((EditText) a.findViewById(R.id.phone_text)).setText("13812345678");
		a.findViewById(R.id.register_get_code_btn).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络提示信息", shadowOf(d).getTitle());
		// The negative button only dismisses; the positive one (below) must open the airplane-mode
		// settings.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		((EditText) a.findViewById(R.id.password_text)).setText("123456");
		a.findViewById(R.id.login_btn).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络提示信息", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}
}

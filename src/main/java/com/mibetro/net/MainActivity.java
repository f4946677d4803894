/*
 * Shows a start screen, starts location tracking and the push service, then opens ShouYeActivity
 * after a fixed delay. With a network, it first starts two background requests: init saves the
 * latest version info to the version preferences, and initdata fetches the default shop, which
 * cHandler saves to the cityshop preferences on the main thread. The delay thread does not wait
 * for either request, so their results are stored only if and when the replies arrive. onStop
 * stops location updates and onDestroy empties the shared push payload buffer.
 */
package com.mibetro.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.igexin.sdk.PushManager;
import com.mibetro.net.app.App;
import com.mibetro.net.net.HttpNet;
import com.mibetro.net.util.PushDemoReceiver;
import com.mibetro.net.util.Sort;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页，延时后进入首页
 */
public class MainActivity extends BaseActivity {

	private SharedPreferences preferencecityshop, preferenceversion;

	private boolean isFirst = true;

	// 定位相关
	public LocationClient mLocationClient = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		preferencecityshop = getSharedPreferences("cityshop", MODE_PRIVATE);
		isFirst = preferencecityshop.getBoolean("isFirstIn", true);
		preferenceversion = getSharedPreferences("version", MODE_PRIVATE);
		// Uses the location client owned by the application object; initLocation sets its options
		// before start so the first request already uses them.
		mLocationClient = ((App) getApplication()).mLocationClient;

		initLocation();
		mLocationClient.start();
		mLocationClient.requestLocation();
		// 推送
		PushManager.getInstance().initialize(this.getApplicationContext());// 个推初始化

		// 有网络时先获取版本和店铺信息，再跳转ShouYeActivity
		if(checkNetWorkStatus(getApplicationContext())){
			init();
			initdata();
			// Waits three seconds on a background thread, then starts the next screen and finishes
			// this one; the offline branch waits two seconds instead.
			new Thread() {
				public void run() {// 执行耗时的方法
					try {
						Thread.sleep(3000);// 使该线程睡眠三秒钟
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();
					// Both branches pick ShouYeActivity, so the stored shop name does not change
					// the target.
					if (preferencecityshop.getString("shopname", "").equals("")) {
						intent.setClass(MainActivity.this, ShouYeActivity.class);
					} else {
						intent.setClass(MainActivity.this, ShouYeActivity.class);
					}
					startActivity(intent);// 跳转到主页
					finish();// 结束当前
				};
			}.start();
		}else{
			// 如果没有网络，跳转ShouYeActivity
			new Thread() {
				public void run() {// 执行耗时的方法
					try {
						Thread.sleep(2000);// 使该线程睡眠两秒钟
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();
					if (preferencecityshop.getString("shopname", "").equals("")) {
						intent.setClass(MainActivity.this, ShouYeActivity.class);
					} else {
						intent.setClass(MainActivity.this, ShouYeActivity.class);
					}
					startActivity(intent);// 跳转到主页
					finish();// 结束当前
				};
			}.start();
		}

		
	}

	private void init() {// 获取最新版本信息

		new Thread() {
			public void run() {// 执行耗时的方法
				final long TIME = System.currentTimeMillis() / 1000;

				String[] array = { "os=" + "0", "type=" + "kb",
						"channel=" + "ANDROID", "app_id=" + "YOUR_APP_ID",
						"time=" + TIME };

				String ustr = "/public/getLastVersion_v2.html?";

				String url = Sort.GetUrl(array, ustr);

				String version = HttpNet.getStringForGet(url);
				System.out.println(version);

				// A null or empty reply leaves the saved version values unchanged; only code 10200
				// overwrites all four keys.
				if (version != null && !version.equals("")) {
					try {
						System.out.println("版本号" + version);
						JSONObject obj = new JSONObject(version);
						String code = obj.getString("code");
						if (code.equals("10200")) {
							JSONObject jb = obj.getJSONObject("result");
							String ver = jb.getString("version");
							String download = jb.getString("url");
							String updatecode = jb.getString("is_forced");
							String android_url = jb.getString("android_url");
							SharedPreferences.Editor edd = preferenceversion.edit();
							edd.putString("versioncode", ver);
							edd.putString("downloadurl", download);
							edd.putString("updatecode", updatecode);
							edd.putString("android_url", android_url);

							edd.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};
		}.start();

	}

	private void initdata() {
		// 获取默认店铺信息
		final long TIME = System.currentTimeMillis() / 1000;
		String[] array = {"sign=" + "kb", "channel=" + "ANDROID",
				"app_id=" + "YOUR_APP_ID", "time=" + TIME };

		String ustr = "/shop/getSignShopInfo.html?";

		final String selectshop = Sort.GetUrl(array, ustr);

		// Hands the reply, possibly null, to cHandler as case 1 so the preferences are written on
		// the main thread.
		new Thread() {
			public void run() {

				String shopstr = HttpNet.getStringForGet(selectshop);
				Message localMessage = cHandler.obtainMessage();
				Bundle localBundle = new Bundle();
				localMessage.what = 1;
				localBundle.putString("shopstr", shopstr);
				localMessage.setData(localBundle);
				cHandler.sendMessage(localMessage);
			}
		}.start();
	}

	private Handler cHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String shopstr = msg.getData().getString("shopstr");
				if (shopstr != null) {
					JSONObject obj;
					try {
						obj = new JSONObject(shopstr);
						// Only this code saves the shop. The reply must carry every field read
						// here plus a logo object with url, otherwise a JSONException skips the
						// commit and nothing is stored.
						if (obj.getString("code").equals("90200")) {
							JSONObject jb = obj.getJSONObject("result");
							JSONObject logo = jb.getJSONObject("logo");
							SharedPreferences.Editor localshop = preferencecityshop.edit();
							localshop.putString("shopid", jb.getString("id"));
							localshop.putString("shopname", jb.getString("name"));
							localshop.putString("shoptel", jb.getString("tel"));
							localshop.putString("shopaddress",
									jb.getString("address"));
							localshop.putString("shopreceiving_range",
									jb.getString("receiving_range"));
							localshop.putString("shophusiness_hours",
									jb.getString("husiness_hours"));
							localshop.putString("shopdelivery_time",
									jb.getString("delivery_time"));
							localshop.putString("shoplogo",
									logo.getString("url"));
							localshop.putString("shoplng", jb.getString("lng"));
							localshop.putString("shoplat", jb.getString("lat"));
							localshop.putString("shopbrand", jb.getString("brand"));
							localshop.commit();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * 检查手机网络
	 * @param context
	 * @return
	 */
	public static boolean checkNetWorkStatus(Context context) {

		boolean result;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isConnected()) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the superclass, so the activity's own key handling,
		// including the back key, does not run here.
		return false;
	}

	@Override
	protected void onStop() {
		// 退出时停止定位
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Empties the static payload buffer by deleting from index 0 up to its current length.
		PushDemoReceiver.payloadData.delete(0,
				PushDemoReceiver.payloadData.length());
		super.onDestroy();
	}
	
	private void initLocation() {
		// Applied before start in onCreate; the repeated requests keep running until onStop stops
		// the client.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("gcj02");// 返回的定位结果是国测局经纬度
		option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 打开gps
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(true);
		mLocationClient.setLocOption(option);
	}
}

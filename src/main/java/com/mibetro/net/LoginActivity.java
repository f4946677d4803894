/*
 * Signs a user in with a phone number and a verification code, then caches the account and its
 * default delivery address. Taps arrive in onClick, which validates the fields with checkEdit or
 * checkPhone and checks for a network before any request is sent. login, getCode and initaddress
 * build their request URLs with Sort.GetUrl and run the GET requests on new threads. Replies that
 * change the screen or the address preferences come back through cHandler on the main thread.
 * After a successful login, the login thread sets the shared userid field before calling
 * initaddress, which reads it to build both follow-up requests.
 */
package com.mibetro.net;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetro.net.app.App;
import com.mibetro.net.net.HttpNet;
import com.mibetro.net.util.CustomProgressDialog;
import com.mibetro.net.util.MyCountTimer;
import com.mibetro.net.util.OrderCommonBen;
import com.mibetro.net.util.Sort;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton login_btn, TitleLeft, TitleRight;// 登录按钮
	private Button register_get_code_btn;// 获取验证码按钮
	private EditText password_text, phone_text;// 验证码 ， 手机号
	private TextView TitleContent;
	private TextView shop_brand, shop_name;
	private ImageView imageset_logo;
	private RelativeLayout llp;
	/**
	 * Set by the login thread from the server reply and read by initaddress right after, so
	 * initaddress must not run before a successful login.
	 */
	private String userid;

	/**
	 * user holds the signed-in account, cityshop the shop saved at startup whose logo and names
	 * are shown here, and otherAddressPreferce the default delivery address written by cHandler.
	 */
	private SharedPreferences userpreference, preferencecityshop,
			otherAddressPreference;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Null whenever no dialog is showing; stopProgressDialog resets it so the next start builds a
	 * new one.
	 */
	private CustomProgressDialog progressDialog = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		userpreference = getSharedPreferences("user", MODE_PRIVATE);
		preferencecityshop = getSharedPreferences("cityshop", MODE_PRIVATE);
		otherAddressPreference = getSharedPreferences(
				"otherAddressPreferce", MODE_PRIVATE);
		init();

	}

	private void init() {// 初始化项目
		login_btn = (ImageButton) findViewById(R.id.login_btn);
		register_get_code_btn = (Button) findViewById(R.id.register_get_code_btn);
		password_text = (EditText) findViewById(R.id.password_text);
		phone_text = (EditText) findViewById(R.id.phone_text);

		TitleContent = (TextView) findViewById(R.id.title_content);
		TitleLeft = (ImageButton) findViewById(R.id.title_left_btn);
		TitleRight = (ImageButton) findViewById(R.id.title_right_btn);
		TitleContent.setText("登  录");
		TitleRight.setVisibility(View.GONE);

		shop_brand = (TextView) findViewById(R.id.shop_brand);
		shop_name = (TextView) findViewById(R.id.shop_name);
		imageset_logo = (ImageView) findViewById(R.id.imageset_logo);
		llp = (RelativeLayout) findViewById(R.id.llp);
		
		login_btn.setOnClickListener(this);
		register_get_code_btn.setOnClickListener(this);
		TitleLeft.setOnClickListener(this);
		llp.setOnClickListener(this);
		
 
		String imageurl = preferencecityshop.getString("shoplogo", "");
		imageLoader.displayImage(imageurl, imageset_logo, App.getInstance()
				.getImageViewDisplayImageOptions());
		// With no brand stored, only the shop name is shown and the brand view is hidden;
		// otherwise brand A and name B appear as A and （B）.
		if (preferencecityshop.getString("shopbrand", "").equals("")) {
			shop_name.setText(preferencecityshop.getString("shopname", ""));
			shop_brand.setVisibility(View.GONE);
		} else {
			shop_brand.setText(preferencecityshop.getString("shopbrand", ""));
			shop_name.setText("（"
					+ preferencecityshop.getString("shopname", "") + "）");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:// 登录
			// A request is sent only after both fields pass checkEdit and a network is connected;
			// the dialog opened here is closed by the login thread on success or by cHandler in
			// cases 1 and 3.
			if (checkEdit()) {
				if (checkNetWorkStatus(getApplicationContext())) {
					startProgressDialog();
					login();
				}

				else {
					setNetwork();
				}
			}
			break;
		case R.id.register_get_code_btn:// 获取验证码

			if (checkPhone()) {
				if (checkNetWorkStatus(getApplicationContext())) {
					// The countdown starts before the request is sent and runs whatever the reply
					// is, since getCode only prints the reply.
					MyCountTimer my = new MyCountTimer(register_get_code_btn);
					my.start();
					getCode();
				}

				else {
					setNetwork();
				}
			}
			break;

		case R.id.title_left_btn:
			finish();
			break;

		case R.id.llp:
			
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
			
		default:
			break;
		}
	}


	/**
	 * 登录
	 */

	public void login() {
		// Seconds since the epoch, e.g. 1234567890123 ms becomes 1234567890, sent as the time
		// parameter.
		final long TIME = System.currentTimeMillis() / 1000;

		String[] array = { "phone=" + phone_text.getText().toString(),
				"shop_id=" + OrderCommonBen.getShopId(this), "m_id="+OrderCommonBen.getM_Id(this),
				"code=" + password_text.getText().toString()
						+ "", "channel=" + "ANDROID",
				"app_id=" + "YOUR_APP_ID", "time=" + TIME };

		String ustr = "/public/login.html?";

		final String url = Sort.GetUrl(array, ustr);

		new Thread() {
			public void run() {

				// Runs off the main thread; a null or non-JSON reply, or one missing code or any
				// result field, throws and is reported as case 3.
				String str = HttpNet.getStringForGet(url);
				System.out.println(str);
				JSONObject obj;
				try {
					obj = new JSONObject(str);

					String code = obj.getString("code");// 返回码
					// Only this code counts as success: the account fields are committed to the
					// user preferences, the analytics profile is signed in, and the caller gets
					// result code 1 with an empty intent. Any other code becomes case 1.
					if (code.equals("10200")) {
						JSONObject result = obj.getJSONObject("result");
						userid = result.getString("id");
						// userid must be assigned before this call, because initaddress builds
						// both of its query strings from it.
						initaddress();
						SharedPreferences.Editor usereditor = userpreference.edit();
						usereditor.putString("userId", result.getString("id"));
						usereditor.putString("userPhone",
								result.getString("phone"));
						usereditor
								.putString("balance", result.getString("balance"));
						usereditor.putString("discount",
								result.getString("discount"));
						usereditor.putString("end_time",
								result.getString("end_time"));
						usereditor.commit();
						MobclickAgent.onProfileSignIn(result.getString("id"));
						stopProgressDialog();
						Intent intent = new Intent();
						setResult(1, intent);
						finish();
					} else {
						Message message = cHandler.obtainMessage();
						message.what = 1;
						cHandler.sendMessage(message);
					}

				} catch (Exception e) {// 无返回、非JSON或缺少字段
					e.printStackTrace();
					cHandler.sendEmptyMessage(3);
				}
				
			};
		}.start();

	}

	/**
	 * 获取验证码
	 */

	private void getCode() {

		// Asks for a verification code for the trimmed phone number; the reply is only printed, so
		// a failure is never shown to the user.
		final long TIME = System.currentTimeMillis() / 1000;

		String[] array = {
				"phone=" + phone_text.getText().toString().trim(),
				"channel=" + "ANDROID", "app_id=" + "YOUR_APP_ID",
				"time=" + TIME };

		String ustr = "/public/getCode.html?";

		final String url = Sort.GetUrl(array, ustr);

		new Thread() {
			public void run() {

				String str = HttpNet.getStringForGet(url);
				System.out.println(str);

			}
		}.start();

	}

	/**
	 * Starts two separate requests for the user in userid, sharing one timestamp. The address list
	 * reply is handed to cHandler as case 2 under the key str, even when null. The push
	 * registration, carrying shop id, commonClientId and type=1, has its reply ignored.
	 */
	private void initaddress() {
		final long TIME = System.currentTimeMillis() / 1000;
		String[] array = { "user_id=" + userid, "channel=" + "ANDROID",
				"app_id=" + "YOUR_APP_ID", "time=" + TIME };
		String[] array1 = { "shop_id=" + OrderCommonBen.getShopId(this),
				"client_id=" + OrderCommonBen.commonClientId,
				"package=" + "kb", "type=1", "user_id=" + userid,
				"channel=" + "ANDROID", "app_id=" + "YOUR_APP_ID",
				"time=" + TIME };

		String ustr = "/address/getList.html?";

		String sstr = "/getui/addUserGeTui2.html?";
		final String addurl = Sort.GetUrl(array, ustr);
		final String getuiurl = Sort.GetUrl(array1, sstr);
		new Thread() {
			public void run() {

				String str = HttpNet.getStringForGet(addurl);
				System.out.println(str);
				Message localMessage = cHandler.obtainMessage();
				localMessage.what = 2;
				Bundle localBundle = new Bundle();
				localBundle.putString("str", str);
				localMessage.setData(localBundle);
				cHandler.sendMessage(localMessage);

			}
		}.start();

		new Thread() {
			public void run() {

				HttpNet.getStringForGet(getuiurl);

			}
		}.start();

	}

	@SuppressLint("HandlerLeak")
	private Handler cHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1 = login rejected, 2 = address list response, 3 = login failed. All run on the
			// thread that created this handler.
			switch (msg.what) {

			case 1:
				stopProgressDialog();
				Toast.makeText(LoginActivity.this, "验证码不正确，请重新输入", Toast.LENGTH_LONG).show();
				break;
			case 2:// 保存收货地址
				String str = msg.getData().getString("str");
				SharedPreferences.Editor otherAddressEditor = otherAddressPreference.edit();
				// A null reply from the address request is stored as having no address.
				if (str != null) {
					JSONObject data;
					try {
						data = new JSONObject(str);
						String code = data.getString("code");
						// Only this code marks a usable list. Each entry whose is_default is 1
						// overwrites myName, myAddress, myPhone and id, so with several defaults
						// the last one wins. is_addreess becomes true even when no entry is marked
						// default.
						if (code.equals("20200")) {
							JSONArray result = data.getJSONArray("result");
							for (int i = 0; i < result.length(); i++) {
								JSONObject jb = result.getJSONObject(i);
								if (jb.getString("is_default").equals("1")) {
									otherAddressEditor.putString("myName",
											jb.getString("name"));
									otherAddressEditor.putString("myAddress",
											jb.getString("address"));
									otherAddressEditor.putString("myPhone",
											jb.getString("phone"));
									otherAddressEditor.putString("id",
											jb.getString("id"));
								}
							}
							otherAddressEditor.putBoolean("is_addreess", true);
						} else {
							otherAddressEditor.putBoolean("is_addreess", false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					otherAddressEditor.putBoolean("is_addreess", false);
				}
				otherAddressEditor.commit();
				break;
			case 3:
				stopProgressDialog();
				Toast.makeText(LoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 检查手机网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetWorkStatus(Context context) {
		// True only when there is an active network and it reports connected; getActiveNetworkInfo
		// returns null when no network is active.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 设置网络
	 */
	private void setNetwork() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.us_logo);
		builder.setTitle("网络提示信息");
		builder.setMessage("网络不可用，如果继续，请先设置网络！");
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = null;
				// 判断手机系统的版本
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					// 3.0以上
					intent = new Intent(
							Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				} else {
					// Older systems get an explicit intent to the system Settings activity instead
					// of the airplane mode screen.
					intent = new Intent();
					ComponentName component = new ComponentName(
							"com.android.settings",
							"com.android.settings.Settings");
					intent.setComponent(component);
					intent.setAction("android.intent.action.VIEW");
				}
				startActivity(intent);
			}
		});
		// Cancel has no action of its own; the dialog simply closes.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}
	private boolean checkEdit() {
		boolean valida = false;
		// Accepts exactly 11 digits starting with 13x, 14x, 15x other than 154, 17x or 18x. For
		// example, 13812345678 passes, while 15412345678 and 16012345678 fail.
		String regex = "^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(phone_text.getText().toString().trim());
		// The checks run in order and only the first failure shows a toast, so empty input gets
		// this message rather than the pattern one.
		if (phone_text.getText().toString().trim().equals("")) {
			Toast.makeText(LoginActivity.this, "手机号不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (!m.matches()) {
			Toast.makeText(LoginActivity.this, "请输入正确的手机号码",
					Toast.LENGTH_SHORT).show();
		} else if (password_text.getText().toString().trim().equals("")) {
			Toast.makeText(LoginActivity.this, "验证码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			valida = true;
		}
		return valida;
	}

	/**
	 * Uses the same phone rules as checkEdit but ignores the code field, since it runs before a
	 * code has been requested.
	 */
	private boolean checkPhone() {
		boolean valida = false;
		String regex = "^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(phone_text.getText().toString().trim());
		if (phone_text.getText().toString().trim().equals("")) {
			Toast.makeText(LoginActivity.this, "手机号码不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (!m.matches()) {
			Toast.makeText(LoginActivity.this, "请输入正确的手机号码",
					Toast.LENGTH_SHORT).show();
		} else {
			valida = true;
		}
		return valida;
	}

	/**
	 * 打开进度条
	 */
	private void startProgressDialog() {
		// Reuses the open dialog if there is one, so repeated taps show a single dialog instead of
		// stacking several.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("");
			progressDialog.setCanceledOnTouchOutside(false);
		}
		progressDialog.show();
	}

	/**
	 * 关闭进度条
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}

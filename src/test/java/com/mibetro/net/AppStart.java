/*
 * Runnable demo that prints instead of asserting. It starts the local shop server on a port chosen
 * by the OS (port 0) and points Sort.BASE_URL at it. It then launches the splash screen with a
 * launcher intent and prints the screen started next, together with the saved "version" and
 * "cityshop" preferences.
 */
package com.mibetro.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mibetro.net.util.Sort;
import com.mibetro.server.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动示例（不在测试集中）：启动服务器替身，像桌面一样启动MainActivity，等启动页时间过去，
 * 打印打开的页面和启动页保存的数据。运行：mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShopServer server = new ShopServer(0);
		Sort.BASE_URL = "http://127.0.0.1:" + server.getPort();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Real time passes during this sleep, but delayed main-thread work runs only when the
		// paused main looper is idled on the next line.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("打开的页面: " + shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		System.out.println("version: " + splash.getSharedPreferences("version", Context.MODE_PRIVATE).getAll());
		System.out.println("cityshop: " + splash.getSharedPreferences("cityshop", Context.MODE_PRIVATE).getAll());
		server.stop();
	}
}

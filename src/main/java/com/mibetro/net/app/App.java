/*
 * Application that, at process start, stores itself for the static getInstance and creates one
 * location client on the application context. It also initialises the process-wide image loader
 * with default settings, only if that has not been done. getImageViewDisplayImageOptions builds
 * options that show the logo drawable while loading, for an empty URI and on failure, and cache in
 * memory and on disk.
 */
package com.mibetro.net.app;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.mibetro.net.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用：持有定位客户端，初始化图片加载
 */
public class App extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static App instance;

	public LocationClient mLocationClient = null;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mLocationClient = new LocationClient(getApplicationContext());
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	/**
	 * 店铺logo的显示配置
	 */
	public DisplayImageOptions getImageViewDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.us_logo)
				.showImageForEmptyUri(R.drawable.us_logo)
				.showImageOnFail(R.drawable.us_logo)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
}

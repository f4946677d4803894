/*
 * Static holder for the push client id, plus readers of the saved shop id and member id; each
 * reader gives an empty string when nothing is saved.
 */
package com.mibetro.net.util;

import android.content.Context;

/**
 * 公共数据：默认店铺、会员、推送客户端id
 */
public class OrderCommonBen {

	/** 推送服务下发的客户端id */
	public static String commonClientId = "";

	public static String getShopId(Context context) {
		return context.getSharedPreferences("cityshop", Context.MODE_PRIVATE).getString("shopid", "");
	}

	public static String getM_Id(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("userId", "");
	}
}

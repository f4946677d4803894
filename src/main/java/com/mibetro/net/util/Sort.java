/*
 * Builds a request URL as BASE_URL + path + the params sorted lexicographically and joined by "&".
 * The caller's array is cloned, so it stays unsorted.
 */
package com.mibetro.net.util;

import java.util.Arrays;

/**
 * 拼接请求地址：参数排序后用&连接
 */
public class Sort {

	/** 服务器地址，默认是本机的服务器替身 */
	public static String BASE_URL = "http://127.0.0.1:8080";

	public static String GetUrl(String[] params, String path) {
		String[] sorted = params.clone();
		Arrays.sort(sorted);
		return BASE_URL + path + String.join("&", sorted);
	}
}

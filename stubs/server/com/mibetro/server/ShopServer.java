/*
 * Replacement for the shop's API server, which can't be had here: a plain JDK HTTP server on 127.0.0.1
 * that answers the six paths the app calls from shop.json beside it and its own state (codes sent,
 * members, their addresses, push client ids).
 */
package com.mibetro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request's query string is split on & and URL-decoded into a map, then the synchronized
 * answer method picks a reply by path. Every reply goes out as JSON with HTTP 200, errors
 * included, which carry only a code; a JSONException becomes code 50000. Login accepts only the
 * last code that getCode stored for that phone. An unknown phone becomes a new member with id 1001
 * plus the member count. All state lives in memory and is lost when the server stops.
 */
public class ShopServer {

	private final JSONObject data;
	private final HttpServer server;
	private final Random random = new Random();
	/** 手机号 -> 最后发出的验证码 */
	public final Map<String, String> codes = new HashMap<>();
	/** 会员id -> 推送客户端id */
	public final Map<String, String> clientIds = new HashMap<>();

	public ShopServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(
				Paths.get("stubs/server/com/mibetro/server/shop.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		String body;
		try {
			body = answer(exchange.getRequestURI().getPath(), q).toString();
		} catch (JSONException e) {
			body = "{\"code\":\"50000\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
		JSONObject res = new JSONObject();
		switch (path) {
		case "/shop/getSignShopInfo.html": {
			JSONObject shop = data.getJSONObject("shops").optJSONObject(String.valueOf(q.get("sign")));
			return shop == null ? res.put("code", "90404") : res.put("code", "90200").put("result", shop);
		}
		case "/public/getLastVersion_v2.html": {
			JSONArray versions = data.getJSONArray("versions");
			for (int i = 0; i < versions.length(); i++) {
				JSONObject v = versions.getJSONObject(i);
				if (v.getString("os").equals(q.get("os")) && v.getString("type").equals(q.get("type"))) {
					return res.put("code", "10200").put("result", v);
				}
			}
			return res.put("code", "10404");
		}
		case "/public/getCode.html": {
			String phone = q.get("phone");
			if (phone == null || phone.isEmpty()) {
				return res.put("code", "10400");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			System.out.println("短信验证码 " + phone + ": " + code);
			return res.put("code", "10200");
		}
		case "/public/login.html": {
			String phone = q.get("phone");
			if (q.get("code") == null || !q.get("code").equals(codes.get(phone))) {
				return res.put("code", "10401");
			}
			JSONObject member = find("phone", phone);
			if (member == null) {// 新会员
				JSONArray members = data.getJSONArray("members");
				member = new JSONObject().put("id", String.valueOf(1001 + members.length())).put("phone", phone)
						.put("balance", "0.00").put("discount", "10").put("end_time", "")
						.put("addresses", new JSONArray());
				members.put(member);
			}
			JSONObject result = new JSONObject();
			for (String key : new String[] { "id", "phone", "balance", "discount", "end_time" }) {
				result.put(key, member.getString(key));
			}
			return res.put("code", "10200").put("result", result);
		}
		case "/address/getList.html": {
			JSONObject member = find("id", q.get("user_id"));
			JSONArray addresses = member == null ? null : member.getJSONArray("addresses");
			return addresses == null || addresses.length() == 0 ? res.put("code", "20404")
					: res.put("code", "20200").put("result", addresses);
		}
		case "/getui/addUserGeTui2.html": {
			String user = q.get("user_id"), client = q.get("client_id");
			if (find("id", user) == null || client == null || client.isEmpty()) {
				return res.put("code", "10400");
			}
			clientIds.put(user, client);
			System.out.println("推送绑定 " + user + ": " + client);
			return res.put("code", "10200");
		}
		default:
			return res.put("code", "40400");
		}
	}

	private JSONObject find(String key, String value) throws JSONException {
		JSONArray members = data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString(key).equals(value)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}
}

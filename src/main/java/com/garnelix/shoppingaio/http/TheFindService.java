/*
 * Talks to the account HTTP API: it logs a user in and out and fetches the account's nickname,
 * turning parameter maps into URL-encoded query or form strings. Every request goes through
 * readData. That method skips the network when Settings reports offline, sends a GET or, when
 * given a form body, a POST, and returns the body text only for status 200. A successful login
 * response also stores its cookies in Settings. Socket failures and timeouts notify a single
 * static listener before the exception is rethrown.
 */
package com.garnelix.shoppingaio.http;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.data.LoginInfo;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.http.parsers.AccountInfoParser;
import com.garnelix.shoppingaio.http.parsers.LoginParser;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TheFindService {

	/**
	 * A single listener shared by all calls; setting a new one replaces the old, and null means no
	 * notification.
	 */
	private static TheFindServiceManager.ISocketTimeoutListener socketTimeoutListener;
	
	
	public static void setSocketTimeoutListener(TheFindServiceManager.ISocketTimeoutListener listener) {
		socketTimeoutListener = listener;
	}

	
	public static LoginInfo login(String email, String password, String flsid,
			HttpClient client)  throws Exception{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("password", password);
		params.put("flsid", flsid);
		params.put("apiversion", Constants.TheFind.API_VERSION);
		
		String link = "https://api.garnelix.com/user/login.js";
		// the password goes in the POST body, not in the link
		StringEntity form = new StringEntity(buildRequestFromMap(params, "").substring(1));
		form.setContentType("application/x-www-form-urlencoded");
		String loginData = readData(link, client, null, form);
		
		// A null reply, from offline mode or a non-200 status, is passed to the parser as is.
		return new LoginParser(email).parseData(loginData);
	}

	public static void logout(String flsid,
			HttpClient client) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("flsid", flsid);
		params.put("apiversion", Constants.TheFind.API_VERSION);
		
		String link = "https://api.garnelix.com/user/logout.js";
		
		// The response text is discarded, so only network errors surface, as exceptions.
		readData(link, params, client, null);
	}
	
	
	private static String readData(String link, Map<String, Object> params, HttpClient client, String cookies) throws Exception {
		return readData(buildRequestFromMap(params, link), client, cookies, null);
	}

	/**
	 * Appends each non-null entry as key=value, after "?" for the first and "&" for the rest, with
	 * values URL-encoded; entries with null values are skipped. For {flsid: "a b"} and base "L"
	 * the result is "L?flsid=a+b", and an empty or all-null map returns the base unchanged.
	 */
	static String buildRequestFromMap(Map<String, Object> params, String API_URL) {
		StringBuffer requestParams = new StringBuffer(API_URL);
		boolean first = true;

		for (Map.Entry<String, Object> entry : params.entrySet()) {

			if (entry.getValue() != null) {
				if (first) {
					requestParams.append("?");
					first = false;
				} else {
					requestParams.append("&");
				}
				requestParams.append(entry.getKey());
				requestParams.append("=");
				requestParams.append(URLEncoder.encode(entry.getValue()
						.toString()));
			}
		}

		return requestParams.toString();
	}

	static String readData(String link, HttpClient client, String cookies, HttpEntity form)
			throws Exception {
		String answer = null;

		// A null client gets a fresh DefaultHttpClient for this request.
		if (client == null)
			client = new DefaultHttpClient();

		// Offline mode returns null without touching the network.
		if (!Settings.getInstance().isOffline()) {

			HttpRequestBase request = new HttpGet(link);
			if (form != null) {
				request = new HttpPost(link);
				((HttpPost) request).setEntity(form);
			}

			if(cookies != null) {
				request.addHeader("Cookie", cookies);
			}

			HttpEntity entity = null;

			try {

				HttpResponse response = client.execute(request);
				entity = response.getEntity();
				// Any other status yields null rather than an exception.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					byte[] reply = EntityUtils.toByteArray(entity);
					// only the login response carries the session cookies
					if(link.equals("https://api.garnelix.com/user/login.js")) {
						getAndStoreCookies(response);
					}
					// The bytes are decoded with the platform default charset.
					answer = new String(reply);
				}
			} catch (SocketException e) {
				// The listener is told first, and then the exception still reaches the caller.
				if (socketTimeoutListener != null)
					socketTimeoutListener.onSocketTimeout();
				throw e;
			} catch (InterruptedIOException e) {
				// a connect or read timeout, as a socket failure
				if (socketTimeoutListener != null)
					socketTimeoutListener.onSocketTimeout();
				throw e;
			} finally {

				// Consuming the entity releases the connection back to the client, even when
				// reading failed.
				if (entity != null)
					entity.consumeContent();
			}
		}

		return answer;
	}

	/**
	 * Extract the cookies provided from the login response
	 * and store them in the settings
	 */
	private static void getAndStoreCookies(HttpResponse response) {
		Header setCookie = null;
		//Iterate through all the cookies
		setCookie = response.getFirstHeader("Set-Cookie");
		// Only the first Set-Cookie header is read, and its elements' parameters, such as path,
		// are dropped. Elements a=1 and b=2 become "a=1; b=2", ready for a Cookie request header.
		HeaderElement[] cookies = setCookie.getElements();
		String cookieSt = "";
		for(int i = 0; i < cookies.length; i++) {
			if(i > 0) {
				cookieSt += "; ";
			}
			cookieSt += cookies[i].getName() + "=" + cookies[i].getValue();
		}
		Settings.getInstance().setCookies(cookieSt);
	}


	public static String getUserNickName(String sessionId, String uid,
			String cookies, HttpClient httpClient) throws Exception {
		String result = null;
		// Without both a session id and a uid, no request is made and null is returned.
		if (sessionId != null && uid != null) {

			String loadInfo = loadAccountInfo(sessionId, uid, cookies, httpClient);
			AccountInfoParser parser = new AccountInfoParser();
			result = parser.parseData(loadInfo);
		}
		return result;
	}

	private static String loadAccountInfo(String sessionId, String uid,
			String cookies, HttpClient client) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("apiversion", Constants.TheFind.API_VERSION);
		params.put("flsid", sessionId);
		params.put("fluid", uid);
		
		String link = "https://api.garnelix.com/user/info.js";
		// Sent as a GET with the query string, and with the given cookies in the Cookie header.
		return readData(link, params, client, cookies);
	}
}

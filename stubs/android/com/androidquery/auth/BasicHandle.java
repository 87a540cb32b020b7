/*
 * Stand-in for AQuery's BasicHandle, which the served android-query 0.25.9 lacks: HTTP basic
 * authentication, sent as an Authorization header on each request.
 */
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.http.HttpRequest;

import java.net.HttpURLConnection;

public class BasicHandle extends AccountHandle {

	private final String header;

	public BasicHandle(String username, String password) {
		byte[] credentials = (username + ":" + password).getBytes();
		header = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
	}

	@Override
	public boolean authenticated() {
		return true;
	}

	@Override
	protected void auth() {
	}

	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
		request.addHeader("Authorization", header);
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
		conn.setRequestProperty("Authorization", header);
	}
}

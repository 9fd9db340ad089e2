/*
 * Sends a verification code with a caller-supplied uid and token to ApiUrls.verifyNewPhoneNoEnUrl.
 * It reports whether ret was 0, together with the ret value. The request runs as a TaskRunner task
 * with this object as its listener, so the outcome arrives through onSuccess, onFailure or
 * onSslError. onSslError calls onServerCertInvalid rather than onResult.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * Does the same verification as VerifyPhoneVCodeScene, but with a caller-supplied uid and token.
 * It is sent through HttpRequest and run on TaskRunner.
 */
public class VerifyPhoneVCodeWithoutLoginScene implements HttpRequest.Listener {
	VerifyPhoneVCodeWithoutLoginCallback callback;
	String vcode;
	String mUid;
	String token;

	public VerifyPhoneVCodeWithoutLoginScene(String mUid, String token, String vcode, VerifyPhoneVCodeWithoutLoginCallback callback) {
		this.vcode = vcode;
		this.mUid = mUid;
		this.token = token;
		this.callback = callback;
	}

	public void start() {
		Map<String, Object> hashMap = new HashMap<>();
		hashMap.put("uid", mUid);
		hashMap.put("token", token);
		hashMap.put("vcode", vcode);

		HttpRequest request = new HttpRequest(ApiUrls.verifyNewPhoneNoEnUrl, hashMap, Looper.getMainLooper());
		// The listener is set before the request is queued so that the request's callbacks reach
		// this object.
		request.setListener(this);
		TaskRunner.execute(request, "change phone verify vcode");
	}

	@Override
	public void onSslError(HttpRequest httpRequest) {
		Logger.e("HttpSceneVerifyPhoneVCodeWithoutLogin", "onServerCertInvalid");
		if (callback != null) {
			callback.onServerCertInvalid();
		}
	}

	@Override
	public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
		int ret = 0;
		try {
			ret = jsonObject.getInt("ret");
			Logger.i("HttpSceneVerifyPhoneVCodeWithoutLogin", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));
			if (ret == 0) {
				if (callback != null) {
					callback.onResult(true, ret);
				}
			} else {
				// A non-zero ret goes through onFailure, which reads the same ret back, so the
				// callback receives that code together with false.
				onFailure(httpRequest, jsonObject);
			}
		} catch (JSONException e) {
			Logger.e("HttpSceneVerifyPhoneVCodeWithoutLogin", "failed, " + e.getMessage());
			onFailure(httpRequest, jsonObject);
		}
	}

	@Override
	public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
		// -1 stands for no reply or no readable ret. For example, a reply of {"ret":5} yields
		// onResult(false, 5).
		int ret = -1;
		try {
			if (jsonObject != null) {
				ret = jsonObject.getInt("ret");
			}
		} catch (JSONException e) {
			Logger.e("HttpSceneVerifyPhoneVCodeWithoutLogin", "failed, " + e.getMessage());
		}
		if (callback != null) {
			callback.onResult(false, ret);
		}
	}

	public interface VerifyPhoneVCodeWithoutLoginCallback {
		void onServerCertInvalid();

		void onResult(boolean isSuccess, int ret);
	}
}

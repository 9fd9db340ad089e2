/*
 * Posts the uid and token to the resend endpoint through TaskRunner, passing the main looper to
 * HttpRequest, and ends each reply in one call of Callback: onServerCertInvalid for a certificate
 * error, otherwise onResult with the outcome and the server's ret.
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
 * Sends the code of VcodeRequest again, with the same caller-supplied uid and token.
 */
public class ResendVcodeRequest implements HttpRequest.Listener {
	/**
	 * May be null; every use checks it first.
	 */
	Callback callback;
	String mUid;
	String token;

	public ResendVcodeRequest(String mUid, String token, Callback callback) {
		this.mUid = mUid;
		this.token = token;
		this.callback = callback;
	}

	public void start() {
		Map<String, Object> hashMap = new HashMap<>();
		hashMap.put("uid", mUid);
		hashMap.put("token", token);

		HttpRequest request = new HttpRequest(ApiUrls.newPhoneCodeAgainNoEnUrl, hashMap, Looper.getMainLooper());
		request.setListener(this);
		TaskRunner.execute(request, "change phone get vcode again");
	}

	@Override
	public void onSslError(HttpRequest httpRequest) {
		Logger.e("ResendVcodeRequest", "onServerCertInvalid");
		if (callback != null) {
			callback.onServerCertInvalid();
		}
	}

	@Override
	public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
		try {
			// getInt throws when ret is missing or not a number; that is logged and sent to
			// onFailure, whose optInt then yields -1.
			int ret = jsonObject.getInt("ret");
			Logger.i("ResendVcodeRequest", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));
			if (ret == 0) {
				if (callback != null) {
					callback.onResult(true, ret);
				}
			} else {
				// A nonzero ret goes through onFailure, so the callback gets false with that same
				// ret.
				onFailure(httpRequest, jsonObject);
			}
		} catch (JSONException e) {
			Logger.e("ResendVcodeRequest", "failed, " + e.getMessage());
			onFailure(httpRequest, jsonObject);
		}
	}

	/**
	 * The callback gets the server's ret, or -1 when there is none.
	 */
	@Override
	public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
		int ret = jsonObject == null ? -1 : jsonObject.optInt("ret", -1);
		if (callback != null) {
			callback.onResult(false, ret);
		}
	}

	public interface Callback {
		void onServerCertInvalid();

		void onResult(boolean isSuccess, int errCode);
	}
}

/*
 * Checks a verification code for the logged-in account by sending it with the account's uid and
 * token, then reports success along with the server's ret code. start sends the request through
 * the shared HTTP manager with this object as the callback. onSuccess reports true only when ret
 * is 0 and otherwise defers to onFailure.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class VerifyPhoneVCodeScene implements HttpRequest.HttpCallback {
	VerifyPhoneVCodeCallback callback;
	String vcode;

	public VerifyPhoneVCodeScene(String vcode, VerifyPhoneVCodeCallback callback) {
		this.vcode = vcode;
		this.callback = callback;
	}

	public void start() {
		Map<String, Object> hashMap = new HashMap<>();
		hashMap.put("uid", AppContext.getInstance().getAccount().getUid());
		hashMap.put("token", AppContext.getInstance().getAccount().getToken());
		hashMap.put("vcode", vcode);

		HttpRequest request = new HttpRequest(ApiUrls.verifyNewPhoneUrl, hashMap, Looper.getMainLooper());
		AppContext.getInstance().getHttpManager().send(request, this);
	}

	@Override
	public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
		int ret = 0;
		try {
			ret = jsonObject.getInt("ret");
			Logger.i("HttpSceneVerifyPhoneVCode", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));
			if (ret == 0) {
				if (callback != null) {
					callback.onResult(true, ret);
				}
			} else {
				onFailure(httpRequest, jsonObject);
			}
		} catch (JSONException e) {
			Logger.e("HttpSceneVerifyPhoneVCode", "failed, " + e.getMessage());
			// A reply without ret also ends up here. onFailure then fails to read ret again and
			// reports -1.
			onFailure(httpRequest, jsonObject);
		}
	}

	@Override
	public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
		// ret defaults to -1 when there is no reply or the reply has no ret. For example, a reply
		// with ret 3 gives onResult(false, 3), and a null reply gives onResult(false, -1).
		int ret = -1;
		try {
			if (jsonObject != null) {
				ret = jsonObject.getInt("ret");
			}
		} catch (JSONException e) {
			Logger.e("HttpSceneVerifyPhoneVCode", "failed, " + e.getMessage());
		}
		if (callback != null) {
			callback.onResult(false, ret);
		}
	}

	public interface VerifyPhoneVCodeCallback {
		void onResult(boolean isSuccess, int ret);
	}
}

/*
 * Uploads a location, picture, video, video length and status to the user-info endpoint using the
 * account's uid and token. It then reports the returned picture and video URLs to an optional
 * callback. The class is its own HTTP callback: start builds and sends the request, and the HTTP
 * manager then calls onSuccess or onFailure on this object.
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
import com.lemon.faceu.sdk.utils.StringUtils;

public class UpdateIntroduceScene implements HttpRequest.HttpCallback {
	IntroduceCallback callback;
	String picPath;
	String videoPath;
	int videoTime;
	int status;
	double longitude;
	double latitude;

	public UpdateIntroduceScene(double lat, double lng, String picPath, String videoPath, int status, int videoTime, IntroduceCallback callback) {
		this.callback = callback;
		this.latitude = lat;
		this.longitude = lng;
		this.picPath = picPath;
		this.videoPath = videoPath;
		this.status = status;
		this.videoTime = videoTime;
	}

	public void start() {
		Map<String, Object> hashMap = new HashMap<>();
		hashMap.put("uid", AppContext.getInstance().getAccount().getUid());
		hashMap.put("token", AppContext.getInstance().getAccount().getToken());
		hashMap.put("lat", String.valueOf(latitude));
		hashMap.put("lng", String.valueOf(longitude));
		hashMap.put("picfile", StringUtils.encodeFile(picPath));
		hashMap.put("vfile", StringUtils.encodeFile(videoPath));
		hashMap.put("videotime", String.valueOf(videoTime));
		hashMap.put("status", String.valueOf(status));

		HttpRequest request = new HttpRequest(ApiUrls.setUserInfoUrl, hashMap, Looper.getMainLooper());
		AppContext.getInstance().getHttpManager().send(request, this);
	}

	@Override
	public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
		String pic;
		String video;
		try {
			// Success depends only on the response's data object holding both picurl and vurl. If
			// any of these is missing, the JSONException path reports failure with null URLs.
			JSONObject tmp = jsonObject.getJSONObject("data");
			pic = tmp.getString("picurl");
			video = tmp.getString("vurl");
			if (callback != null) {
				callback.onResult(true, pic, video);
			}
		} catch (JSONException e) {
			Logger.e("HttpSceneUpdateIntroduce", "UpdateIntroduce failed" + e);
			onFailure(httpRequest, null);
		}
	}

	@Override
	public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
		// Failure delivers false and two null URLs. With a null callback, the result is simply
		// dropped.
		if (callback != null) {
			callback.onResult(false, null, null);
		}
	}

	public interface IntroduceCallback {
		void onResult(boolean doSuccess, String newPicUrl, String newVideoUrl);
	}
}

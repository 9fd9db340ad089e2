/*
 * Posts a friend uid list to ApiUrls.getPhoneFriendNoEnUrl with a caller-supplied uid and token
 * and a fixed message id of "0", then maps the reply into ContactInfo entries. The request carries
 * this object as its listener and runs as a task named upload_address. Results therefore arrive
 * through onSuccess, onFailure or onSslError. A certificate problem is reported through
 * onServerCertInvalid instead of through onResult.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.storage.ContactInfo;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * Does the same as UploadAddressScene, but takes the uid and token from the caller instead of the
 * account. It sends through HttpRequest on TaskRunner instead of the shared HTTP queue.
 */
@NBSInstrumented
public class UploadAddressWithoutLoginScene implements HttpRequest.Listener {
	String mUid;
	String token;
	UploadAddressWithoutLoginCallback callback;
	List<String> uidList;
	List<ContactInfo> friendList;

	public UploadAddressWithoutLoginScene(String mUid, String token, List<String> fuidList, UploadAddressWithoutLoginCallback callback) {
		this.callback = callback;
		this.uidList = fuidList;
		this.friendList = new ArrayList<>();
		this.mUid = mUid;
		this.token = token;
	}

	public void start() {
		JSONArray plist = new JSONArray();
		// An empty input still produces one empty-string entry, so plist is never empty.
		if (uidList.size() == 0) {
			plist.put("");
		} else {
			for (int i = 0; i < uidList.size(); ++i) {
				plist.put(uidList.get(i));
			}
		}

		Map<String, Object> hashMap = new HashMap<>();
		hashMap.put("uid", mUid);
		hashMap.put("token", token);
		hashMap.put("msgid", "0");
		hashMap.put("plist", plist);

		HttpRequest request = new HttpRequest(ApiUrls.getPhoneFriendNoEnUrl, hashMap, Looper.getMainLooper());
		request.setListener(this);
		// The listener must be set before the request is handed to TaskRunner, so that its outcome
		// reaches this object.
		TaskRunner.execute(request, "upload_address");
	}

	@Override
	public void onSslError(HttpRequest httpRequest) {
		if (null != callback) {
			callback.onServerCertInvalid();
		}
	}

	@Override
	public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
		int ret = 0;
		try {
			ret = jsonObject.getInt("ret");
			Logger.i("HttpSceneUploadAddressWithoutLogin", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));
			// Any non-zero ret counts as failure, and the reply is passed on to onFailure.
			if (ret != 0) {
				onFailure(httpRequest, jsonObject);
			} else {
				String jsonStr = jsonObject.getString("data");
				try {
					// The data field is a JSON string holding an array, so it is parsed again
					// here. Each element must have fuid, nickname, faceid and phone strings and an
					// integer if.
					JSONArray data = NBSJSONArrayInstrumentation.init(jsonStr);
					for (int i = 0; i < data.length(); ++i) {
						JSONObject meta = data.getJSONObject(i);
						ContactsInfo contactsInfo = new ContactsInfo();
						contactsInfo.setUid(meta.getString("fuid"));
						contactsInfo.setNickname(meta.getString("nickname"));
						contactsInfo.setFaceId(meta.getString("faceid"));
						ContactInfo contactInfo = new ContactInfo();
						contactInfo.setContactType(contactsInfo);
						contactInfo.setPhone(meta.getString("phone"));
						contactInfo.setGender(meta.getInt("if"));
						friendList.add(contactInfo);
					}
					callback.onResult(true, friendList);
				} catch (Exception e) {
					Logger.e("HttpSceneUploadAddressWithoutLogin", "upload failed, " + e.getMessage());
					onFailure(httpRequest, jsonObject);
				}
			}
		} catch (JSONException e) {
			Logger.e("HttpSceneUploadAddressWithoutLogin", "getInt failed, " + e.getMessage());
			if (callback != null) {
				callback.onResult(false, null);
			}
		}
	}

	@Override
	public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
		if (callback != null) {
			callback.onResult(false, null);
		}
	}

	public interface UploadAddressWithoutLoginCallback {
		void onServerCertInvalid();

		void onResult(boolean isSuccess, List<ContactInfo> friendList);
	}
}

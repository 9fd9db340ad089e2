/*
 * Sends a list of friend uids, together with the account's uid, token and message id, to the
 * phone-friend endpoint and turns the reply into ContactInfo entries for a callback. start builds
 * and sends the request, and the HTTP manager then calls onSuccess or onFailure on this object.
 * onSuccess reports true only when ret is 0 and every entry parses. clearCallback lets the owner
 * stop further results from being delivered.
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
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactInfo;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.sdk.utils.Logger;

@NBSInstrumented
public class UploadAddressScene implements HttpRequest.HttpCallback {
	UploadAddressCallback callback;
	List<String> fuidList;
	/**
	 * Collects the contacts parsed from the reply and is handed to the callback on success.
	 */
	List<ContactInfo> friendList;

	public UploadAddressScene(List<String> fuidList, UploadAddressCallback callback) {
		this.callback = callback;
		this.fuidList = fuidList;
		this.friendList = new ArrayList<>();
	}

	public void start() {
		JSONArray plist = new JSONArray();
		// An empty input list is sent as a one-element list holding an empty string, so plist is
		// never empty.
		if (fuidList.size() == 0) {
			plist.put("");
		} else {
			for (int i = 0; i < fuidList.size(); ++i) {
				plist.put(fuidList.get(i));
			}
		}

		Map<String, Object> hashMap = new HashMap<>();
		hashMap.put("uid", AppContext.getInstance().getAccount().getUid());
		hashMap.put("token", AppContext.getInstance().getAccount().getToken());
		hashMap.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
		hashMap.put("plist", plist);

		HttpRequest request = new HttpRequest(ApiUrls.getPhoneFriendUrl, hashMap, Looper.getMainLooper());
		AppContext.getInstance().getHttpManager().send(request, this);
	}

	@Override
	public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
		int ret = 0;
		try {
			ret = jsonObject.getInt("ret");
			Logger.i("HttpSceneUploadAddress", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));
			if (ret != 0) {
				onFailure(httpRequest, jsonObject);
			} else {
				// The data field holds the friend array as a JSON string, so it is parsed a second
				// time here.
				String jsonStr = jsonObject.getString("data");
				try {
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
						// The integer field if is stored as the gender.
						contactInfo.setGender(meta.getInt("if"));
						friendList.add(contactInfo);
					}
					callback.onResult(true, friendList);
				} catch (Exception e) {
					Logger.e("HttpSceneUploadAddress", "upload failed, " + e.getMessage());
					onFailure(httpRequest, jsonObject);
				}
			}
		} catch (JSONException e) {
			Logger.e("HttpSceneUploadAddress", "getInt failed, " + e.getMessage());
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

	public void clearCallback() {
		if (callback != null) {
			callback = null;
		}
	}

	public interface UploadAddressCallback {
		void onResult(boolean isSuccess, List<ContactInfo> friendList);
	}
}

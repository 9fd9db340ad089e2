/*
 * Sends a request built from a URL, a tag and a parameter map, after first storing it as a
 * MessagePack-packed failed scene so that it can be replayed later. A per-request callback deletes
 * the stored scene on success. On failure, the callback resets the scene's status to 0 and raises
 * its try count. resendFailedScenes replays stored scenes of type 2, either on demand in a
 * background task or whenever a network state event with a non-zero state arrives. Status 1 marks
 * a scene that has been handed to sendRequest, so later passes skip it until the failure callback
 * sets it back to 0.
 */
package com.lemon.faceu.common.download;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.FailedScene;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

@NBSInstrumented
public class InaudiblySceneSender extends EventListener {
	public void resendFailedScenesAsync() {
		TaskRunner.execute(new Runnable() {
			@Override
			public void run() {
				resendFailedScenes();
			}
		}, "resend_failed_scene");
	}

	public void send(String url, String tag, Map<String, Object> queryMap) {
		SceneRecord record = new SceneRecord();
		record.url = url;
		record.tag = tag;

		JSONObject data = new JSONObject();
		try {
			// Null values are left out of the JSON body. A JSONException here is logged, and the
			// body is sent with whatever keys were copied before it.
			for (String key : queryMap.keySet()) {
				Object value = queryMap.get(key);
				if (value != null) {
					data.put(key, value);
				}
			}
		} catch (JSONException e) {
			Logger.e("InaudiblySceneSender", "copy data failed: " + e.getMessage());
		}
		record.jsonData = !(data instanceof JSONObject) ? data.toString() : NBSJSONObjectInstrumentation.toString(data);

		long sceneId = -1;

		try {
			MessagePack serializer = new MessagePack();
			byte[] packed = serializer.write(record);
			// The scene is saved before sending. If packing or saving throws, sceneId stays -1 and
			// the request is still sent, but the success callback then has nothing to delete.
			sceneId = AppContext.getInstance().getAccount().getFailedSceneStorage().insertScene(2, packed, 1);
		} catch (Exception e) {
			Logger.e("InaudiblySceneSender", "save scene failed, " + e.getMessage());
		}

		sendRequest(record.url, record.tag, data, sceneId);
	}

	void sendRequest(final String url, final String tag, JSONObject data, long sceneId) {
		HttpRequest request = new HttpRequest(url, data, null);
		SceneSendCallback cb = new SceneSendCallback(sceneId, data);
		AppContext.getInstance().getHttpManager().send(request, cb);
	}

	void resendFailedScenes() {
		List<Long> failedIds = AppContext.getInstance().getAccount().getFailedSceneStorage().findIdsByType(2);
		for (int i = 0; i < failedIds.size(); ++i) {
			FailedScene failedScene = AppContext.getInstance().getAccount().getFailedSceneStorage().findScene(failedIds.get(i));
			// A scene whose try count is above 3 is dropped without being sent. For example, a
			// count of 3 is resent once more, and a failure raises it to 4, so the next pass
			// deletes it.
			if (failedScene.getTryCount() > 3) {
				AppContext.getInstance().getAccount().getFailedSceneStorage().deleteScene(failedIds.get(i));
				continue;
			}

			if (failedScene.getStatus() == 1) {
				continue;
			}

			SceneRecord record = null;
			JSONObject data = null;
			try {
				MessagePack deserializer = new MessagePack();
				record = deserializer.read(failedScene.getData(), SceneRecord.class);
				data = NBSJSONObjectInstrumentation.init(record.jsonData);
			} catch (IOException e) {
				Logger.e("InaudiblySceneSender", "deserialize failed, " + e.getMessage());
			} catch (JSONException e) {
				Logger.e("InaudiblySceneSender", "deserialize failed, " + e.getMessage());
			}

			// Only a record that cannot be unpacked is deleted. If just the stored JSON fails to
			// parse, data stays null and is passed on as it is.
			if (record == null) {
				AppContext.getInstance().getAccount().getFailedSceneStorage().deleteScene(failedIds.get(i));
				continue;
			}

			sendRequest(record.url, record.tag, data, failedIds.get(i));
			AppContext.getInstance().getAccount().getFailedSceneStorage().setStatus(failedIds.get(i), 1);
		}
	}

	@Override
	public boolean onEvent(BaseEvent event) {
		NetworkStateChangeEvent evt = (NetworkStateChangeEvent) event;
		// The cast assumes this listener only receives NetworkStateChangeEvent. State 0 is
		// ignored, and any other state starts a replay in a background task.
		if (evt.state != 0) {
			TaskRunner.execute(new Runnable() {
				@Override
				public void run() {
					resendFailedScenes();
				}
			}, "resend_failed_scene");
		}
		return false;
	}

	/**
	 * The Index annotations fix the packed field order. Changing them would stop previously stored
	 * records from being read back.
	 */
	@Message
	public static class SceneRecord {
		@Index(0)
		public String tag;
		@Index(1)
		public String jsonData;
		@Index(2)
		public String url;
	}

	static class SceneSendCallback implements HttpRequest.HttpCallback {
		long sceneId = -1;
		JSONObject data;

		public SceneSendCallback(long sceneId, JSONObject data) {
			this.sceneId = sceneId;
			this.data = data;
		}

		@Override
		public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
			// finished, delete
			if (-1 != sceneId) {
				JSONObject object = jsonObject.optJSONObject("data");
				String fuid = null;
				if (data != null) {
					fuid = data.optString("fuid");
				}
				if (null != object && !StringUtils.isEmpty(fuid)) {
					// A chatvr value of 4 in the response updates the stored chat version of the
					// contact named by the request's fuid. This runs only for a scene that was
					// stored, that is, one whose id is not -1.
					int scene = StringUtils.parseInt(object.optString("chatvr"));
					if (scene == 4) {
						AppContext.getInstance().getAccount().getContactStorage().updateChatVersion(fuid, scene);
					}
				}
				AppContext.getInstance().getAccount().getFailedSceneStorage().deleteScene(sceneId);
			}
		}

		@Override
		public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
			FailedScene scene = AppContext.getInstance().getAccount().getFailedSceneStorage().findScene(sceneId);
			scene.setStatus(0);
			scene.setTryCount(scene.getTryCount() + 1);
			AppContext.getInstance().getAccount().getFailedSceneStorage().updateScene(scene, 24);
		}
	}

}

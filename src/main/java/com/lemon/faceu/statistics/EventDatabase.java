/*
 * Stores statistics events as JSON text through StatisticsStorage and reads them back for upload.
 * recordEvent and recordEventWithParams build an event object with buildEventJson, and
 * recordJsonEvent wraps a caller's JSON. All three pass through saveRecord, which adds network
 * type, session id and time before inserting. recordCount mirrors the number of stored rows: it
 * starts at the store's count and grows on each successful insert. loadRecordsJson returns up to
 * maxRecords stored events and adds each id to FaceuStatistics's pending list, which EventUploader
 * uses to delete the batch once the server accepts it.
 */
package com.lemon.faceu.statistics;

import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.storage.StatisticsEvent;
import com.lemon.faceu.common.storage.StatisticsStorage;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class EventDatabase {

    private final StatisticsStorage store;
    private AtomicLong recordCount = new AtomicLong(0);

    EventDatabase(StatisticsStorage store) {
        this.store = store;
        recordCount.set(this.store.countEvents());
    }

    /**
     * Returns the live counter itself, so changes made through it by callers and by saveRecord act
     * on one value.
     */
    public AtomicLong getRecordCount() {
        return recordCount;
    }

    void recordEvent(String eventName) {
        long startTime = System.currentTimeMillis();
        JSONObject faceuStatiRecord = buildEventJson(eventName, null);
        saveRecord(faceuStatiRecord);
        Logger.d("time = %s", "" + (System.currentTimeMillis() - startTime));
    }

    private void saveRecord(JSONObject eventJson) {
        try {
            // Replaces the "nt" that buildEventJson already put, and is the only place where
            // recordJsonEvent events get one.
            eventJson.put("nt", DeviceInfo.getNetworkType());
            eventJson.put("session_id", FaceuStatistics.getInstance().getSessionId());
            eventJson.put("datetime", FaceuStatistics.formatNow());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StatisticsEvent record = buildRecord(eventJson);
        boolean result = this.store.insertEvent(record);
        // The count grows only when the store reports that the insert succeeded.
        if (result) {
            long count = recordCount.get();
            count++;
            recordCount.set(count);
        }
    }

    void recordEventWithParams(String eventName, Map<String, String> params) {
        long startTime = System.currentTimeMillis();
        JSONObject faceuEventObject = buildEventJson(eventName, params);
        saveRecord(faceuEventObject);
        Logger.d("timeTest", "" + (System.currentTimeMillis() - startTime));

    }

    void recordJsonEvent(String eventName, JSONObject params) {
        long recordEventStart = System.currentTimeMillis();
        try {
            JSONObject eventReport = new JSONObject();
            eventReport.put("event", eventName);
            // A null params leaves the key out, because org.json removes a name put with a null
            // value.
            eventReport.put("params", params);
            saveRecord(eventReport);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.d(FaceuStatistics.TAG, e.toString());
        }
        Logger.d("timeTest", "" + (System.currentTimeMillis() - recordEventStart));
    }

    private StatisticsEvent buildRecord(JSONObject eventReport) {
        StatisticsEvent faces = new StatisticsEvent();
        faces.setEventValue(NBSJSONObjectInstrumentation.toString(eventReport));
        return faces;
    }

    public JSONObject buildEventJson(String eventName, Map<String, String> params) {
        JSONObject statisticsRecord = new JSONObject();

        try {
            statisticsRecord.put("nt", DeviceInfo.getNetworkType());
            statisticsRecord.put("event", eventName);
            // For example, params {a=1} yields an object with nt, event and "params":{"a":"1"}; a
            // null or empty map adds no params key.
            if (params != null && params.keySet().size() > 0) {
                JSONObject paramsJson = new JSONObject();
                Set<String> keySet = params.keySet();
                for (String key : keySet) {
                    paramsJson.put(key, params.get(key));
                }
                statisticsRecord.put("params", paramsJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.d(FaceuStatistics.TAG, e.toString());
        }
        return statisticsRecord;
    }

    public JSONArray loadRecordsJson(int maxRecords) {
        List<StatisticsEvent> queryResults = store.queryEvents(maxRecords);
        JSONArray records = new JSONArray();

        for (StatisticsEvent item : queryResults) {
            // The id goes into the pending list before parsing. A row whose stored text fails to
            // parse is therefore left out of the array yet still counts toward the batch deleted
            // after a successful upload.
            FaceuStatistics.getInstance().getPendingTimes().add(item.getEventId());

            try {
                records.put(NBSJSONObjectInstrumentation.init(item.getEventValue()));
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.d(FaceuStatistics.TAG, e.toString());
            }
        }
        return records;
    }
}

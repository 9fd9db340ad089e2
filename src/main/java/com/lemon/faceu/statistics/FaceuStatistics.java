/*
 * Collects analytics events through one process-wide instance and uploads them in batches. Record
 * calls and cached launch and terminate events are posted to a single HandlerThread, so writes run
 * one at a time in posting order. Uploads run off the main thread, either on the scheduler's
 * thread or through TaskRunner. Each upload takes up to batchSize database records and adds each
 * cached launch and terminate entry, then wraps them with a device header and a generation time
 * and passes the JSON to EventUploader. Activity resume and pause callbacks build the session's
 * activity trail, and each matching pause becomes a terminate event. init must run before any
 * record or lifecycle call, since it creates the handler, database, cache and session.
 */
package com.lemon.faceu.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.storage.TerminateEvent;
import com.lemon.faceu.common.storage.TerminateStorage;
import com.lemon.faceu.common.storage.StatisticsDbHelper;
import com.lemon.faceu.common.storage.StatisticsStorage;
import com.lemon.faceu.statistics.SessionInfo.ActivityRecord;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceuStatistics {

    public static final String TAG = FaceuStatistics.class.getSimpleName();
    /**
     * Upper bound on database records loaded into one report by buildReport. Cached launch and
     * terminate entries are added on top of it, so one report can hold more events than this.
     */
    public static int batchSize = 200;
    /**
     * Created in init on a dedicated HandlerThread. Every record and cache-save call posts to it,
     * so database and cache writes happen one at a time in posting order.
     */
    private Handler handler = null;
    /**
     * Created by the first startTimer call and never replaced, so later startTimer calls cannot
     * change the upload period.
     */
    private ScheduledExecutorService scheduler;
    private EventDatabase database;
    private EventUploader uploader;

    /**
     * Gates all launch and terminate handling and their inclusion in uploads; nothing in this
     * class changes it from true.
     */
    private boolean cacheEnabled = true;
    private TerminateStorage eventCache;    //缓存

    /**
     * Set once the first resumed activity posts a launch event, so each instance reports at most
     * one launch.
     */
    private boolean launchReported = false;
    /**
     * Set when an upload starts and cleared by the failure paths in reportToServer; tryUpload
     * skips while it is set.
     */
    private AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Filled by the first buildHeader call and reused afterwards, so device values are read once
     * per instance.
     */
    private HashMap<String, String> commonParams = new HashMap<>();
    /**
     * Timer period in seconds, fixed by the first startTimer call.
     */
    private long interval = 0L;
    private String sessionId = "";
    /**
     * Id returned by the last cache save, starting at -1. Each save receives the previous value
     * and stores the id it returns.
     */
    private AtomicLong lastEventId = new AtomicLong(-1L);
    private LinkedList<Long> pendingTimes = new LinkedList<>();
    /**
     * Ids of every cached entry that reportToServer merged into a report, exposed through
     * getSentIds as the live list.
     */
    private LinkedList<Long> sentIds = new LinkedList();
    private Map<String, Object> customParams = new HashMap();
    /**
     * Volatile because the lifecycle callbacks read it on the main thread while init may assign it
     * from another thread. init creates it with an empty activity list.
     */
    private volatile SessionInfo session;

    //定时器锁
    private final Object object = new Object();

    public LinkedList<Long> getSentIds() {
        return sentIds;
    }

    /**
     * Creates a session id lazily if none exists yet. init also generates one, so after init this
     * returns the id already stored.
     */
    public String getSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            generateSessionId();
            Logger.d(TAG, "generateSessionId:%s", sessionId);
            return sessionId;
        }
        Logger.d(TAG, "get cache sessionID:%s", sessionId);
        return sessionId;
    }

    public boolean isUploading() {
        return uploading.get();
    }

    public void setUploading(boolean isUploading) {
        Logger.d(TAG, "setIsUploding:" + isUploading);
        uploading.set(isUploading);
    }

    public List<Long> getPendingTimes() {
        return pendingTimes;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void onDestroy() {
    }

    public void setCustomParams(Map<String, Object> paramMap) {
        this.customParams = paramMap;
    }

    // =====================================================================
    // ==========================Public API=================================
    // =====================================================================

    private static class InstanceHolder {

        static final FaceuStatistics instance = new FaceuStatistics();
    }

    /**
     * The holder builds the instance on the first getInstance call. The constructor makes the
     * statistics database helper from AppContext's context, so AppContext must already hold a
     * context.
     */
    public static FaceuStatistics getInstance() {
        return InstanceHolder.instance;
    }

    private StatisticsStorage eventCounter;
    private StatisticsDbHelper storage;

    private FaceuStatistics() {
        storage = new StatisticsDbHelper(AppContext.getInstance().getContext());
        eventCounter = new StatisticsStorage(storage);
    }

    /**
     * Lowers the database's running record count by count, e.g. 250 stored minus 200 uploaded
     * leaves 50. Does nothing before init, while database is still null.
     */
    public void subtractCount(long count) {
        if (database != null && null != database.getRecordCount()) {
            long currentCount = database.getRecordCount().get() - count;
            database.getRecordCount().set(currentCount);
        }
    }


    //定时上传
    public void startTimer(long interval /*sec*/) {
        // Every call forces an upload attempt, even with nothing stored, before the scheduler
        // check. Only the first call creates the scheduler.
        synchronized (object) {
            tryUpload(true);
            if (scheduler == null) {
                // A non-positive interval falls back to 120 seconds. With a fixed delay, the first
                // tick comes one full interval after this call, and each later tick comes one
                // interval after the previous tick ends.
                setInterval(interval <= 0 ? 120 : interval);
                scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.scheduleWithFixedDelay(new Runnable() {

                    @Override
                    public void run() {
                        onTimer();
                    }
                }, getInterval(), getInterval(), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Timer ticks pass false, so doUploadEvents skips the upload when both the cache and the
     * database are empty.
     */
    private synchronized void onTimer() {
        Logger.d(TAG, Thread.currentThread().getName() + ",onTimer：" + interval);
        tryUpload(false);
    }

    /**
     * Order matters here. The handler comes first so the record methods have a queue. The URL
     * check and the single-init check reject a bad setup before database, uploader and session are
     * built. The session id is generated before the session object copies it. A second call throws
     * because database is already set.
     */
    public synchronized FaceuStatistics init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }
        //录入事件,串行执行
        if (null == this.handler) {
            HandlerThread thread = new HandlerThread("faceu statistics insert event thread");
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }
        if (!isValidUrl(ApiUrls.statisticsUrl)) {
            throw new IllegalArgumentException("valid serverURL is required");
        }
        if (database != null) {
            throw new IllegalStateException("FaceuStatistics cannot be reinitialized with different values");
        }
        if (null == eventCache) {
            eventCache = new TerminateStorage(storage);
        }

        if (database != null) {
            throw new IllegalStateException("FaceuStatistics already Initialize");
        }
        database = new EventDatabase(eventCounter);
        uploader = new EventUploader(eventCounter, AppContext.getInstance().getContext(), eventCache);

        //创建新的sessionid
        generateSessionId();
        session = new SessionInfo(new LinkedList<ActivityRecord>());
        session.sessionId = sessionId;
        return this;
    }

    /**
     * Database and network work must stay off the main thread. A call from the main looper's
     * thread is handed to TaskRunner, and a call from any other thread runs inline.
     */
    private void uploadEvents(boolean clearCache) {
        if (Thread.currentThread() == AppContext.getInstance().getContext().getMainLooper().getThread()) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    doUploadEvents(clearCache);
                }
            }, "query and upload terminate event in start app thread");
        } else {
            doUploadEvents(clearCache);
        }
    }

    /**
     * When ignoreEmpty is true the upload runs even if both counts are zero; otherwise at least
     * one cached or stored event is required. The flag is set before the report is built, so
     * tryUpload calls skip while this upload is under way.
     */
    private void doUploadEvents(boolean ignoreEmpty) {
        if (eventCache == null) {
            return;
        }
        // With the cache disabled, cached entries are neither counted here nor merged in
        // reportToServer.
        long jsonEventCount = cacheEnabled ? eventCache.countEvents() : 0;
        long dbEventCount = eventCounter.countEvents();
        if (ignoreEmpty || jsonEventCount > 0 || dbEventCount > 0) {
            getInstance().setUploading(true);
            reportToServer(buildReport());
        } else {
            Logger.d(TAG, "event is empty!!!");
        }
    }

    private void reportToServer(final JSONObject events) {
        // Cached entries of type 1 (launch) and type 0 (terminate) that have content are parsed
        // and appended to the batch's events array. The id of every cached entry goes into
        // sentIds, even one with other or empty content.
        final ArrayList<TerminateEvent> list = eventCache.findAll();
        JSONArray eventList = (JSONArray) events.opt("events");
        try {
            if (cacheEnabled) {
                for (TerminateEvent event : list) {
                    if (TextUtils.equals(event.getEventType(), "1") && !TextUtils.isEmpty(event.getEventContent())) {
                        eventList.put(new JSONObject(event.getEventContent()));
                    }
                    if (TextUtils.equals(event.getEventType(), "0") && !TextUtils.isEmpty(event.getEventContent())) {
                        eventList.put(new JSONObject(event.getEventContent()));
                    }
                    sentIds.add(event.getId());
                }
            }
            // Without a database or uploader there is nothing to send, so the flag is cleared. On
            // the send path this method leaves the flag set.
            if (database != null && uploader != null) {
                Logger.d(TAG, "report start--->" + events.toString());
                uploader.uploadReport(events);
            } else {
                getInstance().setUploading(false);
            }
        } catch (JSONException e) {
            getInstance().setUploading(false);
            e.printStackTrace();
        }
    }

    /**
     * 是否已经初始化
     *
     * @return
     */
    public synchronized boolean isInitialized() {
        return (database != null);
    }


    /**
     * 生成sessionid
     */
    public synchronized void generateSessionId() {
        // Each call makes a new random UUID. init calls it once, so each init starts a new
        // session.
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Validation runs on the handler thread, so an invalid key or a null segmentation value throws
     * there and not in the caller. init must have run first, because handler is created only
     * there.
     */
    public synchronized void recordEvent(final String key,
                                         final Map<String, String> segmentation) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.d("WThread", "work thread name = %s,id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
                validateParams(key, segmentation);
                // The segmentation may be null because validateParams allows it, and this log line
                // then prints it as null.
                Logger.d(TAG, "recordEvent(final String key, final Map<String, String> segmentation):" + key + ",JsonObject:" + segmentation);
                database.recordEventWithParams(key, segmentation);
            }
        });
    }

    /**
     * A null segmentation is allowed. Otherwise every key must be non-empty and every value
     * non-null, so {"a": null} fails.
     */
    private void validateParams(String key, Map<String, String> segmentation) {
        if (!isInitialized()) {
            throw new IllegalStateException("FaceuStatistics.sharedInstance().init must be called before recordEvent");
        }

        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Valid FaceuStatistics event key is required");
        }
        if (segmentation != null) {
            for (String segmentKey : segmentation.keySet()) {
                if (segmentKey == null || segmentKey.length() == 0) {
                    throw new IllegalArgumentException("FaceuStatistics event segmentation key cannot be null or empty");
                }
                if (segmentation.get(segmentKey) == null) {
                    throw new IllegalArgumentException("FaceuStatistics event segmentation value cannot be null or empty");
                }
            }
        }
    }


    /**
     * The segmentation is copied key by key on the caller's thread before posting, so later
     * changes to the caller's object do not reach the queued event; nested values are still
     * shared. A value that put rejects is logged and left out of the copy.
     */
    public synchronized void recordJsonEvent(final String key,
                                             final JSONObject segmentation) {

        Iterator<String> iterator = segmentation.keys();
        final JSONObject jsonObject = new JSONObject();
        while (iterator.hasNext()) {
            String k = iterator.next();
            try {
                jsonObject.put(k, segmentation.get(k));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.d("WThread", "work thread name = %s,id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
                if (!isInitialized()) {
                    throw new IllegalStateException("FaceuStatistics.sharedInstance().init must be called before recordEvent");
                }

                if (key == null || key.length() == 0) {
                    throw new IllegalArgumentException("Valid FaceuStatistics event key is required");
                }

                if (jsonObject == null) {
                    throw new IllegalArgumentException("JSONObject params can not be empty!");
                }
                Logger.d(TAG, "recordEvent(final String key, final JSONObject segmentation):" + key + ",JsonObject:" + jsonObject);
                storeEvent(key, jsonObject);
            }
        });

    }

    private void storeEvent(String key,
                            JSONObject jsonObject) {
        database.recordJsonEvent(key, jsonObject);
    }


    /**
     * Same as recordEvent but with no parameters; the init and key checks run on the handler
     * thread.
     */
    public synchronized void recordSimpleEvent(final String key) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.d("WThread", "work thread name = %s,id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
                if (!isInitialized()) {
                    throw new IllegalStateException("FaceuStatistics.sharedInstance().init must be called before recordEvent");
                }

                if (key == null || key.length() == 0) {
                    throw new IllegalArgumentException("Valid FaceuStatistics event key is required");
                }

                database.recordEvent(key);
            }
        });
    }

    /*if database exist data or clearCache flag = true begin to trigger upload method*/
    private void tryUpload(boolean clearCache) {
        // Skips while an upload is flagged and before init, when database is still null.
        if (!(isUploading()) && database != null) {
            uploadEvents(clearCache);
        }
    }

    // =====================================================================
    // ==========================Upload Data Methods========================
    // =====================================================================
    private JSONObject buildReport() {
        // At most batchSize stored records go into one report.
        JSONArray eventsJsonArr = database.loadRecordsJson(batchSize);
        return wrapEvents(eventsJsonArr);
    }

    /**
     * Wrap events with header and timestamp
     */
    private JSONObject wrapEvents(JSONArray events) {
        // A report has a header (device and custom parameters), an events array, and _gen_time in
        // epoch milliseconds. A JSON failure is logged, and the partly filled object is still
        // returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("header", buildHeader());
            jsonObject.put("events", events);
            jsonObject.put("_gen_time", getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Rebuilt for every header, so setCustomParams takes effect on the next report. Any value that
     * put rejects drops the whole custom block, because the method then returns null.
     */
    private JSONObject buildCustomJson() {
        if (customParams != null && customParams.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            Set<String> keys = customParams.keySet();
            for (String key : keys) {
                try {
                    jsonObject.put(key, customParams.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * Writes all device values into the shared commonParams map. buildHeader calls it only while
     * the map is empty, so a value that changes later, such as client_ip, keeps its first reading.
     */
    private HashMap<String, String> buildCommonParams() {
        commonParams.put("udid", DeviceInfo.getUdid());
        commonParams.put("sdk_version", String.valueOf(1));
        commonParams.put("package", DeviceInfo.getPackage());
        commonParams.put("channel", DeviceInfo.getChannel());
        commonParams.put("display_name", DeviceInfo.getDisplayName());
        commonParams.put("app_version", AppContext.getInstance().getAppVersion());
        commonParams.put("version_code", DeviceInfo.getVersionCode());
        commonParams.put("timezone", String.valueOf(DeviceInfo.getTimezone()));
        commonParams.put("access", DeviceInfo.getAccess());
        commonParams.put("os", DeviceInfo.getOS());
        commonParams.put("os_version", DeviceInfo.getOsVersion());
        commonParams.put("os_api", DeviceInfo.getOsApi());
        commonParams.put("device_model", DeviceInfo.getModel());
        commonParams.put("device_brand", DeviceInfo.getBrand());
        commonParams.put("device_manufacturer", DeviceInfo.getManufacturer());
        commonParams.put("language", DeviceInfo.getLanguage());
        commonParams.put("resolution", DeviceInfo.getResolution());
        commonParams.put("display_density", DeviceInfo.getDisplayDensity(AppContext.getInstance().getContext()));
        commonParams.put("density_dpi", DeviceInfo.getDensityDpi());
        commonParams.put("mc", DeviceInfo.getMc());
        commonParams.put("mcc_mnc", DeviceInfo.getMccMnc());
        commonParams.put("clientudid", DeviceInfo.getClientUdid(AppContext.getInstance().getContext()));
        commonParams.put("install_id", InstallationId.getInstallationId(AppContext.getInstance().getContext()));
        commonParams.put("device_id", DeviceInfo.getDeviceId());
        commonParams.put("sig_hash", DeviceInfo.getSigHash());
        commonParams.put("rom", DeviceInfo.getRom());
        commonParams.put("update_version_code", DeviceInfo.getVersionCode()); //same as version code
        commonParams.put("manifest_version_code", DeviceInfo.getVersionCode()); //same as version code
        commonParams.put("cpu_abi", DeviceInfo.getCpuAbi());
        commonParams.put("build_serial", DeviceInfo.getBuildSerial());
        commonParams.put("client_ip", DeviceInfo.getClientIp());
        commonParams.put("carrier", DeviceInfo.getCarrier());

        commonParams.put("product_name", "faceu");
        commonParams.put("sdk_version_name", "1.0.0");
        return commonParams;
    }

    /**
     * Build Json format of device info
     */
    private JSONObject buildHeader() {
        JSONObject jsonObject = new JSONObject();
        JSONObject customJson = buildCustomJson();
        try {
            if (this.commonParams.size() <= 0) {
                buildCommonParams();
            }
            Set<String> keys = commonParams.keySet();
            for (String j : keys) {
                jsonObject.put(j, commonParams.get(j));
            }
            if (customJson != null) {
                jsonObject.put("custom", customJson);
            }
        } catch (JSONException e) {
            Logger.d(TAG, e.toString());
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Gets milliseconds since epoch
     */
    synchronized static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Return the formatted current time
     */
    static String formatNow() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // The output uses the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }

    /**
     * Check whether the specified URL is valid
     */
    @SuppressWarnings("SameParameterValue")
    static boolean isValidUrl(String url) {
        // Only checks that java.net.URL can parse the string; null or empty gives false.
        boolean res = false;
        if (url != null && url.length() > 0) {
            try {
                new URL(url);
                res = true;
            } catch (MalformedURLException e) {
                res = false;
            }
        }
        return res;
    }

    /**
     * Appends a record holding the resume time in epoch milliseconds. The first resume with a
     * non-empty class name also posts the launch event, once per instance.
     */
    public void onActivityResumed(Activity activity) {
        if (cacheEnabled) {
            Intent mainIntent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            Logger.d(TAG, "Activity onResume: " + activity.getClass().getName() + " ( main is "
                    + mainIntent.getComponent().getClassName() + ")");
            String activityName = activity.getClass().getName();
            // Before appending, a last record whose timestamp exceeds 6480000 is dropped. A record
            // that onActivityPaused converted to seconds stays. One that still holds a raw
            // epoch-millisecond resume time, because no matching pause converted it, is far larger
            // and is removed.
            int last = session.activities.size() - 1;
            if (last >= 0) {
                ActivityRecord lastActivity = session.activities.get(last);
                if (lastActivity.timestamp > 6480000L) {
                    session.activities.remove(lastActivity);
                }
            }
            ActivityRecord activityRecord = new ActivityRecord();
            activityRecord.activityName = activityName;
            activityRecord.timestamp = System.currentTimeMillis();
            session.activities.add(activityRecord);

            if (!launchReported) {
                if (!TextUtils.isEmpty(activityName)) {
                    sendLaunchEvent();
                    Logger.d(TAG, "initLaunchEvent");
                    launchReported = true;
                }
            }
        }
    }

    /**
     * A pause matches only when the last record has the same class name. Any other pause drops the
     * last record and saves nothing.
     */
    public synchronized void onActivityPaused(Activity activity) {
        if (cacheEnabled) {
            Intent mainIntent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            Logger.d(TAG, "Activity onPause: " + activity.getClass().getName() + " ( main is "
                    + mainIntent.getComponent().getClassName() + ")");

            String activityName = activity.getClass().getName();
            int last = session.activities.size() - 1;
            long timestamp = 0L;

            if (last >= 0) {
                ActivityRecord lastActivity = session.activities.get(last);

                if (TextUtils.equals(lastActivity.activityName, activityName)) {

                    // Elapsed milliseconds plus one, cut to whole seconds with a floor of 1,
                    // replaces the record's resume time. A record resumed 2,500 ms ago gives 2501
                    // and then 2 seconds; one resumed 500 ms ago gives 501, then 0, stored as 1. A
                    // non-positive difference drops the record instead.
                    long currentTime = (int) (System.currentTimeMillis() - lastActivity.timestamp) + 1;

                    if (currentTime > 0) {
                        currentTime = (int) (currentTime / 1000);

                        if (currentTime > 0) {
                            lastActivity.timestamp = currentTime;
                        } else {
                            lastActivity.timestamp = 1;
                        }
                        JSONObject jsonObject = new JSONObject();
                        JSONObject data = new JSONObject();
                        try {


                            // The duration sums every record in the trail, so each terminate event
                            // carries the whole session so far. Records A=3 and B=2 give duration
                            // 5 and activites [[A,"3"],[B,"2"]].
                            if (session.activities != null) {
                                JSONArray activityArray = new JSONArray();
                                for (ActivityRecord subRecord : session.activities) {
                                    timestamp += subRecord.timestamp;

                                    JSONArray innerArray = new JSONArray();
                                    innerArray.put(subRecord.activityName);
                                    innerArray.put(String.valueOf(subRecord.timestamp));

                                    activityArray.put(innerArray);
                                }
                                session.datetime = formatNow();
                                session.duration = timestamp;
                                data.put("duration", String.valueOf(session.duration));
                                data.put("activites", activityArray);
                                jsonObject.put("nt", DeviceInfo.getNetworkType());
                                jsonObject.put("event", "terminate");
                                jsonObject.put("params", data);
                                jsonObject.put("session_id", session.sessionId);
                                jsonObject.put("datetime", session.datetime);

                                // Type 0 marks a terminate entry, which reportToServer matches
                                // when merging the cache.
                                final TerminateEvent event = new TerminateEvent();
                                event.setEventContent(jsonObject.toString());
                                event.setEventType("0");

                                saveEvent(event);
                            }
                        } catch (Exception e) {
                            Logger.d(TAG, e.toString());
                        }
                    } else {
                        session.activities.remove(lastActivity);
                    }
                } else {
                    session.activities.remove(lastActivity);
                }
            }
        }
    }

    /**
     * Runs on the handler thread, so saves stay in order with inserts and record calls, and each
     * save sees the id stored by the previous one.
     */
    private void saveEvent(final TerminateEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d("WThread", "work thread name = %s,id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
                if (event != null) {
                    long ret = eventCache.saveEvent(event, lastEventId.get());
                    lastEventId.set(ret);
                }
            }
        });
    }

    /**
     * Type 1 marks a launch entry. It takes its id from getSessionId, which creates one if none
     * exists, and it is inserted directly without the lastEventId chain.
     */
    private void sendLaunchEvent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d("WThread", "work thread name = %s,id = %d", Thread.currentThread().getName(), Thread.currentThread().getId());
                if (eventCache == null) {
                    return;
                }
                String datetime = formatNow();
                final TerminateEvent event = new TerminateEvent();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("event", "launch");
                    jsonObject.put("nt", DeviceInfo.getNetworkType());
                    jsonObject.put("session_id", getSessionId());
                    jsonObject.put("datetime", datetime);

                    event.setEventContent(jsonObject.toString());
                    event.setEventType("1");

                    eventCache.insertEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Runs one location request at a time as a lazily created singleton. dispatchMessage routes each
 * message by request type: it either answers at once from a finished scan result or calls
 * handleRequest, which calls locateNow. locateNow may repeat or reuse lastLocation, or it queues
 * fresh request data in dataBuffer, tries an offline fix and posts a scan timeout. The outcome
 * then arrives through onLocationMessage (a response) or onFallbackLocate (a failure), which
 * broadcast a result and update the offline and cache stores. isLocating, hasFixedResult,
 * lastLocation and the cached address fields are shared across these steps, and resetState ends
 * each cycle so the next request can start.
 */
package com.baidu.location.engine;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.baidu.location.AddressInfo;
import com.baidu.location.BDLocation;
import com.baidu.location.base.LocationConfig;
import com.baidu.location.base.OfflineStats;
import com.baidu.location.base.StatisticsManager;
import com.baidu.location.offline.LocationCache;
import com.baidu.location.offline.OfflineLocator;
import com.baidu.location.scan.CellData;
import com.baidu.location.scan.CellManager;
import com.baidu.location.scan.ScanStateManager;
import com.baidu.location.scan.WifiData;
import com.baidu.location.scan.WifiManager;
import com.baidu.location.upload.UploadTask;

import java.util.List;

public class LocationRequestHandler extends LocationEngine {

	final int locateDelay = 2000;
	final int retryDelay = 1000;
	/**
	 * Result of the last cell comparison in locateNow; isStale returns it, and onFallbackLocate
	 * reads it to decide whether lastLocation may be reused.
	 */
	private boolean isCellChanged = true;
	/**
	 * Receives each request string built in locateNow.
	 */
	public LocationDataBuffer dataBuffer = null;

	/**
	 * SSID chosen in onLocationMessage; it is appended once to the next request string and then
	 * cleared.
	 */
	private String pendingSsid = null;

	private BDLocation lastLocation = null;
	/**
	 * Cell-based result held back while a recent wifi result is kept; locateNow promotes it to
	 * lastLocation once more than 30 s have passed since lastWifiTime.
	 */
	private BDLocation pendingLocation = null;
	/**
	 * wifiInfo and cellInfo are the snapshot sent with the current request; lastWifiInfo and
	 * lastCellInfo record what was last written to the offline store.
	 */
	private WifiData wifiInfo = null;
	private CellData cellInfo = null;
	private WifiData lastWifiInfo = null;
	private CellData lastCellInfo = null;

	private boolean firstRun = true;
	/**
	 * True from the start of locateNow until resetState, so that overlapping locates are blocked.
	 */
	private volatile boolean isLocating = false;
	/**
	 * Set when handleRequest defers a locate to DelayedFixTask; cleared by that task, by
	 * retryPendingLocate or by onStop.
	 */
	private boolean isPendingRetry = false;

	private long lastLocateTime = 0L;
	private long lastWifiTime = 0L;

	/**
	 * Address data from the last response, with the longitude and latitude where it was received;
	 * it is reused only for results within 100 m of that point.
	 */
	private AddressInfo cachedAddress = null;
	private String cachedAddressStr = null;
	private List cachedPoiList = null;
	private double longitude, latitude;
	/**
	 * Set when a new result is 100 m or more from the cached-address point; it stops locateNow
	 * from reusing lastLocation.
	 */
	private boolean isLocationFar = false;
	private long lastLogTime = 0L;
	private long requestTime = 0L;

	private ScanTimeoutTask scanTimeoutTask = null;
	/**
	 * True while scanTimeoutTask is posted; cleared by the task itself, by onLocationMessage or by
	 * onFallbackLocate.
	 */
	private boolean isScanPending = false;
	/**
	 * Set when tryOfflineLocate has already dispatched a result in this cycle, so that later
	 * responses mostly just reset the state.
	 */
	private boolean hasFixedResult = false;
	private boolean isNewLocation = true;

	public final Handler handler;

	private LocationRequestHandler() {
		handler = new EngineHandler();
		dataBuffer = new LocationDataBuffer();
	}

	/**
	 * Refreshes the inherited currentWifi and returns false only for the same reference or when
	 * isSame reports equal. A null on just one side counts as changed.
	 */
	private boolean isWifiChanged(WifiData data) {
		currentWifi = WifiManager.getInstance().getCurrentWifi();
		if (data == currentWifi) {
			return false;
		}
		if (currentWifi != null && data != null) {
			if (data.isSame(currentWifi)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same test as isWifiChanged, applied to the inherited currentCell.
	 */
	private boolean isCellChanged(CellData data) {
		currentCell = CellManager.getInstance().getCurrentCell();
		if (currentCell == data) {
			return false;
		}
		if (currentCell != null && data != null) {
			if (data.isSame(currentCell)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when data is non-null and either lastCellInfo is null or data differs from it;
	 * null data gives false. onLocationMessage uses it so that the same cell is not stored offline
	 * twice in a row.
	 */
	private boolean isCellUnchanged(CellData data) {
		if (data == null) {
			return false;
		}
		if (lastCellInfo != null && data != null) {
			if (data.isSame(lastCellInfo)) {
				return false;
			}
		}
		return true;
	}

	private static LocationRequestHandler instance = null;

	public static LocationRequestHandler getInstance() {
		if (instance == null) {
			instance = new LocationRequestHandler();
		}
		return instance;
	}

	/**
	 * Tries an offline mixed fix when offline and mix modes are on and either the cell is valid
	 * with no wifi scan, or a random draw lands in (0, sampleRate). For example, with a rate of
	 * 0.2 about one call in five is sampled. Only a type 66 result obtained while still locating
	 * is retyped as 161, dispatched and stored, and only then does this return true.
	 */
	private boolean tryOfflineLocate() {
		BDLocation offLoc = null;
		boolean result = false;
		double tempOfflineSample = Math.random();
		long requestPastTime = SystemClock.uptimeMillis();
		CellData cellInfo = CellManager.getInstance().getCurrentCell();
		WifiData wifiInfo = WifiManager.getInstance().getWifiData();
		boolean offlineCountCondition = false;
		if (cellInfo != null && cellInfo.isValid()) {
			if (wifiInfo == null || wifiInfo.size() == 0) {
				offlineCountCondition = true;
			}
		}
		if (OfflineLocator.getInstance().isEnabled() && OfflineLocator.getInstance().isMixEnabled()) {
			if (offlineCountCondition
					|| (0.0 < tempOfflineSample
							&& tempOfflineSample < OfflineLocator.getInstance().getSampleRate())) {
				offLoc = OfflineLocator.getInstance().process(
						CellManager.getInstance().getCurrentCell(),
						WifiManager.getInstance().getWifiData(),
						null,
						OfflineLocator.MixMode.IS_MIX_MODE,
						OfflineLocator.LogMode.NEED_TO_LOG);
			}
		}
		if (offLoc != null && offLoc.getLocType() == 66 && isLocating) {
			OfflineStats stats = new OfflineStats();
			stats.setRequestTime(requestTime);
			stats.setLocateTime(requestPastTime);
			stats.setCompleteTime(requestPastTime);
			stats.setFinishTime(SystemClock.uptimeMillis());
			stats.setTag("ofs");

			// Uses the request snapshot field, not the local cellInfo read above.
			if (this.cellInfo != null) {
				stats.appendTag(this.cellInfo.toTagString());
				stats.appendTag("&offtag=1");
			}

			BDLocation location = new BDLocation(offLoc);
			location.setLocType(161);
			if (isLocating) {
				StatisticsManager.getInstance().addStats(stats);
				hasFixedResult = true;
				LocationDispatcher.getDispatcher().dispatchLocation(location);
				lastLocation = location;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Ends a locate cycle by clearing the flags, and finishes the timeout request when a
	 * lastLocation exists.
	 */
	private void resetState() {
		isLocating = false;
		hasFixedResult = false;
		isNewLocation = false;
		isLocationFar = false;
		stopCurrentRequest();
	}

	private void stopCurrentRequest() {
		if (lastLocation != null) {
			TimeoutManager.getInstance()
					.finishRequest();
		}
	}

	/**
	 * Notifies any waiter first. Type 1 prefers a scan result, type 2 always requests, type 3
	 * answers only when a scan result exists, and any other type throws.
	 */
	private void dispatchMessage(Message fromMessage) {
		Bundle data = fromMessage.getData();
		if (data.getBoolean("isWaitingLocTag", false)) {
			LocationWaiter.getInstance().notifyWaiting();
		}
		int src = LocationDispatcher.getDispatcher().getRequestType(fromMessage);
		switch (src) {
		case 1:
			handleMixedOrCell(fromMessage);
			break;
		case 2:
			handleRequest(fromMessage);
			break;
		case 3:
			if (com.baidu.location.scan.ScanStateManager.getInstance().hasResult()) {
				handleLocationFix(fromMessage);
			}
			break;
		default:
			throw new IllegalArgumentException(String.format(
					"this type %d is illegal", new Object[] { Integer.valueOf(src) }));
		}
	}

	private void handleMixedOrCell(Message msg) {
		if (ScanStateManager.getInstance().hasResult()) {
			handleLocationFix(msg);
		} else {
			handleRequest(msg);
		}
	}
	
	/**
	 * Builds the reply from the scan result string. When extra coordinates, an address or POIs are
	 * wanted, cached address data is attached only within 100 m of where it was stored. Otherwise
	 * a new request is started and its result arrives later, while this scan location is still
	 * replied.
	 */
	private void handleLocationFix(Message msg){
		String res = ScanStateManager.getInstance()
				.getResult();
		BDLocation location = new BDLocation(res);
		if (LocationConfig.coordType
				.equals("all")
				|| LocationConfig.useAddress
				|| LocationConfig.usePoi) {
			float[] results = new float[2];
			Location.distanceBetween(latitude, longitude,
					location.getLatitude(), location.getLongitude(),
					results);
			if (results[0] < 100.0F) {
				if (cachedAddress != null) {
					location.setAddress(cachedAddress);
				}
				if (cachedAddressStr != null) {
					location.setAddressStr(cachedAddressStr);
				}
				if (cachedPoiList != null) {
					location.setPoiList(cachedPoiList);
				}
			} else{
				isLocationFar = true;
				handleRequest(null);
			}
		}
		lastLocation = location;
		pendingLocation = null;
		LocationDispatcher.getDispatcher().replyLocation(location, msg);}

	/**
	 * The first run locates immediately. Later calls are ignored while locating; otherwise the
	 * locate is deferred 2 s through DelayedFixTask if a wifi scan is expected.
	 */
	private void handleRequest(Message msg) {
		//第一次请求定位
		if (firstRun) {
			requestTime = SystemClock.uptimeMillis();
			locateNow(msg);
		} else if (!isLocating) {
			requestTime = SystemClock.uptimeMillis();
			if (WifiManager.getInstance().shouldWaitForScan()) {
				isPendingRetry = true;
				handler.postDelayed(new DelayedFixTask(), 2000L);
			} else {
				locateNow(msg);
			}
		}
	}

	/**
	 * Picks one outcome: repeat lastLocation if under 1 s since the last locate; reuse it when
	 * wifi and cell are unchanged and not far; send lastLocation or a type 62 failure when there
	 * is no request data; otherwise queue the data and try offline and timeout handling.
	 */
	private void locateNow(Message msg) {
		//定位引擎没有在工作
		if (!isLocating) {
			//离上次请求小于1s且有上次定位结果
			if (System.currentTimeMillis() - lastLocateTime < 1000
					&& lastLocation != null) {
				//转发上次定位结果，并停止，下次请求时允许再次请求
				LocationDispatcher.getDispatcher().dispatchLocation(lastLocation);
				// Clearing isLocating here lets the next request through.
				resetState();
			} else {
				// requestTime is zero only if handleRequest has never run.
				if (requestTime>0){
					StatisticsManager.getInstance().getCurrentStats().setRequestTime(requestTime);
				}else {
					StatisticsManager.getInstance().getCurrentStats().setRequestTime(SystemClock.uptimeMillis());
				}
				isLocating = true;
				
				// Also refreshes currentCell, which is later copied into cellInfo.
				isCellChanged = isCellChanged(this.cellInfo);
				if (!isWifiChanged(this.wifiInfo) && !isCellChanged &&
						lastLocation != null && !isLocationFar) {
					
					// For example, with a wifi result at t and a request at t+31 s, the held cell
					// result is returned instead.
					if (pendingLocation != null && System.currentTimeMillis() - lastWifiTime > 30000){
						lastLocation = pendingLocation;
						pendingLocation = null;
					}
					
					if (GpsStatus.getInstance()
							.hasGpsLocation()) {
						lastLocation
								.setGpsLocation(GpsStatus.getInstance()
										.getGpsLocation());
					}
					LocationDispatcher.getDispatcher().dispatchLocation(lastLocation);
					resetState();
				} else {
					// A null result means there is nothing to send.
					String res = getLocationData(
							(String) null);
					if (res == null) {
						if (lastLocation != null) {
							LocationDispatcher.getDispatcher().dispatchLocation(lastLocation);
							resetState();
						} else {
							BDLocation loc = new BDLocation();
							loc.setLocType(62);
							LocationDispatcher.getDispatcher().dispatchLocation(loc);
							resetState();

							long logTime = System.currentTimeMillis();
							// Throttles this report to at most once per 60 s.
							if (logTime - lastLogTime > 60000) {
								lastLogTime = logTime;
								StatisticsManager.getInstance().reportException(
										"TypeCriteriaException");
							}
						}
					} else {
						if (pendingSsid != null) {
							res = res + pendingSsid;
							pendingSsid = null;
						}
						StatisticsManager.getInstance().getCurrentStats().setLocateTime(SystemClock.uptimeMillis());
						dataBuffer.add(res);
						// Snapshots the cell and wifi refreshed by the comparisons above, so that
						// result handling and offline caching use the data this request sent.
						cellInfo = currentCell;
						wifiInfo = currentWifi;
						// Status 0 uploads and resets at once, with no offline attempt or timeout.
						if (this.cellInfo != null
								&& this.cellInfo
										.getStatus() == 0) {
							(new UploadTask(this.cellInfo,
									this.wifiInfo, true))
									.start();
							resetState();
						} else {
							if (tryOfflineLocate()) {
								cellInfo = currentCell;
								wifiInfo = currentWifi;
							}
							// The timeout depends on the cell key. If it fires before a response,
							// ScanTimeoutTask may send a cached location.
							if (OfflineLocator.getInstance().isTimeoutEnabled()) {
								if (scanTimeoutTask == null) {
									scanTimeoutTask = new ScanTimeoutTask();
								}
								CellData cell = CellManager.getInstance()
										.getCellInfo();
								long timeout = OfflineLocator.getInstance()
										.getTimeout(CellManager.getCellKey(cell));
								handler.postDelayed(scanTimeoutTask,
										timeout);
								isScanPending = true;
							}
						}
						
						// AutoLocateThread is started at most once, after the first request data
						// is built, and only when wifi is on, the message asks for an interval
						// under 1000 ms and offline is enabled. Deferred paths pass a null msg, so
						// they never start it.
						if (firstRun) {
							firstRun = false;
							if (WifiManager.getInstance().isWifiEnabled()
									&& msg != null
									&& LocationDispatcher.getDispatcher()
											.getInterval(msg) < 1000
									&& OfflineLocator.getInstance().isEnabled()) {
								(new AutoLocateThread(this))
										.start();
							}
						}
						// Updated only here, so the 1 s repeat check counts from the last request
						// that produced data.
						lastLocateTime = System.currentTimeMillis();
					}
				}
			}
		}
	}
	/**
	 * Returns cachedAddress when the location is within 100 m of the cached point. When far, it
	 * drops the cached string and POIs (but not cachedAddress) and starts a new request. It
	 * returns null in every other case, including when no extra option is on.
	 */
	public AddressInfo getCachedAddress(BDLocation location){
		if (LocationConfig.coordType
				.equals("all")
				|| LocationConfig.useAddress
				|| LocationConfig.usePoi) {
			float[] results = new float[2];
			Location.distanceBetween(latitude, longitude,
					location.getLatitude(), location.getLongitude(),
					results);
			if (results[0] < 100.0F) {
				if (cachedAddress != null) {
					return cachedAddress;
				}
			} else{
				cachedAddressStr = null;
				cachedPoiList = null;
				isLocationFar = true;
				handleRequest(null);
			}
		}
		return null;
	}

	@Override
	public void onLocationMessage(Message msg) {
		if (scanTimeoutTask != null && isScanPending) {
			isScanPending = false;
			handler.removeCallbacks(scanTimeoutTask);
		}
		BDLocation location = (BDLocation) msg.obj;
		// scanCacheLoc, built from the incoming result, is what the offline store and
		// LocationCache receive.
		BDLocation scanCacheLoc = new BDLocation(location);
		// Each field present moves the cached point, so the 100 m checks measure from the latest
		// source.
		if (location.hasAddress()) {
			cachedAddress = location.getAddress();
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		if (location.getAddressStr() != null){
			cachedAddressStr = location.getAddressStr();
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		if (location.getPoiList() != null) {
			cachedPoiList = location.getPoiList();
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		//如果扫描工作结束，且返回了扫描定位结果
		if (ScanStateManager.getInstance().hasResult()){
			String res = ScanStateManager.getInstance()
					.getResult();
			BDLocation scanLocation = new BDLocation(res);
			if (LocationConfig.coordType
					.equals("all")
					|| LocationConfig.useAddress
					|| LocationConfig.usePoi) {
				float[] results = new float[2];
				Location.distanceBetween(latitude, longitude,
						scanLocation.getLatitude(), scanLocation.getLongitude(),
						results);
				if (results[0] < 100.0F) {
					if (cachedAddress != null) {
						scanLocation.setAddress(cachedAddress);
					}
					if (cachedAddressStr != null) {
						scanLocation.setAddressStr(cachedAddressStr);
					}
					if (cachedPoiList != null) {
						scanLocation.setPoiList(cachedPoiList);
					}
				}
			}
			LocationDispatcher.getDispatcher().broadcastLocation(scanLocation, 21);
			resetState();
		} else if (location.getFrom() != null && location.getFrom().equals("sky")) {
			location.setFrom("wf");
			LocationDispatcher.getDispatcher().broadcastLocation(location, 21);
			// Setting lastWifiTime lets the 30 s hold-back apply to later cell results.
			lastWifiTime = System.currentTimeMillis();
			lastLocation = location;
			resetState();
		} else if (hasFixedResult) {
			//当前有有效结果
			float[] results = new float[2];
			// If lastLocation is null, results stays zero and the 10 m test fails, so nothing is
			// stored.
			if (lastLocation != null) {
				Location.distanceBetween(lastLocation.getLatitude(),
						lastLocation.getLongitude(), location.getLatitude(),
						location.getLongitude(), results);
			}
			//相距大于10m
			if (results[0] > 10.0F) {
				lastLocation = location;
				//发送一个通知类的原始结果
				if (!isNewLocation){
					isNewLocation = false;
					LocationDispatcher.getDispatcher().broadcastLocation(location, 21);
				}
			}
			resetState();
			return;
		} else {
			StatisticsManager.getInstance().getCurrentStats().setCompleteTime(SystemClock.uptimeMillis());

			pendingLocation = null;
			// Uploads only for a type 167 result with a nonzero cell status and source 2 or 0.
			if (this.cellInfo != null && this.cellInfo.getStatus() != 0
					&& (location.getSource() == 2 || location.getSource() == 0)) {
				BDLocation bflo = location;
				if (bflo.getLocType() == 167) {
					(new UploadTask(this.cellInfo, this.wifiInfo, true)).start();
				}
			}

			boolean isCellPending = false;

			// A 161 cell result within 30 s of a 161 wifi result is held in pendingLocation while
			// the wifi result is re-broadcast. For example, wifi at t and cell at t+10 s re-sends
			// the wifi result; a cell result at t+40 s is sent.
			if (location.getLocType() == 161) {
				if ("cl".equals(location.getFrom())) {
					if (lastLocation != null
							&& lastLocation.getLocType() == 161
							&& "wf".equals(lastLocation.getFrom())) {
						if (System.currentTimeMillis() - lastWifiTime < 30000) {
							pendingLocation = location;
							isCellPending = true;
						}
					}
				}
			}

			if (isCellPending) {
				LocationDispatcher.getDispatcher().broadcastLocation(lastLocation, 21);
			} else {
				LocationDispatcher.getDispatcher().broadcastLocation(location, 21);
				lastWifiTime = System.currentTimeMillis();
				
				StatisticsManager.getInstance().getCurrentStats().setFinishTime(SystemClock.uptimeMillis());
				// Stats are submitted here only for non-161 results.
				if (location.getLocType() == 161) {
					StatisticsManager.getInstance().getCurrentStats().setTag("ons");
					if (this.cellInfo != null){
						StatisticsManager.getInstance().getCurrentStats().appendTag(this.cellInfo.toTagString());
					}
				} else {
					StatisticsManager.getInstance().getCurrentStats().setTag("onf");
					if (this.cellInfo != null){
						StatisticsManager.getInstance().getCurrentStats().appendTag(this.cellInfo.toTagString());
					}
					StatisticsManager.getInstance().submit();
				}
			}
			
			// An invalid result clears lastLocation so that locateNow cannot reuse it.
			if (LocationConfig.isValidLocation(location)) {
				if (!isCellPending) {
					lastLocation = location;
				}
			} else {
				lastLocation = null;
			}
			// A found index selects the SSID that is appended to the next request data.
			int i = LocationConfig.findIndex(context, "ssid\":\"", "\"");
			if (i != Integer.MIN_VALUE && this.wifiInfo != null){
				pendingSsid = this.wifiInfo.getSsid(i);
			}else
				pendingSsid = null;
			
			//离线定位存缓存
			if (OfflineLocator.getInstance().isEnabled() && location.getLocType() == 161
					&& "cl".equals(location.getFrom())) {
				// A cell is stored only when it differs from the last stored cell; wifi results
				// are stored each time.
				if (this.isCellUnchanged(this.cellInfo)) {
					OfflineLocator.getInstance().process(this.cellInfo, null, scanCacheLoc,
							OfflineLocator.MixMode.IS_NOT_MIX_MODE,
							OfflineLocator.LogMode.NO_NEED_TO_LOG);
					lastCellInfo = this.cellInfo;
				}
			}

			if (OfflineLocator.getInstance().isEnabled() && location.getLocType() == 161
					&& "wf".equals(location.getFrom())) {
				OfflineLocator.getInstance().process(null, this.wifiInfo, scanCacheLoc,
						OfflineLocator.MixMode.IS_NOT_MIX_MODE,
						OfflineLocator.LogMode.NO_NEED_TO_LOG);
				lastWifiInfo = this.wifiInfo;
			}

			LocationCache.getInstance().update(context, this.cellInfo,this.wifiInfo, scanCacheLoc);

			// The offline store is committed only while wifi is enabled.
			if (WifiManager.getInstance().isWifiEnabled()) {
				OfflineLocator.getInstance().commit();
			}
			resetState();
		}
	}

	@Override
	public void onFallbackLocate() {
		boolean hasPending = false;
		if (scanTimeoutTask != null && isScanPending) {
			isScanPending = false;
			handler.removeCallbacks(scanTimeoutTask);
			hasPending = true;
		}
		//收到短期内有效的扫描定位结果
		if (ScanStateManager.getInstance().hasResult()){
			String res = ScanStateManager.getInstance()
					.getResult();
			BDLocation scanLocation = new BDLocation(res);
			if (LocationConfig.coordType
					.equals("all")
					|| LocationConfig.useAddress
					|| LocationConfig.usePoi) {
				float[] results = new float[2];
				Location.distanceBetween(latitude, longitude,
						scanLocation.getLatitude(), scanLocation.getLongitude(),
						results);
				if (results[0] < 100.0F) {
					if (cachedAddress != null) {
						scanLocation.setAddress(cachedAddress);
					}
					if (cachedAddressStr != null) {
						scanLocation.setAddressStr(cachedAddressStr);
					}
					if (cachedPoiList != null) {
						scanLocation.setPoiList(cachedPoiList);
					}
				}
			}
			LocationDispatcher.getDispatcher().broadcastLocation(scanLocation, 21);
			resetState();
		}
		else if (hasFixedResult) {
			resetState();
			return;
		} else {
			StatisticsManager.getInstance().getCurrentStats().setCompleteTime(SystemClock.uptimeMillis());
			
			if (hasPending) {
				BDLocation location = null;
				
				if (OfflineLocator.getInstance().isEnabled() && OfflineLocator.getInstance().isFallbackEnabled()) {
					location = OfflineLocator.getInstance()
							.process(CellManager.getInstance().getCurrentCell(),
									WifiManager.getInstance().getWifiData(),
									null,
									OfflineLocator.MixMode.IS_NOT_MIX_MODE,
									OfflineLocator.LogMode.NEED_TO_LOG);
					if (location != null && location.getLocType() == 66) {
						LocationDispatcher.getDispatcher().broadcastLocation(location, 21);
					}
				}

				// If offline gave nothing or type 67, lastLocation is re-sent when the cell was
				// unchanged. Otherwise LocationCache is tried, and a hit lacking a requested extra
				// is broadcast first and then retyped 67, so the stats record "off" and
				// lastLocation is cleared.
				if ((location == null || location.getLocType() == 67)) {
					// Local flag, separate from the isLocationFar field.
					boolean isLocationFar = this.isCellChanged
							|| lastLocation == null;
					if (!isLocationFar) {
						LocationDispatcher.getDispatcher().broadcastLocation(lastLocation, 21);
					} else {	// 离线定位失败，使用缓存定位
						BDLocation lastCacheLoc = LocationCache.getInstance().getCachedLocation(false);
						if (lastCacheLoc != null) {
							LocationDispatcher.getDispatcher().broadcastLocation(lastCacheLoc, 21);
						}
						if (lastCacheLoc != null && ((LocationConfig.coordType
								.equals("all") && lastCacheLoc.getExtraCoords() == null)
								|| (LocationConfig.useAddress && lastCacheLoc
										.getAddressStr() == null)
								|| (LocationConfig.usePoi && lastCacheLoc
										.getPoiList() == null))) {
							lastCacheLoc.setLocType(67);
						}
						location = lastCacheLoc;
					}				
				}

				StatisticsManager.getInstance().getCurrentStats().setFinishTime(SystemClock.uptimeMillis());
				if (location!=null && location.getLocType() != 67) {
					lastLocation = location;
					StatisticsManager.getInstance().getCurrentStats().setTag("ofs");
					if (this.cellInfo != null){
						StatisticsManager.getInstance().getCurrentStats().appendTag(this.cellInfo.toTagString());
					}
					StatisticsManager.getInstance().submit();
				} else {
					lastLocation = null;
					StatisticsManager.getInstance().getCurrentStats().setTag("off");
					if (this.cellInfo != null){
						StatisticsManager.getInstance().getCurrentStats().appendTag(this.cellInfo.toTagString());
					}
					StatisticsManager.getInstance().submit();
				}
			} else {
				BDLocation location = new BDLocation();
				location.setLocType(63);
				lastLocation = null;
				LocationDispatcher.getDispatcher().broadcastLocation(location, 21);
			}
			pendingLocation = null;
			resetState();
		}
	}

	public void handleMessage(Message msg) {
		dispatchMessage(msg);
	}

	/**
	 * Restores first-run behaviour, so the next handleRequest locates immediately without waiting
	 * for a wifi scan.
	 */
	public void allowNextRequest() {
		firstRun = true;
		isLocating = false;
	}

	/**
	 * Clearing isPendingRetry makes an already posted DelayedFixTask do nothing.
	 */
	public void onStop() {
		isLocating = false;
		isPendingRetry = false;
		hasFixedResult = false;
		isNewLocation = true;
		clearLastLocation();
	}

	public String getCachedAddressStr() {
		return cachedAddressStr;
	}

	public List getCachedPoiList() {
		return cachedPoiList;
	}

	/**
	 * Reports whether the cell had changed at the last locate.
	 */
	public boolean isStale() {
		return isCellChanged;
	}

	/**
	 * Runs a deferred locate now; DelayedFixTask then finds the flag cleared and does nothing.
	 */
	public void retryPendingLocate() {
		if (isPendingRetry) {
			locateNow(null);
			isPendingRetry = false;
		}
	}

	public void clearLastLocation() {
		lastLocation = null;
	}

	/**
	 * Tries offline first, then LocationCache, and broadcasts only a type 66 result carrying every
	 * requested extra. For example, with useAddress on and a null address string, nothing is sent.
	 */
	public void sendCachedLocation() {
		BDLocation cacheLoc = null;
		if (OfflineLocator.getInstance().isEnabled()
				&& OfflineLocator.getInstance().isCacheLocateEnabled()) {
			cacheLoc = OfflineLocator.getInstance().process(
					CellManager.getInstance().getCurrentCell(), WifiManager.getInstance().getWifiData(), null,
					OfflineLocator.MixMode.IS_NOT_MIX_MODE,
					OfflineLocator.LogMode.NEED_TO_LOG);
			if (cacheLoc == null || cacheLoc.getLocType() == 67) {
				cacheLoc = LocationCache.getInstance().getCachedLocation(false);
			}
		} else {
			cacheLoc = LocationCache.getInstance().getCachedLocation(false);
		}

		if (cacheLoc == null || cacheLoc.getLocType() != 66) {
			return;
		}

		boolean isLocationOK = LocationConfig.coordType.equals("all") ? cacheLoc
				.getExtraCoords() != null : true;
		if (LocationConfig.useAddress && cacheLoc.getAddressStr() == null) {
			isLocationOK = false;
		}

		if (LocationConfig.usePoi && cacheLoc.getPoiList() == null) {
			isLocationOK = false;
		}

		if (isLocationOK)
			LocationDispatcher.getDispatcher().broadcastLocation(cacheLoc, 21);
	}

	/**
	 * Posted for 2 s by handleRequest; it locates only if the retry is still pending.
	 */
	private class DelayedFixTask implements Runnable {
		private DelayedFixTask() {
		}

		@Override
		public void run() {
			if (isPendingRetry) {
				isPendingRetry = false;
				locateNow((Message) null);
			}
		}
	}

	/**
	 * Fires after the per-cell timeout. If no response has cancelled it and no offline result was
	 * dispatched, it sends a cached location but leaves isLocating unchanged.
	 */
	private class ScanTimeoutTask implements Runnable {
		private ScanTimeoutTask() {
		}

		@Override
		public void run() {
			if (isScanPending) {
				isScanPending = false;
				if (!hasFixedResult) {
					sendCachedLocation();
				}
			}
		}
	}

}

/*
 * Shows a list of dealers ordered by distance from the device, first from a payload cached in
 * settings and then from a fresh server query driven by a network location fix. initView starts
 * CachedDealerLoadTask, which parses the cached payload and, if the network is up, shows the
 * loading dialog, arms a 20-second timeout and requests a location. onLocationChanged works out a
 * country code (directly for China, through a geocoding request elsewhere) and sends message 1 to
 * ActivityHandler, which builds the request URL, fetches it on a worker thread and, on message 2,
 * starts DealerParseTask to cache and parse the reply. The position, the raw reply and the dealer
 * list are activity fields shared by the tasks, the handler and the location callback.
 * Pull-to-refresh restarts the sequence through QUERY_START_MSG.
 */
package com.torrorix.keydiyentry.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.torrorix.kdentry.R;
import com.torrorix.keydiyentry.adapter.DealerAdapter;
import com.torrorix.keydiyentry.model.GeoLocation;
import com.torrorix.keydiyentry.util.CoordinateConverter;
import com.torrorix.keydiyentry.util.LoadingTask;
import com.torrorix.keydiyentry.util.NetworkUtils2;
import com.torrorix.keydiyentry.util.CommonUtil;
import com.torrorix.keydiyentry.util.ToastUtils;
import com.torrorix.keydiyentry.view.CustomListView;
import com.torrorix.keydiyentry.view.LoadingDialog;
import com.torrorix.keydiyentry.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 经销商信息的界面
 */
public class DetailsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
,AMapLocationListener {

	private static final String TAG = "DetailsActivity";
	private ImageView backButton = null;
	private CustomListView dealerList = null;

	/**
	 * Base of the China query; handler case 1 appends cityCode to it.
	 */
	private String cityUrl = "http://203.0.113.10:8093/dealercitypage.aspx?citycode=";
	/**
	 * Base of the query for other countries; handler case 1 appends the countryCode found by
	 * geocoding.
	 */
	private String areaUrl = "http://203.0.113.11:8093/dealerPage.aspx?Area=";
	
	private String requestUrl = null;
	private String country = null;
	private String province = null;
	private String city = null;
	private String countryCode = null;
	/**
	 * Last known position; 0.0 for both means no fix, and then every parsed dealer gets the
	 * default distance 5000000 instead of a computed one.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Raw server reply, written by the fetch thread in handler case 1 and read by DealerParseTask.
	 */
	private String responseData = null;
	private String dealerPayload = null;
	/**
	 * Record segment chosen from the payload and shared by both parse tasks; records inside it are
	 * separated by "#" and fields by ",".
	 */
	private String dealerRecords = null;
	private String[] recordArray = null;
	private DealerAdapter adapter = null;
	/**
	 * Parsed dealers, cleared and refilled by each task and sorted by ascending distance before
	 * the adapter gets them.
	 */
	private ArrayList<GeoLocation> dealers = null;
	private ArrayList<GeoLocation> filteredDealers = null;
	private LoadingDialog loadingDialog = null;
	/**
	 * AMap city code, set only when the fix is in China and used as the suffix of cityUrl.
	 */
	private String cityCode = null;

	/**
	 * Starts a new query; sent by pull-to-refresh.
	 */
	private static final int QUERY_START_MSG = 4;
	/**
	 * Time a query may run before timeoutRunnable reports failure: 20 * 1000 = 20000 ms.
	 */
	private static final long QUERY_TIMEOUT_MS = 20 * 1000;
	
	private Handler handler = new ActivityHandler(this);
	private TextView titleView = null;
	private LoadingView loadingView = null;
	private CachedDealerLoadTask cachedLoadTask = null;
	private DealerParseTask parseTask = null;
	private LocationManagerProxy locationManager;
	/**
	 * Armed with postDelayed whenever a query starts and removed only when a reply arrives
	 * (message 2), so a missing location, a failed geocoding request or an empty reply all end in
	 * the failure branch of message 0.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Runs the query steps on the main thread, dispatching on msg.what: 0 for timeout, 1 once
	 * countryCode is known, 2 once responseData is filled, and QUERY_START_MSG to start over.
	 * Message 3, sent by both tasks, falls to the default branch.
	 */
	private static class ActivityHandler extends Handler {
		WeakReference<DetailsActivity> activityRef;
		DetailsActivity activity;
		

		public ActivityHandler(DetailsActivity activity) {
			super();
			activityRef = new WeakReference<DetailsActivity>(activity);
			// Resolved once here; every case reads the activity through this field rather than
			// through activityRef.
			this.activity = activityRef.get();
		}


		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// Timeout: closes the dialog, ends the pull-to-refresh animation and reports that the
			// dealer download failed.
			case 0:
				if(activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
					
					activity.loadingDialog.cancel();
				}
				if(activity.dealerList != null) {
					
					activity.dealerList.onRefreshComplete();
				}
				ToastUtils.show(activity, activity.getResources().getString(R.string.dealersdownfailed));
				
				break;
			case 1:
				if(activity.countryCode != null) {
					
					// Stores the country short name so the tasks' updateView can tell whether to
					// show only the nearest dealer.
					activity.settings.setCurrentShortName(activity.countryCode);
					if(activity.countryCode.equalsIgnoreCase("CN")) {//中国
						
						// For China the query is keyed by city, and the title shows the city name
						// in parentheses after the local dealers text.
						activity.requestUrl = new StringBuilder(activity.cityUrl).append(activity.cityCode).toString();
						
						activity.titleView.setText(new StringBuilder(activity.getResources().getString(R.string.local_dealers))
								.append("(").append(activity.city).append(")").toString());
					} else {
						
						activity.requestUrl = new StringBuilder(activity.areaUrl).append(activity.countryCode).toString();
						
						activity.titleView.setText(activity.getResources().getString(R.string.local_dealers));
					}
					// The fetch runs off the main thread; only a non-empty reply posts message 2,
					// so a null, empty or failed reply leaves the timeout to report failure.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							try {
							
								activity.responseData = NetworkUtils2.httpGet(activity.requestUrl);
								if(activity.responseData != null && !activity.responseData.equals("")) {
									
									activity.handler.sendEmptyMessage(2);
								}
							} catch (Exception e) {
								
								e.printStackTrace();
							}
						}
					}).start();
				}
				
				break;
			case 2:
				
				// The reply has arrived, so the pending timeout is dropped before it can report
				// failure.
				activity.handler.removeCallbacks(activity.timeoutRunnable);
				if(activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
					
					activity.loadingDialog.cancel();
				}
				// A parse still running is cancelled before a new one is started on the serial
				// executor.
				if(activity.parseTask != null && activity.parseTask.getStatus() == AsyncTask.Status.RUNNING) {
					
					activity.parseTask.cancel(true);
				}
				activity.parseTask = activity.new DealerParseTask(activity.loadingView);
				activity.parseTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, 0);
				break;
				
			case QUERY_START_MSG:
				
				// Clears any pending timeout and queued start messages so repeated refreshes leave
				// only one 20-second timeout armed.
				if(activity.handler != null) {
					
					activity.handler.removeCallbacks(activity.timeoutRunnable);
					activity.handler.removeMessages(QUERY_START_MSG);
				}
				activity.loadingDialog.setMessage(activity.getResources().getString(R.string.query_dealers_loading));
				activity.loadingDialog.show();
				activity.handler.postDelayed(activity.timeoutRunnable, QUERY_TIMEOUT_MS);
				activity.requestLocation();
				break;

			default:
				break;
			}
		}
	}
	
	
	/**
	 * Fills the list from the payload last saved in settings, so dealers appear before any network
	 * reply, then starts the live query if the network is available.
	 */
	private class CachedDealerLoadTask extends LoadingTask {

		public CachedDealerLoadTask(LoadingView loading) {
			super(loading);
		}
		
		@Override
		protected Integer computeResult(Integer... params) {
			
			// Returns 1 when records were parsed and -1 when there is no cache, no "#/" separator
			// or no non-empty segment.
			int result = -1;
			
			String payload = settings.getSupportCenter();
			if (payload != null && !payload.equals("")) {
				if(!payload.contains("#/")) {
					
					return result;
				}
				// Example: "#/A,B,C,D,113.2,23.1#E,F,G,H" splits into "" and the rest; array[0] is
				// empty, so array[1] is used, giving two records.
				String[] array = payload.split("#/");
				if (array != null && array.length > 0) {
					dealerRecords = array[0];
					if (dealerRecords.equals("") && array.length >= 2) {
						dealerRecords = array[1];
					}
					if (!dealerRecords.equals("")) {
						recordArray = dealerRecords.split("#");

						dealers.clear(); // 清空

						// Each record is read as name, contact, phone, address, then optional
						// longitude, latitude and remark; a record with fewer than four fields
						// still yields a GeoLocation, with those four left unset.
						for (int i = 0; i < recordArray.length; i++) {

							GeoLocation loc = new GeoLocation();
							String[] localArray = recordArray[i].split(",");
							if (localArray.length >= 4) {
								loc.setName(localArray[0]);
								loc.setContact(localArray[1]);
								loc.setPhone(localArray[2]);
								loc.setAddress(localArray[3]);
							}
							
							if (localArray.length >= 6) {

								loc.setLongitude(localArray[4]);
								loc.setLatitude(localArray[5]);
								// The default 5000000 applies when both coordinates are "0.000000"
								// or no own position is known, so such dealers sort after nearby
								// ones. In the example the second record has only four fields and
								// also gets 5000000.
								if ((localArray[4].equals("0.000000") && localArray[5]
										.equals("0.000000")) || (latitude == 0.0 && longitude == 0.0)) {

									loc.setDistance(5000000);
								} else {
									float distance;
									// LatLng takes latitude first, so field 5 goes before field 4;
									// if parsing a coordinate throws, the distance is measured
									// from 0,0 instead.
									try {
										
										distance = AMapUtils.calculateLineDistance(
												new LatLng(Double.parseDouble(loc.getLatitude()),
														Double.parseDouble(loc.getLongitude())),
												new LatLng(latitude, longitude));
	
									} catch (Exception e) {

										distance = AMapUtils.calculateLineDistance(
												new LatLng(Double.parseDouble("0.000000"),
														Double.parseDouble("0.000000")),
												new LatLng(latitude, longitude));
									}
									loc.setDistance(distance);
								}
							} else {

								loc.setDistance(5000000);
							}
							
							if(localArray.length >= 7) {
								
								loc.setRemark(localArray[6]);
							} else {
								loc.setRemark("");
							}

							dealers.add(loc);
						}
						
						// Ascending by distance: distances 1200, 5000000 and 300 come out as 300,
						// 1200, 5000000.
						Collections.sort(dealers, new java.util.Comparator<GeoLocation>() {
							@Override
							public int compare(GeoLocation o1, GeoLocation o2) {
								return compareDealers(o1, o2);
							}

							public int compareDealers(GeoLocation a, GeoLocation b) {
								return a.getDistance() > b.getDistance() ? 1 : a
										.getDistance() == b.getDistance() ? 0 : -1;
							}
						});
						result = 1;
					}
				}
			} else {
				
				result = -1;
			}
			
			return result;
		}

		@Override
		protected void updateView(Integer res) {
			super.updateView(res);
			
			if(res == 1) {
				
				// With one or more dealers the adapter gets a one-element list holding
				// dealers.get(0), the nearest after sorting; with none the adapter keeps its
				// current data.
				if(settings != null && settings.getCurrentShortName().equalsIgnoreCase("CN")) {

					// 中国只插入置顶列表
					if(dealers.size() >= 1) {
						
						ArrayList<GeoLocation> topDealers = new ArrayList<GeoLocation>();
						topDealers.add(dealers.get(0));
						adapter.setData(topDealers);
					}
				} else {
					// 非中国只插入列表，不置顶
					adapter.setData(dealers);
				}
				handler.sendEmptyMessage(3);
			} else {
				
				// With no usable cache the list is emptied and the loading view shows the query
				// text while the live query runs.
				adapter.setData(null);
				if(loadingView != null) {
					
					loadingView.setText(R.string.query_dealers_loading);
				}
			}
			
			// The live query starts here whatever the cache result was, showing the dialog, arming
			// the timeout and asking for a location just as handler case QUERY_START_MSG does.
			if(NetworkUtils2.isNetworkAvailable(DetailsActivity.this)) {
				
				loadingDialog.setMessage(getResources().getString(R.string.query_dealers_loading));
				loadingDialog.show();
				handler.postDelayed(timeoutRunnable, QUERY_TIMEOUT_MS);
				requestLocation();
			} else {
				
				if(loadingView != null) {
					loadingView.setText(R.string.network_not_used);
				}
				ToastUtils.show(DetailsActivity.this, getResources().getString(R.string.network_not_used));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}

	/**
	 * Parses the reply in responseData after message 2, saves the usable payload to settings for
	 * the next CachedDealerLoadTask, and refreshes the list.
	 */
	private class DealerParseTask extends LoadingTask {

		public DealerParseTask(LoadingView loading) {
			super(loading);
		}

		@Override
		protected Integer computeResult(Integer... params) {

			// Results: 1 when records were parsed, 2 when a payload came back without records
			// (still cached), -1 when the reply or payload is empty.
			int result = -1;

			if (responseData != null && !responseData.equals("")) {

				// Only element 0 of the "#|" split is used; anything after it is ignored.
				dealerPayload = CommonUtil.splitString(responseData, "#|")[0];
				if (dealerPayload != null && !dealerPayload.equals("")) {

					String[] array = dealerPayload.split("#/");
					if (array != null && array.length > 0) {
						
						dealerRecords = array[0];
						if (dealerRecords.equals("") && array.length >= 2) {

							dealerRecords = array[1];
						}
						if (!dealerRecords.equals("")) {
							// 缓存此时的数据
							settings.setSupportCenter(dealerPayload);
							recordArray = dealerRecords.split("#");

							dealers.clear(); // 清空

							for (int i = 0; i < recordArray.length; i++) {

								GeoLocation loc = new GeoLocation();
								String[] localArray = recordArray[i].split(",");
								if (localArray.length >= 4) {
									loc.setName(localArray[0]);
									loc.setContact(localArray[1]);
									loc.setPhone(localArray[2]);
									loc.setAddress(localArray[3]);
								}
								
								if (localArray.length >= 6) {

									loc.setLongitude(localArray[4]);
									loc.setLatitude(localArray[5]);
									// Distance and sorting follow the same rules as in
									// CachedDealerLoadTask, with latitude from field 5 and
									// longitude from field 4.
									if ((localArray[4].equals("0.000000") && localArray[5]
											.equals("0.000000")) || (latitude == 0.0 && longitude == 0.0)) {

										loc.setDistance(5000000);
									} else {
										float distance;
										try {
											
											distance = AMapUtils.calculateLineDistance(
													new LatLng(Double.parseDouble(localArray[5]),
															Double.parseDouble(localArray[4])),
													new LatLng(latitude, longitude));
										} catch (Exception e) {

											distance = AMapUtils.calculateLineDistance(
													new LatLng(Double.parseDouble("0.000000"),
															Double.parseDouble("0.000000")),
													new LatLng(latitude, longitude));
										}
										loc.setDistance(distance);
									}
								} else {

									loc.setDistance(5000000);
								}
								
								if(localArray.length >= 7) {
									
									loc.setRemark(localArray[6]);
								} else {
									loc.setRemark("");
								}

								dealers.add(loc);
							}
							
							Collections.sort(dealers, new java.util.Comparator<GeoLocation>() {
								@Override
								public int compare(GeoLocation o1, GeoLocation o2) {
									return compareDealers(o1, o2);
								}

								public int compareDealers(GeoLocation a, GeoLocation b) {
									return a.getDistance() > b.getDistance() ? 1 : a.getDistance() == b.getDistance() ? 0 : -1;
								}
							});
							result = 1;
						} else {
							
							settings.setSupportCenter(dealerPayload);
							result = 2;
						}
					} else {
						
						result = 2;
					}
				} else {
					
					result = -1;
				}
			} else {
				
				result = -1;
			}

			return result;
		}

		@Override
		protected void updateView(Integer res) {
			super.updateView(res);
			
			// The refresh animation ends for every result, including -1, which changes nothing
			// else on screen.
			if(dealerList != null) {
				
				dealerList.onRefreshComplete();
			}

			if(res == 1) {
				
				// A cancelled parse leaves the list as it is, so a newer parse owns the update.
				if(!isCancelled()) {
					
					if(settings != null && settings.getCurrentShortName().equalsIgnoreCase("CN")) {

						// 中国只插入置顶列表
						if(dealers.size() >= 1) {
							
							ArrayList<GeoLocation> topDealers = new ArrayList<GeoLocation>();
							topDealers.add(dealers.get(0));
							adapter.setData(topDealers);
						}
					} else {
						// 非中国只插入列表，不置顶
						adapter.setData(dealers);
					}
					handler.sendEmptyMessage(3);
					ToastUtils.show(DetailsActivity.this, getResources().getString(R.string.local_dealers_recsuccess));
				}
			}
			else if(res == 2) {
				
				adapter.setData(null);
				// Result 2 empties the list and shows the no-data text in the loading view.
				loadingView.setText(R.string.local_dealers_nodata);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_details);
		initView();
		app.addActivity(this);
	}

	/**
	 * Wires the views and the refresh listener, then starts the cached load, which in turn starts
	 * the first live query.
	 */
	private void initView() {

		backButton = (ImageView) findViewById(R.id.backid);
		loadingDialog = LoadingDialog.createDialog(this);
		dealerList = (CustomListView) findViewById(R.id.listView_localdealers);
		titleView = (TextView) findViewById(R.id.supportcenters_title);
		loadingView = (LoadingView) findViewById(R.id.loading);
		
		backButton.setOnClickListener(this);
		dealerList.setCanLoadMore(false);
		dealerList.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				// A refresh cancels a running parse first so its results cannot overwrite the new
				// query's.
				if(parseTask != null && parseTask.getStatus() == AsyncTask.Status.RUNNING) {
					
					parseTask.cancel(true);
				}
				
				if(NetworkUtils2.isNetworkAvailable(DetailsActivity.this)) {
					
					handler.sendEmptyMessage(QUERY_START_MSG);
				} else {
					
					// Offline: any armed timeout and queued start are dropped so no failure
					// message follows the offline notice.
					if (handler != null) {
						
						handler.removeCallbacks(timeoutRunnable);
						if(handler.hasMessages(QUERY_START_MSG)) {
							
							handler.removeMessages(QUERY_START_MSG);
						}
					}
					ToastUtils.show(DetailsActivity.this, getResources().getString(R.string.network_not_used));
					dealerList.onRefreshComplete();
				}
			}
		});

		adapter = new DealerAdapter(this);
		dealerList.setAdapter(adapter);
		dealerList.setOnItemClickListener(this);

		dealers = new ArrayList<GeoLocation>();
		filteredDealers = new ArrayList<GeoLocation>();

		// Seeds the position from the last saved fix so cached dealers can be sorted by distance
		// before a new fix arrives; these strings must parse as doubles or initView throws.
		latitude = Double.parseDouble(settings.getLastLat());
		longitude = Double.parseDouble(settings.getLastLng());
		
		cachedLoadTask = new CachedDealerLoadTask(loadingView);
		cachedLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, 0);
	}
	
	/**
	 * Requests AMap network fixes with GPS off, passing time 2000 and distance 2; the first
	 * successful fix calls releaseLocation, so one fix drives one query.
	 */
	private void requestLocation() {
		
		locationManager = LocationManagerProxy.getInstance(this);
		locationManager.setGpsEnable(false);
		try {
		
			//lbs 网络定位
			locationManager.requestLocationData("lbs", 2000, 2, this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.backid:
				closeActivity();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (adapter != null) {
			
			// Position 1 maps to adapter index 0, the first dealer.
			int loc = position - 1;

			GeoLocation info = (GeoLocation) adapter.getItem(loc);
			// Either coordinate alone equal to "0.000000" counts as missing here, while the parse
			// tasks need both to be zero.
			if(info.getLatitude().equals("0.000000") || info.getLongitude().equals("0.000000")) {
				
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.addr_is_incomplete));
				return;
			}
			
			try {
				
				// The stored coordinates go through CoordinateConverter.gcj02ToWgs84 before being
				// put in the geo URI.
				LatLng highLatLng = CoordinateConverter.gcj02ToWgs84(
			        CoordinateConverter.toLatLng(Double.parseDouble(info.getLatitude()), Double.parseDouble(info.getLongitude())));

		        // The URI carries latitude, longitude and the address as query, e.g.
		        // geo:23.1,113.2?q= plus the address; a bad coordinate or no app to open it lands
		        // in the catch.
		        String url = "geo:" + highLatLng.latitude + "," + highLatLng.longitude + "?q=" + info.getAddress();
		        Uri uri = Uri.parse(url);
		        Intent it = new Intent(Intent.ACTION_VIEW, uri);
			
				startActivity(it);
				
			} catch (Exception e) {

				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.no_map));
			}
		}
	}
	
	
	/**
	 * The plain LocationListener callbacks below are required by the interface and do nothing;
	 * fixes arrive through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	
	@Override
	public void onLocationChanged(final AMapLocation location) {
		
		// Only error code 0 is a usable fix; updates stop at once so later fixes do not start more
		// queries.
		if (location != null && location.getAMapException().getErrorCode() == 0) {
			
			releaseLocation();

			country = location.getCountry();
			province = location.getProvince();
			city = location.getCity();
			latitude = location.getLatitude();
			longitude = location.getLongitude();

			if (settings != null) {
				
				// Saved so the next launch can sort cached dealers by this position.
				settings.setLastLat(String.valueOf(latitude));
				settings.setLastLng(String.valueOf(longitude));
			}

			if (province != null) {
				
				// Strips the province and city suffix characters, e.g. 广东省 becomes 广东; without a
				// province the city name is used the same way.
				province = province.replaceAll("省", "").replaceAll("市", "");
			} else {
				
				province = city.replaceAll("市", "");
			}

			// Outside China the country code comes from a Google geocoding request for these
			// coordinates, run on a worker thread.
			if (!country.contains("中国") && !country.contains("China")) {

				new Thread(new Runnable() {

					@Override
					public void run() {
						
						try {
							
							StringBuilder sb = new StringBuilder();
							sb.append("http://maps.googleapis.com/maps/api/geocode/json?latlng=");
							sb.append(location.getLatitude()).append(",");
							sb.append(location.getLongitude()).append("&sensor=false");
							
				            HttpClient hc = new DefaultHttpClient();
				            HttpGet request = new HttpGet(sb.toString());
				            
				            HttpResponse hr = hc.execute(request);
				            
				            if (hr.getStatusLine().getStatusCode() == 200) {

				                String html = EntityUtils.toString(hr.getEntity());
				                
				                JSONObject jobj = new JSONObject(html);
				                JSONArray results = jobj.getJSONArray("results");
				                
				                if(results.length() > 0){

				                	JSONObject result = results.getJSONObject(0);
				                	JSONArray address = result.getJSONArray("address_components");
				                	for(int i = 0; i < address.length(); i++) {
				                		
				                		JSONObject addr = address.getJSONObject(i);
				                		JSONArray types = addr.getJSONArray("types");
				                		
				                		// Uses the first address component whose types array has
				                		// exactly two entries, one being "country", and takes its
				                		// short_name as the code; if none matches or the call
				                		// fails, message 1 is never sent and the timeout reports
				                		// failure.
				                		if(types.length() == 2) {
				                		
					                		for(int l = 0; l < types.length(); l++) {
						                		
						                		if(types.getString(l).equals("country")) {
						                			
						                			countryCode = addr.getString("short_name");
									                handler.sendEmptyMessage(1);
						                			return;
						                		}
						                	}
				                		}
				                	}
				                }
				            }

						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}).start();
			} else {

				// In China the query is keyed by the AMap city code, so no geocoding request is
				// made.
				countryCode = "CN";
				cityCode = location.getCityCode();
				handler.sendEmptyMessage(1);
			}
			
		} else if (location != null) {

			// Error codes other than 32 and 33 leave the location request running so a later fix
			// can still succeed.
			switch (location.getAMapException().getErrorCode()) {
			
			case 32: // key验证失败

				releaseLocation();
				ToastUtils.show(getApplicationContext(), getResources()
						.getString(R.string.authentication_failure));
				break;
			case 33: // 权限中断

				releaseLocation();
				ToastUtils.show(getApplicationContext(), getResources()
						.getString(R.string.have_no_permission));
				break;
			default:

				break;
			}
		}
	}
	
	/**
	 * Can be called repeatedly: after the first call locationManager is null, so onDestroy may
	 * call it after a fix has already released it.
	 */
	private void releaseLocation() {

		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager.destroy();
		}
		locationManager = null;
	}

	@Override
	public void onBackPressed() {
		
		// The default onBackPressed already finishes the activity; closeActivity adds the back
		// transition animation.
		super.onBackPressed();
		closeActivity();
	}
	
	private void closeActivity() {
		
		finish();
		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the Umeng analytics page session, which onPause closes.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Closes the dialog so it is not left showing over a paused activity.
		if(loadingDialog != null && loadingDialog.isShowing()) {
			
			loadingDialog.cancel();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops location updates, the pending timeout, queued starts and any running task before
		// the lists and dialog are released.
		releaseLocation();

		if (handler != null) {
			
			handler.removeCallbacks(timeoutRunnable);
			handler.removeMessages(QUERY_START_MSG);
		}
		
		if(cachedLoadTask != null && cachedLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			
			cachedLoadTask.cancel(true);
		}
		
		if(parseTask != null && parseTask.getStatus() == AsyncTask.Status.RUNNING) {
			
			parseTask.cancel(true);
		}
		
		if(app != null) {
			
			app.removeActivity(this);
		}
		dealers.clear();
		filteredDealers.clear();
		
		if(loadingDialog != null && loadingDialog.isShowing()) {
			
			loadingDialog.dismiss();
			loadingDialog = null;
		} else {
			
			loadingDialog = null;
		}
	}
	
}

/*
 * Wraps one shared Baidu LocationClient and turns its fixes into province and city names for
 * callers. start or requestLocation builds the client on first use. Each fix lands in
 * MyBDLocationListener, which caches it in location, stops the client and broadcasts a "location"
 * intent. Callers of getCurrentProvinceAndCity or getProvinceAndCity join a static listener set.
 * While that set is non-empty, each fix triggers a GeoCoder reverse lookup, and
 * MyOnGetGeoCoderResultListener removes each listener it answers from the set. All state is
 * static, so every caller shares one client, one cached fix and one pending set.
 */
package com.obtazo.library.manager;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.obtazo.library.abs.AbsApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 地理位置管理器
 */
public final class MyLocationManager {
	
	/**
	 * One instance, registered on the client once, in start.
	 */
	private static final MyBDLocationListener listener = new MyBDLocationListener();
	private static LocationClient mLocationClient;
	/**
	 * Latest fix from onReceiveLocation. It is null until the first fix arrives, which is why the
	 * getters below return null before then.
	 */
	private static BDLocation location;
	
	/**
	 * Every listener given to the getters that has not yet heard a geocoded result. While it is
	 * non-empty, each new fix also triggers a reverse geocode, whose result goes to all of them.
	 */
	private static final Set<OnGetProvinceAndCityListener> onGetProvinceAndCityListeners = new HashSet<OnGetProvinceAndCityListener>();
	
	/**
	 * Builds and configures the client only on the first call; later calls just restart it.
	 * Restarting is needed because each received fix stops the client. The options ask for GPS,
	 * high-accuracy mode, address fields, a 30 000 ms timeout and bd09ll coordinates.
	 */
	public static void start(){
		if(mLocationClient == null){
			mLocationClient = new LocationClient(AbsApplication.getInstance());
			mLocationClient.registerLocationListener(listener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setIsNeedAddress(true);
			option.setTimeOut(30 * 1000);
			option.setProdName(AbsApplication.PACKAGENAME);
			option.setCoorType("bd09ll");
			mLocationClient.setLocOption(option);
		}
		if(!mLocationClient.isStarted())mLocationClient.start();
	}
	
	public static void requestLocation(){
		start();
		// start() runs first so the client exists and is started before the request is made.
		mLocationClient.requestLocation();
	}
	
	public static void stop(){
		// Does nothing if start was never called.
		if(mLocationClient != null)mLocationClient.stop();
	}
	
	/**
	 * 获取位置
	 * @return
	 */
	public static BDLocation getLocation(){
		return location;
	}
	
	/**
	 * GPS是否打开
	 */
	public static boolean isGpsOpen() {
        boolean result = false;
        // Any exception from the system service yields false rather than propagating.
        try {
            LocationManager locationManager = (LocationManager)AbsApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // 判断GPS模块是否开启
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            	result = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
	
	/**
	 * 定位数据是否可用
	 */
    public static boolean isLocationOpen() {
    	boolean result = false;
    	LocationManager locationManager = (LocationManager)AbsApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    	try {
    	  // True if either the GPS or the network provider is enabled, unlike isGpsOpen, which
    	  // checks GPS alone.
    	  if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
    		  result = true;
    	  }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        return result;
    }

	public static String getCountry(){
		return location != null ? location.getCountry() : null;
	}
	
	public static String getProvince(){
		return location != null ? location.getProvince() : null;
	}
	
	public static String getCity(){
		return location != null ? location.getCity() : null;
	}
	
	/**
	 * 获取当前的省份和城市，尚无位置时先请求定位
	 */
	public static void getCurrentProvinceAndCity(OnGetProvinceAndCityListener onGetProvinceAndCityListener) {
		// A null listener is ignored: nothing is stored and no fix is requested.
		if(onGetProvinceAndCityListener != null){
			onGetProvinceAndCityListeners.add(onGetProvinceAndCityListener);
			// With a cached fix the listener is answered at once. A null province or city skips
			// its single callback, but it is passed as an empty string to onGetProvinceAndCity.
			if(location != null){
				String province = location.getProvince();
				if(province != null){
					onGetProvinceAndCityListener.onGetProvince(province);
				}else{
					province = "";
				}
				// The first two characters of the province are looked up in the joined names, and
				// on a match the district stands in for the city. A one-character province is
				// taken whole, because of Math.min.
				String city = "北京上海重庆天津香港澳门".contains(province.substring(0, Math.min(2, province.length()))) 
						? location.getDistrict() : location.getCity();
				if(city != null){
					onGetProvinceAndCityListener.onGetCity(city);
				}else{
					city = "";
				}
				onGetProvinceAndCityListener.onGetProvinceAndCity(province, city);
				// The listener stays in the set, so this lookup, which has no listener of its own,
				// answers it a second time, along with every other pending listener.
				getProvinceAndCity(location.getLatitude(), location.getLongitude(), null);
			} else {
				// Without a fix the listener waits in the set until onReceiveLocation starts a
				// reverse lookup for it.
				requestLocation();
			}
		}
	}
	
	/**
	 * 通过经纬度获取所在的省份和城市
	 */
	public static void getProvinceAndCity(double _latitude, double _longitude, OnGetProvinceAndCityListener onGetProvinceAndCityListener) {
		getProvinceAndCity(_latitude, _longitude, onGetProvinceAndCityListener, null);
	}
	
	/**
	 * 通过经纬度获取所在的省份和城市
	 */
	public static void getProvinceAndCity(double _latitude, double _longitude, OnGetProvinceAndCityListener onGetProvinceAndCityListener, OnGetDistricSearchResultListener onGetDistricSearchResultListener) {
		// The listener also joins the set, so a fix that arrives before this lookup returns can
		// answer it as well.
		if(onGetProvinceAndCityListener != null){
			onGetProvinceAndCityListeners.add(onGetProvinceAndCityListener);
		}
		// Each call gets a fresh GeoCoder with its own result listener carrying this call's
		// listener, so concurrent lookups don't share callbacks.
		GeoCoder mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new MyOnGetGeoCoderResultListener(onGetProvinceAndCityListener, onGetDistricSearchResultListener));
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(_latitude, _longitude)));
    }
	
	/**
	 * 获取省份和城市的监听器
	 */
	public static interface OnGetProvinceAndCityListener{
		public void onGetProvince(String province);
		public void onGetCity(String city);
		public void onGetProvinceAndCity(String province, String city);
		public void onFailed();
	}
	
	/**
	 * Delivers one reverse-geocode result. If it was given a listener, it answers only that
	 * listener; if given null, it fans out to every listener in the shared set.
	 */
	private static final class MyOnGetGeoCoderResultListener implements OnGetGeoCoderResultListener{
		
		private OnGetProvinceAndCityListener onGetProvinceAndCityListener;
		private OnGetDistricSearchResultListener onGetDistricSearchResultListener;
		
		public MyOnGetGeoCoderResultListener(
				OnGetProvinceAndCityListener onGetProvinceAndCityListener,
				OnGetDistricSearchResultListener onGetDistricSearchResultListener) {
			this.onGetProvinceAndCityListener = onGetProvinceAndCityListener;
			this.onGetDistricSearchResultListener = onGetDistricSearchResultListener;
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if(result != null && result.error != SearchResult.ERRORNO.NO_ERROR){
            }
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// With no listener the result, failures included, goes to every stored listener.
			if(onGetProvinceAndCityListener == null){
				// Iterates over a copy because each wrapped call removes its listener from the
				// set, and removing from the set being iterated would break the loop.
				for(OnGetProvinceAndCityListener stored : new ArrayList<OnGetProvinceAndCityListener>(onGetProvinceAndCityListeners)){
					new MyOnGetGeoCoderResultListener(stored, onGetDistricSearchResultListener).onGetReverseGeoCodeResult(result);
				}
				return;
			}
				// Removed before any callback, so a listener leaves the set on failure as well as
				// on success.
				onGetProvinceAndCityListeners.remove(onGetProvinceAndCityListener);
				if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR){
            	ReverseGeoCodeResult.AddressComponent address = result.getAddressDetail();
            	String province = "";
            	
            	if(address.province != null){
            		province = address.province;
						// Names starting with either of the two listed three-character prefixes
						// keep three characters and all others keep two, so a five-character name
						// becomes its first two. Names of two characters or fewer stay as they
						// are.
						if (province.length() > 2) {
							if (province.startsWith("黑龙江") || province.startsWith("内蒙古")) {
								province = province.substring(0, 3);
							} else {
								province = province.substring(0, 2);
							}
						}
            		
            		onGetProvinceAndCityListener.onGetProvince(province);
            	}
            	String city = "";
            	if(address.city != null){
            		city = address.city;
            		onGetProvinceAndCityListener.onGetCity(address.city);
            	}
            	// When the address has no province, neither onGetProvinceAndCity nor onFailed is
            	// called; only onGetCity may have run.
            	if(!province.isEmpty()){
            		// The province has at most three characters here, so contains() matches it as
            		// a substring of the joined names. As in getCurrentProvinceAndCity, the listed
            		// names take the district in place of the city.
            		if("北京上海重庆天津".contains(province)){
            			onGetProvinceAndCityListener.onGetProvinceAndCity(province, address.district);
            		}else if("香港澳门".contains(province)){
            			onGetProvinceAndCityListener.onGetProvinceAndCity(province, address.district);
            		}else{
            			onGetProvinceAndCityListener.onGetProvinceAndCity(province, city);
            		}
            	}
            }else{
            	// Reached for a null result or for any error code.
            	onGetProvinceAndCityListener.onFailed();
            }
		}

	}
	
	private static final class MyBDLocationListener implements BDLocationListener{
		
		@Override
		public void onReceiveLocation(BDLocation _location) {
			Log.i("nero", "onReceiveLocation:" + _location.getLongitude() + ":" + _location.getLatitude() + ":" + _location.getAddrStr());
            location = _location;
            // Stopping after each fix makes the client one-shot: another fix needs start or
            // requestLocation again.
            stop();
            AbsApplication.getInstance().sendBroadcast(new Intent("location"));
            // Passing null sends the result to every pending listener.
            if(onGetProvinceAndCityListeners != null && !onGetProvinceAndCityListeners.isEmpty()){
            	getProvinceAndCity(_location.getLatitude(), _location.getLongitude(), null);
            }
		}

	}
	
}

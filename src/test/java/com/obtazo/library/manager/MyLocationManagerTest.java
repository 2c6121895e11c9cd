/*
 * Tests MyLocationManager by feeding simulated network locations to the shadowed system
 * LocationManager and scripting the Geocoder answer used through LocationClient. Location delivery
 * and callbacks run on the main looper, so each step idles it before asserting. Heard records
 * listener calls as tagged strings, so one toString shows the whole callback order. setUp resets
 * the manager's static fields by reflection before each test.
 */
package com.obtazo.library.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MyLocationManagerTest {

	/** Records the callbacks a caller hears, in order. */
	static class Heard extends ArrayList<String> implements MyLocationManager.OnGetProvinceAndCityListener {
		public void onGetProvince(String p) { add("P:" + p); }
		public void onGetCity(String c) { add("C:" + c); }
		public void onGetProvinceAndCity(String p, String c) { add("PC:" + p + "/" + c); }
		public void onFailed() { add("F"); }
	}

	private ShadowLocationManager device;
	/**
	 * Counts the simulated locations; the count sets each location's time.
	 */
	private long fixes;

	@Before
	public void setUp() throws Exception {
		// MyLocationManager's state is static and outlives each test's application.
		for (String name : new String[] { "mLocationClient", "location" }) {
			Field f = MyLocationManager.class.getDeclaredField(name);
			f.setAccessible(true);
			// Both fields are found by name, so renaming them in MyLocationManager breaks this
			// setup.
			f.set(null, null);
		}
		// The listener set is emptied in place rather than replaced.
		Field f = MyLocationManager.class.getDeclaredField("onGetProvinceAndCityListeners");
		f.setAccessible(true);
		((Set<?>) f.get(null)).clear();
		device = shadowOf((LocationManager) AbsApplication.getInstance().getSystemService(Context.LOCATION_SERVICE));
		// The stand-in geocodes with the Geocoder of the latest client's application: this test's.
		new LocationClient(AbsApplication.getInstance());
	}

	private void answer(String province, String city, String district) {
		// Makes the geocoder answer any coordinates with a single address holding the given
		// province, city and district.
		Address a = new Address(Locale.CHINA);
		a.setAdminArea(province);
		a.setLocality(city);
		a.setSubLocality(district);
		shadowOf(LocationClient.getGeocoder()).setFromLocation(Collections.singletonList(a));
	}

	private void fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// Two seconds apart, past the client's 1 s update interval.
		l.setTime(++fixes * 2000);
		// For example, the second location gets time 4000 ms and elapsed time 4,000,000,000 ns.
		l.setElapsedRealtimeNanos(fixes * 2000000000L);
		device.simulateLocation(l);
		// Idling delivers the location and runs its callbacks before the caller asserts.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startKeepsFirstFixWithAddressAndBroadcastsIt() {
		final BDLocation[] seen = new BDLocation[1];
		// The receiver reads the manager's location when the "location" broadcast arrives, showing
		// the location is stored before the broadcast goes out.
		AbsApplication.getInstance().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) { seen[0] = MyLocationManager.getLocation(); }
		}, new IntentFilter("location"));
		answer("广东省", "广州市", "天河区");
		MyLocationManager.start();
		fix(23.1, 113.3);
		assertNotNull(seen[0]);
		assertEquals(113.3, seen[0].getLongitude(), 0);
		assertEquals("广东省", MyLocationManager.getProvince());
		assertEquals("广州市", MyLocationManager.getCity());
		// A second location does not replace the first one kept after start.
		fix(39.9, 116.4);
		assertEquals(23.1, MyLocationManager.getLocation().getLatitude(), 0);
	}

	@Test
	public void stopThenRequestLocation() {
		answer("广东省", "广州市", "天河区");
		MyLocationManager.start();
		MyLocationManager.stop();
		// After stop, a new location is not taken.
		fix(23.1, 113.3);
		assertNull(MyLocationManager.getLocation());
		// After requestLocation and an idle, the manager holds the simulated location.
		MyLocationManager.requestLocation();
		idle();
		assertEquals(23.1, MyLocationManager.getLocation().getLatitude(), 0);
	}

	@Test
	public void currentProvinceAndCityNowThenGeocoded() {
		answer("广东省", "广州市", "天河区");
		MyLocationManager.start();
		fix(23.1, 113.3);
		Heard h = new Heard();
		MyLocationManager.getCurrentProvinceAndCity(h);
		idle();
		// Two rounds arrive: first the province and city already known from the location as they
		// are, then the geocoded ones with the trailing 省 dropped.
		assertEquals("[P:广东省, C:广州市, PC:广东省/广州市, P:广东, C:广州市, PC:广东/广州市]", h.toString());
	}

	@Test
	public void currentProvinceAndCityBeforeFirstFixHeardOnce() {
		answer("广东省", "广州市", "天河区");
		Heard h = new Heard();
		MyLocationManager.getCurrentProvinceAndCity(h);
		idle();
		// Before any location, the listener hears nothing.
		assertTrue(h.isEmpty());
		// Two locations follow, yet the waiting listener hears only one round.
		fix(23.1, 113.3);
		MyLocationManager.requestLocation();
		fix(23.2, 113.3);
		assertEquals("[P:广东, C:广州市, PC:广东/广州市]", h.toString());
	}

	@Test
	public void provinceAndCityShortensProvinceOrFails() {
		Heard h = new Heard();
		// A null district makes no difference for an ordinary province.
		answer("广东省", "广州市", null);
		MyLocationManager.getProvinceAndCity(23.1, 113.3, h);
		idle();
		answer("黑龙江省", "哈尔滨市", null);
		MyLocationManager.getProvinceAndCity(45.8, 126.5, h);
		idle();
		// With no address returned, the listener gets only onFailed.
		shadowOf(LocationClient.getGeocoder()).setFromLocation(Collections.<Address>emptyList());
		MyLocationManager.getProvinceAndCity(0, 0, h);
		idle();
		// The province loses its trailing 省 in both answers, and the one Heard collects all three
		// requests in order.
		assertEquals("[P:广东, C:广州市, PC:广东/广州市, P:黑龙江, C:哈尔滨市, PC:黑龙江/哈尔滨市, F]", h.toString());
	}

	// From the fix and from the geocoder a municipality's or Hong Kong's district stands for the city.
	@Test
	public void municipalityFromFixAndGeocoder() {
		answer("北京市", "北京市", "朝阳区");
		MyLocationManager.start();
		fix(39.9, 116.4);
		Heard h = new Heard();
		MyLocationManager.getCurrentProvinceAndCity(h);
		idle();
		// In the geocoded round, onGetCity gives the municipality itself while the pair uses the
		// district, and the province drops its trailing 市.
		assertEquals("[P:北京市, C:朝阳区, PC:北京市/朝阳区, P:北京, C:北京市, PC:北京/朝阳区]", h.toString());
	}

	@Test
	public void hongKongFromFixAndGeocoder() {
		answer("香港特别行政区", "香港特别行政区", "油尖旺区");
		MyLocationManager.start();
		fix(22.3, 114.2);
		Heard h = new Heard();
		MyLocationManager.getCurrentProvinceAndCity(h);
		idle();
		// Hong Kong follows the municipality pattern, with 特别行政区 dropped from the province.
		assertEquals("[P:香港特别行政区, C:油尖旺区, PC:香港特别行政区/油尖旺区, P:香港, C:香港特别行政区, PC:香港/油尖旺区]", h.toString());
	}
}

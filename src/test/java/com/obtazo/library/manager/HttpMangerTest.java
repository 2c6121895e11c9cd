/*
 * Checks how HttpManger builds requests, by recording what a local TestHttpServer receives, and
 * how it reads network state from a shadowed ConnectivityManager. sent renders each recorded
 * request's method, URI and body as one string, so each request shape is compared in a single
 * line. Gzip is a static switch on HttpManger, and tearDown turns it off so it does not carry into
 * other tests.
 */
package com.obtazo.library.manager;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.manager.HttpManger.NetWorkStatus;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HttpMangerTest
{
	private TestHttpServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new TestHttpServer();
		server.on("/list", 200, "ok");
		// The restful call puts each parameter value in the path, so /r with values 1 and 2
		// arrives as /r/1/2/.
		server.on("/r/1/2/", 200, "ok");
	}

	@After
	public void tearDown()
	{
		server.close();
		HttpManger.setGzip_enable(false);
	}

	private static List<NameValuePair> params(String b)
	{
		return Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", b));
	}

	/**
	 * Reads each response through getStringFromGZIP and expects the served text "ok".
	 */
	private static void read(HttpResponse response) { assertEquals("ok", HttpManger.getStringFromGZIP(response)); }

	private String sent(int i, byte[] body) throws Exception
	{
		// Renders request i as method, URI and the body bytes the caller passes, for example "POST
		// /list a=1&b=2". Because the caller supplies the body, a gzipped one can be unpacked
		// first.
		return server.requests.get(i).method + " " + server.requests.get(i).uri + " " + new String(body, "UTF-8");
	}

	@Test
	public void getResponseShapesPostGetRestfulAndGzippedPost() throws Exception
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("token", "t1");
		read(HttpManger.getResponse(1, server.url("/list"), params("2")));
		read(HttpManger.getResponse(1, server.url("/list"), headers, params("2")));
		read(HttpManger.getResponseByRestful(1, server.url("/r"), headers, params("2")));
		HttpManger.setGzip_enable(true);
		read(HttpManger.getResponse(1, server.url("/list"), params("论 语")));
		// Without headers the call posts the parameters as a form.
		assertEquals("POST /list a=1&b=2", sent(0, server.requests.get(0).body));
		// With headers the call sends a GET instead, with each parameter in the query followed by
		// "&" and an empty body.
		assertEquals("GET /list?a=1&b=2& ", sent(1, new byte[0]));
		assertEquals("t1", server.requests.get(1).headers.getFirst("token"));
		assertEquals("GET /r/1/2/ ", sent(2, new byte[0]));
		assertEquals("t1", server.requests.get(2).headers.getFirst("token"));
		// With gzip on, the client-encoding header reads gzip and the form arrives compressed, so
		// it is unzipped before comparing. The non-ASCII value is percent-encoded as UTF-8, with
		// the space as "+".
		assertEquals("gzip", server.requests.get(3).headers.getFirst("client-encoding"));
		byte[] form = new GZIPInputStream(new ByteArrayInputStream(server.requests.get(3).body)).readAllBytes();
		assertEquals("POST /list a=1&b=%E8%AE%BA+%E8%AF%AD", sent(3, form));
	}

	@Test
	public void getEncodesParameterValues() throws Exception
	{
		read(HttpManger.getResponse(2, server.url("/list"), params("x y&z"), HttpManger.MethodType.get));
		// In the query, the space becomes "+" and "&" becomes %26, so the value cannot split into
		// another parameter.
		assertEquals("GET /list?a=1&b=x+y%26z& ", sent(0, new byte[0]));
	}

	@Test
	public void non200ThrowsItsCodeAndFreesTheConnection() throws Exception
	{
		server.on("/e", 503, "down");
		// Repeated three times, so a connection left held after an error response would show up in
		// a later round.
		for (int i = 0; i < 3; i++)
		{
			Exception e = assertThrows(Exception.class, () -> HttpManger.getResponse(3, server.url("/e"), params("2")));
			// The message is a fixed prefix followed by the status code and a colon.
			assertTrue(e.getMessage(), e.getMessage().startsWith("网络异常:503:"));
		}
	}

	private static void network(int type, String name, boolean connected)
	{
		// Built through the shadow so the type and connected flag can be set; the type name is
		// then set by reflection on its field.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		// Registers the info for its type on this application's ConnectivityManager, replacing any
		// earlier info of that type.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
	}

	private static void assertNetwork(boolean available, boolean wifi, boolean ethernet, NetWorkStatus status)
	{
		assertEquals(Arrays.asList(available, wifi, ethernet, status), Arrays.asList(HttpManger.isNetworkAvailable(),
				HttpManger.isNetworkOnWifi(), HttpManger.isNetworkOnEthernet(), HttpManger.getNetWorkStatus()));
	}

	@Test
	public void networkStateFollowsConnectivity()
	{
		network(TYPE_MOBILE, "MOBILE", false);
		network(TYPE_WIFI, "WIFI", false);
		// With both networks disconnected, nothing is available and the status is none.
		assertNetwork(false, false, false, NetWorkStatus.none);
		network(TYPE_WIFI, "WIFI", true);
		assertNetwork(true, true, false, NetWorkStatus.wifi);
		// Each later connected network leaves wifi true; only the status moves, to bluetooth and
		// then to ethernet.
		network(TYPE_BLUETOOTH, "BLUETOOTH_TETHER", true);
		assertNetwork(true, true, false, NetWorkStatus.bluetooth);
		network(TYPE_ETHERNET, "ETHERNET", true);
		assertNetwork(true, true, true, NetWorkStatus.ethernet);
	}
}

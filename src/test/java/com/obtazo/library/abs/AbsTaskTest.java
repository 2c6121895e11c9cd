/*
 * Runs small AbsTask subclasses against a local TestHttpServer and checks what reaches the
 * listener. Each Task sends a Request to the base URL joined with its method path and parses
 * data.title from the JSON reply. The listener records each event, or "off main" when it is called
 * off the main looper. Tests cover a successful POST, HTTP errors, parse errors and a refused
 * connection. They also cover cancellation, URL joining, and the packageName header that the
 * needHeader flag controls.
 */
package com.obtazo.library.abs;

import static com.obtazo.library.TestHttpServer.waitFor;
import static org.junit.Assert.*;

import android.os.Looper;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AbsTaskTest
{
	private static final String JSON = "{\"data\":{\"title\":\"大学\"}}";
	/**
	 * A CopyOnWriteArrayList lets waitFor poll the list while callbacks append to it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final OnTaskCompleteListener<String> listener = new OnTaskCompleteListener<String>()
	{
		public void onTaskComplete(String result) { add("done:" + result); }
		public void onTaskLoadMoreComplete(String result) { add("more"); }
		public void onTaskFailed(String message, int errorCode) { add("failed"); }
		public void onTaskCancel() { add("cancel"); }
		// Records "off main" in place of the event when not on the main looper, so any delivery
		// off that thread fails the equality checks.
		private void add(String event) { events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off main"); }
	};
	private TestHttpServer server;
	/**
	 * Read by each Task's init(), so a test must change it before constructing or starting a task.
	 */
	private boolean needHeader = true;

	public static class Request extends AbsRequest
	{
		public int type = 3;
		public String name = "论语 1";
		/**
		 * Left null; the first test expects the posted form to hold only name and type.
		 */
		public String playerId;
	}

	private class Task extends AbsTask<String>
	{
		private final String url, method;

		Task(String url, String method)
		{
			super(RuntimeEnvironment.getApplication(), new Request(), listener);
			this.url = url;
			this.method = method;
		}

		@Override
		protected void init() { needHeader = AbsTaskTest.this.needHeader; }

		@Override
		protected String getApiMethodName() { return method; }

		@Override
		protected String getRequesturl() { return url; }

		@Override
		protected String praseJson(JSONObject json) throws Throwable { return json.getJSONObject("data").getString("title"); }
	}

	@Before
	public void setUp() throws Exception { server = new TestHttpServer(); }

	@After
	public void tearDown() { server.close(); }

	private void start(String url, String... methods)
	{
		for (String method : methods)
		{
			new Task(url, method).start();
		}
	}

	@Test
	public void postsFieldsAndDeliversParsedReplyOnMainThread() throws Exception
	{
		server.on("/api/list", 200, JSON);
		// Base "/" plus method "/api/list" must join with a single slash to reach the registered
		// path.
		start(server.url("/"), "/api/list");
		waitFor(() -> !events.isEmpty());
		assertEquals(Collections.singletonList("done:大学"), events);
		TestHttpServer.Request request = server.requests.get(0);
		assertEquals("POST", request.method);
		// TreeMap sorts the keys so the map's string form is stable.
		assertEquals("{name=论语 1, type=3}", new TreeMap<>(request.form()).toString());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), request.headers.getFirst("packageName"));
	}

	@Test
	public void badStatusUnreachableOrParseErrorGiveOnTaskFailed() throws Exception
	{
		server.on("/500", 500, JSON);
		server.on("/empty", 200, "{\"data\":{}}");
		server.on("/text", 200, "论语");
		start(server.url(""), "/500", "/empty", "/text");
		int closedPort;
		// Binding port 0 and closing the socket at once gives a port with nothing listening, so
		// the connection attempt fails.
		try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
		start("http://127.0.0.1:" + closedPort, "/api");
		// Four failures: status 500, missing title, a non-JSON body and the refused connection.
		waitFor(() -> events.size() == 4);
		assertEquals(Collections.nCopies(4, "failed"), events);
	}

	@Test
	public void cancelGivesOnTaskCancel() throws Exception
	{
		CountDownLatch gate = new CountDownLatch(1);
		// The server holds this reply until gate is released, so cancel() lands while the request
		// is still open.
		server.on("/slow", 200, JSON).pause(-1, gate);
		Task task = new Task(server.url(""), "/slow");
		task.start();
		waitFor(() -> server.requests.size() == 1);
		task.cancel();
		waitFor(() -> !events.isEmpty());
		// The held reply is released only after the cancel event; the list must still hold only
		// "cancel", with no late completion.
		gate.countDown();
		assertEquals(Collections.singletonList("cancel"), events);
	}

	@Test
	public void urlJoinHasOneSlashAndNeedHeaderFalseSendsNoHeader() throws Exception
	{
		// Pairs of base and method, with and without trailing and leading slashes; each pair must
		// join to exactly /v/api.
		String[] joins = {"/v/", "/api", "/v", "api", "/v/", "api", "/v", "/api"};
		for (int i = 0; i < joins.length; i += 2)
		{
			assertEquals(server.url("/v/api"), new Task(server.url(joins[i]), joins[i + 1]).getUrl());
		}
		server.on("/v/api", 200, JSON);
		needHeader = false;
		start(server.url("/v"), "api");
		waitFor(() -> !events.isEmpty());
		assertEquals(Collections.singletonList("done:大学"), events);
		// With needHeader false the request arrives without a packageName header.
		assertNull(server.requests.get(0).headers.getFirst("packageName"));
	}
}

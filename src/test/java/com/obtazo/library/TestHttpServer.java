/*
 * Each exchange is recorded as a Request before it is answered from the Reply registered for its
 * raw path, the query ignored. A Reply with a gate holds its answer on a CountDownLatch, so a test
 * can see a request in flight; exchanges run on a cached thread pool, so several can be held at
 * once while requests and replies are shared with the test thread. waitFor lets the test wait on
 * such work while still running main-looper tasks.
 */
package com.obtazo.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** An HTTP server on 127.0.0.1 and a free port: paths answer as set by on(), others 404; requests keeps what came. */
public final class TestHttpServer
{
	public static final class Request
	{
		public final String method, uri;
		public final Headers headers;
		public final byte[] body;

		Request(HttpExchange ex) throws IOException
		{
			method = ex.getRequestMethod();
			URI u = ex.getRequestURI();
			// The recorded uri keeps path and query still percent-encoded, e.g. /a%20b?x=1.
			uri = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
			headers = ex.getRequestHeaders();
			body = ex.getRequestBody().readAllBytes();
		}

		public Map<String, String> form() throws IOException
		{
			Map<String, String> form = new HashMap<>();
			// Each &-separated pair is decoded and split at its first =, so a=1&b=x%3Dy&c gives
			// a=1, b=x=y and c empty; an empty body gives one entry with empty name and value.
			for (String pair : new String(body, "UTF-8").split("&"))
			{
				String[] nv = URLDecoder.decode(pair, "UTF-8").split("=", 2);
				form.put(nv[0], nv.length > 1 ? nv[1] : "");
			}
			return form;
		}
	}

	public static final class Reply
	{
		int status = 404, pauseAt;
		byte[] body = new byte[0];
		CountDownLatch gate;
		final Headers headers = new Headers();

		public Reply header(String name, String value)
		{
			headers.add(name, value);
			return this;
		}

		/** Holds the reply until gate opens: after that many body bytes, or before the status when -1. */
		public Reply pause(int bytes, CountDownLatch gate)
		{
			pauseAt = bytes;
			this.gate = gate;
			return this;
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Reply> replies = new ConcurrentHashMap<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final HttpServer server;

	public TestHttpServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public Reply on(String path, int status, byte[] body)
	{
		Reply reply = new Reply();
		reply.status = status;
		reply.body = body;
		// A later on() for the same path replaces this reply.
		replies.put(path, reply);
		return reply;
	}

	public Reply on(String path, int status, String body) throws IOException
	{
		return on(path, status, body.getBytes("UTF-8"));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		requests.add(new Request(ex));
		Reply reply = replies.getOrDefault(ex.getRequestURI().getRawPath(), new Reply());
		// split is how many body bytes go out before the second wait. With a 10-byte body,
		// pause(4, gate) sends the status and 4 bytes, waits, then sends 6; pause(-1, gate) waits
		// before the status, and the second wait then returns at once as the latch is already
		// open.
		int split = reply.gate == null ? reply.body.length : Math.max(reply.pauseAt, 0);
		try (OutputStream out = ex.getResponseBody())
		{
			if (reply.pauseAt < 0)
			{
				await(reply.gate);
			}
			ex.getResponseHeaders().putAll(reply.headers);
			// With -1 HttpServer sends no body; otherwise the exact length becomes Content-Length.
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			out.write(reply.body, 0, split);
			out.flush();
			if (split < reply.body.length)
			{
				await(reply.gate);
			}
			out.write(reply.body, split, reply.body.length - split);
		}
	}

	private static void await(CountDownLatch gate) throws IOException
	{
		try
		{
			// After 30 s the reply goes on as if the gate had opened.
			gate.await(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException();
		}
	}

	/** Idles the main looper until done holds; fails after 30 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 5 ms of real time, each round running due main-looper tasks so callbacks
		// posted from background threads arrive.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(5))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void close()
	{
		server.stop(0);
		pool.shutdownNow();
	}
}

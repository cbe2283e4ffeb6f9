/*
 * Runs a JDK HttpServer on localhost that answers every path from the pages map and appends each
 * request to requests. Both are concurrent collections because the server's threads write to them
 * while the test thread reads. Tests register pages, give url(path) to the code under test, then
 * check count or last.
 */
package org.solvelio.TuttoB;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A test's own HTTP server on localhost: it answers the pages put in it and records each request. */
public class LocalServer implements AutoCloseable {
	/**
	 * The path has no query string; query is the raw query, and cookie and userAgent are the first
	 * matching headers, each null when absent.
	 */
	public record Request(String path, String query, String cookie, String userAgent) {}

	public final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	/**
	 * When set, every response carries this header, including 404s.
	 */
	public volatile String setCookie;
	private final HttpServer server;

	public LocalServer() throws IOException {
		// Port 0 lets the system pick a free port; port() reads it back.
		this(0);
	}

	public LocalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			requests.add(new Request(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
					ex.getRequestHeaders().getFirst("Cookie"), ex.getRequestHeaders().getFirst("User-Agent")));
			byte[] page = pages.get(ex.getRequestURI().getPath());
			if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
			// Unknown paths get 404 with no body. A length of -1 tells HttpServer there is no
			// body, so an empty page goes out as a 200 with nothing after the headers.
			ex.sendResponseHeaders(page == null ? 404 : 200, page == null || page.length == 0 ? -1 : page.length);
			if (page != null) ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
	}

	public LocalServer page(String path, String body) {
		pages.put(path, body.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://localhost:" + port() + path;
	}

	public long count(String path) {
		return requests.stream().filter(r -> r.path().equals(path)).count();
	}

	public Request last(String path) {
		// Keeps the latest request for the path, or null if there is none.
		return requests.stream().filter(r -> r.path().equals(path)).reduce((a, b) -> b).orElse(null);
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges still running.
		server.stop(0);
	}

	/** Runs the main looper, where background results arrive, until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// Each round idles the main looper first so posted results run, then tests the condition
		// and sleeps 20 ms; after 10 s the test fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in 10 s");
	}
}

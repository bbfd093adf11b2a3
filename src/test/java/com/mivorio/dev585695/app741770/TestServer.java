/*
 * Runs an HTTP server on the loopback address, port 8089, that answers each request by looking up
 * its path in maps that serve and serveSlowly fill from the test thread. A path with a gate sends
 * its body, blocks until the latch opens or ten seconds pass, then sends the body again. An
 * unregistered path answers 404, and any other path gets its registered body and content type.
 * feed builds RSS 2.0 text whose links point back at this server. The server starts in the
 * constructor and stops in close, which frees the port for the next test.
 */
package com.mivorio.dev585695.app741770;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Serves fixed bodies on localhost:8089, the port the playlists' remote entries name. */
class TestServer implements AutoCloseable
{
	private final HttpServer server;
	/**
	 * Keyed by request path. These are concurrent maps because the server's own thread reads them
	 * while the test thread writes them.
	 */
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = bodies.get(exchange.getRequestURI().getPath());
				CountDownLatch gate = gates.get(exchange.getRequestURI().getPath());
				if (gate != null) {
					// The announced length is twice the half that was registered, because the body
					// is written twice. For a 100-byte half the header says 200, so the client
					// sees an unfinished download until the gate opens.
					exchange.sendResponseHeaders(200, 2L * body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
						out.flush();
						// If the latch never opens, the wait ends after ten seconds and the second
						// half is still written.
						gate.await(10, TimeUnit.SECONDS);
						out.write(body);
					} catch (InterruptedException | IOException e) {
						// the client went away
					}
				} else if (body == null) {
					// A length of -1 sends the status with no body.
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", types.get(exchange.getRequestURI().getPath()));
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
				// Ends the exchange on every branch.
				exchange.close();
			}
		});
		server.start();
	}

	TestServer serve(String path, String contentType, byte[] body) {
		// The type is stored before the body, so a request that finds the body also finds its
		// type.
		types.put(path, contentType);
		bodies.put(path, body);
		return this;
	}

	TestServer serve(String path, String contentType, String body) {
		// Encoded as UTF-8 so the announced length counts bytes, not characters.
		return serve(path, contentType, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Sends the body, waits for the gate to open, then sends it again. */
	TestServer serveSlowly(String path, byte[] half, CountDownLatch gate) {
		gates.put(path, gate);
		return serve(path, "audio/wav", half);
	}

	/** The path then answers 404. */
	void remove(String path) {
		bodies.remove(path);
	}

	static String feed(String... episodes) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
				+ "<link>http://localhost:8089/</link><description>A feed</description><author>Someone</author>"
				+ "<image><url>http://localhost:8089/cover.png</url></image>");
		for (String episode : episodes) {
			xml.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
					.append("</description><enclosure url=\"http://localhost:8089/audio/").append(episode)
					.append(".wav\" type=\"audio/wav\"/></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	@Override
	public void close() {
		// A delay of 0 does not wait for exchanges that are still open, such as a gated one.
		server.stop(0);
	}
}

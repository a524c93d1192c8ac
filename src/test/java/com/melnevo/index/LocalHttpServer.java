package com.melnevo.index;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A local HTTP server on a free port of this machine, answering one context
 * with a handler of the test, in the place of the server (issue tracker,
 * review or repository server) that the code under test calls; as a rule, it
 * is started before each test and stopped after it.
 */
public class LocalHttpServer extends ExternalResource {

	/** The path of the context that the handler answers. */
	private final String context;

	/** The handler of the requests. */
	private final HttpHandler handler;

	/** The server while it runs. */
	private HttpServer server;

	/** Constructor. */
	public LocalHttpServer(String context, HttpHandler handler) {
		this.context = context;
		this.handler = handler;
	}

	/** Starts the server on a free port of the loopback address. */
	@Override
	public void before() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(context, handler);
		server.start();
	}

	/** Stops the server. */
	@Override
	public void after() {
		server.stop(0);
	}

	/** Returns the URL of the path on the server ({@code http://localhost:<port><path>}). */
	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** Sends the status and the body as UTF-8 and closes the exchange. */
	public static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the status and the body (none if empty) and closes the exchange. */
	public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Returns the decoded parameters of the query of the request, by name. */
	public static Map<String, String> queryParameters(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<>();
		for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameAndValue = parameter.split("=", 2);
			parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
		return parameters;
	}

	/**
	 * Stores an account (external credentials) with the URL and the
	 * credentials under the identifier in the index, which it returns.
	 */
	public static ExternalCredentialsIndex storeAccount(ExternalCredentialsIndex credentialsIndex, String identifier,
			String url, String username, String password) throws Exception {
		credentialsIndex.setExternalCredentials(new ExternalCredentials(identifier, url, username, password));
		return credentialsIndex;
	}

	/** Stores the account as {@link #storeAccount(ExternalCredentialsIndex, String, String, String, String)} in a new in-memory index. */
	public static ExternalCredentialsIndex storeAccount(String identifier, String url, String username, String password)
			throws Exception {
		return storeAccount(new ExternalCredentialsIndex(new InMemoryStore()), identifier, url, username, password);
	}
}

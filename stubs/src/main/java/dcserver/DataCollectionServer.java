/*
 * Stand-in for the data collection server, which can't be had here. It takes the event POSTs
 * under /{dcsid}/, decodes each form body, prints one line per event and answers 200 (or the code
 * set with setResponseCode). A GET answers with the JSON config file it was started with, or 204.
 *
 * Run: java dcserver.DataCollectionServer PORT [config.json]
 */
package dcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataCollectionServer {

	private final HttpServer _server;
	private final String _configJson;
	private volatile int _responseCode = 200;
	private final List<Map<String, String>> _events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> _configRequests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * @param port the port on this machine, 0 for a free one
	 * @param configJson the body of every config check answer, null for 204
	 */
	public DataCollectionServer(int port, String configJson) throws IOException {
		_configJson = configJson;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** The code every later event POST is answered with. */
	public void setResponseCode(int code) {
		_responseCode = code;
	}

	/** The decoded events, in the order they arrived, each with its path under "_path". */
	public List<Map<String, String>> getEvents() {
		synchronized (_events) {
			return new ArrayList<Map<String, String>>(_events);
		}
	}

	/** The path and query of each config check GET. */
	public List<String> getConfigRequests() {
		synchronized (_configRequests) {
			return new ArrayList<String>(_configRequests);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String uri = ex.getRequestURI().toString();
		if ("GET".equals(ex.getRequestMethod())) {
			_configRequests.add(uri);
			System.out.println("CONFIG CHECK " + uri);
			if (_configJson == null) {
				ex.sendResponseHeaders(204, -1);
			} else {
				reply(ex, 200, _configJson);
			}
			return;
		}
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> event = new LinkedHashMap<String, String>();
		event.put("_path", ex.getRequestURI().getPath());
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				event.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int code = _responseCode;
		if (code == 200) {
			_events.add(event);
		}
		System.out.println("EVENT " + code + " " + event);
		reply(ex, code, "");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String config = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : null;
		DataCollectionServer server = new DataCollectionServer(port, config);
		server.start();
		System.out.println("Data collection server replacement listening on http://127.0.0.1:" + server.getPort());
	}
}

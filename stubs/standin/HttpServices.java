package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the HTTP services that the app reaches by fixed host names (pointed at 127.0.0.1
 * by stubs/hosts): one JDK HTTP server on 127.0.0.1, port 80 unless given, with one handler per
 * service path. Start: java -cp ... standin.HttpServices [port]
 */
public class HttpServices {
	private static HttpServer server;

	public static synchronized HttpServer start(int port) throws IOException {
		if (server != null) {
			return server;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Adds (or replaces) the handler of one service path. */
	public static synchronized void serve(String path, HttpHandler handler) {
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException e) {
			// not served yet
		}
		server.createContext(path, handler);
	}

	public static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	public static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** RC4 over the key's bytes, the encoding of the app's HTTP requests and replies (the JDK's cipher). */
	public static byte[] rc4(byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		AlarmRegistration.install();
		DevInfo.install(); P2PAuth.install();
	}
}

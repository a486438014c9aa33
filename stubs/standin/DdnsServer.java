package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the DDNS platform server that newddnsSetting and ddnsRequest ask: GET
 * http://server[:port]/requestdevice?un=Base64(RC4(user))&up=Base64(RC4(password)) (key YOUR_RC4_KEY,
 * raw, not URL-encoded). Its own JDK HTTP server on 127.0.0.1, any port (the address is typed in the
 * app's form). It knows its users and their devices (each an OWSP camera address, its account and
 * channel names) and answers the XML ddnsRequest parses: recCode 1 with DeviceNum, then one Device
 * each with its Channels; on failure recCode 2 (unknown user or wrong password) or 3 (unreadable
 * request) with the reason in recStr.
 * Start: java -cp ... standin.DdnsServer port user password cameraPort [cameraUser cameraPassword [channels]]
 */
public class DdnsServer implements HttpHandler {
	private static final String KEY = "YOUR_RC4_KEY";

	/** A device of a user; mode is its arming state (CurrentMode, 0 off, 1 on). */
	public static class Device {
		public String name, ip, user, password;
		public int port, mode;
		public String[] channels;

		public Device(String name, String ip, int port, String user, String password, String... channels) {
			this.name = name;
			this.ip = ip;
			this.port = port;
			this.user = user;
			this.password = password;
			this.channels = channels;
		}
	}

	private final HttpServer server;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, List<Device>> devices = new ConcurrentHashMap<String, List<Device>>();

	public DdnsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/requestdevice", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void user(String user, String password, Device... list) {
		passwords.put(user, password);
		List<Device> own = new ArrayList<Device>();
		for (Device d : list) {
			own.add(d);
		}
		devices.put(user, own);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String user = null, password = null;
		String query = exchange.getRequestURI().getRawQuery();
		try {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String value = new String(HttpServices.rc4(Base64.getDecoder().decode(pair.substring(eq + 1)), KEY), "UTF-8");
				if (pair.startsWith("un=")) {
					user = value;
				} else if (pair.startsWith("up=")) {
					password = value;
				}
			}
		} catch (Exception e) {
			user = null;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>");
		if (user == null || password == null) {
			xml.append("<recCode>3</recCode><recStr>unreadable request</recStr>");
		} else if (!password.equals(passwords.get(user))) {
			xml.append("<recCode>2</recCode><recStr>wrong user name or password</recStr>");
		} else {
			List<Device> own = devices.get(user);
			xml.append("<recCode>1</recCode><recStr>OK</recStr><OWSP_IP>127.0.0.1</OWSP_IP><OWSP_Port>")
					.append(port()).append("</OWSP_Port><DeviceNum>").append(own.size()).append("</DeviceNum>");
			for (int i = 0; i < own.size(); i++) {
				Device d = own.get(i);
				xml.append("<Device><Name>").append(d.name).append("</Name><ID>").append(i + 1).append("</ID><IP>")
						.append(d.ip).append("</IP><LanIP>").append(d.ip).append("</LanIP><PORT>").append(d.port)
						.append("</PORT><ViewMode>0</ViewMode><UserName>").append(d.user).append("</UserName><UserPassword>")
						.append(d.password).append("</UserPassword><Resolution>D1</Resolution><Version>1</Version><CurrentMode>")
						.append(d.mode).append("</CurrentMode><ChannelNum>").append(d.channels.length)
						.append("</ChannelNum><PTZ>1</PTZ><Channels>");
				for (int c = 0; c < d.channels.length; c++) {
					xml.append("<Channel><Cid>").append(c).append("</Cid><Cname>").append(d.channels[c])
							.append("</Cname></Channel>");
				}
				xml.append("</Channels></Device>");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		HttpServices.reply(exchange, xml.append("</Response>").toString());
	}

	public static void main(String[] args) throws Exception {
		DdnsServer ddns = new DdnsServer(Integer.parseInt(args[0]));
		String[] channels = new String[args.length > 6 ? Integer.parseInt(args[6]) : 4];
		for (int c = 0; c < channels.length; c++) {
			channels[c] = "ch" + (c + 1);
		}
		ddns.user(args[1], args[2], new Device("cam" + args[3], "127.0.0.1", Integer.parseInt(args[3]),
				args.length > 4 ? args[4] : "admin", args.length > 5 ? args[5] : "admin", channels));
		System.out.println("DDNS server on 127.0.0.1:" + ddns.port());
	}
}

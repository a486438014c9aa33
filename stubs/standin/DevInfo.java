package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the device-info lookup that com.torbenix.p2p.getEVideoConn asks
 * (dvsinfo.dvripc.cn/.net /getdevinfo.aspx?name=NAME, one of HttpServices): it answers from its
 * table of devices, filled by put() or by system properties standin.devinfo.NAME=
 * status,ip,port,p2psupport,p2pid (status online, offline or limiteddevice; p2psupport support or
 * no; p2pid the UID). An unknown name is domainnotexist. Every tag of the reply is non-empty.
 */
public class DevInfo {
	private static final Map<String, String> devices = new ConcurrentHashMap<String, String>();

	public static void put(String name, String status, String ip, int port, String p2psupport, String p2pid) {
		devices.put(name, status + "," + ip + "," + port + "," + p2psupport + "," + p2pid);
	}

	public static void install() {
		HttpServices.serve("/getdevinfo.aspx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String name = HttpServices.query(exchange).get("name");
				String entry = name == null ? null : devices.get(name);
				if (entry == null && name != null) {
					entry = System.getProperty("standin.devinfo." + name);
				}
				String[] d = (entry == null ? "domainnotexist,0.0.0.0,0,no,none" : entry).split(",");
				HttpServices.reply(exchange, "<DeviceInfo><status>" + d[0] + "</status><ip>" + d[1] + "</ip><webport>"
						+ d[2] + "</webport><dataport>" + d[2] + "</dataport><deviceSN>" + name + "</deviceSN><p2psupport>"
						+ d[3] + "</p2psupport><p2pid>" + d[4] + "</p2pid></DeviceInfo>");
			}
		});
	}
}

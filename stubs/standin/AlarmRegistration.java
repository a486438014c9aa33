package standin;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the alarm registration service alarm-server.example/pd.php: the app asks
 * pd.php?c=Base64(RC4(text)) with text "companyId|deviceId|deviceName|pushId|pushType|lang|1" to
 * send a device's alarms to a phone, or "companyId|deviceId|pushId|0" to stop them. Replies
 * Base64(RC4(code)): 2 registered, 4 unregistered, 3 / 5 refused (no device id), -1 unreadable.
 * Both are idempotent. Served by HttpServices after install().
 */
public class AlarmRegistration implements HttpHandler {
	private static final String KEY = "RC4_KEY_PLACEHOLDER";
	/** "companyId|deviceId|pushId" of each registration -> its open request. */
	public static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

	public static void install() throws IOException {
		HttpServices.start(80);
		HttpServices.serve("/pd.php", new AlarmRegistration());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String code;
		try {
			String query = exchange.getRequestURI().getRawQuery(); // raw: Base64's '+' must stay
			byte[] request = Base64.getMimeDecoder().decode(query.substring(query.indexOf("c=") + 2));
			String[] f = new String(HttpServices.rc4(request, KEY), "UTF-8").split("\\|", -1);
			if (f.length == 7 && f[6].equals("1")) {
				code = f[1].isEmpty() ? "3" : "2";
				if (code.equals("2"))
					registrations.put(f[0] + "|" + f[1] + "|" + f[3], String.join("|", f));
			} else if (f.length == 4 && f[3].equals("0")) {
				code = f[1].isEmpty() ? "5" : "4";
				registrations.remove(f[0] + "|" + f[1] + "|" + f[2]);
			} else {
				code = "-1";
			}
		} catch (Exception e) {
			code = "-1";
		}
		HttpServices.reply(exchange, Base64.getEncoder().encodeToString(HttpServices.rc4(code.getBytes(), KEY)));
	}
}

package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the P2P licence server that com.tutk.sample.AVAPI.Client.CheckLt asks
 * (auth.example/p2p_auth.php, one of HttpServices). It ALWAYS refuses: it reads the UID (T, RC4
 * with the request key, then Base64) into asked, and answers &lt;Result value="0"/&gt;, RC4 with
 * the response key, then Base64, with a Content-Length.
 */
public class P2PAuth {
	/** The UIDs it was asked about. */
	public static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

	public static void install() {
		HttpServices.serve("/p2p_auth.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String uid = HttpServices.query(exchange).get("T");
				try {
					// the query is not URL-encoded, so a Base64 '+' arrives as a space
					uid = new String(HttpServices.rc4(Base64.getDecoder().decode(uid.replace(' ', '+')), "REQUEST_KEY_PLACEHOLDER"));
				} catch (RuntimeException e) {
					// kept as it came
				}
				asked.add(uid);
				// Refuses every UID alike, unlike a licence server, whose answer depends on the
				// UID.
				HttpServices.reply(exchange, Base64.getEncoder().encodeToString(
						HttpServices.rc4("<Result value=\"0\"/>".getBytes(), "RESPONSE_KEY_PLACEHOLDER")));
			}
		});
	}
}

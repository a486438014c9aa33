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

	static byte[] rc4(byte[] data, String key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		byte[] k = key.getBytes();
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + k[i % k.length]) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 255;
			j = (j + s[i]) & 255;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 255]);
		}
		return out;
	}

	public static void install() {
		HttpServices.serve("/p2p_auth.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String uid = HttpServices.query(exchange).get("T");
				try {
					// the query is not URL-encoded, so a Base64 '+' arrives as a space
					uid = new String(rc4(Base64.getDecoder().decode(uid.replace(' ', '+')), "REQUEST_KEY_PLACEHOLDER"));
				} catch (RuntimeException e) {
					// kept as it came
				}
				asked.add(uid);
				HttpServices.reply(exchange, Base64.getEncoder().encodeToString(
						rc4("<Result value=\"0\"/>".getBytes(), "RESPONSE_KEY_PLACEHOLDER")));
			}
		});
	}
}

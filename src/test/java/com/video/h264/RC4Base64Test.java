package com.video.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request encoding of the push, alarm (pd.php) and DDNS logins: Base64(RC4(text, key)). */
@RunWith(RobolectricTestRunner.class)
public class RC4Base64Test {
	@Test
	public void knownVectors() throws Exception {
		// RC4 takes the key as a String.
		assertEquals("BBF316E8D940AF0AD3", hex(RC4Test.RC4("Plaintext".getBytes(), "Key")));
		assertEquals("459448701A190F4FA514250A38D4", hex(RC4Test.RC4("Attack at dawn".getBytes(), "Secret")));
		// Six bytes give exactly 8 characters, so no padding; 100 bytes give 34 groups of 4, which
		// is 136 characters.
		assertEquals("Zm9vYmFy", new String(Base64.encode("foobar".getBytes())));
		// no line breaks however long (the text goes into a URL)
		assertEquals(136, new String(Base64.encode(new byte[100])).length());
		// an HTTP body may end in a line break
		assertArrayEquals("fooba".getBytes(), Base64.decode("Zm9vYmE=\r\n".getBytes()));
	}

	/**
	 * Two upper-case hex digits a byte; %02X prints a negative byte as its unsigned 8-bit value.
	 */
	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}
}

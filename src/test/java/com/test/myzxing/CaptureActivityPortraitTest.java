/*
 * Checks the QR scan flow end to end. A tap on AddTypeActivity's capture button yields the scanner
 * intent, and the test feeds frames to the scanner's camera preview. A flat frame must start
 * nothing. A frame holding a QR code must open Settings with the decoded text, and the resulting
 * form must show the text's pipe-separated parts.
 */
package com.test.myzxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbenix.p2p.AddTypeActivity;
import com.torbenix.p2p.R;
import com.torbenix.p2p.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityPortraitTest {
	@Test
	public void previewFrameWithQrCodeOpensSettings() throws Exception {
		AddTypeActivity addType = Robolectric.setupActivity(AddTypeActivity.class);
		addType.findViewById(R.id.capture_button).performClick();
		Intent scan = shadowOf(addType).getNextStartedActivity();
		CaptureActivityPortrait capture = Robolectric.buildActivity(CaptureActivityPortrait.class, scan).setup().get();
		// The camera is read from the scanner's private field "camera" by reflection, so renaming
		// that field breaks this test.
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(capture, "camera"));
		int w = 640, h = 480; // the camera's preview size
		// 640 × 480 × 3 / 2 = 460800 bytes: a 307200-byte luminance plane followed by half that
		// size of chroma.
		byte[] frame = new byte[w * h * 3 / 2]; // NV21: luminance, then chroma
		// Uniform mid-grey contains no code, so the first callback must neither start an activity
		// nor finish the scanner.
		Arrays.fill(frame, (byte) 128);
		camera.invokePreviewCallback(frame);
		assertNull(shadowOf(capture).getNextStartedActivity());
		assertFalse(capture.isFinishing());

		String text = "127.0.0.1|34567|admin|secret";
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// Only the luminance plane is rewritten: set QR modules in the top-left 300 × 300 become
		// black (0), and everything else becomes white (255).
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				frame[y * w + x] = (byte) (x < 300 && y < 300 && qr.get(x, y) ? 0 : 255);
		camera.invokePreviewCallback(frame);
		Intent settings = shadowOf(capture).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		// The whole scanned text arrives unsplit in the "UID" extra.
		assertEquals(text, settings.getStringExtra("UID"));
		assertFalse(settings.getBooleanExtra("gengxin", true));
		Settings form = Robolectric.buildActivity(Settings.class, settings).setup().get();
		// The form splits the text at '|': the host fills both the name and server fields, then
		// the port, user and password follow in order.
		assertEquals("127.0.0.1", field(form, R.id.record_name));
		assertEquals("127.0.0.1", field(form, R.id.set_server));
		assertEquals("34567", field(form, R.id.set_port));
		assertEquals("admin", field(form, R.id.set_username));
		assertEquals("secret", field(form, R.id.set_passworld));
	}

	private static String field(Settings form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString();
	}
}

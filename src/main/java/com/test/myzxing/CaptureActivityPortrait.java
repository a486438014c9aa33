/*
 * Opens the camera while the activity is resumed and shows its preview on the layout's surface
 * once both the camera and the surface exist. Each preview frame gets one QR decode attempt until
 * one succeeds; the text then goes to Settings and the activity closes.
 */
package com.test.myzxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbenix.p2p.R;
import com.torbenix.p2p.Settings;

import java.io.IOException;

/**
 * Scans a device's QR code with the camera in portrait: each preview frame (NV21) is decoded with
 * zxing, and the first text found opens Settings to add that device, as AddTypeActivity's other
 * add buttons do.
 */
public class CaptureActivityPortrait extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder holder;
	private TextView resultText;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.capture);
		resultText = (TextView) findViewById(R.id.textViewResult);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.buttonGoBack).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() throws when the camera is busy or missing and returns null when there
			// is no back camera; both cases end the activity through fail().
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			fail();
			return;
		}
		// Rotates only the on-screen preview; the bytes passed to onPreviewFrame keep the sensor's
		// orientation, and the decoder reads them as they are.
		camera.setDisplayOrientation(90);
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		// The preview starts in whichever of onResume and surfaceCreated runs second, because it
		// needs both the camera and the holder.
		if (holder != null)
			startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release so that no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void fail() {
		Toast.makeText(this, R.string.camera_fail, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			fail();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (camera != null)
			startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		String text;
		try {
			// Only the first width * height bytes, the luminance plane, are read, over the full
			// frame with no crop and no mirroring.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height,
					false)))).getText();
		} catch (ReaderException e) {
			return; // no code in this frame
		}
		// Clearing the callback keeps later frames from opening Settings a second time.
		camera.setPreviewCallback(null);
		resultText.setText(text);
		Intent intent = new Intent(this, Settings.class);
		intent.putExtra("UID", text);
		intent.putExtra("gengxin", false);
		startActivity(intent);
		finish();
	}
}

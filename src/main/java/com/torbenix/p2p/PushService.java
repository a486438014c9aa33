/*
 * Keeps one MQTT client connected while push is on and turns each message on the device's topic
 * into an alarm window. actionStart and actionStop both send a start command, and its action
 * decides what happens. Start connects if needed; stop records that push is off and stops the
 * service. Messages arrive on the client's thread and are passed to the main thread before any
 * activity is touched.
 */
package com.torbenix.p2p;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.video.h264.GlobalUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Alarm push receiver: an MQTT client of the push host, subscribed to push_IDPrefix/phoneId.
 * Each message "alarminfo|recordName|channelId|alarmTime" is shown by MessageActivity.
 * "isStarted" in "sharefile" tells whether push is on.
 */
public class PushService extends Service {
	private static final String TAG = "PushService";
	private static final String ACTION_START = "com.torbenix.p2p.PushService.START";
	private static final String ACTION_STOP = "com.torbenix.p2p.PushService.STOP";
	private static final String MQTT_URI = "tcp://push.example:1883";

	private MqttClient mClient;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// 开启推送服务
	public static void actionStart(Context ctx) {
		ctx.startService(new Intent(ctx, PushService.class).setAction(ACTION_START));
	}

	// 关闭推送服务
	public static void actionStop(Context ctx) {
		ctx.startService(new Intent(ctx, PushService.class).setAction(ACTION_STOP));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is the system restarting a sticky service.
		boolean start = intent == null || ACTION_START.equals(intent.getAction());
		// Written on every command, so a sticky restart also records push as on.
		getSharedPreferences("sharefile", MODE_PRIVATE).edit().putBoolean("isStarted", start).commit();
		if (!start) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// A client that is missing or disconnected is replaced by a new one.
		if (mClient == null || !mClient.isConnected()) {
			connect();
		}
		return START_STICKY;
	}

	// Connects off the main thread; a lost connection is made again by the next actionStart.
	private void connect() {
		// The device id comes from preferences and is empty if unset; the same string serves as
		// the topic and as the MQTT client id.
		final String topic = GlobalUtil.push_IDPrefix + "/"
				+ getSharedPreferences("sharefile", MODE_PRIVATE).getString(EditorKey.PREF_DEVICE_ID, "");
		try {
			// MemoryPersistence keeps in-flight message state in memory only.
			mClient = new MqttClient(MQTT_URI, topic, new MemoryPersistence());
		} catch (MqttException e) {
			Log.e(TAG, "client", e);
			return;
		}
		mClient.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				Log.e(TAG, "connection lost", cause);
			}

			public void messageArrived(String topic, MqttMessage message) {
				// Fields are split on '|' and taken in order: alarm info, record name, channel id,
				// alarm time.
				String[] s = new String(message.getPayload()).split("\\|");
				final AlarmMessage alarm = new AlarmMessage(s[0], s[1], s[2], s[3]);
				mHandler.post(new Runnable() {
					public void run() {
						showAlarm(alarm);
					}
				});
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		final MqttClient client = mClient;
		// connect and subscribe block on the network, so they run on a new thread; QoS 1 asks for
		// at-least-once delivery.
		new Thread() {
			public void run() {
				try {
					client.connect();
					client.subscribe(topic, 1);
				} catch (MqttException e) {
					Log.e(TAG, "connect " + topic, e);
				}
			}
		}.start();
	}

	// 弹出报警窗口，已显示时加入等待队列
	private void showAlarm(AlarmMessage alarm) {
		if (MessageActivity.showMessage) {
			MessageActivity.addMessage(alarm);
		} else {
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("alarmMessage", alarm);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a connected client is disconnected and dropped.
		if (mClient != null && mClient.isConnected()) {
			try {
				mClient.disconnect();
			} catch (MqttException e) {
				Log.e(TAG, "disconnect", e);
			}
			mClient = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

/*
 * A looper thread that performs blocking HTTP calls queued as messages. Version checks come from
 * BluetoothService with a meter index in arg1 and update that meter's firmware fields. App-version
 * checks take url and msg from the bundle and reply with the body to the Handler passed in obj.
 * Feedback is posted as a form and gets no reply. All three share request, which opens one
 * connection per call and disconnects it afterwards.
 */
package com.belrifen.meter.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.belrifen.meter.actions.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the app's HTTP requests off the main thread. A request that fails is logged and
 * changes nothing.
 */
public class NetThread extends HandlerThread implements Handler.Callback {
	private static final String TAG = "NetThread";
	private static final String AJAX_URL = "http://server.meter.example/services/ajax.html";

	public NetThread() {
		super(TAG);
	}

	public Handler getHandler() {
		return new Handler(getLooper(), this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		try {
			switch (msg.what) {
			case Config.INIT_APP_VERSION:
				// The reply reuses the caller's what value. If the request throws, no reply is
				// sent, so the caller must not wait for one.
				Message reply = ((Handler) msg.obj).obtainMessage(msg.what);
				// url and msg are joined as they are, so msg must already be URL-safe.
				reply.getData().putString("response", request(data.getString("url") + data.getString("msg"), null));
				reply.sendToTarget();
				break;
			case Config.POST_FEEDBACK:
				request(data.getString("url"), "param1=" + URLEncoder.encode(data.getString("param1"), "UTF-8")
						+ "&param2=" + URLEncoder.encode(data.getString("param2"), "UTF-8"));
				break;
			case Config.URL_GETVER:
				// arg1 is the meter's index in Config.meters as it was when the version read
				// finished.
				getVer(Config.meters.get(msg.arg1));
				break;
			default:
				break;
			}
		} catch (IOException | JSONException e) {
			Log.w(TAG, "request failed", e);
		}
		return true;
	}

	/** Asks the server for the meter's newest firmware; only a newer one (code 200) is kept. */
	private void getVer(Config.meter meter) throws IOException, JSONException {
		String json = new JSONObject().put("sn", meter.sn).put("ver", meter.ver).toString();
		// The sn and ver go as URL-encoded JSON in the query string with cmd 603.
		JSONObject response = new JSONObject(request(AJAX_URL + "?cmd=603&json=" + URLEncoder.encode(json, "UTF-8"), null));
		// Any other code leaves the firmware fields as they were. A missing key throws
		// JSONException before isNewVer is set.
		if (response.getInt("code") == 200) {
			meter.newVer = response.getString("ver");
			meter.newVerUrl = response.getString("url");
			meter.newVerChecksum = response.getInt("checksum");
			meter.isNewVer = true;
		}
	}

	/** GETs the url, or POSTs the form when there is one, and returns the body. */
	private static String request(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Allows 5 s to connect and 5 s per read, so an unresponsive server holds this thread, and
		// every request queued behind it, for about that long.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			if (form != null) {
				// Turning on output makes the request a POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.getOutputStream().write(form.getBytes("UTF-8"));
			}
			// Any status other than 200 becomes an IOException, which handleMessage logs.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8, whatever charset the server declares.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}

/*
 * Downloads a firmware image for the meter at Config.flagItem and streams it to the device in
 * 20-character packets, with progress drawn on a circular view. inits arms a 15 s timeout and
 * publishes the handler through Config.firmwareUpdateHandler. It then starts a thread that fetches
 * the image and sends a cancel frame. Messages arriving on the handler drive the rest:
 * FIRMWARE_UPDATE_SEND checks the checksum and sends the first packet, FIRMWARE_UPDATE_START sends
 * the start frame, each FIRMWARE_UPDATE_SEND_SUCCEED sends the next packet, and a finish frame
 * follows the last one. The shared flags Config.isUpdate and Config.isUpdateSendData are set and
 * cleared along this path.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.FirmwareUpdateView;
import com.belrifen.meterplug.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("HandlerLeak")
public class FirmwareUpdateActivity extends BaseActivity {
	private static final String TAG = "FirmwareUpdateActivity";

	/**
	 * Created with the activity on the main thread, so every step of the exchange, UI updates and
	 * packet counters included, runs there; only updateData is written by the download thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Config.FIRMWARE_UPDATE_SEND:// start update
				prepareUpgrade();
				break;
			case Config.FIRMWARE_UPDATE_START:
				sendUpgradeStartData();
				break;
			case Config.FIRMWARE_UPDATE_SEND_SUCCEED:// send next data package
				sendCurpack();
				break;
			case Config.FIRMWARE_UPDATE_SUCCEED:// update finished, success
				// Both flags are cleared, so a later back press or cancel tap leaves without the
				// confirmation dialog.
				Config.isUpdate = false;
				Config.isUpdateSendData = false;
				CustomToast.makeText(FirmwareUpdateActivity.this, getResources().getString(R.string.firmware_update_hint5));
				statusTv.setText(getResources().getText(R.string.firmware_update_hint5));
				cancelTv.setText(getResources().getText(R.string.firmware_update_hint5));
				// Packets only move the display up to 99, so the final 100 is set here.
				progressPercentTv.setText("100");
				view.setAngle(100);
				Config.meters.get(Config.flagItem).isName = false;
				Config.meters.get(Config.flagItem).isNewVer = false;
				break;
			case Config.FIRMWARE_UPDATE_FAILURE:// timeout
				Config.isUpdate = false;
				Config.isUpdateSendData = false;
				// Reached when no reply arrives before the armed timeout: 15 s during download and
				// preparation, 5 s after each full packet.
				CustomToast.makeLoading(FirmwareUpdateActivity.this, getResources().getString(R.string.firmware_update_hint3));
				break;
			default:
				break;
			}
		}
	};

	private TextView progressPercentTv;
	private TextView statusTv;
	private TextView cancelTv;
	private TextView nameTv;

	private FirmwareUpdateView view;

	/**
	 * Downloaded response body as characters; it stays null until visitWeb succeeds, and
	 * prepareUpgrade will not start while it is null.
	 */
	private char[] updateData;
	/**
	 * Number of 20-character packets, rounded up; set in prepareUpgrade.
	 */
	private int pkt;// packet
	/**
	 * Index of the next packet to send; it starts at 0, only counts up and stays on the last index
	 * once that is reached.
	 */
	private int curpack;// current package

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.firmware_update_cancel:// cancel or finish
			// While packets are being sent, leaving asks for confirmation first; otherwise the
			// screen closes at once.
			if (Config.isUpdateSendData) {
				isFinish();
			} else {
				defaultFinish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Config.isUpdateSendData = false;
		Config.isUpdate = false;
		// Later replies and the pending timeout no longer reach the closed screen.
		Config.firmwareUpdateHandler = null;
		handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_firmware_update);
	}

	@Override
	protected void initViews() {
		progressPercentTv = (TextView) findViewById(R.id.firmware_update_progress_percent);
		statusTv = (TextView) findViewById(R.id.firmware_update_status);
		view = (FirmwareUpdateView) findViewById(R.id.firmware_update_progress);
		nameTv = (TextView) findViewById(R.id.firmware_update_name);
		cancelTv = (TextView) findViewById(R.id.firmware_update_cancel);
	}

	@Override
	protected void initEvents() {
		cancelTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		CustomToast.makeLoading(this, getResources().getString(R.string.load));
		// Fails the whole update if nothing removes this message within 15 s; prepareUpgrade
		// removes it once sending begins.
		handler.sendEmptyMessageDelayed(Config.FIRMWARE_UPDATE_FAILURE, 15000);
		Config.firmwareUpdateHandler = handler;
		view.setScale(view.getLayoutParams().width, view.getLayoutParams().height);
		nameTv.setText(Config.meters.get(Config.flagItem).name);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Set on the worker thread before the download starts.
				Config.isUpdate = true;
				visitWeb();
			}
		}).start();
	}

	private void visitWeb() {
		// Spaces are escaped as %20 because HttpPost builds a java.net.URI, which rejects raw
		// spaces.
		String url = Config.meters.get(Config.flagItem).newVerUrl.replaceAll(" ", "%20");
		HttpPost httpRequest = new HttpPost(url);
		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			// The body is kept as chars; the low 8 bits of each char become one byte when packets
			// are built.
			updateData = strResult.toCharArray();
			System.out.println("resultByte length:+resultByte.length+,strResult length:"
					+ strResult.length() + ":" + updateData.length);
			System.out.println("update data byte length:" + strResult.getBytes().length
					+ ", char length:" + strResult.toCharArray().length);
			// cancel firmware update first
			sendUpgradeCancleData();
		} catch (Exception e) {
			// A failed download is only printed: updateData stays null, no cancel frame is sent,
			// and the 15 s timeout from inits later reports failure.
			e.printStackTrace();
		}
	}

	/**
	 * Shares its 10-byte layout with the start and finish frames; byte 3 is never assigned and
	 * stays 0, and here bytes 4 and 7 are 0.
	 */
	private void sendUpgradeCancleData() {
		byte data[] = new byte[10];
		data[0] = 0xf;
		data[1] = 0x6;
		data[2] = (byte) 0xff;
		data[4] = 0x0;
		data[5] = 0x0;
		data[6] = 0x0;
		data[7] = 0x0;
		data[8] = (byte) 0xff;
		data[9] = (byte) 0xff;
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

	/**
	 * Same frame as the cancel frame, except bytes 4 and 7 are 1.
	 */
	private void sendUpgradeStartData() {
		byte data[] = new byte[10];
		data[0] = 0xf;
		data[1] = 0x6;
		data[2] = (byte) 0xff;
		data[4] = 0x1;
		data[5] = 0x0;
		data[6] = 0x0;
		data[7] = 0x1;
		data[8] = (byte) 0xff;
		data[9] = (byte) 0xff;
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

	private void prepareUpgrade() {
		// Each char is added as an unsigned 16-bit value and the total must equal newVerChecksum
		// exactly; for example, chars 0x41 and 0x42 sum to 131.
		int fcheck = 0;
		if (updateData != null) {
			// checksum of the firmware data
			for (int i = 0; i < updateData.length; i++)
				fcheck += updateData[i];
			if (fcheck != Config.meters.get(Config.flagItem).newVerChecksum) {
				System.out.println("checksum error");
				CustomToast.makeText(FirmwareUpdateActivity.this, getResources().getString(R.string.firmware_update_hint2));
				return;
			}
			// Ceiling division: 45 chars give 45 / 20 = 2 with remainder 5, so pkt becomes 3.
			pkt = updateData.length / 20;
			if (updateData.length % 20 != 0)
				pkt++;
			// Set before the first packet, so leaving from now on asks for confirmation.
			Config.isUpdateSendData = true;
			// start sending package
			sendCurpack();
			CustomToast.dismiss();
			handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
		} else {
			CustomToast.makeText(FirmwareUpdateActivity.this, getResources().getString(R.string.firmware_update_hint2));
		}
	}

	private void sendCurpack() {
		byte data[];
		// The last packet takes whatever is left; with 45 chars and pkt 3 it is reached at curpack
		// 2 and carries 45 - 40 = 5 bytes. A 20-char image gives pkt 1, so the first call already
		// lands here.
		if (curpack == pkt - 1) {
			// No reply is awaited after the last packet, so the timeout is cancelled and the
			// confirm-on-exit flag dropped.
			handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
			Config.isUpdateSendData = false;
			data = new byte[updateData.length - curpack * 20];
			for (int j = 0; j < updateData.length - curpack * 20; j++) {
				data[j] = (byte) (updateData[(curpack * 20) + j] & 0xff);
			}
			// send updated data package
			Config.sendMsg(handler, Config.WRITE_BLE_DATA_NO_RETURN, Config.flagItem, data);
			// The finish frame follows 300 ms later, without holding up the main thread.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendUpgradeFinishData();
				}
			}, 300);
		} else {
			// A full packet: the next 20 chars are sent, then the counter advances and a fresh 5 s
			// timeout is armed for the reply that triggers the next call.
			data = new byte[20];
			for (int j = 0; j < 20; j++) {
				data[j] = (byte) (updateData[(curpack * 20) + j] & 0xff);
			}
			// send updated data package
			Config.sendMsg(handler, Config.WRITE_BLE_DATA_NO_RETURN, Config.flagItem, data);
			curpack++;
			handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
			// Scaled to 99 so that 100 appears only on success; after packet 1 of 3 it shows
			// 1*99/3 = 33, and after packet 2 it shows 66.
			progressPercentTv.setText(String.valueOf(curpack * 99 / pkt));
			view.setAngle(curpack * 99 / pkt);
			handler.sendEmptyMessageDelayed(Config.FIRMWARE_UPDATE_FAILURE, 5000);
		}
	}

	/**
	 * send update finish data
	 */
	private void sendUpgradeFinishData() {
		byte data[] = new byte[10];
		data[0] = 0xf;
		data[1] = 0x6;
		data[2] = (byte) 0xff;
		data[4] = 0x2;
		// Carries newVerChecksum + 1 split into a high and a low byte; for a checksum of 1000,
		// 1001 gives data[5] = 3 and data[6] = 233.
		data[5] = (byte) ((Config.meters.get(Config.flagItem).newVerChecksum + 1) / 256 & 0xff);
		data[6] = (byte) ((Config.meters.get(Config.flagItem).newVerChecksum + 1) % 256);
		data[8] = (byte) 0xff;
		data[9] = (byte) 0xff;
		// checksum data
		int sum = 1;
		for (int i = 2; i < 7; i++) {
			sum += data[i];
		}
		data[7] = (byte) (sum & 0xff);

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

	/**
	 * Replaced by a new builder each time the prompt is shown.
	 */
	private CustomDialog.Builder builder;

	/**
	 * exit or finish firmware updating ?
	 */
	private void isFinish() {
		builder = new CustomDialog.Builder(this);
		builder.setMessage(R.string.firmware_update_hint4);

		// Confirming leaves through defaultFinish; cancelling only closes the dialog, and sending
		// goes on.
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				defaultFinish();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Config.isUpdateSendData) {
				isFinish();
			} else {
				defaultFinish();
			}
			// Back is always consumed, so leaving always goes through the same choice as the
			// cancel button.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

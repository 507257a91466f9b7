/*
 * Lists the meters in Config.meters with each one's name and connection state. On first creation
 * it also builds the shared state the rest of the app uses: preferences, the stored price, the
 * GATT callback, and the network and Bluetooth worker threads, after which a scan starts. A tap
 * stores the row in Config.flagItem and opens the meter's screen, and a long press does the same
 * for its settings. Other threads report changes by sending any message to the handler placed in
 * Config.mainHandler, which only redraws the list.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.service.BluetoothService;
import com.belrifen.meter.thread.BleThread;
import com.belrifen.meter.thread.NetThread;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meterplug.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the list of meters with their connection state.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity {
	private TextView titleRightTv;
	private ListView meterLv;

	/** Closes this screen when a "saveLanguage" broadcast arrives; LanguageActivity starts a new one. */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Reads Config.meters on every call rather than a copy, so rows change as soon as
	 * notifyDataSetChanged runs after another thread updates a meter.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return Config.meters.size();
		}

		@Override
		public Object getItem(int position) {
			return Config.meters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			// connectionState is used as an index into stateArray, so every connection state value
			// must be a valid position in that array.
			Config.meter meter = Config.meters.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(meter.name);
			((TextView) convertView.findViewById(android.R.id.text2)).setText(
					getResources().getStringArray(R.array.stateArray)[meter.connectionState]);
			return convertView;
		}
	};

	/**
	 * Every message redraws the list, whatever its what value. The handler is built on the main
	 * thread, so worker threads post here instead of touching the adapter themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right) {
			startActivity(AppSettingsActivity.class);
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void initViews() {
		titleRightTv = (TextView) findViewById(R.id.title_right);
		meterLv = (ListView) findViewById(R.id.main_lv);
	}

	@Override
	protected void initEvents() {
		titleRightTv.setOnClickListener(this);
		meterLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// DeviceActivity and the settings screen read Config.flagItem to pick the meter,
				// so it must be set before they start.
				Config.flagItem = position;
				startActivity(DeviceActivity.class);
			}
		});
		meterLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Config.flagItem = position;
				startActivity(DeviceSettingsActivity.class);
				return true;
			}
		});
		// Registered here and unregistered in onDestroy, so each instance of this screen holds
		// exactly one registration.
		registerReceiver(broadcastReceiver, new IntentFilter("saveLanguage"));
	}

	@Override
	protected void inits() {
		// Set before readList, which reads the saved list through this field.
		Config.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		initperElectricityPrice();
		// Rebound on every creation, so the long-lived worker threads post to the handler of the
		// current instance.
		Config.mainHandler = handler;
		// The threads and the list outlive this screen, which comes back after a language change.
		if (Config.bleThread == null) {
			readList();
			Config.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// The callback and the network thread exist before the Bluetooth thread scans: a found
			// meter connects with Config.bluetoothService, and its version read passes work to
			// Config.netThread.
			Config.bluetoothService = new BluetoothService();
			Config.netThread = new NetThread();
			Config.netThread.start();
			Config.bleThread = new BleThread(getApplicationContext());
			Config.bleThread.start();
			// getHandler needs the thread's looper, so it can only be called after start.
			Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_SCAN_START);
		}
		meterLv.setAdapter(adapter);
		// The flag is cleared before the guide opens, so the guide shows on the first launch only.
		if ((Boolean) SharedPreferencesUtil.getData(this, "isFirst", true)) {
			SharedPreferencesUtil.setData(this, "isFirst", false);
			startActivity(GuideActivity.class);
		}
	}

	/** Loads the meters saved by Config.writeList. */
	private void readList() {
		try {
			// With nothing saved, "[]" gives an empty list. Each entry needs "addr" and "name". A
			// malformed entry ends the loop, and the meters read before it are kept.
			JSONArray list = new JSONArray(Config.sharedPreferences.getString("list", "[]"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				Config.meter meter = new Config.meter();
				meter.address = item.getString("addr");
				meter.name = item.getString("name");
				Config.meters.add(meter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on return, so changes made to Config.meters while another screen was on top are
		// shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
}

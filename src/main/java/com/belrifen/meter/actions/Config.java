/*
 * Holds process-wide static state that the activities and worker threads share: screen metrics,
 * one handler slot per screen, the integer codes used as Message.what, the known meters and rules,
 * and a few flags. The sendMsg overloads pack a byte or byte array under the key "data" and put
 * the caller's reply handler in Message.obj. They then post the message to the BLE thread's
 * handler. writeList saves the address and name of each entry in meters as a JSON array string
 * under the preference key "list". Both sharedPreferences and bleThread must be assigned before
 * these helpers can do anything.
 */
package com.belrifen.meter.actions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrifen.meter.service.BluetoothService;
import com.belrifen.meter.thread.BleThread;
import com.belrifen.meter.thread.NetThread;

import java.util.ArrayList;

import org.json.JSONObject;

public class Config {
	public static float density;
	public static float densityDpi;
	public static float widthPixels;
	public static float heightPixels;
	
	/**
	 * Each handler slot starts as null and stays null until something assigns it, so any code that
	 * posts to one must check for null.
	 */
	public static Handler coverHandler = null;
	public static Handler mainHandler = null;
	public static Handler settingHandler = null;
	public static Handler randomGeneratorHandler = null;
	public static Handler firmwareUpdateHandler = null;
	public static Handler powerHandler = null;
	public static Handler energyHandler = null;
	public static Handler timerHandler = null;
	public static Handler schedulleHandler = null;
	public static Handler ruleListAdapterHandler = null;

	//APP Status
	public static final int STATE_CONNECTED = 1000;
	/**
	 * The Message.what codes run from 1000 to 1047 with some gaps. Counting 1033, 1034 and 1035
	 * declared further down, no two codes share a value, so one switch can tell them apart.
	 */
	public static final int STATE_DISCONNECTED = 1001;		
	public static final int GATT_SUCCESS = 1002;
	public static final int ACTION_DATA_NAME = 1003;
	public static final int ACTION_DATA_VER = 1004;
	public static final int ACTION_DATA_AVAILABLE = 1005;
	public static final int CONNECT = 1006;
	public static final int BLE_SCAN_START = 1007;
	public static final int BLE_SYNC = 1008;
	public static final int UPDATA_LIST = 1009;		
	public static final int WRITE_BLE_DATA = 1010;
	public static final int BLE_CTRL_RESET = 1011;
	public static final int BLE_SYNC_REMOVE = 1012;		
	public static final int BLE_SET_NAME = 1013;
	public static final int BLE_GET_RULE = 1014;
	public static final int BLE_GET_ENERGY = 1016;
	public static final int BLE_UPDATE = 1017;		
	public static final int URL_GETVER = 1018;
	public static final int POWER_GET_DATA = 1019;
	public static final int POWER_UPDATE_DATA = 1020;
	public static final int BLE_GET_TIMER = 1021;		
	public static final int UPDATA_FIRMWARE_HINT = 1022;
	public static final int FIRMWARE_UPDATE_START = 1023;
	public static final int FIRMWARE_UPDATE_SEND = 1024;
	public static final int FIRMWARE_UPDATE_SUCCEED = 1025;		
	public static final int FIRMWARE_UPDATE_FAILURE = 1026;
	public static final int FIRMWARE_UPDATE_SEND_SUCCEED = 1027;
	public static final int INIT_APP_VERSION=1028;		
	public static final int BLE_GET_BURGLAR = 1029;
	public static final int SETSUCCEEDRULE = 1030;
	public static final int IS_SET_SUCCEED_RULE =1031;		
	public static final int TIMER_UPDATE_DATA = 1036;
	public static final int TIMER_START_OR_STOP = 1038;		
	public static final int RULE_REMOVE = 1039;
	public static final int RULE_START = 1040;
	public static final int SETSUCCEEDNAME = 1042;		
	public static final int CLICKMAINITEM = 1043;
	public static final int LONGCLICKMAINITEM = 1044;		
	public static final int CMD_HINT_UPGRADE = 1045;		
	public static final int CMD_GET_SN = 1046;
	public static final int POST_FEEDBACK = 1047;	
	/**
	 * writeList calls edit() on this field, so it must be set before the first save.
	 */
	public static SharedPreferences sharedPreferences;		
	/**
	 * This is read back as "whole.cents". For example, AppSettingsActivity splits "0.25" on the
	 * dot into 0 and 25.
	 */
	public static String perElectricityPrice;
	// 1035--蓝牙设置
	public static final int BLUETOOTHSERVICE = 1035;
	public static final int IS_SETSUCCEED_TIMER = 1033;
	public static final int WRITE_BLE_DATA_NO_RETURN = 1034;	
	
	
	// Living Status
	public static final int DISCONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;	
	
	public static final String BLUETOOTHNAME_US = "VEMITER";
	public static final String BLUETOOTHNAME_EN = "BLEMETER";
	public static BleThread bleThread = null;
	public static NetThread netThread = null;	
	public static BluetoothAdapter bluetoothAdapter = null;	
	public static BluetoothService bluetoothService = null;
	public static byte newmodule = (byte) 0;	
	public static boolean isUpdate = false;
	public static boolean isUpdateSendData = false;	
	public static String contact = "";	
	public static String feedBack = "";	
	public static boolean isFistUpgrade = true;
	public static token token = null;
	/**
	 * writeList persists only this list. newmeters and rules are never saved by it.
	 */
	public static ArrayList<meter> meters = new ArrayList<meter>();
	public static ArrayList<meter> newmeters = new ArrayList<meter>();
	public static ArrayList<rule> rules = new ArrayList<rule>();	
	public static boolean isFistSearch = true;
	public static boolean isAppOpenBle = false;	
	public static int flagItem;
	public static int flagruleItem;
	public static int flaglanguageItem;
	
	/**
	 * Builds the JSON by hand. Each meter is added with a leading comma, and the first comma is
	 * cut off before the closing bracket. JSONObject.quote escapes and quotes each address and
	 * name, so quotes or backslashes in a name cannot break the array.
	 */
	public static void writeList() {
		StringBuffer buffer = new StringBuffer();
		String str = "[";
		for (int i = 0; i < meters.size(); i++) {
			String item = String.format(",{\"addr\":%s,\"name\":%s}", JSONObject.quote(meters.get(i).address), JSONObject.quote(meters.get(i).name));
			buffer.append(item);
		}
		// With two meters the buffer holds ",{…},{…}", and substring(1) drops the first comma.
		// With no meters the loop adds nothing and this is skipped, which leaves "[]".
		if (meters.size() > 0) {
			str += buffer.substring(1);
		}
		str += "]";
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("list", str);
		// commit() writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.commit();
	}
	
	/**
	 * Message.obj carries the handler that should get the reply, and the payload travels in the
	 * bundle under "data". If bleThread is null the message is built but never sent, and the
	 * caller gets no signal of that.
	 */
	public static void sendMsg(Handler handler, int what, byte data) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj=handler;
		msg.what = what;
		bundle.putByte("data", data);
		msg.setData(bundle);
		if (bleThread != null) {
			bleThread.getHandler().sendMessage(msg);
		}
	}
	
	public static void sendMsg(Handler handler, int what, byte[] data) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj=handler;
		msg.what = what;
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		if (bleThread != null) {
			bleThread.getHandler().sendMessage(msg);
		}
	}
	
	/**
	 * This is the same as the byte-array overload, but it also passes handle in arg1 so the
	 * receiver can tell which target the data is for.
	 */
	public static void sendMsg(Handler handler, int what, int handle, byte[] data) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj=handler;
		msg.arg1 = handle;
		msg.what = what;
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		if (bleThread != null) {
			bleThread.getHandler().sendMessage(msg);
		}
	}
	
	/**
	 * Holds the state of one device. This covers cached values (name, version, power, switches),
	 * flags that mark which queries have finished, and the GATT objects used to talk to the
	 * device. Any new instance starts disconnected, with empty address and version strings.
	 */
	public static class meter {
		public String name = "SmartMeter";

		public String ver = "";
		public String sn = "ML012130102F81B0";
		public int isLink = 0;
		public boolean isOn = false;
		public float power = 0;
		public boolean isLed = false;
		public boolean isNfc = false;
		public boolean isBurglar = false;
		
		public int weekday = 0;
		public int[] startTime = new int[2];
		public int[] endTime = new int[2];
		
		public boolean isFind = false;
		public String address = "";
		public boolean isSn = false;
		public boolean isName = false;
		public boolean isTime = false;
		public boolean isConfig = false;
		public boolean isGetStatus = false;
		/**
		 * This holds one of DISCONNECTED, CONNECTING or CONNECTED, never a message code.
		 */
		public int connectionState = Config.DISCONNECTED;
		public BluetoothGattCharacteristic mGattServer = null;
		public BluetoothGattCharacteristic mGattWrite = null;
		public BluetoothGattCharacteristic mGattReadVer = null;
		public BluetoothGattCharacteristic mGattNotify = null;
		public BluetoothGatt mBluetoothGatt = null;
		public boolean isReadVer;
		
		public String sixteenCode = "";
		
		public String newVer = "";
		public int newVerChecksum = 0;
		public String newVerUrl = "";
		public boolean isNewVer = false;		
		public String iconName = "";
	}
	
	/**
	 * Describes one rule: enabled and open flags, an id, a weekday field, a three-element date
	 * array and a two-element time array, all zeroed except that both flags start true.
	 */
	public static class rule {
		public boolean isEnable = true;
		public boolean isOpen = true;
		public int id = 0;
		public int weekday = 0;
		public int[] date = new int[3];
		public int[] time = new int[2];
	}
	
	public static class token {
	}

	public static class newmeter {
		public String address = "";
	}
}

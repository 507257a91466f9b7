/*
 * Lets the user pick a countdown for the selected meter and whether the meter should switch on or
 * off when it ends, sends that as a BLE frame, and counts down locally once a second. inits
 * registers the handler in Config.timerHandler, asks the device for its current timer through
 * getTime and arms a 3 second timeout (328). A BLE_GET_TIMER reply is parsed by analyTimer and
 * starts the tick (3). A TIMER_START_OR_STOP reply shows the running view (5) or the idle view
 * (4). The tick posts itself again every second, and at zero it sends 1 or 4 to reset the shared
 * hour, min, sec, countSec and pastSec fields.
 */
package com.belrifen.meter.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.ProgressDialog;
import com.belrifen.meter.view.TickView;
import com.belrifen.meterplug.R;

import java.util.Calendar;

/**
 * 定时开关主界面
 */
@SuppressLint({ "NewApi", "HandlerLeak", "ResourceAsColor" })
public class TimerFragment extends Fragment implements View.OnClickListener,
		NumberPicker.OnScrollListener, CompoundButton.OnCheckedChangeListener {

	/** 初始化使用到的控件 */
	private TextView time1mTv, startTv, stopTv, statusTv, hourTv, minTv, secTv,
			time30sTv, time5mTv, time30mTv, titleNameTv;
	/** 数字选择器 */
	private NumberPicker hourNp, minNp;
	/** 圆形 */
	private TickView tickView;
	/** 开关状态 */
	private CheckBox statusCb;
	/** 头部 */
	private ImageView titleLeftIv, titleRightIv, titleImageIv;
	// The picker panel and quick-time keys form the idle view, and the ring forms the running
	// view; cases 1, 4 and 5 and analyTimer always switch the two together.
	private RelativeLayout numberPickerRl, tickViewRl;
	private LinearLayout keyRl;

	private boolean isSucceed;
	// Is true after each reset and becomes false once a nonzero second is counted, so at zero the
	// tick chooses message 1 (a countdown really ran) over 4.
	private boolean flag = true;
	// Records whether the last frame sent was a start or a stop, because the device's
	// TIMER_START_OR_STOP reply does not say which.
	private boolean isStartButton;
	/**
	 * 判断是否选择时间为30s
	 */
	private boolean isOnclick30s;
	/**
	 * 开启或关闭
	 */
	private boolean flagStatus;
	/** 延迟时间：时分秒 */
	private int hour, min, sec;
	/** 延迟时间秒 */
	private int delay;
	/** 过去了多少秒 */
	private int pastSec;
	/** 倒计时总秒数 */
	private int countSec;
	private int GetTimerTime;

	/** 刷新视图 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes 3, 1, 4 and 5 are posted only by this handler itself; 328 is the
			// timeout that each request arms 3 seconds ahead.
			switch (msg.what) {
			// 超时未收到数据
			case 328:
				ProgressDialog.dismiss(getActivity());
				CustomToast.makeText(getActivity(), getResources().getString(
						R.string.disconnect_msg));
				break;
			// 获取定时时间
			case Config.BLE_GET_TIMER:
				ProgressDialog.dismiss(getActivity());
				// 移除无数据handler消息
				handler.removeMessages(328);
				analyTimer(msg.getData().getByteArray("DATA"));
				// analyTimer has loaded hour, min and sec when a timer is pending; if none is,
				// they are still zero from the last reset, so the first tick finds zero with flag
				// true and posts 4, leaving the idle view.
				handler.sendEmptyMessage(3);

				break;
			case Config.TIMER_START_OR_STOP:
				ProgressDialog.dismiss(getActivity());
				handler.removeMessages(328);
				// A start reply opens the running view, and a stop reply resets to the idle view.
				if (isStartButton) {
					handler.sendEmptyMessage(5);
				} else {
					handler.sendEmptyMessage(4);
				}
				break;
			// 每秒刷新一次倒计时
			case 3:
				msgCountDownRun();
				break;
			// 定时结束,更新定时数据状态
			case 1:
				handler.removeMessages(3);
				hour = min = sec = delay = countSec = pastSec = 0;
				flag = true;
				startTv.setVisibility(View.VISIBLE);
				stopTv.setVisibility(View.GONE);
				numberPickerRl.setVisibility(View.VISIBLE);
				tickViewRl.setVisibility(View.GONE);
				keyRl.setVisibility(View.VISIBLE);
				statusCb.setVisibility(View.VISIBLE);
				statusTv.setVisibility(View.GONE);
				tickView.setdata(1, 1);
				statusCb.setChecked(!flagStatus);
				break;
			// 刷新定时数据状态
			case 4:
				handler.removeMessages(3);
				hour = min = sec = delay = countSec = pastSec = 0;
				flag = true;
				startTv.setVisibility(View.VISIBLE);
				stopTv.setVisibility(View.GONE);
				numberPickerRl.setVisibility(View.VISIBLE);
				tickViewRl.setVisibility(View.GONE);
				keyRl.setVisibility(View.VISIBLE);
				statusCb.setVisibility(View.VISIBLE);
				statusTv.setVisibility(View.GONE);
				tickView.setdata(1, 1);
				break;
			// 开始定时,初始化秒数
			case 5:
				startTv.setVisibility(View.GONE);
				stopTv.setVisibility(View.VISIBLE);
				numberPickerRl.setVisibility(View.GONE);
				tickViewRl.setVisibility(View.VISIBLE);
				keyRl.setVisibility(View.GONE);
				statusCb.setVisibility(View.GONE);
				statusTv.setVisibility(View.VISIBLE);
				statusTv.setText((statusCb.isChecked() ? getResources()
						.getString(R.string.turn_on) : getResources().getString(
						R.string.turn_off)));
				countSec = hour * 3600 + min * 60 + sec;
				tickView.setdata(countSec, countSec);

				// Kept so case 1 can invert the checkbox after the countdown, even though the
				// checkbox is hidden meanwhile.
				flagStatus = statusCb.isChecked();

				handler.sendEmptyMessageDelayed(3, 1000);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timer, container, false);
		initViews(view);
		initEvents();
		inits();
		return view;
	}

	/** 事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 头部
		case R.id.fragment_title_left:
			// 关闭即当前activity
			getActivity().finish();
			StaticUtil.exitAnimation(getActivity());
			break;
		case R.id.timer_30s:
			// eventStart reads this flag and uses 30 seconds in place of the pickers, because the
			// pickers cannot hold 0:00 once the user scrolls them.
			isOnclick30s = true;
			// 时
			hourNp.setValue(0);
			// 分
			minNp.setValue(0);
			// 开启定时
			eventStart();
			break;

		case R.id.timer_1m:
			hourNp.setValue(0);
			minNp.setValue(1);
			eventStart();
			break;
		case R.id.timer_5m:
			hourNp.setValue(0);
			minNp.setValue(5);
			eventStart();
			break;

		case R.id.timer_30m:
			hourNp.setValue(0);
			minNp.setValue(30);
			eventStart();
			break;
		// 开启定时
		case R.id.timer_status_start:
			eventStart();
			break;
		// 结束定时
		case R.id.timer_status_stop:
			eventStop();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.timer_turn_on_cb:
			// getResources needs the fragment to be attached; setChecked in inits runs before
			// attachment completes on some paths.
			if (isAdded()) {
				if (isChecked) {
					statusCb.setText(getResources().getString(R.string.on));
				} else {
					statusCb.setText(getResources().getString(R.string.off));
				}
			}
			break;
		}
	}

	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		switch (scrollState) {
		case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
		case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
		case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Any scroll that leaves 00:00 is bumped to 00:01, so a picker start is never shorter
			// than one minute.
			if (minNp.getValue() == 0 && hourNp.getValue() == 0) {
				minNp.setValue(1);
			}
			break;
		}
	}

	/** 初始化 */
	private void inits() {
		ViewGroup.LayoutParams lp = tickView.getLayoutParams();
		tickView.setScale(lp.width, lp.height);
		// Device replies reach this handler through Config.timerHandler until onDestroy clears it.
		Config.timerHandler = handler;

		// 显示设备的图片和名字
		int id = StaticUtil.getIdByName(getActivity(), "drawable",
				Config.meters.get(Config.flagItem).iconName + "_white");
		titleImageIv.setImageResource(id);
		titleNameTv.setText(Config.meters.get(Config.flagItem).name);
		titleRightIv.setVisibility(View.INVISIBLE);

		// The checkbox holds the action to perform when the countdown ends, so by default it is
		// the opposite of the meter's current state.
		statusCb.setChecked(!Config.meters.get(Config.flagItem).isOn);
		statusCb.setText(Config.meters.get(Config.flagItem).isOn ? getResources().getString(R.string.off)
				: getResources().getString(R.string.on));
		initNumberPicker();
		getTime();
		handler.sendEmptyMessageDelayed(328, 3000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Replies and pending ticks or timeouts no longer reach the detached fragment.
		Config.timerHandler = null;
		handler.removeCallbacksAndMessages(null);
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(false);
		// Each time the fragment is shown again it reads the device's timer anew and re-arms the
		// timeout.
		if (!hidden) {
			GetTimerTime = 0;
			statusCb.setChecked(!Config.meters.get(Config.flagItem).isOn);
			statusCb.setText(Config.meters.get(Config.flagItem).isOn ? getResources().getString(R.string.off)
					: getResources().getString(R.string.on));
			getTime();
			handler.sendEmptyMessageDelayed(328, 3000);
		}
	};

	/**
	 * 解析定时器数据
	 * 
	 * @param data
	 */
	private void analyTimer(byte[] data) {

		// 是否为开启或关闭定时
		if (data[4] != 0) {
			// 更新控件隐藏状态
			startTv.setVisibility(View.GONE);
			stopTv.setVisibility(View.VISIBLE);
			numberPickerRl.setVisibility(View.GONE);
			tickViewRl.setVisibility(View.VISIBLE);
			keyRl.setVisibility(View.GONE);
			statusCb.setVisibility(View.GONE);
			statusTv.setVisibility(View.VISIBLE);

			// 更新开关的状态
			if (data[4] == 1) {
				statusTv.setText(getResources().getText(R.string.turn_on));
			} else if (data[4] == 2) {
				statusTv.setText(getResources().getText(R.string.turn_off));
			}
			// Keeps the device's action, as case 5 does, so case 1 can invert the checkbox.
			flagStatus = data[4] == 1;

			// 更新时分秒控件数据，并重绘圆框
			int[] temp = new int[data.length];
			// Bytes are masked to 0..255 so that values above 127 are not read as negative.
			for (int i = 0; i < data.length; i++) {
				temp[i] = data[i] & 0xFF;
			}
			// 定时到达的时间
			Calendar proCalendar = Calendar.getInstance();
			// Bytes 5 to 10 hold second, minute, hour, day, month (1-based) and year minus 2000,
			// the same order eventStart writes them in.
			proCalendar.set(2000 + temp[10], temp[9] - 1, temp[8], temp[7],
					temp[6], temp[5]);
			Calendar curCalendar = Calendar.getInstance();

			delay = (int) ((proCalendar.getTimeInMillis() - curCalendar
					.getTimeInMillis()) / 1000);
			// A target already in the past counts as zero, so the first tick ends the countdown at
			// once.
			if (delay < 0) {
				delay = 0;
			}

			// Example: delay 3725 gives hour 1, min 2, sec 5.
			hour = delay / 3600;
			min = delay % 3600 / 60;
			sec = delay % 60;

			// Bytes 11 to 13 are the total length as a 24-bit big-endian number, e.g. 0, 1, 44
			// gives 300.
			countSec = temp[11] * 256 * 256 + temp[12] * 256 + temp[13];

			hourTv.setText(String.format("%02d", hour));
			minTv.setText(String.format("%02d", min));
			secTv.setText(String.format("%02d", sec));

			// Seconds already elapsed, so the ring resumes partly drained rather than full.
			pastSec = countSec - delay;
			tickView.setdata(delay, countSec);
		}
	}

	/** 获取定时状态 */
	private void getTime() {
		ProgressDialog.show(getActivity());
		// A 9-byte status query; bytes 3 to 5 are left zero.
		byte[] data = new byte[9];
		data[0] = 0xF;
		data[1] = 0x5;
		data[2] = 0x9;
		data[6] = 0xA;
		data[7] = (byte) 0xFF;
		data[8] = (byte) 0xFF;
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

	/** 设置时分显示框的数据 */
	private void initNumberPicker() {
		String hour[] = new String[24];
		for (int i = 0; i < 24; i++) {
			hour[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(hour);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(23);
		hourNp.setValue(0);

		String min[] = new String[60];
		for (int i = 0; i < 60; i++) {
			min[i] = String.format("%02d", i);
		}
		minNp.setDisplayedValues(min);
		minNp.setMinValue(0);
		minNp.setMaxValue(59);
		// The minute picker starts at 1 to match the rule in onScrollStateChange that it never
		// shows 00:00.
		minNp.setValue(1);
	}

	/** 设置监听器 */
	private void initEvents() {
		titleLeftIv.setOnClickListener(this);
		time30sTv.setOnClickListener(this);
		time1mTv.setOnClickListener(this);
		time5mTv.setOnClickListener(this);
		time30mTv.setOnClickListener(this);
		hourNp.setOnScrollListener(this);
		minNp.setOnScrollListener(this);
		startTv.setOnClickListener(this);
		stopTv.setOnClickListener(this);
		statusCb.setOnCheckedChangeListener(this);
	}

	/** 初始化控件 */
	private void initViews(View view) {
		titleLeftIv = (ImageView) view.findViewById(R.id.fragment_title_left);
		titleRightIv = (ImageView) view.findViewById(R.id.fragment_title_right);
		titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
		titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
		statusTv = (TextView) view.findViewById(R.id.timer_status_tv);
		statusCb = (CheckBox) view.findViewById(R.id.timer_turn_on_cb);
		hourNp = (NumberPicker) view.findViewById(R.id.timer_hour_np);
		minNp = (NumberPicker) view.findViewById(R.id.timer_min_np);
		tickView = (TickView) view.findViewById(R.id.timer_tickview);
		hourTv = (TextView) view.findViewById(R.id.timer_hour);
		minTv = (TextView) view.findViewById(R.id.timer_min);
		secTv = (TextView) view.findViewById(R.id.timer_sec);
		startTv = (TextView) view.findViewById(R.id.timer_status_start);
		stopTv = (TextView) view.findViewById(R.id.timer_status_stop);

		numberPickerRl = (RelativeLayout) view
				.findViewById(R.id.timer_numberPicker_rl);
		tickViewRl = (RelativeLayout) view.findViewById(R.id.timer_tickView_rl);
		keyRl = (LinearLayout) view.findViewById(R.id.timer_keyly);
		time30sTv = (TextView) view.findViewById(R.id.timer_30s);
		time1mTv = (TextView) view.findViewById(R.id.timer_1m);
		time5mTv = (TextView) view.findViewById(R.id.timer_5m);
		time30mTv = (TextView) view.findViewById(R.id.timer_30m);
	}

	/**开始定时*/
	private void eventStart() {
		ProgressDialog.show(getActivity());
		isStartButton = true;
		hourTv.setText("00");
		minTv.setText("00");
		secTv.setText("00");

		if (!isOnclick30s) {
			hour = hourNp.getValue();
			min = minNp.getValue();
			// Seconds left from a 30 second start that got no reply are not carried over.
			sec = 0;
			// 更新时分秒控件显示数据
			hourTv.setText(String.format("%02d", hour));
			minTv.setText(String.format("%02d", min));
		}else {
			hour = min = 0;
			sec = 30;
			secTv.setText(String.format("%02d", sec));
		}
		// 获取定时计算后的秒数
		int delay = hour * 3600 + min * 60 + sec + 1;
		// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, delay);
		// 向硬件发送数据
		byte[] send = new byte[15];
		send[0] = (byte) 0xF;
		send[1] = (byte) 0xB;
		send[2] = (byte) 0x8;
		// 第4位为1打开,为2关闭
		send[4] = (byte) (statusCb.isChecked() ? 1 : 2);

		send[5] = (byte) calendar.get(Calendar.SECOND);
		send[6] = (byte) calendar.get(Calendar.MINUTE);
		send[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		send[8] = (byte) calendar.get(Calendar.DATE);
		send[9] = (byte) (calendar.get(Calendar.MONTH) + 1);
		send[10] = (byte) (calendar.get(Calendar.YEAR) - 2000);

		// 保留两个字节
		send[13] = (byte) 0xFF;
		send[14] = (byte) 0xFF;

		// The checksum is 1 plus the bytes at indexes 2 to 11, and only its low 8 bits are stored,
		// so signed bytes give the same result as unsigned ones.
		int crc = 0x01;
		for (int i = 2; i < 12; i++) {
			crc += send[i];
		}
		// 校验
		send[12] = (byte) (crc & 0xFF);

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, send);
		// 重置30秒标志
		isOnclick30s = false;
		handler.sendEmptyMessageDelayed(328, 3000);
	}


	/**
	 * 定时
	 */
	private void msgCountDownRun() {
		// The next tick is scheduled before this one is handled, so the ticks go on until case 1
		// or 4 removes message 3.
		handler.removeMessages(3);
		handler.sendEmptyMessageDelayed(3, 1000);
		// 秒不为0时
		if (sec > 0) {
			flag = false;
			pastSec += 1;
			tickView.setdata(countSec - pastSec, countSec);
			sec -= 1;
			secTv.setText(String.format("%02d", sec));
		}

		else if (sec == 0) {
			// A borrow: with min 1 and sec 0, this tick gives min 0 and sec 59. It still counts
			// one second in pastSec but does not clear flag.
			if (min > 0) {
				min -= 1;
				minTv.setText(String.format("%02d", min));
				secTv.setText(String.format("%02d", sec = 59));
			}

			else if (min == 0 && hour > 0) {
				hour -= 1;
				hourTv.setText(String.format("%02d", hour));

				minTv.setText(String.format("%02d", min = 59));
				secTv.setText(String.format("%02d", sec = 59));
			}
			pastSec += 1;
			tickView.setdata(countSec - pastSec, countSec);
		}

		if (min == 0 && hour == 0 && sec == 0) {
			// Sends 1 if a second has been counted down since the last reset, otherwise 4; only 1
			// flips the checkbox.
			if (!flag) {
				handler.sendEmptyMessage(1);
			}else {
				handler.sendEmptyMessage(4);
			}
		}

	}

	//结束定时
	private void eventStop() {
		ProgressDialog.show(getActivity());
		isStartButton = false;
		// The stop frame leaves byte 4 at zero, the value analyTimer treats as no pending timer.
		// Its checksum is 1 + 8 = 9.
		byte[] send = new byte[15];
		send[0] = (byte) 0xF;
		send[1] = (byte) 0xB;
		send[2] = (byte) 0x8;

		send[13] = (byte) 0xFF;
		send[14] = (byte) 0xFF;

		int crc = 0x01;
		for (int i = 2; i < 12; i++) {
			crc += send[i];
		}
		send[12] = (byte) (crc & 0xFF);

		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, send);
		handler.sendEmptyMessageDelayed(328, 3000);
	}

}

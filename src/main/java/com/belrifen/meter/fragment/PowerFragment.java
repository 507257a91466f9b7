/*
 * Shows the live power reading of the meter selected by Config.flagItem as a counting number and a
 * needle on a PowerPanelView, with on and off buttons for that meter. The fragment publishes its
 * handler in Config.powerHandler. POWER_GET_DATA and POWER_UPDATE_DATA messages pick a step size
 * from the meter's power and start two self-reposting runnables, one for the text and one for the
 * needle, then post message 1000 to match the buttons to isOn. Tapping a button sends a switch
 * packet through Config.sendMsg, and GetStatus sends a status request the same way.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.PowerPanelView;
import com.belrifen.meterplug.R;

@SuppressLint("HandlerLeak")
public class PowerFragment extends Fragment implements View.OnClickListener{
	
	private View view;
	
	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;
	private ImageView titleImageIv;
	
	private PowerPanelView panelView;
	private TextView valueTv;
	
	private Button statusOnBt;
	private Button statusOffBt;
	
	/**
	 * Value the text animation has reached so far; gradientRun adds step to it until it meets the
	 * meter's power.
	 */
	private float current;
	/**
	 * Increment for the text, chosen by the handler from the power range: 1, 10, 50, 150 or 450.
	 */
	private int step;
	/**
	 * Position the panel needle is drawn at; gradientViewRun raises it toward power.
	 */
	private int needle;
	
	/**
	 * While false, update messages still pick a step but do not start the animations, so a value
	 * just zeroed by a switch stays at 0.00.
	 */
	private boolean isUpdatePower = true;
	/**
	 * Sets isUpdatePower back to true, re-enabling the animations that switch taps and an off
	 * meter disable.
	 */
	Runnable updateRun = new Runnable() {
		@Override
		public void run() {
			isUpdatePower =true;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_power, container, false);
		// initViews must run first, because initEvents and inits use the fields it fills.
		initViews();
		initEvents();
		inits();
		return view;
	}
	
	private void inits(){
		current = 0.0f;
		needle = 0;
		// Every Config.meters.get(Config.flagItem) call in this class reads the same selected
		// meter, whose name, icon, isOn and power drive the screen.
		titleNameTv.setText(Config.meters.get(Config.flagItem).name);
		titleRightIv.setVisibility(View.INVISIBLE);
		// From here on, other code holding Config.powerHandler can post messages that this handler
		// runs.
		Config.powerHandler = handler;
		// The white icon is looked up by resource name, built from the meter's iconName plus
		// _white.
		int id = StaticUtil.getIdByName(getActivity(), "drawable",Config.meters.get(Config.flagItem).iconName+"_white");
		titleImageIv.setImageResource(id);
		ViewGroup.LayoutParams params = panelView.getLayoutParams();
		int panelViewWidth = params.width;
		int panelViewHeight = params.height;
		// The panel is scaled from the width and height given in its layout parameters.
		panelView.setScale(panelViewWidth, panelViewHeight);
		// sendEmptyMessage only queues the message, so it is handled after inits returns, once the
		// branch below has run.
		handler.sendEmptyMessage(Config.POWER_GET_DATA);
		
		if(Config.meters.get(Config.flagItem).isOn){
			statusOnBt.setVisibility(View.VISIBLE);
			statusOffBt.setVisibility(View.GONE);
		} else {
			// A meter that is off gets the same reset as tapping the on button: power zeroed, text
			// 0.00 and needle at 0.
			statusOnBt.setVisibility(View.GONE);
			statusOffBt.setVisibility(View.VISIBLE);
			isUpdatePower =false;
			Config.meters.get(Config.flagItem).power=0;
			handler.postAtTime(updateRun, 3000);
			valueTv.setText("0.00");
			panelView.setdata(0);
			panelView.invalidate();
		}
		
		handler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
		
	}
	private void initEvents(){
		titleLeftIv.setOnClickListener(this);
		statusOnBt.setOnClickListener(this);
		statusOffBt.setOnClickListener(this);
	}
	private void initViews(){
		titleLeftIv = (ImageView) view.findViewById(R.id.fragment_title_left);
		titleRightIv = (ImageView) view.findViewById(R.id.fragment_title_right);
		titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
		titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
		panelView = (PowerPanelView) view.findViewById(R.id.power_panelview);
		valueTv = (TextView) view.findViewById(R.id.power_value);
		statusOnBt = (Button) view.findViewById(R.id.power_status_on);
		statusOffBt = (Button) view.findViewById(R.id.power_status_off);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The back arrow closes the hosting activity, then StaticUtil.exitAnimation runs on
			// it.
			case R.id.fragment_title_left:
				getActivity().finish();
				StaticUtil.exitAnimation(getActivity());
				break;
			// The on button shows while the meter is on, so tapping it sends the off packet and
			// clears the stored power and both counters, leaving text and needle at zero.
			case R.id.power_status_on:
				statusOnBt.setVisibility(View.GONE);
				statusOffBt.setVisibility(View.VISIBLE);
				eventSwitch(false);
				isUpdatePower =false;
				Config.meters.get(Config.flagItem).power=0;
				handler.postAtTime(updateRun, 3000);
				valueTv.setText("0.00");
				panelView.setdata(0);
				panelView.invalidate();
				current = 0.0f;
				needle = 0;
				break;
			// The off button shows while the meter is off; tapping it sends the on packet and
			// queues an update.
			case R.id.power_status_off:
				statusOnBt.setVisibility(View.VISIBLE);
				statusOffBt.setVisibility(View.GONE);
				eventSwitch(true);
				// Clearing this makes the next POWER_UPDATE_DATA message request fresh status
				// through GetStatus.
				Config.meters.get(Config.flagItem).isGetStatus=false;
				isUpdatePower =false;
				handler.postAtTime(updateRun, 3000);
				handler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the shared reference stops Config from holding this destroyed fragment's
		// handler.
		Config.powerHandler = null;
		handler.removeCallbacks(gradientRun);
		handler.removeCallbacks(gradientViewRun);
	}
	
	/**
	 * Created without a looper, the handler binds to the looper of the thread that constructs the
	 * fragment.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 1000 only matches button visibility to isOn; both data messages post it as
			// their last step.
			case 1000:
				if (Config.meters.get(Config.flagItem).isOn) {
					statusOnBt.setVisibility(View.VISIBLE);
					statusOffBt.setVisibility(View.GONE);
				} else {
					statusOnBt.setVisibility(View.GONE);
					statusOffBt.setVisibility(View.VISIBLE);
				}
				break;
			case Config.POWER_UPDATE_DATA:
				// As in POWER_GET_DATA, only one chain of each runnable is kept.
				handler.removeCallbacks(gradientRun);
				handler.removeCallbacks(gradientViewRun);
				if (!Config.meters.get(Config.flagItem).isGetStatus) {
					GetStatus(Config.flagItem);
				}
				// Resetting to zero makes both animations restart from the bottom. POWER_GET_DATA
				// does not reset, so it continues from the current values.
				current = 0.0f;
				needle = 0;
				// Power above 4500 matches no range, so step keeps its previous value.
				if(Config.meters.get(Config.flagItem).power<=10){
					step = 1;
				} else if(Config.meters.get(Config.flagItem).power>10 && Config.meters.get(Config.flagItem).power<=100){
					step = 10;
				} else if(Config.meters.get(Config.flagItem).power>100 && Config.meters.get(Config.flagItem).power<=500){
					step = 50;
				} else if(Config.meters.get(Config.flagItem).power>500&&Config.meters.get(Config.flagItem).power<=1500){
					step = 150;
				} else if(Config.meters.get(Config.flagItem).power>1500&&Config.meters.get(Config.flagItem).power<=4500){
					step = 450;
				}
				// The needle is drawn at zero at once, matching the reset of needle above.
				panelView.setdata(0);
				panelView.invalidate();
				// When isUpdatePower is false, text and needle keep their zero values until a
				// later message arrives with it true.
				if(isUpdatePower){
					handler.post(gradientRun);
					handler.post(gradientViewRun);
				}
				handler.sendEmptyMessage(1000);
				break;
			case Config.POWER_GET_DATA:
				// Removing both runnables first keeps only one chain of each running. Without
				// this, every POWER_GET_DATA message would start another chain and speed up the
				// updates.
				handler.removeCallbacks(gradientRun);
				handler.removeCallbacks(gradientViewRun);
				// With power 800 the step is 150, so the text climbs 150.0, 300.0, 450.0, 600.0
				// and 750.0, then shows 800.00.
				if(Config.meters.get(Config.flagItem).power<=10){
					step = 1;
				} else if(Config.meters.get(Config.flagItem).power>10 && Config.meters.get(Config.flagItem).power<=100){
					step = 10;
				} else if(Config.meters.get(Config.flagItem).power>100 && Config.meters.get(Config.flagItem).power<=500){
					step = 50;
				} else if(Config.meters.get(Config.flagItem).power>500&&Config.meters.get(Config.flagItem).power<=1500){
					step = 150;
				} else if(Config.meters.get(Config.flagItem).power>1500&&Config.meters.get(Config.flagItem).power<=4500){
					step = 450;
				}
				if(isUpdatePower){
					handler.post(gradientRun);
					handler.post(gradientViewRun);
				}
				handler.sendEmptyMessage(1000);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 动态显示电量数值
	 */
	Runnable gradientRun = new Runnable() {
		@Override
		public void run() {
			// Both branches repost every 100 ms, so the text keeps following later power values
			// until the callback is removed. With power 250 and step 50 the text shows 50.0,
			// 100.0, 150.0 and 200.0, then 250.00.
			if (current + step < Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power)))) {
				current = current + step;
				valueTv.setText(String.format("%.1f",current));
				handler.postDelayed(this, 100);
			} else if (current + step >= Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power)))) {
				current = Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power)));
				valueTv.setText(String.format("%.2f",current));
				handler.postDelayed(this, 100);
			}
		};
	};
	/**
	 * 功率指針渐变显示
	 */
	Runnable gradientViewRun = new Runnable() {
		@Override
		public void run() {
			// The needle climbs in steps sized by the power range, every 50 ms, and stops once
			// needle reaches power. With power 1200 it moves in steps of 150 and reaches 1200 after
			// 8 steps. When power is 0 or below, or above 4500, no step matches and no repost
			// happens.
			if (needle < Config.meters.get(Config.flagItem).power) {
				if(0<Config.meters.get(Config.flagItem).power&&Config.meters.get(Config.flagItem).power<=10){
					needle = needle + 1;
					panelView.setdata(needle);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				} else if(10<Config.meters.get(Config.flagItem).power&&Config.meters.get(Config.flagItem).power<=100){
					needle = needle + 10;
					panelView.setdata(needle);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				} else if(100<Config.meters.get(Config.flagItem).power&&Config.meters.get(Config.flagItem).power<=500){
					needle = needle + 50;
					panelView.setdata(needle);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				} else if(500<Config.meters.get(Config.flagItem).power&&Config.meters.get(Config.flagItem).power<=1500){
					panelView.setdata(needle);
					needle = needle + 150;
					panelView.setdata(needle);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				} else if(1500<Config.meters.get(Config.flagItem).power&&Config.meters.get(Config.flagItem).power<=4500){
					needle = needle + 450;
					panelView.setdata(needle);
					panelView.invalidate();
					handler.postDelayed(this, 50);
				}
			} else {
				// This final set snaps the needle to the power, cut to an int, which matters when
				// the last step overshoots: with power 1300 and step 150 the needle is drawn at
				// 1350 once, then set to 1300.
				panelView.setdata((int)(Config.meters.get(Config.flagItem).power));
				panelView.invalidate();
			}
		};
	};
	
	/**
	 * 读取实时电量数据
	 */
	private void GetStatus(int tag) {
		// Bytes not set below stay zero, as Java fills new arrays with zeros.
		byte[] dataByte = new byte[9];
		dataByte[0] = (byte) (0x0f & 0xff);
		dataByte[1] = (byte) (0x05 & 0xff);
		dataByte[2] = (byte) (0x04 &0xff);
		
		dataByte[6] = (byte) (0x05 & 0xff);
		
		dataByte[7] = (byte) (0xff & 0xff);
		dataByte[8] = (byte) (0xff & 0xff);
		// The packet goes out as a WRITE_BLE_DATA message for meter tag, sent through
		// Config.sendMsg with this handler.
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, tag, dataByte);
	}

	/**
	 * 开关设置，报文长度10位
	 */
	private void eventSwitch(boolean isOn) {
		byte[] dataByte = new byte[10];
		int checkCode = 0x01;
		dataByte[0] = (byte) (0x0f & 0xff);
		dataByte[1] = (byte) (0x06 & 0xff);
		dataByte[2] = (byte) (0x03 & 0xff);
		// Byte 4 is the only byte that differs between the on and off packets.
		dataByte[4] = (byte) ((isOn ? 0x01 : 0x00) & 0xff);
		dataByte[8] = (byte) (0xff & 0xff);
		dataByte[9] = (byte) (0xff & 0xff);
		// The check code starts at 1 and adds bytes 2 to 6 as unsigned values, so on gives 1+3+1 =
		// 5 and off gives 1+3 = 4.
		for (int i = 2; i < 7; i++) {
			checkCode += (dataByte[i] & 0xff);
		}
		// Only the low 8 bits of the sum are kept, so a total over 255 wraps.
		dataByte[7] = (byte) (checkCode & 0xff);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, dataByte);
	}
}

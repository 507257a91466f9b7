/*
 * Shows the app settings screen. It has rows that open the language, sharing, help and about
 * screens, plus an editable electricity price. In inits, the stored price string "W.CC" is split
 * into whole and cents, which seed a two-picker dialog. Confirming that dialog writes the new
 * value to the label and to the "price_for_electricity" preference. A "saveLanguage" broadcast,
 * registered in onResume and unregistered in onDestroy, closes this screen.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meterplug.R;

public class AppSettingsActivity extends BaseActivity implements NumberPicker.OnScrollListener {
	private ImageView titleLeftIv,titleRightIv;
	private TextView titleNameTv,languageTv,priceTv;
	private RelativeLayout languageRl,priceRl,helpRl,aboutRl,showRl;
	/**
	 * These hold the price split into parts: whole runs from 0 to 9 and cents from 0 to 99,
	 * matching the picker ranges. They are set in inits and replaced only on confirm.
	 */
	private int whole, cents;
	private NumberPicker wholeNp, centsNp;
	private String symbol;
	private CustomDialog.Builder builder;
	
	/**
	 * This closes the settings screen as soon as any "saveLanguage" broadcast arrives while the
	 * receiver is registered.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("saveLanguage")) {
				defaultFinish();				
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_settings_language_rl:
			startActivity(LanguageActivity.class);
			break;
		case R.id.activity_settings_show_rl:			
			startActivity(ShowBuddyTheAppActivity.class);
			break;
		case R.id.activity_settings_help_rl:
			startActivity(HelpAndFeedbackActivity.class);
			break;
		case R.id.activity_settings_price_rl:
			eventPrice();
			break;
		case R.id.activity_settings_about_rl:
			startActivity(AboutActivity.class);
			break;
		case R.id.title_left:
			defaultFinish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		// Whatever the scroll state, if both pickers now read zero, cents is pushed to 1. This
		// makes the smallest price the dialog can show 0.01, not 0.00.
		switch (scrollState) {
		case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
		case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
			if (wholeNp.getValue() == 0 && centsNp.getValue() == 0) {
				centsNp.setValue(1);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Registering here means the receiver is only active once the screen has resumed. The matching
	 * unregister happens in onDestroy.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//注册广播接收者
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("saveLanguage");
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//注销广播接收者
		unregisterReceiver(broadcastReceiver);
	}
	
	@SuppressLint("NewApi")
	private void eventPrice() {
		View view = getLayoutInflater().inflate(R.layout.dialog_choose_two_num, null);
		wholeNp = (NumberPicker) view.findViewById(R.id.num_one);
		centsNp = (NumberPicker) view.findViewById(R.id.num_two);
		
		// The displayed strings match the values 0 to 9 one to one, so getValue() returns the
		// digit the user sees.
		String[] wholeArray = new String[10];
		for (int i = 0; i < 10; i++) {
			wholeArray[i] = String.format("%d", i);
		}
		wholeNp.setDisplayedValues(wholeArray);
		wholeNp.setMinValue(0);
		wholeNp.setMaxValue(9);
		wholeNp.setValue(whole);
		
		// The labels are zero-padded, so a value of 5 shows as "05", in step with how the price
		// label formats cents.
		String[] centsArray = new String[100];
		for (int i = 0; i < 100; i++) {
			centsArray[i] = String.format("%02d", i);
		}
		centsNp.setDisplayedValues(centsArray);
		centsNp.setMinValue(0);
		centsNp.setMaxValue(99);
		centsNp.setValue(cents);
		
		builder = new CustomDialog.Builder(AppSettingsActivity.this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// whole and cents change only on confirm. Cancel leaves them and the stored price
				// as they were.
				whole = wholeNp.getValue();
				cents = centsNp.getValue();
				priceTv.setText(symbol + whole + "." + String.format("%02d", cents));
				SharedPreferencesUtil.setData(AppSettingsActivity.this, "price_for_electricity", whole + "." + String.format("%02d", cents));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		// The scroll listeners are attached after show(), so the initial setValue calls above
		// cannot trigger the zero check.
		wholeNp.setOnScrollListener(this);
		centsNp.setOnScrollListener(this);
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_app_settings);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		
		languageTv = (TextView) findViewById(R.id.activity_settings_language);
		languageRl = (RelativeLayout) findViewById(R.id.activity_settings_language_rl);
		priceTv = (TextView) findViewById(R.id.activity_settings_price);
		priceRl = (RelativeLayout) findViewById(R.id.activity_settings_price_rl);
		helpRl = (RelativeLayout) findViewById(R.id.activity_settings_help_rl);
		aboutRl = (RelativeLayout) findViewById(R.id.activity_settings_about_rl);
		showRl = (RelativeLayout) findViewById(R.id.activity_settings_show_rl);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		languageRl.setOnClickListener(this);
		priceRl.setOnClickListener(this);
		helpRl.setOnClickListener(this);
		aboutRl.setOnClickListener(this);
		showRl.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		// This runs first because the split below reads Config.perElectricityPrice, which must
		// already hold a "whole.cents" string.
		initperElectricityPrice();
		titleNameTv.setText(R.string.app_settings);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);
		
		languageTv.setText(getResources().getStringArray(R.array.languageArray)[Config.flaglanguageItem]);
		symbol = StaticUtil.getSymbol(Config.flaglanguageItem);
		// For example, "1.25" gives whole 1 and cents 25. A string without a dot has no index 1,
		// so the split throws ArrayIndexOutOfBoundsException.
		whole = Integer.parseInt(Config.perElectricityPrice.split("\\.")[0]);
		cents = Integer.parseInt(Config.perElectricityPrice.split("\\.")[1]);
		priceTv.setText(symbol + Config.perElectricityPrice);
	}
}

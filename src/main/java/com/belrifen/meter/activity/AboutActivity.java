/*
 * Shows the about screen: the installed version name, and rows that open the website, the phone
 * dialer or an email client through intents. On start it also sends a version-check request to the
 * shared network thread. The request carries this screen's handler in Message.obj, and that
 * handler accepts INIT_APP_VERSION replies whose bundle has a "response" string. The BaseActivity
 * lifecycle calls getLayout, initViews, initEvents and inits, and inits needs the views that
 * initViews found.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meterplug.R;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AboutActivity extends BaseActivity {
	private ImageView titleLeftIv,titleRightIv;
	private TextView titleNameTv, versionCurrentTv,  versionNewTv; 
	private RelativeLayout updateRl,websiteRl,callRl,emailRl;
	
	/**
	 * Only the website, call, email and back ids have cases here. Any other id, including the
	 * update row's, reaches default and does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_website_rl:
			startActivity(Intent.ACTION_VIEW, getString(R.string.website_msg));
			break;
		case R.id.about_call_rl:
			startActivity(Intent.ACTION_VIEW, getString(R.string.call_support_msg));
			break;
		case R.id.about_email_rl:
			startActivity(Intent.ACTION_SENDTO, "mailto:" + getString(R.string.email_support_msg));
			break;
		case R.id.title_left:
			defaultFinish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		
		versionCurrentTv = (TextView) findViewById(R.id.about_version_current_msg);		
		versionNewTv = (TextView) findViewById(R.id.about_version_new_msg);		
		updateRl = (RelativeLayout) findViewById(R.id.about_update_rl);
		websiteRl = (RelativeLayout) findViewById(R.id.about_website_rl);
		callRl = (RelativeLayout) findViewById(R.id.about_call_rl);
		emailRl = (RelativeLayout) findViewById(R.id.about_email_rl);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		updateRl.setOnClickListener(this);
		websiteRl.setOnClickListener(this);
		callRl.setOnClickListener(this);
		emailRl.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.about);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);		
		//版本号
		try {
			// The version name comes from this app's own package info. If the lookup fails, the
			// stack trace is printed and the label keeps its layout text.
			versionCurrentTv.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		versionNewTv.setText(R.string.app_current);
		// The "new version" label is already set to app_current before the request goes out, so
		// that text stays on screen if the reply never arrives.
		initVersion();
	}
	
	// 初始化获取更新版本
	private void initVersion() {
		// The request is a GET-style query string in "msg" plus a base address in "url". The JSON
		// parameter is URL-encoded before it goes into the json= field.
		Message msg = new Message(); 
		Bundle bundle = new Bundle();
		msg.obj=handler;   	 
		msg.what=Config.INIT_APP_VERSION;
		String param = "{\"package\":\"com.revogi.meterplug\"}";
		param = URLEncoder.encode(param);
		String s = String.format("?cmd=%d&json=%s",602,param);
		bundle.putString("msg",s);
		bundle.putString("url","http://server.meter.example/services/ajax.html");
		msg.setData(bundle);
		// Config.netThread must be non-null here, or opening this screen throws a
		// NullPointerException.
		Config.netThread.getHandler().sendMessage(msg);
	}
	
	// 返回的数据
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.INIT_APP_VERSION:
				AnalyGetVer(msg.getData().getString("response"));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Only a reply whose code is 400 updates the label, and it sets the same app_current text as
	 * inits. Any other code leaves the label as it is. A malformed reply, or one without "code",
	 * throws JSONException, which is printed and swallowed.
	 */
	private void AnalyGetVer(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt("code");
			if (400 == code) {
				versionNewTv.setText(R.string.app_current);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when the device reports PHONE_TYPE_NONE, meaning it has no telephony
	 * radio. Every other phone type counts as able to call.
	 */
	private boolean isCall() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }
}

/*
 * Collects a contact address and feedback text and hands them to Config.netThread to be posted.
 * Leaving by the title button or the back key copies both fields into Config.contact and
 * Config.feedBack, and inits puts them back, so a draft survives closing and reopening the screen
 * within the process.
 */
package com.belrifen.meter.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meterplug.R;

public class HelpAndFeedbackActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private TextView titleRightTv;

	private EditText contactEt;
	private EditText feedBackEt;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The fields are saved into Config on every exit, including after a successful send, when
		// they have just been emptied.
		case R.id.title_left:
			defaultFinish();
			Config.contact = contactEt.getText().toString();
			Config.feedBack = feedBackEt.getText().toString();
			break;
		case R.id.title_right:
			eventSend();
			break;
		default:
			break;
		}
	}

	private void eventSend() {
		// The checks run in order, so only the first missing field is reported, and nothing is
		// sent until both fields have text.
		if (TextUtils.isEmpty(contactEt.getText())) {
			CustomToast.makeText(HelpAndFeedbackActivity.this, getResources()
					.getString(R.string.help_hint2));
		} else if (TextUtils.isEmpty(feedBackEt.getText())) {
			CustomToast.makeText(HelpAndFeedbackActivity.this, getResources()
					.getString(R.string.help_hint3));
		} else {
			// 判断手机是否联网
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
			// A null NetworkInfo means there is no active network; only a connected one lets the
			// send go ahead.
			if (networkInfo != null && networkInfo.isConnected()) {
				// The hint is shown as soon as the request is queued; the outcome of the post is
				// not reported on this screen.
				CustomToast.makeText(HelpAndFeedbackActivity.this, getResources()
						.getString(R.string.help_hint4));
				SendFeedback(contactEt.getText().toString(), feedBackEt.getText().toString());
				// Because the fields are cleared, the next exit stores empty drafts.
				contactEt.setText("");
				feedBackEt.setText("");
			} else {
				CustomToast.makeText(HelpAndFeedbackActivity.this, getResources()
						.getString(R.string.help_hint5));
			}
		}
	}

	/**
	 * contact information and feedback 联系方式和feedback
	 */
	private void SendFeedback(String mail, String content) {
		// The request goes through the network thread's handler as POST_FEEDBACK, with url, param1
		// and param2 in the bundle; the content gets a fixed app prefix.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.what = Config.POST_FEEDBACK;
		bundle.putString("url", "http://feedback.example/suggestions/");
		bundle.putString("param1", mail);
		bundle.putString("param2", "Android-SmartMeter:" + content);
		msg.setData(bundle);
		Config.netThread.getHandler().sendMessage(msg);
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_help_and_feedback);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightTv = (TextView) findViewById(R.id.title_right);

		contactEt = (EditText) findViewById(R.id.help_contact);
		feedBackEt = (EditText) findViewById(R.id.help_feed_back);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		contactEt.setText(Config.contact);
		feedBackEt.setText(Config.feedBack);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			Config.contact = contactEt.getText().toString();
			Config.feedBack = feedBackEt.getText().toString();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

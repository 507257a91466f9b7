/*
 * A static screen whose content comes entirely from its layout; the code only sets the title and
 * makes the back arrow finish with the exit animation.
 */
package com.belrifen.meter.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meterplug.R;

/**
 * Shows a code that a friend scans to get the app.
 */
public class ShowBuddyTheAppActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private TextView titleNameTv;

	@Override
	public void onClick(View v) {
		// Only the back arrow gets this listener, so any click finishes.
		defaultFinish();
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_show_buddy);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleNameTv = (TextView) findViewById(R.id.title_name);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.show_buddy);
	}
}

/*
 * Hosts a power fragment and a timer fragment in one container and switches between them from two
 * tab labels. Both fragments are added once in inits, with the timer one hidden, so a switch only
 * shows one and hides the other, and each keeps its own state. The selected state of the labels
 * follows whichever fragment is visible.
 */
package com.belrifen.meter.activity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.fragment.PowerFragment;
import com.belrifen.meter.fragment.TimerFragment;
import com.belrifen.meterplug.R;

/**
 * The meter at Config.flagItem: power and timer tabs, switched by hiding one and showing the other.
 */
public class DeviceActivity extends BaseActivity {
	private TextView powerTv, timerTv;
	private Fragment powerFragment, timerFragment;

	@Override
	public void onClick(View v) {
		// Any click that is not on the power tab counts as the timer tab, since only the two tabs
		// get this listener.
		boolean power = v.getId() == R.id.device_tab_power;
		powerTv.setSelected(power);
		timerTv.setSelected(!power);
		getSupportFragmentManager().beginTransaction().show(power ? powerFragment : timerFragment)
				.hide(power ? timerFragment : powerFragment).commit();
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_device);
	}

	@Override
	protected void initViews() {
		powerTv = (TextView) findViewById(R.id.device_tab_power);
		timerTv = (TextView) findViewById(R.id.device_tab_timer);
	}

	@Override
	protected void initEvents() {
		powerTv.setOnClickListener(this);
		timerTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		powerFragment = new PowerFragment();
		timerFragment = new TimerFragment();
		powerTv.setSelected(true);
		// Both fragments must be in the manager before onClick runs, because show and hide only
		// act on fragments that are already added.
		getSupportFragmentManager().beginTransaction().add(R.id.device_content, powerFragment)
				.add(R.id.device_content, timerFragment).hide(timerFragment).commit();
	}
}

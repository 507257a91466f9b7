/*
 * Displays the random on/off schedule stored on the meter at Config.flagItem, read-only: its time
 * window and the days it is active. Every value comes from fields of the meter object, so this
 * screen sends nothing and shows whatever was last stored there.
 */
package com.belrifen.meter.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meterplug.R;

/**
 * The burglar schedule of the meter at Config.flagItem, as device settings last read it.
 */
public class RandomGeneratorActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private TextView titleNameTv, timeTv, weekTv;

	@Override
	public void onClick(View v) {
		defaultFinish();
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_random_generator);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		timeTv = (TextView) findViewById(R.id.random_time);
		weekTv = (TextView) findViewById(R.id.random_week);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.random_generator);
		Config.meter meter = Config.meters.get(Config.flagItem);
		// With the mode off, only the not-open text is set, and the week line stays as the layout
		// has it.
		if (!meter.isBurglar) {
			timeTv.setText(R.string.not_open);
			return;
		}
		// Index 0 of each array goes before the colon and index 1 after it; for example, {22, 5}
		// and {6, 30} show 22:05-06:30.
		timeTv.setText(String.format("%02d:%02d-%02d:%02d", meter.startTime[0], meter.startTime[1],
				meter.endTime[0], meter.endTime[1]));
		// Bit 0 of weekday is Sunday, bit 6 Saturday.
		String[] days = getResources().getStringArray(R.array.weekArray);
		StringBuilder week = new StringBuilder();
		for (int i = 0; i < days.length; i++) {
			// The shift binds before the &, so this tests bit i. For example, weekday 0x41 sets
			// bits 0 and 6 and picks the first and last entries of weekArray.
			if ((meter.weekday & 1 << i) != 0) {
				week.append(days[i]).append(' ');
			}
		}
		// trim drops the space after the last day, and no set bits give an empty line.
		weekTv.setText(week.toString().trim());
	}
}

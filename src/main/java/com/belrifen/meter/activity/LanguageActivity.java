/*
 * Lets the user pick a display language from R.array.languageArray and apply it. A tapped row's
 * position goes straight into the shared Config.flaglanguageItem; the title-right button stores
 * that index and reopens the main screen.
 */
package com.belrifen.meter.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.adapter.LanguageListAdapter;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meterplug.R;

public class LanguageActivity extends BaseActivity {
	private ImageView titleLeftIv;
	private TextView titleRightTv;

	private ListView languageLv;

	private LanguageListAdapter languageListAdapter;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;
		case R.id.title_right:
			// Stores the index under the key "language", broadcasts the "saveLanguage" action,
			// then reuses the same intent with MainActivity as its class, so the started activity
			// still carries that action.
			SharedPreferencesUtil.setData(this, "language", Config.flaglanguageItem);
			Intent intent = new Intent("saveLanguage");
			sendBroadcast(intent);
			intent.setClass(this, MainActivity.class);
			startActivity(intent);

			defaultFinish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_language);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightTv = (TextView) findViewById(R.id.title_right);

		languageLv = (ListView) findViewById(R.id.language_lv);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		initList();
	}

	private void initList() {
		languageListAdapter = new LanguageListAdapter(LanguageActivity.this,
				getResources().getStringArray(R.array.languageArray));
		languageLv.setAdapter(languageListAdapter);
		languageLv.setDivider(null);
		languageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection goes into the static field at once, so backing out with the left
				// button leaves it changed in Config even though it was never written to
				// preferences.
				Config.flaglanguageItem = position;
				languageListAdapter.notifyDataSetChanged();
			}
		});
	}
}

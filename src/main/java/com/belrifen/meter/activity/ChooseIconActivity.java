/*
 * Shows the names in ICONS as a grid of drawables and, when one is tapped, finishes with RESULT_OK
 * and that name in the result intent; the back arrow finishes without setting a result.
 * BaseActivity calls getLayout, initViews, initEvents and inits in that order, so the views are
 * found before the listeners and the adapter are attached to them.
 */
package com.belrifen.meter.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meterplug.R;

/**
 * Lets the user pick a meter's icon; returns its drawable name as the "resName" extra.
 */
public class ChooseIconActivity extends BaseActivity {
	/**
	 * Grid positions index this array directly, in both the adapter and the click handler, so each
	 * name must match a drawable resource.
	 */
	private static final String[] ICONS = { "icon_lamp", "icon_fan", "icon_tv" };
	private ImageView titleLeftIv;
	private TextView titleNameTv;
	private GridView iconGv;

	@Override
	public void onClick(View v) {
		defaultFinish();
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_choose_icon);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		iconGv = (GridView) findViewById(R.id.choose_icon_gv);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		iconGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("resName", ICONS[position]));
				defaultFinish();
			}
		});
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.choose_icon);
		// Layout id 0 is never inflated, because getView is overridden and never calls the
		// superclass version.
		iconGv.setAdapter(new ArrayAdapter<String>(this, 0, ICONS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh ImageView is built on every call, and convertView is not reused.
				ImageView icon = new ImageView(getContext());
				// A name with no matching drawable gives id 0, which leaves the cell without an
				// image.
				icon.setImageResource(StaticUtil.getIdByName(getContext(), "drawable", ICONS[position]));
				return icon;
			}
		});
	}
}

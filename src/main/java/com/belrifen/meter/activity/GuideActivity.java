/*
 * Shows a two-page introductory pager with a row of dot indicators in which the enabled dot marks
 * the current page. inits inflates both pages into the adapter, initDots binds the dots, and
 * onPageSelected keeps them in step.
 */
package com.belrifen.meter.activity;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrifen.meter.adapter.GuideAdapter;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meterplug.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private GuideAdapter guideAdapter;
	private List<View> view;
	private LinearLayout dotLy;
	private ImageView[] dotIv;
	private int currentIndex;

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_guide);
	}

	@Override
	protected void initViews() {
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		dotLy = (LinearLayout) findViewById(R.id.guide_ly);
	}

	@Override
	protected void initEvents() {
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void inits() {
		LayoutInflater layoutInflater = getLayoutInflater();
		view = new ArrayList<View>();
		view.add(layoutInflater.inflate(R.layout.viewpager_guide1, null));
		view.add(layoutInflater.inflate(R.layout.viewpager_guide2, null));
		guideAdapter = new GuideAdapter(view, this);
		viewPager.setAdapter(guideAdapter);
		initDots();
	}

	/**
	 * Dots are not created here: the first view.size() children of dotLy are taken in order, so
	 * the layout must hold at least that many ImageView children. All of them are disabled, then
	 * page 0's dot is enabled.
	 */
	private void initDots() {
		dotIv = new ImageView[view.size()];
		for (int i = 0; i < view.size(); i++) {
			dotIv[i] = (ImageView) dotLy.getChildAt(i);
			dotIv[i].setEnabled(false);
		}
		currentIndex = 0;
		dotIv[currentIndex].setEnabled(true);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Enabling the new dot and then disabling the one at currentIndex moves the mark; going
		// from page 0 to 1 enables dot 1 and disables dot 0.
		dotIv[position].setEnabled(true);
		dotIv[currentIndex].setEnabled(false);
		currentIndex = position;
	}
}

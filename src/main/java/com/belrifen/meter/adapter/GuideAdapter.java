/*
 * Feeds a ViewPager from a fixed list of page views that are already built. Each page is added to
 * the pager when it is needed and removed when the pager lets it go. The page view itself serves
 * as the key object, which is why isViewFromObject compares by identity.
 */
package com.belrifen.meter.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belrifen.meterplug.R;

import java.util.List;

/**
 * The guide's pages; the start button on the last page closes the guide.
 */
public class GuideAdapter extends PagerAdapter {
	private List<View> views;
	private Context context;

	public GuideAdapter(List<View> views, Context context) {
		this.views = views;
		this.context = context;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View view = views.get(position);
		((ViewPager) container).addView(view);
		// Only the last page has to contain guide_start, and context must be the Activity that
		// hosts the pager, since it is cast in order to close it.
		if (position == views.size() - 1) {
			view.findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity) context).finish();
				}
			});
		}
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}

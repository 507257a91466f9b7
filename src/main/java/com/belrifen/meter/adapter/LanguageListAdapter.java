/*
 * Builds the rows of the language list from a string array, one item_language row per entry,
 * recycling rows through convertView. The check mark's visibility is set on every bind, so a
 * recycled row never keeps the mark of the language it showed before. After
 * Config.flaglanguageItem changes, the marks move once the list is redrawn.
 */
package com.belrifen.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meterplug.R;

/**
 * The languages, with the one at Config.flaglanguageItem marked.
 */
public class LanguageListAdapter extends BaseAdapter {
	private Context context;
	private String[] languages;

	public LanguageListAdapter(Context context, String[] languages) {
		this.context = context;
		this.languages = languages;
	}

	@Override
	public int getCount() {
		return languages.length;
	}

	@Override
	public Object getItem(int position) {
		return languages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_language, parent, false);
		}
		((TextView) convertView.findViewById(R.id.item_language_name)).setText(languages[position]);
		// INVISIBLE keeps the mark's space, so the names stay aligned.
		convertView.findViewById(R.id.item_language_check).setVisibility(
				position == Config.flaglanguageItem ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}

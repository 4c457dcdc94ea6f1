/*
 * Adapts AWRAudio items to list_row views. The superclass inflates or reuses each row, and
 * ListViewCustomAdapter.fillRow then writes the audio's title and its formatted publication date
 * into it.
 */
package com.landavia.awr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A show's audio list: a row shows the audio's title and publication date.
 */
public class ListViewAWRAudioAdapter extends ArrayAdapter<AWRAudio> {

	public ListViewAWRAudioAdapter(Context context, List<AWRAudio> audios) {
		// Naming rowTitle lets ArrayAdapter write each item's toString there first; getView then
		// overwrites that text.
		super(context, R.layout.list_row, R.id.rowTitle, audios);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AWRAudio audio = getItem(position);
		return ListViewCustomAdapter.fillRow(super.getView(position, convertView, parent), audio.getTitle(), audio.getPubdate_String());
	}
}

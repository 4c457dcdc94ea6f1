package com.landavia.awr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.developerworks.android.Message;

/**
 * The news list: a row shows the message's title and date.
 */
public class ListViewCustomAdapter extends ArrayAdapter<Message> {

	public ListViewCustomAdapter(Context context, List<Message> messages) {
		super(context, R.layout.list_row, R.id.rowTitle, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = getItem(position);
		return fillRow(super.getView(position, convertView, parent), message.getTitle(), message.getDate());
	}

	/**
	 * Sets the two lines of a list_row; the other list adapters use it too.
	 */
	static View fillRow(View row, String title, String details) {
		((TextView) row.findViewById(R.id.rowTitle)).setText(title);
		((TextView) row.findViewById(R.id.rowDetails)).setText(details);
		return row;
	}
}

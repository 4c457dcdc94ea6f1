package com.landavia.awr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The rows of Now playing and Results. The "coming up" header has only its start time set, and
 * the "no results" row only its language, so empty parts are left out of a row. Only the start
 * time is shown: getTimeAdjustedShows turns it, and not the end time, into local time.
 */
public class ListViewRadioShowAdapter extends ArrayAdapter<RadioShow> {

	public ListViewRadioShowAdapter(Context context, List<RadioShow> shows) {
		super(context, R.layout.list_row, R.id.rowTitle, shows);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioShow show = getItem(position);
		String title = join("  ", show.getStart_time(), show.getLanguage());
		String details = join(", ", show.getWeek_days(), (show.getFreq() + " " + show.getMeterband()).trim(), show.getService_area());
		return ListViewCustomAdapter.fillRow(super.getView(position, convertView, parent), title, details);
	}

	private static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part.equals(""))
				continue;
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(part);
		}
		return sb.toString();
	}
}

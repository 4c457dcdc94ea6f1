package com.landavia.awr;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The language list: a row a language.
 */
public class ListViewLanguageAdapter extends ArrayAdapter<String> {

	public ListViewLanguageAdapter(Context context, ArrayList<String> languages) {
		super(context, R.layout.language_list_row, languages);
	}
}

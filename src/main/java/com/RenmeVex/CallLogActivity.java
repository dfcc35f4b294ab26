package com.RenmeVex;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the call log, or the dial log when iShowDialLog is set. Picking an entry puts its number
 * in the dial field.
 */
public class CallLogActivity extends ListActivity {

	public static RenmeVex iActivity = null;
	public static boolean iShowDialLog = false;

	private ArrayList<String> iEntries = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(iShowDialLog ? "Dial log" : "Call Logs");
		// index 0 holds the newest entry
		String[] log = iShowDialLog ? iActivity.iDialLogStr : iActivity.iCallLogStr;
		for(String entry : log){
			if(entry != null && entry.length() > 0)iEntries.add(entry);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, iEntries));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		iActivity.CallFromLog(iEntries.get(position));
		finish();
	}
}

/*
 * Builds the whole list once in onCreate by reading every user row into strings, then shows them
 * in a plain ListView that serves as the entire content view.
 */
package com.example.m3kaoqin;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步来的师生名单: 姓名 班级 卡号
 */
public class ListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> rows = new ArrayList<String>();
		// Goes through the static MainActivity.dbh, which must already be non-null when this
		// activity starts.
		Cursor cs = MainActivity.dbh.getReadableDatabase().query("user", null, null, null, null, null, null);
		while (cs.moveToNext()) {
			rows.add(cs.getString(cs.getColumnIndex("Name")) + "  " + cs.getString(cs.getColumnIndex("Class"))
					+ "  " + cs.getString(cs.getColumnIndex("Card")));
		}
		// Closed before the view is built, since the adapter holds only the copied strings.
		cs.close();
		ListView lv = new ListView(this);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(lv);
	}
}

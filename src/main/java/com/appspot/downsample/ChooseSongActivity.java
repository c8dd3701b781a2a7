/*
 * Reads the music directory on external storage once in onCreate and keeps the File array, so a
 * tapped list position maps back to the same entry. The displayed names are built in that same
 * order.
 */
package com.appspot.downsample;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

// Lists the files of the Music folder; picking one returns its name and path to MainActivity.
public class ChooseSongActivity extends ListActivity {
	File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		files = new File(Environment.getExternalStorageDirectory(), MainActivity.directory).listFiles();
		// listFiles returns null when the folder is missing or cannot be read; an empty array then
		// gives an empty list instead of a failure.
		if (files == null)
			files = new File[0];
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent();
		i.putExtra("sfName", files[position].getName());
		i.putExtra("sfPath", files[position].getAbsolutePath());
		setResult(RESULT_OK, i);
		finish();
	}
}

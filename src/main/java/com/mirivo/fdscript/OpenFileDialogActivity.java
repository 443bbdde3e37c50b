/*
 * Browses folders as a list, starting at the path in the "start_path" extra. Row 0 is "..", and
 * row k is mFiles[k-1], with folders marked by a trailing "/". Tapping a folder relists the same
 * screen in place. Tapping a file returns RESULT_OK with its absolute path in "file" and finishes.
 */
package com.mirivo.fdscript;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folder in the extra "start_path", with ".." first. Tapping a folder lists it; tapping
 * a file returns its absolute path in the extra "file".
 */
public class OpenFileDialogActivity extends ListActivity
{
	private File mPath;
	private File[] mFiles;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		showFolder(new File(getIntent().getStringExtra("start_path")));
	}

	private void showFolder(File path)
	{
		mPath = path;
		// listFiles returns null for a path that is no readable folder. The list then shows only
		// "..".
		mFiles = path.listFiles();
		if (mFiles == null) {
			mFiles = new File[0];
		}
		// File ordering compares path names, so entries appear sorted by name.
		Arrays.sort(mFiles);

		ArrayList<String> names = new ArrayList<String>();
		names.add("..");
		for (File file : mFiles) {
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The offset of one skips the ".." row. getParentFile is null at the root, and there the
		// tap does nothing.
		File file = (position == 0) ? mPath.getParentFile() : mFiles[position - 1];
		if (file == null) {
			return;
		}

		if (file.isDirectory()) {
			showFolder(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("file", file.getAbsolutePath()));
			finish();
		}
	}
}

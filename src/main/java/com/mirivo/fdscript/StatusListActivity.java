/*
 * Shows the printer status bytes passed in EXTRA_STATUS as a list, with one header per byte
 * followed by one row per bit that tells whether the bit is set. Bit captions come from the status
 * description file chosen in settings, one line per bit in byte order.
 */
package com.mirivo.fdscript;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mirivo.fdscript.adapter.CategoryItem;
import com.mirivo.fdscript.adapter.CategoryListAdapter;
import com.mirivo.fdscript.adapter.Item;
import com.mirivo.fdscript.adapter.ListItem;
import com.mirivo.fdscript.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StatusListActivity extends ListActivity 
{
	public static final String EXTRA_STATUS = "status";

	private SharedPreferences mPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent intent = getIntent();
		byte[] status = intent.getByteArrayExtra(EXTRA_STATUS);

		ArrayList<Item> items = new ArrayList<Item>();

		String[] captions = getCaptions();

		for (int i = 0 ; i < status.length; ++i) {
			items.add(new CategoryItem(getString(R.string.status_byte) + " " + i));
			
			// Eight rows follow each byte header.
			for (int j = 0; j < 8; ++j) {
				String caption;
				// Captions follow the file's line order, so bit 2 of byte 1 uses line index 10.
				int index = i * 8 + j;

				// When there are no captions, or the file is too short, the row falls back to the
				// unknown text.
				if (captions != null && captions.length > index) {
					caption = captions[index];
				} else {
					caption = getString(R.string.unknown);
				}

				// The mask 0x80 >> j puts the most significant bit first, so a byte of 0x05 sets
				// the rows for j = 5 and j = 7.
				items.add(new ListItem(caption, (((status[i] & 0xFF) & (0x80 >> j)) > 0)));
			}
		}
		
		CategoryListAdapter adapter = new CategoryListAdapter(this, items);
		setListAdapter(adapter);
	}

	private String[] getCaptions() {
		String[] captions = null;

		try {
			File path = SettingsActivity.getStatusDescRoot(this);
			final String pref = mPrefs.getString(getString(R.string.pref_status_description_key), "");
			final String s = FileUtil.readFileAsString(path.getAbsolutePath() + "/" + pref);

			// Returns null when reading fails, for example when the chosen description file does
			// not exist.
			captions = s.split("\n");
		} catch (IOException e) {
			/* Return null */
		}

		return captions;
	}
}

/*
 * Shows the app's settings and keeps two list preferences in step with the device. The charset
 * choices come from the platform's installed charsets. The status description choices are the file
 * names in a folder on external storage. Both lists are rebuilt on each resume, and each summary
 * shows the stored value, or a default text when none is set, refreshed on every change through
 * the registered listener. getStatusDescRoot is shared with StatusListActivity, which reads the
 * chosen file from that folder.
 */
package com.mirivo.fdscript;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered in onDestroy, so the preferences stop calling back into a destroyed screen.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        updateSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    	updateSummary();
    }

    @Override
    protected void onDestroy()
    {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
    	// Rebuilding on every resume makes files added to the folder while the screen was away
    	// show up on return.
    	updateList();
        updateSummary();

        super.onResume();
    }

    private void updateCharsetSummary()
    {
        final String charsetKey = getString(R.string.pref_charset_key);

    	String charset = mPrefs.getString(charsetKey, null);

    	ListPreference prefCharset = (ListPreference) findPreference(charsetKey);
    	// An unset or empty value shows the default summary instead of a blank line.
    	if (TextUtils.isEmpty(charset)) {
            prefCharset.setSummary(getString(R.string.pref_charset_summary));
    	} else {
            prefCharset.setSummary(charset);
    	}
    }

    private void updateStatusDescriptionSummary()
    {
        final String statusDescKey = getString(R.string.pref_status_description_key);

    	String statusDesc = mPrefs.getString(statusDescKey, null);

    	ListPreference prefStatusDesc = (ListPreference) findPreference(statusDescKey);
    	if (TextUtils.isEmpty(statusDesc)) {
    		prefStatusDesc.setSummary(getString(R.string.pref_status_description_summary));
    	} else {
    		prefStatusDesc.setSummary(statusDesc);
    	}
    }

    private void updateSummary()
    {
    	updateCharsetSummary();
        updateStatusDescriptionSummary();
    }

    private void updateCharsetList()
    {
    	final String charsetKey = getString(R.string.pref_charset_key);

    	ListPreference prefCharset = (ListPreference) findPreference(charsetKey);

		// The map is sorted by name, so the entries come out in order without further sorting.
		SortedMap<String, Charset> charsets = Charset.availableCharsets();

		String entries[] = new String[charsets.size()];
		int i = 0;
		for (String charset : charsets.keySet()) {
			entries[i++] = charset;
		}
		prefCharset.setEntries(entries);
		// Entries and values are the same strings, so the stored value is the charset name itself.
		prefCharset.setEntryValues(entries);
    }

    private void updateStatusDescList()
    {
    	final String statusDescKey = getString(R.string.pref_status_description_key);

    	ListPreference prefStatusDesc = (ListPreference) findPreference(statusDescKey);

    	File root = getStatusDescRoot(this);
		File[] files = root.listFiles();
		List<String> fileList = new ArrayList<String>();
		// listFiles returns null when the folder is missing or unreadable; the list then stays
		// empty and a toast says so.
		if (files != null) {
			for (File file : files) {
				fileList.add(file.getName());
			}
			// Sorting keeps the list order independent of the order the file system returns.
			Collections.sort(fileList);
		} else {
			Toast.makeText(this, R.string.msg_cant_get_status_desc, Toast.LENGTH_LONG).show();
		}

		String entries[] = new String[fileList.size()];
		int i = 0;
		for (String fileName : fileList) {
			entries[i++] = fileName;
		}
		prefStatusDesc.setEntries(entries);
		prefStatusDesc.setEntryValues(entries);
    }

    private void updateList()
    {
    	updateCharsetList();
    	updateStatusDescList();

    	// Tells the activity that its content changed, so the screen shows the new entries.
    	onContentChanged();
    }

    public static final File getStatusDescRoot(Context context) {
        // The folder is the external storage root, then the app name, then "Descriptions".
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/" + "Descriptions");
    }

}

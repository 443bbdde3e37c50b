/*
 * Lets the user edit, load and run a script of fiscal-printer commands, one command per line, and
 * shows each command's answer and status bytes in a log. A run parses every line into a command
 * number and a data string and sends them to the printer on a worker thread behind a modal
 * progress dialog. Every view change is posted back through the shared Handler to the main thread.
 * The script text is kept in default shared preferences across pauses. Loading a file needs read
 * permission, which is requested here and picked up again in onRequestPermissionsResult before the
 * file chooser's result reaches onActivityResult.
 */
package com.mirivo.fdscript;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mirivo.fdscript.fiscalprinter.FiscalPrinter;
import com.mirivo.fdscript.fiscalprinter.FiscalPrinterException;
import com.mirivo.fdscript.fiscalprinter.FiscalPrinterManager;
import com.mirivo.fdscript.util.FileUtil;
import com.mirivo.fdscript.view.LogEditText;
import com.mirivo.fdscript.view.ScriptEditText;

import java.io.IOException;

public class ScriptActivity extends AppCompatActivity 
{

	/**
	 * Request codes: REQUEST_SCRIPT comes back from the file chooser, REQUEST_STATUS from the
	 * status list, and REQUEST_READ_PERMISSION from the permission request.
	 */
	private final static int REQUEST_SCRIPT = 1;
	private final static int REQUEST_STATUS = 2;
	private final static int REQUEST_READ_PERMISSION = 3;

	private final static String PREF_SCRIPT = "pref_script";

	/**
	 * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
	 * thread; worker-thread code reaches the views only through it.
	 */
	private final Handler mHandler = new Handler();

	private FiscalPrinter mFiscalPrinter;

	private ScriptEditText mScriptView;
	private LogEditText mLogView;
	private TextView mStatusView;
	private ViewSwitcher mViewContainer;

	private SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_script);

		setTitle(getString(R.string.app_name) + " v" + getVersionName());

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mScriptView = findViewById(R.id.script);
		// Restores the text that onPause saved, or an empty editor on first start.
		mScriptView.setText(mPrefs.getString(PREF_SCRIPT, ""));

		mLogView = findViewById(R.id.log);
		// The log is display-only; runScript fills it.
		mLogView.setFocusable(false);
		mLogView.setClickable(false);

		mStatusView = findViewById(R.id.status);
		// Hides the status line until a run reports.
		setStatus("", false);

		mViewContainer = findViewById(R.id.view_container);

		findViewById(R.id.show_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatus();
			}
		});
		findViewById(R.id.show_log).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchView();
			}
		});

		findViewById(R.id.run_script).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String script = mScriptView.getText().toString();
				// An empty editor only shows a toast, and nothing is sent to the printer.
				if (TextUtils.isEmpty(script)) {
					Toast.makeText(getApplicationContext(), R.string.msg_no_script, Toast.LENGTH_SHORT).show();
				} else {
					runScript(script);
				}
			}
		});
		
		// The printer comes from FiscalPrinterManager, and onDestroy closes that manager again when
		// the screen finishes; a screen recreated on a turn keeps it.
		mFiscalPrinter = FiscalPrinterManager.fiscalPrinter();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// apply writes in the background, so pausing is not held up by the disk.
		mPrefs.edit().putString(PREF_SCRIPT, mScriptView.getText().toString()).apply();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (isFinishing()) {
			FiscalPrinterManager.close();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) {
			case REQUEST_SCRIPT: {
				if (resultCode == RESULT_OK) {
					// The chooser returns the chosen path in the "file" extra; if reading fails
					// the editor keeps its text and the message is shown as a toast.
					String filePath = data.getStringExtra("file");
					try {
						String script = FileUtil.readFileAsString(filePath);
						mScriptView.setText(script);
					} catch (IOException e) {
						postToast("IOException: " + e.getMessage());
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_script, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean success = true;

		switch (item.getItemId()) {
			case R.id.load_script:
				// When permission is missing, checkReadPermission starts the request and returns
				// false, and the chooser is opened from onRequestPermissionsResult instead.
				if (checkReadPermission()) {
					Intent intent = new Intent(ScriptActivity.this, OpenFileDialogActivity.class);
					intent.putExtra("start_path", Environment.getExternalStorageDirectory().getPath());
					startActivityForResult(intent, REQUEST_SCRIPT);
				}
				break;
			case R.id.settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;

			default:
				success = super.onOptionsItemSelected(item);

		}

		return success;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Repeats the load-script steps once the user grants access; a denial does
					// nothing.
					Intent intent = new Intent(ScriptActivity.this, OpenFileDialogActivity.class);
					intent.putExtra("start_path", Environment.getExternalStorageDirectory().getPath());
					startActivityForResult(intent, REQUEST_SCRIPT);
				}
				break;
			}
		}
	}

	/**
	 * Returns true only if read access is already granted; otherwise it asks for it, first through
	 * an explanation dialog when the platform says one should be shown, and returns false.
	 */
	public boolean checkReadPermission() {
		boolean canExecute = false;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.title_read_permission)
						.setMessage(R.string.text_read_permission)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								//Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(ScriptActivity.this,
										new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
										REQUEST_READ_PERMISSION);
							}
						})
						.create()
						.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSION);
			}
		} else {
			canExecute = true;
		}

		return canExecute;
	}

	public String getVersionName() {
		// Stays null if the package lookup fails, and the title then ends in " vnull".
		String versionName = null;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			/* Suppress it */
		}

		return versionName;
	}

	private void postToast(final String text) {
		// Posted through the Handler so that worker threads can call it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Work that invokeHelper runs off the main thread; an IOException it throws ends the screen.
	 */
	private interface MethodInvoker {
		void invoke() throws IOException;
	}

	/**
	 * Shows a blocking progress dialog, runs the invoker on a new thread, and dismisses the dialog
	 * when the invoker returns or throws.
	 */
	private void invokeHelper(final MethodInvoker invoker) 
	{
		final ProgressDialog dialog = new ProgressDialog(ScriptActivity.this);
		dialog.setMessage(getString(R.string.msg_please_wait));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming every key, back included, keeps the dialog from being cancelled while
				// the printer is busy.
				return true; // Ignore all keys
			}
		});
		dialog.show();

		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try {
					invoker.invoke();
				} catch (IOException e) {
					// The message is toasted and the activity finishes; the finally block still
					// dismisses the dialog.
					e.printStackTrace();
					postToast("IOException: " + e.getMessage());
					finish();
					return;
				} finally {
					dialog.dismiss();
				}
			}
		});
		thread.start();
	}
	
	private void setStatus(final String status, final boolean error) 
	{
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// An empty or null status hides the line; otherwise errors show in red and other
				// messages in black.
				if (TextUtils.isEmpty(status)) {
					mStatusView.setText("");
					mStatusView.setVisibility(View.GONE);
				} else {
					mStatusView.setText(status);
					mStatusView.setVisibility(View.VISIBLE);
					if (error) {
						mStatusView.setTextColor(Color.RED);
					} else {
						mStatusView.setTextColor(Color.BLACK);
					}
				}
			}
		});		
	}

	private void setScriptError(final int row)
	{
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				mScriptView.setErrorOnRow(row);
			}
		});		
	}
	
	private void setLogError(final int row)
	{
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				mLogView.setErrorOnRow(row);
			}
		});		
	}
	
	private void clearLog() 
	{
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				mLogView.setText("");
			}
		});		
	}

	private void addLog(final String text) 
	{
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				mLogView.append(text + "\n");
			}
		});		
	}

	/**
	 * Runs the script line by line and stops at the first line that fails.
	 */
	protected void runScript(final String script) 
	{
		final String[] lines = script.split("\n");

		// These posts are queued before the worker starts, so the old status, error mark and log
		// are cleared before the first new log row appears.
		setStatus("", false);
		setScriptError(-1);
		clearLog();

		invokeHelper(new MethodInvoker() 
		{
			@Override
			public void invoke() throws IOException 
			{
				// Declared outside the loop so that the catch can report which line failed.
				int line = 0;
				long ms = System.currentTimeMillis();
				
				try 
				{
					for (line = 0; line < lines.length; ++line) 
					{
						int cmd = 0;
						String data = "";
						
						// Each successful line adds two log rows, its text here and then the
						// answer with status bytes, so script line k starts at log row 2k.
						addLog(lines[line]);

						try {
							// Text before the first comma is the command number and the rest is
							// data; a backslash followed by t or n becomes a tab or a newline. For
							// "5" sep becomes 1, cmd is 5, and substring(2) throws, so data stays
							// empty.
							int sep = lines[line].indexOf(',');
							if (sep == -1) {
								sep = lines[line].length();
							}
							// A non-numeric or empty command part throws NumberFormatException,
							// which the outer catch reports as a failed line.
							cmd = Integer.parseInt(lines[line].substring(0, sep));
							data = lines[line].substring(sep + 1);
							data = data.replace("\\t", "\t");
							data = data.replace("\\n", "\n");
							System.out.println("executeCmd(" + cmd + "): [" + data + "]");
						} catch (IndexOutOfBoundsException e) {
							/* A line without data: send the command alone */
						}

						// Commands
						String answer = mFiscalPrinter.executeCmd(cmd, data);
						
						// Commands answer
						addLog(answer + " [" + getStatusBytes() + "]");
					}

					ms = System.currentTimeMillis() - ms;
					
					// For a 1234 ms run the suffix is " (1.2s)".
					String msg = getString(R.string.msg_script_completed) + String.format(" (%.1fs)", ms / 1000.0);
					setStatus(msg, false);					
				} catch (FiscalPrinterException | NumberFormatException e) {
					ms = System.currentTimeMillis() - ms;
					
					// Reports the line number counted from 1, so a failure on line index 2 after
					// 1234 ms gives " 3 (1.2s)".
					String msg = getString(R.string.msg_script_failed) + String.format(" %d (%.1fs)", line + 1, ms / 1000.0);
					setStatus(msg, true);
					
					addLog(getStatusBytes());
					
					setScriptError(line);
					setLogError(line * 2 + 1);
				}
				
				// If the script view is showing, the log is brought forward so that the result is
				// visible.
				if (mViewContainer.getCurrentView() == mScriptView) {
					mHandler.post(new Runnable() {
						public void run() {
							switchView();
						}
					});
				}
			}			
		});
	}

	protected String getStatusBytes() 
	{
		// For status bytes 0x80 and 0x05 the result is "80 05 ".
		byte[] status = mFiscalPrinter.getLastStatus();

		StringBuffer statusStr = new StringBuffer();
		for (byte s : status) {
			// Masking with 0xFF keeps negative bytes from being sign-extended, so (byte) 0x80
			// prints as "80" and not "FFFFFF80".
			statusStr.append(String.format("%02X ", s & 0xFF));
		}

		return statusStr.toString();
	}

	protected void showStatus() 
	{
		// StatusListActivity lists each bit of these bytes with its caption; onActivityResult
		// takes no action for REQUEST_STATUS.
		byte[] status = mFiscalPrinter.getLastStatus();

		Intent intent = new Intent(this, StatusListActivity.class);
		intent.putExtra(StatusListActivity.EXTRA_STATUS, status);
		startActivityForResult(intent, REQUEST_STATUS);
	}

	protected void switchView() {
		View v = mViewContainer.getCurrentView();
		// The script view is the first child; showNext moves to the log, and the button then
		// offers the way back to the script.
		if (v == mScriptView) {
			mViewContainer.showNext();
			((Button) findViewById(R.id.show_log)).setText(R.string.show_script);
		} else {
			mViewContainer.showPrevious();
			((Button) findViewById(R.id.show_log)).setText(R.string.show_log);
		}
	}

}

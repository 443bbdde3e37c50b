/*
 * Runs the app's screens under Robolectric against the device that StartApp.pairStandIn pairs.
 * That device's socket is answered by PrinterStandIn, which echoes each line's data with six
 * status bytes and refuses commands below 0x20. The helpers follow the real path. tapPrinter
 * clicks the first device row, and scriptController builds ScriptActivity from the intent that
 * click started. run types a script, clicks Run and pumps the main looper until the progress
 * dialog closes. The tests then read the log, the status text and private view fields. Preferences
 * are saved before the screen that reads them is built.
 */
package com.mirivo.fdscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirivo.fdscript.stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/** The jobs, run as the app joins them: the stand-in printer paired, tapped in the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Six zero status bytes in brackets, as the log prints them after an accepted command.
     */
    private static final String OK = "[00 00 00 00 00 00 ]";

    /**
     * The socket whose input feeder the app reads, so closing that feeder cuts off every answer.
     */
    private BluetoothSocket mSocket;
    private SharedPreferences mPrefs;

    @Before
    public void pairStandIn() throws IOException {
        // Runs before each test, so DeviceListActivity finds exactly one bonded device, at row 0.
        mSocket = StartApp.pairStandIn();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Intent tapPrinter(DeviceListActivity list) {
        // Row 0 connects and starts ScriptActivity. getNextStartedActivity returns that recorded
        // intent, or null if connecting failed.
        list.getListView().performItemClick(null, 0, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    private static ActivityController<ScriptActivity> scriptController() {
        Intent intent = tapPrinter(Robolectric.setupActivity(DeviceListActivity.class));
        // setup drives create, start and resume, so the screen is ready for clicks.
        return Robolectric.buildActivity(ScriptActivity.class, intent).setup();
    }

    private static ScriptActivity openScript() {
        return scriptController().get();
    }

    /** Types the script, taps Run and waits until the run's progress dialog is gone. */
    private static void run(ScriptActivity script, String text) throws InterruptedException {
        ((TextView) script.findViewById(R.id.script)).setText(text);
        script.findViewById(R.id.run_script).performClick();
        // Assumes Run showed a dialog. An empty script shows none, so that case is tested without
        // this helper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waits at most 1000 rounds of 10 ms, about ten seconds. Idling the main looper each round
        // lets results posted by the run reach the views and close the dialog.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void write(File file, String text) throws IOException {
        // Missing folders are created first, since a fresh test has neither the description root
        // nor the scripts folder.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void startConnectsThePairedPrinterAndRunsAScriptInTheChosenCharset() throws Exception {
        // Committed before any screen starts, so the run encodes its data in US-ASCII.
        mPrefs.edit().putString("pref_charset", "US-ASCII").commit();
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        assertEquals(StartApp.NAME, list.getListAdapter().getItem(0));

        ScriptActivity script = Robolectric.buildActivity(ScriptActivity.class, tapPrinter(list)).setup().get();
        assertEquals("FDScript v2.0", script.getTitle().toString());
        Menu menu = new RoboMenu(script);
        script.onCreateOptionsMenu(menu);
        assertEquals("Load script", menu.findItem(R.id.load_script).getTitle().toString());
        assertEquals("Settings", menu.findItem(R.id.settings).getTitle().toString());

        // é has no US-ASCII byte, so the sent data comes back as "?", while the log keeps the
        // typed line.
        run(script, "48,é");
        assertEquals("48,é\n? " + OK + "\n", text(script, R.id.log));
    }

    @Test
    public void runSendsEachLineAndLogsItsAnswer() throws Exception {
        ScriptActivity script = openScript();
        run(script, "48,A\\tB\\nC\n49");

        // The script holds the escapes \t and \n as backslash pairs, and the answer's data shows
        // them as a real tab and newline, then a space and OK. Command 49 carries no data, so its
        // answer is just a space and OK.
        assertEquals("48,A\\tB\\nC\nA\tB\nC " + OK + "\n49\n " + OK + "\n", text(script, R.id.log));
        // Only this prefix is checked; the text in the parentheses varies.
        assertTrue(text(script, R.id.status).startsWith("Script completed ("));
        ViewSwitcher container = script.findViewById(R.id.view_container);
        // A finished run leaves the log showing.
        assertSame(script.findViewById(R.id.log), container.getCurrentView());
    }

    @Test
    public void refusedCommandOrBadLineStopsTheScriptAndMarksItsLine() throws Exception {
        ScriptActivity script = openScript();
        run(script, "48,A\n16\n49,B");

        assertEquals("48,A\nA " + OK + "\n16\n20 00 00 00 00 00 \n", text(script, R.id.log));
        TextView status = script.findViewById(R.id.status);
        assertTrue(status.getText().toString().startsWith("Script failed at line 2 ("));
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals(1, (int) ReflectionHelpers.getField(script.findViewById(R.id.script), "mErrorOnRow"));
        assertEquals(3, (int) ReflectionHelpers.getField(script.findViewById(R.id.log), "mErrorOnRow"));

        // A line that is no number is not sent: the log keeps the last answer's status bytes.
        run(script, "48,A\n45\r\n49,B");
        assertEquals("48,A\nA " + OK + "\n45\r\n00 00 00 00 00 00 \n", text(script, R.id.log));
        assertTrue(status.getText().toString().startsWith("Script failed at line 2 ("));
        assertEquals(1, (int) ReflectionHelpers.getField(script.findViewById(R.id.script), "mErrorOnRow"));
    }

    @Test
    public void emptyScriptSendsNothing() {
        ScriptActivity script = openScript();
        script.findViewById(R.id.run_script).performClick();

        // Only the toast appears; no progress dialog is ever created.
        assertEquals("There is no script", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void printerThatStopsAnsweringClosesTheScriptScreen() throws Exception {
        ScriptActivity script = openScript();
        // Closing the feeder ends the stream that the app reads, so its next read reaches the end.
        shadowOf(mSocket).getInputStreamFeeder().close();
        run(script, "48,A");

        assertEquals("IOException: The end of the stream is reached", ShadowToast.getTextOfLatestToast());
        // The read failure is reported in a toast, and the script screen finishes itself.
        assertTrue(script.isFinishing());
    }

    @Test
    public void scriptStillRunsAfterTheScreenIsTurned() throws Exception {
        // recreate destroys and rebuilds the activity, as a configuration change does. The
        // connection made for the first instance still serves the new one.
        ScriptActivity script = scriptController().recreate().get();
        run(script, "48,A");

        assertEquals("48,A\nA " + OK + "\n", text(script, R.id.log));
    }

    @Test
    public void logButtonSwitchesBetweenScriptAndLog() {
        ScriptActivity script = openScript();
        Button button = script.findViewById(R.id.show_log);
        ViewSwitcher container = script.findViewById(R.id.view_container);

        // Each click flips the ViewSwitcher and labels the button with the view it would switch to
        // next.
        button.performClick();
        assertSame(script.findViewById(R.id.log), container.getCurrentView());
        assertEquals("Script", button.getText().toString());
        button.performClick();
        assertSame(script.findViewById(R.id.script), container.getCurrentView());
        assertEquals("Log", button.getText().toString());
    }

    private static StatusListActivity showStatus(ScriptActivity script) {
        // The status button starts StatusListActivity. Its recorded intent is replayed into a
        // freshly built activity.
        script.findViewById(R.id.show_status).performClick();
        Intent intent = shadowOf(script).getNextStartedActivity();
        return Robolectric.buildActivity(StatusListActivity.class, intent).setup().get();
    }

    private static CheckBox bit(StatusListActivity status, int position) {
        // Inflates one row fresh and takes its checkbox, whose checked state and text show one
        // bit.
        return status.getListAdapter().getView(position, null, status.getListView()).findViewById(R.id.item);
    }

    @Test
    public void statusListsEachBitCaptionedFromTheChosenFile() throws Exception {
        // A three-line description file, written under the root that SettingsActivity lists. The
        // preference names it by file name.
        write(new File(SettingsActivity.getStatusDescRoot(RuntimeEnvironment.getApplication()), "desc"), "b0\nb1\nb2\n");
        mPrefs.edit().putString("pref_status_description", "desc").commit();
        ScriptActivity script = openScript();
        // Command 16 is refused, so status byte 0 is 0x20 and the other five bytes are zero.
        run(script, "16");

        StatusListActivity status = showStatus(script);
        ListAdapter list = status.getListAdapter();
        // Six status bytes, each a caption row followed by eight bit rows, give 6 × 9 = 54 rows.
        // Row 9 opens byte 1.
        assertEquals(6 * 9, list.getCount());
        TextView caption = list.getView(9, null, status.getListView()).findViewById(R.id.caption);
        assertEquals("Status byte 1", caption.getText().toString());
        for (int position = 1; position <= 8; position++) {
            // Rows 1 to 8 belong to byte 0. With only 0x20 set, only row 3 is checked.
            assertEquals(position == 3, bit(status, position).isChecked());
        }
        // Row 3 takes the file's third line, b2. Row 4 has no line in the file and falls back to
        // "unknown".
        assertEquals("b2", bit(status, 3).getText().toString());
        assertEquals("unknown", bit(status, 4).getText().toString());

        mPrefs.edit().remove("pref_status_description").commit();
        // With no description chosen, each bit reads "unknown". A new StatusListActivity is built
        // so the change is read.
        assertEquals("unknown", bit(showStatus(script), 1).getText().toString());
    }

    @Test
    public void settingsListCharsetsAndDescriptionFilesAndShowTheChoice() throws Exception {
        ScriptActivity script = openScript();
        shadowOf(script).clickMenuItem(R.id.settings);
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(script).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        // Before any description file exists, opening settings shows this toast.
        assertEquals(settings.getString(R.string.msg_cant_get_status_desc), ShadowToast.getTextOfLatestToast());

        ListPreference charset = (ListPreference) settings.findPreference("pref_charset");
        // The charset entries are exactly the names from Charset.availableCharsets, in that map's
        // sorted order.
        assertEquals(new ArrayList<String>(Charset.availableCharsets().keySet()), Arrays.asList(charset.getEntryValues()));
        assertEquals(settings.getString(R.string.pref_charset_summary), charset.getSummary());
        charset.setValue("US-ASCII");
        // Once a value is chosen, the summary shows it instead of the default text.
        assertEquals("US-ASCII", charset.getSummary());

        File root = SettingsActivity.getStatusDescRoot(settings);
        write(new File(root, "b"), "");
        write(new File(root, "a"), "");
        // The files are written after setup. Pausing and resuming makes the list read the folder
        // again, and it comes back sorted even though b was written first.
        controller.pause().resume();
        ListPreference description = (ListPreference) settings.findPreference("pref_status_description");
        assertArrayEquals(new String[] { "a", "b" }, description.getEntries());
        description.setValue("b");
        assertEquals("b", description.getSummary());
    }

    @Test
    public void loadScriptOpensTheChosenFileFromExternalStorage() throws Exception {
        // With the permission granted beforehand, Load script goes straight to the chooser for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        write(new File(Environment.getExternalStorageDirectory(), "scripts/s.txt"), "48,A");
        ScriptActivity script = openScript();
        shadowOf(script).clickMenuItem(R.id.load_script);

        Intent intent = shadowOf(script).getNextStartedActivityForResult().intent;
        OpenFileDialogActivity chooser = Robolectric.buildActivity(OpenFileDialogActivity.class, intent).setup().get();
        // The first listing contains "scripts/", so the chooser starts at the external storage
        // root.
        for (String name : new String[] { "scripts/", "s.txt" }) {
            ListAdapter list = chooser.getListAdapter();
            int position = 0;
            // Finds the row by its shown name. Folders end in "/", and row 0 is "..".
            while (!name.equals(list.getItem(position))) {
                position++;
            }
            chooser.getListView().performItemClick(null, position, position);
        }
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result back to the script screen, as the system would.
        shadowOf(script).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The file's single line has no newline, yet it is loaded with a trailing one.
        assertEquals("48,A\n", text(script, R.id.script));
    }

    @Test
    public void loadScriptAsksForTheStoragePermissionFirst() {
        ScriptActivity script = openScript();
        shadowOf(script).clickMenuItem(R.id.load_script);
        ShadowActivity.PermissionsRequest request = shadowOf(script).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with this action.
        // Nothing else is started until the answer arrives.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(script).getNextStartedActivity().getAction());
        assertNull(shadowOf(script).getNextStartedActivity());

        // Granting the permission through the callback then opens the chooser.
        script.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(OpenFileDialogActivity.class.getName(), shadowOf(script).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scriptIsKeptWhenTheScreenIsLeft() {
        ActivityController<ScriptActivity> controller = scriptController();
        ((TextView) controller.get().findViewById(R.id.script)).setText("48,A");
        // Full teardown. A new screen opened by a new tap still shows the text, so the script
        // outlives the instance.
        controller.pause().stop().destroy();

        assertEquals("48,A", text(openScript(), R.id.script));
    }
}

/*
 * Drives the Settings activity's panels under Robolectric. Each test builds Settings, opens a
 * panel by tapping its button, and reads the fragment view placed in fragment_container. The
 * printer tests feed two printers through the dashlite.printers property and pick one. They then
 * check the same choice in four places: the MyPrefsFile preferences, DatabaseHelper, the backend's
 * printers list and the panel's own views. The About tests set backend.appVersion before a check,
 * which decides whether the update dialog appears.
 */
package com.garlato.dashlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garlato.dashlite.activity.Settings;
import com.garlato.dashlite.database.DatabaseHelper;
import com.garlato.dashlite.fragments.PrinterAdmin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsPanelsTest extends AppTest {

    /**
     * Two printers separated by ';', each with five comma-separated fields. The tests read the
     * first field as the model, the second as the IP, the third as the MAC and the fifth as the
     * serial that reaches the backend.
     */
    private static final String PRINTERS = "Brother QL-820NWB,127.0.0.1,00:80:77:31:01:07,BRN001,K7Z123;"
            + "Brother QL-720NW,127.0.0.1,00:80:77:99:02:08,BRN002,J5X456";

    /**
     * login() runs before the activity is built, so Settings is created with that session already
     * in the preferences; setup() carries it through create, start and resume.
     */
    private Settings settings() {
        login();
        return org.robolectric.Robolectric.buildActivity(Settings.class).setup().get();
    }

    /**
     * The main looper is idled after the tap so the fragment transaction commits; without it
     * findFragmentById can still return the previous panel, or null.
     */
    private static View panel(Settings settings, int button) {
        tap(settings.getWindow().getDecorView(), button);
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /**
     * Returns only the rows the list currently shows, so a second search reflects any printer that
     * was made active in between.
     */
    private static List<View> search(View printers) {
        tap(printers, R.id.refresh_printer_list);
        return shownRows((ListView) printers.findViewById(R.id.printer_list));
    }

    @Test
    public void aFoundPrinterBecomesTheActivePrinter() {
        System.setProperty("dashlite.printers", PRINTERS);
        Settings settings = settings();
        View printers = panel(settings, R.id.settings_viewprinter);
        // The active-printer block stays hidden until a found printer is tapped.
        assertEquals(View.GONE, printers.findViewById(R.id.active_printer_block).getVisibility());
        List<View> found = search(printers);
        assertEquals(2, found.size());
        assertTrue(texts(found.get(0)).contains("00:80:77:31:01:07"));

        // Choosing the first row stores its IP and a paper type in preferences, and its MAC in the
        // database. The default paper differs by model: this model gets the RB size, the second
        // one the plain 62mm size.
        tap(found.get(0), R.id.printer_list_wrapper);
        SharedPreferences prefs = settings.getSharedPreferences("MyPrefsFile", 0);
        assertEquals("127.0.0.1", prefs.getString("activeprinterip", ""));
        assertEquals("W62RB (62mm)", prefs.getString("printer_paper_type", ""));
        DatabaseHelper db = new DatabaseHelper(settings);
        db.getPrinterInfo();
        assertEquals("00:80:77:31:01:07", db.getPrinterMac());
        assertEquals(View.VISIBLE, printers.findViewById(R.id.active_printer_block).getVisibility());
        assertEquals("Brother QL-820NWB", ((TextView) printers.findViewById(R.id.active_printer_model)).getText().toString());
        // The printer's details reach the backend asynchronously, so this polls until exactly one
        // record with the first printer's serial has arrived.
        waitFor(() -> backend.printers.size() == 1 && "K7Z123".equals(backend.printers.get(0).get("serial")));

        // A new search lists only the other printer, so the active one is left out of the results.
        List<View> others = search(printers);
        assertEquals(1, others.size());
        assertTrue(texts(others.get(0)).contains("Brother QL-720NW"));

        // The general-info panel must show the signed-in admin, the building and the active
        // printer's MAC and IP.
        List<String> info = texts(panel(settings, R.id.settings_geninfo));
        assertTrue(info.containsAll(List.of("Alex Morgan", "Harbor View", "00:80:77:31:01:07", "127.0.0.1")));
    }

    @Test
    public void noPrinterFoundSaysSo() {
        View printers = panel(settings(), R.id.settings_viewprinter);
        tap(printers, R.id.refresh_printer_list);
        // The empty-result text appears only after the search finishes, so this waits for it
        // rather than asserting straight away.
        waitFor(() -> printers.findViewById(R.id.no_printer_found_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theActivePrintersDialogSavesThePaperOpensItsPageAndUnlinks() {
        System.setProperty("dashlite.printers", PRINTERS);
        Settings settings = settings();
        View printers = panel(settings, R.id.settings_viewprinter);
        // Index 1 makes the second model active, whose default paper is checked at 99.
        tap(search(printers).get(1), R.id.printer_list_wrapper);
        tap(printers, R.id.active_printer_block);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner sizes = dialog.findViewById(R.id.paper_size_list);
        assertEquals("W62 (62mm)", sizes.getSelectedItem());
        // Selects by item text so the spinner's order doesn't matter; if the text is missing, the
        // selection stays at the default and the assertion at 106 fails.
        for (int i = 0; i < sizes.getCount(); i++) {
            if (sizes.getItemAtPosition(i).equals("W62H29 (62mm x 29mm)")) sizes.setSelection(i);
        }
        tap(dialog.getWindow().getDecorView(), R.id.save_printer_settings);
        dialogWith("Settings Updated");
        SharedPreferences prefs = settings.getSharedPreferences("MyPrefsFile", 0);
        assertEquals("W62H29 (62mm x 29mm)", prefs.getString("printer_paper_type", ""));

        tap(printers, R.id.active_printer_block);
        // Each tap on the block opens a new dialog, so the latest one is fetched again, and it
        // must come up with the saved paper.
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("W62H29 (62mm x 29mm)", ((Spinner) dialog.findViewById(R.id.paper_size_list)).getSelectedItem());
        tap(dialog.getWindow().getDecorView(), R.id.web_settings);
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals("http://127.0.0.1", page.getDataString());
        tap(dialog.getWindow().getDecorView(), R.id.unlink_printer);
        assertFalse(dialog.isShowing());
        // Unlinking writes the string "NULL" instead of removing the key, hides the block and
        // clears the database flag.
        assertEquals("NULL", prefs.getString("activeprinterip", ""));
        assertEquals(View.GONE, printers.findViewById(R.id.active_printer_block).getVisibility());
        DatabaseHelper db = new DatabaseHelper(settings);
        db.getPrinterInfo();
        assertFalse(db.printerAvaialble);
    }

    @Test
    public void thePrinterAdminPageShowsThePrintersOwnPage() {
        Settings settings = settings();
        // commitNow attaches the fragment synchronously, so its WebView can be found on the next
        // line without idling the looper.
        settings.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PrinterAdmin.newInstance("127.0.0.1")).commitNow();
        WebView page = settings.findViewById(R.id.printer_admin_web);
        assertEquals("http://127.0.0.1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void leavingAboutBeforeTheUpdateCheckEndsCrashesNothing() {
        Settings settings = settings();
        View about = panel(settings, R.id.settings_aboutsoftware);
        // A newer version makes the check's result try to show the update dialog after the panel
        // is gone.
        backend.appVersion = "1.1";
        final List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected here instead of being run, so the check cannot finish before
        // the panel is switched away.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(about, R.id.check_for_updates);
        panel(settings, R.id.settings_geninfo);
        // The held tasks run only after the About fragment has been replaced. The test passes if
        // delivering their result throws nothing.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutShowsTheVersionAndOffersANewerOne() throws Exception {
        Settings settings = settings();
        View about = panel(settings, R.id.settings_aboutsoftware);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version_name)).getText().toString());
        backend.appVersion = "1.0";
        tap(about, R.id.check_for_updates);
        // The update check runs in the background; the pause gives it time to finish before the
        // looper delivers its result.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Passes when there is no dialog at all, or when the latest one is hidden or lacks the
        // update text, because equal versions must offer nothing.
        assertFalse(shown != null && shown.isShowing() && texts(shown.getWindow().getDecorView()).contains("An update is available for download"));

        backend.appVersion = "1.1";
        tap(about, R.id.check_for_updates);
        assertTrue(dialogWith("An update is available for download").contains("New Version 1.1"));
    }
}

/*
 * Robolectric tests of package handling: quick entry and session-based notification, label
 * printing, the local package history, the pending-package grid and signed pickup. Each test logs
 * in, moves through screens with taps, and checks both the visible views and the rows kept by the
 * inherited test backend. Some tests hold background work in a list through
 * ShadowPausedAsyncTask.overrideExecutor and run it later. This lets the user leave while work is
 * still pending. Label output goes to the path in the "dashlite.printer.out" property, and the
 * "dashlite.api" property is pointed at a dead port to force network failures.
 */
package com.garlato.dashlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.fragments.DashboardFragment;
import com.garlato.dashlite.fragments.PackageMgmtFragment;
import com.garlato.dashlite.fragments.PackageSignOut;
import com.garlato.dashlite.fragments.RapidPackageEntryFragment;
import com.garlato.dashlite.models.PackageHistory;
import com.garlato.dashlite.models.ScreenShot;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest extends AppTest {

    /**
     * Opens quick package entry from the package management screen and returns that screen's view.
     */
    private View packageEntry(AppMainActivity main) {
        tap(shown(main).getView(), R.id.pkgmgmt_rpe);
        return shown(main).getView();
    }

    /**
     * Types unit text, waits until the resident grid is visible and has more than row entries,
     * then taps that row's holder to select the resident.
     */
    private static void pickResident(View rpe, String unit, int row) {
        type(rpe, R.id.unit, unit);
        GridView residents = rpe.findViewById(R.id.resident_data);
        waitFor(() -> residents.getVisibility() == View.VISIBLE && residents.getAdapter() != null && residents.getAdapter().getCount() > row);
        tap(rows(residents).get(row), R.id.residentDataHolder);
    }

    /**
     * Searches the row's view tree depth-first and returns the first Button found, or null if
     * there is none.
     */
    private static Button button(View row) {
        if (row instanceof Button) return (Button) row;
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            Button found = button(((ViewGroup) row).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The backend list may be changed by background requests, so it is read under its own lock;
     * the result is the first package with this tracking number, or null.
     */
    private Map<String, Object> stored(String tracking) {
        synchronized (backend.packages) {
            for (Map<String, Object> p : backend.packages) if (tracking.equals(p.get("tracking"))) return p;
        }
        return null;
    }

    @Test
    public void packagesAreEnteredListedDeletedAndNotified() {
        AppMainActivity main = login();
        View rpe = packageEntry(main);
        // With no resident selected and nothing listed, both actions stop at a dialog.
        tap(rpe, R.id.addPackageBtn);
        dialogWith("No Resident Selected");
        tap(rpe, R.id.sendNotification);
        dialogWith("No Packages To Send");

        pickResident(rpe, "12", 0);
        assertEquals("1204 - Maria Lopez", ((EditText) rpe.findViewById(R.id.unit)).getText().toString());
        // Perishable is tapped twice and so ends deselected; the stored flags come out urgent 1,
        // perishable 0, fragile 1.
        tap(rpe, R.id.urgentBtn);
        tap(rpe, R.id.perishableBtn);
        tap(rpe, R.id.perishableBtn);
        tap(rpe, R.id.fragileBtn);
        assertTrue(rpe.findViewById(R.id.urgentBtn).isSelected());
        assertFalse(rpe.findViewById(R.id.perishableBtn).isSelected());
        type(rpe, R.id.packageid, "1Z111");
        type(rpe, R.id.comment, "Front door");
        tap(rpe, R.id.addPackageBtn);
        ListView list = rpe.findViewById(R.id.package_listview);
        // Two rows means one resident header plus the new package; the header is checked below.
        waitFor(() -> list.getAdapter().getCount() == 2);
        Map<String, Object> first = stored("1Z111");
        assertEquals(1, first.get("urgent"));
        assertEquals(0, first.get("perishable"));
        assertEquals(1, first.get("fragile"));
        assertEquals("Front door", first.get("comment"));
        // A successful add clears the tracking field and the flag buttons for the next package.
        assertEquals("", ((EditText) rpe.findViewById(R.id.packageid)).getText().toString());
        assertFalse(rpe.findViewById(R.id.urgentBtn).isSelected());

        pickResident(rpe, "1204", 0);
        type(rpe, R.id.packageid, "1Z222");
        tap(rpe, R.id.addPackageBtn);
        waitFor(() -> list.getAdapter().getCount() == 3);
        List<String> header = texts(rows(list).get(0));
        assertTrue(header.contains("Maria Lopez"));
        assertTrue(header.contains("2"));
        // Packages added before a notification is sent share one session id.
        assertEquals(first.get("session"), stored("1Z222").get("session"));

        assertTrue(texts(rows(list).get(1)).contains("1Z111"));
        // Row 1 holds 1Z111. Its button removes it from the list, from the backend and from the
        // local history, leaving one local package.
        button(rows(list).get(1)).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        waitFor(() -> stored("1Z111") == null);
        assertEquals(1, PackageHistory.getAllPackages(main).get(0).packagesList.size());

        // Sending notifications empties the list and the local history and marks the backend
        // package as notified.
        tap(rpe, R.id.sendNotification);
        dialogWith("Package Notifications Sent");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(true, stored("1Z222").get("notified"));
        assertTrue(PackageHistory.getAllPackages(main).isEmpty());

        // The next package starts a new session.
        pickResident(rpe, "1204", 0);
        type(rpe, R.id.packageid, "1Z333");
        tap(rpe, R.id.addPackageBtn);
        waitFor(() -> stored("1Z333") != null);
        assertNotEquals(stored("1Z222").get("session"), stored("1Z333").get("session"));
    }

    @Test
    public void leavingWhileAResidentSearchRunsCrashesNothing() {
        AppMainActivity main = login();
        View rpe = packageEntry(main);
        final List<Runnable> held = new CopyOnWriteArrayList<>();
        // Resident searches started from here are queued in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        type(rpe, R.id.unit, "12");
        waitFor(() -> !held.isEmpty());
        // The user leaves before the search runs; the queued tasks then complete against a screen
        // that is gone, and the dashboard must still be shown.
        tap(rpe, R.id.pkgmgmt_home);
        held.forEach(Runnable::run);
        assertEquals(DashboardFragment.class, shown(main).getClass());
    }

    @Test
    public void aRefusedPackageShowsTheServersMessage() {
        View rpe = packageEntry(login());
        // A resident is picked but no tracking number is typed, so the server refuses the package
        // with its own message.
        pickResident(rpe, "905", 0);
        tap(rpe, R.id.addPackageBtn);
        assertTrue(dialogWith("Unable to Add Package").contains("A tracking number is required."));
    }

    private View withPrinter(AppMainActivity main) {
        // commit() writes the printer settings synchronously, before the entry screen is opened.
        main.getSharedPreferences("MyPrefsFile", 0).edit().putString("activeprinterip", "127.0.0.1")
                .putString("activeprintermac", "00:80:77:31:01:07").putString("activeprintermodel", "Brother QL-720NW")
                .putString("printer_paper_type", "W62 (62mm)").commit();
        View rpe = packageEntry(main);
        pickResident(rpe, "905", 0);
        type(rpe, R.id.packageid, "794600001111");
        return rpe;
    }

    @Test
    public void eachAddedPackageGetsALabelAndLeavingWaitsForIt() throws Exception {
        // Each printed label becomes one file in this temporary directory.
        File out = Files.createTempDirectory("printed").toFile();
        System.setProperty("dashlite.printer.out", out.getPath());
        AppMainActivity main = login();
        View rpe = withPrinter(main);
        // Background work waits here until the test runs it, so the label is still printing
        // when the user tries to leave.
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(rpe, R.id.addPackageBtn);
        Field printThread = RapidPackageEntryFragment.class.getDeclaredField("printThread");
        printThread.setAccessible(true);
        RapidPackageEntryFragment fragment = (RapidPackageEntryFragment) shown(main);
        // Held tasks are run in batches until the fragment's printThread is set. The batch is
        // copied and held cleared first, because a running task can queue more work into the same
        // ArrayList.
        waitFor(() -> {
            if (printThread.get(fragment) != null) return true;
            List<Runnable> due = new ArrayList<>(held);
            held.clear();
            due.forEach(Runnable::run);
            return false;
        });
        // While the label is still printing, leaving is refused with a busy dialog.
        rpe.findViewById(R.id.pkgmgmt_home).performClick();
        dialogWith("Printer is busy");
        // Running the rest of the held work finishes the single label.
        held.forEach(Runnable::run);
        assertEquals(1, out.list().length);
    }

    @Test
    public void labelsQueuedWhileThePrinterWasAwayAreAllPrinted() throws Exception {
        File out = Files.createTempDirectory("printed").toFile();
        System.setProperty("dashlite.printer.out", out.getPath());
        AppMainActivity main = login();
        View rpe = withPrinter(main);
        Field printerip = RapidPackageEntryFragment.class.getDeclaredField("printerip");
        printerip.setAccessible(true);
        // An unreachable printer host makes the first label fail while the package is still added
        // to the list.
        printerip.set(shown(main), "printer.invalid");
        tap(rpe, R.id.addPackageBtn);
        ListView list = rpe.findViewById(R.id.package_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Once the printer is reachable again, the next add prints both the queued label and the
        // new one, which makes two files.
        printerip.set(shown(main), "127.0.0.1");
        pickResident(rpe, "905", 0);
        type(rpe, R.id.packageid, "794600002222");
        tap(rpe, R.id.addPackageBtn);
        waitFor(() -> out.list().length == 2);
    }

    @Test
    public void aPrinterErrorIsShown() throws Exception {
        // The output path is a plain file rather than a directory, so writing the label fails and
        // the error dialog appears.
        System.setProperty("dashlite.printer.out", File.createTempFile("printed", ".txt").getPath());
        View rpe = withPrinter(login());
        tap(rpe, R.id.addPackageBtn);
        assertTrue(dialogWith("Unable to print label").contains("The printer did not take the label."));
    }

    @Test
    public void sessionAndScreenshotUpdatesChangeOnlyTheirOwnRows() {
        AppMainActivity main = login();
        PackageHistory history = new PackageHistory();
        history.addPackage("1Z1", "Maria Lopez", "1204", "UPS", 0, 0, 0, 0, "", "t", "501", "A", "S1", main);
        history.addPackage("1Z2", "Priya Shah", "1208", "UPS", 0, 0, 0, 0, "", "t", "502", "B", "S2", main);
        // Only session "A" is marked deleted, so the package in session "B" is the one left.
        history.updateAllPkgs(PackageHistory.key_is_deleted, "1", "A", main);
        List<PackageHistory.PackageHistoryData> left = PackageHistory.getAllPackages(main);
        assertEquals(1, left.size());
        assertEquals("Priya Shah", left.get(0).residentId);

        history.addScreenShotInDb("a.png", main, "0");
        history.addScreenShotInDb("b.png", main, "0");
        // Only the a.png row gets the new flag value; b.png alone keeps "0" and is returned as
        // pending.
        history.updateScreenshot(main, "a.png", "1");
        List<ScreenShot> pending = history.getScreenshotList(main);
        assertEquals(1, pending.size());
        assertEquals("b.png", pending.get(0).filename);
    }

    /**
     * Opens the package grid and waits until it shows exactly the expected number of rows.
     */
    private GridView packageGrid(AppMainActivity main, int rows) {
        tap(shown(main).getView(), R.id.pkgmgmt_grid);
        GridView grid = shown(main).getView().findViewById(R.id.package_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == rows);
        return grid;
    }

    @Test
    public void theGridCountsPendingPackagesAndShowsAFailure() {
        AppMainActivity main = login();
        List<String> priya = texts(rows(packageGrid(main, 2)).get(0));
        assertTrue(priya.contains("1208"));
        assertTrue(priya.contains("Priya Shah"));
        // The first row is unit 1208 for Priya Shah, with a pending count of 2.
        assertTrue(priya.contains("2"));

        // A view made again for the same screen loads again.
        Fragment grid = shown(main);
        // Detaching and reattaching builds a new view for the same fragment, and that new grid
        // must load its rows again.
        main.getSupportFragmentManager().beginTransaction().detach(grid).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(grid).commitNow();
        GridView again = grid.getView().findViewById(R.id.package_view);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2);

        // With the API on a dead port, reopening the grid shows the no-network frame.
        System.setProperty("dashlite.api", "http://127.0.0.1:1/");
        tap(shown(main).getView(), R.id.pkgmgmt_grid);
        View frame = shown(main).getView().findViewById(R.id.noNetworkpkgmgmt);
        waitFor(() -> frame.getVisibility() == View.VISIBLE);
    }

    /**
     * Sends one synthetic stroke with rising event times (down, two moves, up), enough for the pad
     * to hold a signature.
     */
    private static void sign(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 140, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 140, 30, 0));
    }

    /**
     * Tapping a grid row's unit block opens sign-out for that unit; the test waits until its
     * packages are listed.
     */
    private View signOut(AppMainActivity main, int row) {
        tap(rows(packageGrid(main, 2)).get(row), R.id.package_unit_block);
        View screen = ((PackageSignOut) shown(main)).getView();
        GridView packages = screen.findViewById(R.id.packages_pickingup);
        waitFor(() -> packages.getAdapter() != null && packages.getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void packagesAreSignedOutWithASignature() {
        AppMainActivity main = login();
        View screen = signOut(main, 0);
        GridView packages = screen.findViewById(R.id.packages_pickingup);
        List<View> rows = shownRows(packages);
        assertEquals(2, rows.size());
        // Each package row shows its selector on the sign-out screen.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.package_selector).getVisibility());

        // The first row begins selected; tapping it clears the selection in the backend.
        tap(rows.get(0), R.id.itemSelectorPkg);
        waitFor(() -> Boolean.FALSE.equals(backend.packages.get(0).get("selected")));
        tap(rows.get(1), R.id.itemSelectorPkg);
        // With nothing selected, the first tap on the second row brings up a dialog and the
        // sign-out button stays hidden; the next tap selects the package and shows the button.
        dialogWith("Package Sign Out");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.msignout).getVisibility());
        tap(rows.get(1), R.id.itemSelectorPkg);
        waitFor(() -> Boolean.TRUE.equals(backend.packages.get(1).get("selected")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.msignout).getVisibility());

        SignaturePad pad = screen.findViewById(R.id.signature_pad);
        sign(pad);
        assertFalse(pad.isEmpty());
        // Clear empties the pad, so the test signs again before signing out.
        tap(screen, R.id.mclearout);
        assertTrue(pad.isEmpty());
        sign(pad);
        tap(screen, R.id.msignout);
        waitFor(() -> shown(main) instanceof PackageMgmtFragment);
        // Only the selected package is picked up; the other stays pending, one signature is
        // stored, and the grid count for the unit drops to 1.
        assertEquals("pending", backend.packages.get(0).get("status"));
        assertEquals("picked", backend.packages.get(1).get("status"));
        assertEquals(1, backend.signatures.size());
        GridView grid = shown(main).getView().findViewById(R.id.package_view);
        waitFor(() -> grid.getAdapter() != null && texts(rows(grid).get(0)).contains("1"));
    }

    @Test
    public void aServerErrorIsShownAndCancelEndsThePickupRequest() {
        AppMainActivity main = login();
        View screen = signOut(main, 0);
        // Marking every package picked on the backend makes the server reject the sign-out.
        for (Map<String, Object> p : backend.packages) p.put("status", "picked");
        sign((SignaturePad) screen.findViewById(R.id.signature_pad));
        tap(screen, R.id.msignout);
        dialogWith("No packages were selected for sign out.");
        // After the error the loader is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.loader_packagesignout).getVisibility());

        tap(screen, R.id.mcancel);
        waitFor(() -> shown(main) instanceof PackageMgmtFragment);
        // Cancelling returns to package management and removes the pickup request with did "302"
        // from the backend.
        assertTrue(backend.requests.stream().noneMatch(q -> "302".equals(q.get("did"))));
    }
}

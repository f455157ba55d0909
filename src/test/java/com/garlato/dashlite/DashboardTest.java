/*
 * Robolectric tests that log in, then check the dashboard against the seeded test backend that
 * AppTest starts for each test. They cover the rows the dashboard shows, what its row buttons
 * send, live updates over socket.io, the connectivity check and badge printing. Most assertions
 * read state the backend recorded (requests, pings, Slack messages) or the daily log file on
 * external storage, rather than app internals. Several tests point dashlite.api, dashlite.slack or
 * dashlite.printer.out at unusable targets on purpose, to drive the failure paths.
 */
package com.garlato.dashlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.database.DatabaseHelper;
import com.garlato.dashlite.fragments.DashboardFragment;
import com.garlato.dashlite.fragments.PackageSignOut;
import com.garlato.dashlite.fragments.RapidPackageEntryFragment;
import com.garlato.dashlite.util.HttpConUtil;
import com.garlato.dashlite.util.Util;

import backend.Backend;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTest {

    /**
     * Waits until the grid's adapter holds exactly the given number of rows. A call made during a
     * reload therefore waits for the new count, not the old one. A count that never matches fails
     * the test once waitFor's 15 seconds run out.
     */
    private static GridView dashboard(AppMainActivity main, int rows) {
        final GridView grid = main.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == rows);
        return grid;
    }

    /**
     * Reads the day's file under Logs, named with Util.getDate, the same folder Util.openFile
     * appends to. A missing file reads as empty, so a contains check fails cleanly instead of
     * throwing.
     */
    private static String log() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Logs/ninesdblite_" + Util.getDate() + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /**
     * Takes the arguments two at a time as key and value and posts them to outside/request, the
     * way a request from outside the app arrives. For example ("mid", "7", "cid", "504") sends
     * mid=7 and cid=504. An odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private void outsideRequest(String... keysAndValues) throws Exception {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) values.put(keysAndValues[i], keysAndValues[i + 1]);
        HttpConUtil.HttpConnect(values, "outside/request");
    }

    @Test
    public void theDashboardShowsVisitorAndPackageRequests() {
        // The seed gives two rows, a visitor request first and a package pickup second; each row
        // is read through texts, which includes every visible TextView in it.
        List<View> rows = rows(dashboard(login(), 2));
        List<String> visitor = texts(rows.get(0));
        assertTrue(visitor.contains("1204"));
        assertTrue(visitor.contains("Maria Lopez"));
        assertTrue(visitor.contains("Permission To Enter"));
        assertTrue(visitor.contains("Visitor has key."));
        assertTrue(visitor.contains("No ID check required."));
        List<String> pickup = texts(rows.get(1));
        assertTrue(pickup.contains("Priya Shah"));
        assertTrue(pickup.contains("Package Pickup"));
        assertTrue(pickup.contains("2"));
    }

    @Test
    public void anEmptyDashboardSaysSoAndAFailedLoadShowsTheNetworkDialog() {
        // Clearing the recorded requests before login makes the first dashboard load come back
        // with none, so the no-requests message must replace the grid.
        backend.requests.clear();
        AppMainActivity main = login();
        waitFor(() -> main.findViewById(R.id.no_requets_dash).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.grid_view).getVisibility());

        // Nothing listens on port 1 of the loopback address, so the next request fails at once and
        // ConnectAsync hands back its error reply.
        System.setProperty("dashlite.api", "http://127.0.0.1:1/");
        // Tapping home makes the dashboard load again; with the address broken, that load must end
        // in the network dialog.
        tap(shown(main).getView(), R.id.pkgmgmt_home);
        dialogWith("No Network connection");
    }

    @Test
    public void rowActionsReachTheBackend() {
        AppMainActivity main = login();
        GridView grid = dashboard(main, 2);
        View visitor = rows(grid).get(0);
        tap(visitor, R.id.pte_info);
        // The info button opens CallDetails. Waiting on the latest dialog's list view means
        // waiting until that dialog has been created.
        ListView statuses = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.call_details_list));
        // The list fills only after the unitContacts reply is parsed, so the count is awaited
        // before rows are read.
        waitFor(() -> statuses.getAdapter().getCount() == 2);
        assertTrue(texts(rows(statuses).get(0)).contains("Permission to enter"));
        assertTrue(texts(rows(statuses).get(1)).contains("Daniel Lopez"));
        // Dismissed so the profile dialog opened next is the one that shows.
        ShadowDialog.getLatestDialog().dismiss();

        tap(visitor, R.id.profile_info);
        ListView profile = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.profile_info_view));
        // ProfileInfo adds one row per resident in the reply; for this request the seed has one
        // resident.
        waitFor(() -> profile.getAdapter().getCount() == 1);
        assertTrue(texts(rows(profile).get(0)).contains("Cell: 555-0102"));
        ShadowDialog.getLatestDialog().dismiss();

        // The pickup row's details button swaps PackageSignOut into the main container. For this
        // request the close button shows and the sign-out options stay hidden.
        tap(rows(grid).get(1), R.id.package_details_btn);
        PackageSignOut signOut = (PackageSignOut) shown(main);
        View close = signOut.getView().findViewById(R.id.signout_close_request);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.GONE, signOut.getView().findViewById(R.id.signout_options_layout).getVisibility());
        // Closing returns the container to DashboardFragment. Its grid is a new view, so the grid
        // is looked up again below.
        close.performClick();
        assertEquals(DashboardFragment.class, shown(main).getClass());

        grid = dashboard(main, 2);
        // The grid drops the row at once, before the backend has recorded anything, so the local
        // count is checked first and the backend's count is waited for.
        tap(rows(grid).get(1), R.id.remove_request_btn);
        assertEquals(1, grid.getAdapter().getCount());
        waitFor(() -> backend.requests.size() == 1);

        visitor = rows(grid).get(0);
        // Each visitor button sends a vstatus the backend records: denied sends 2, accepted 1, and
        // the na button 3. The tapped button's text turns white, and the other goes back to
        // #2c3e50.
        tap(visitor, R.id.visitor_denied_btn);
        assertEquals(Color.WHITE, ((Button) visitor.findViewById(R.id.visitor_denied_btn)).getCurrentTextColor());
        assertEquals(Color.parseColor("#2c3e50"), ((Button) visitor.findViewById(R.id.visitor_accepted_btn)).getCurrentTextColor());
        waitFor(() -> "2".equals(backend.requests.get(0).get("vstatus")));
        tap(visitor, R.id.visitor_accepted_btn);
        waitFor(() -> "1".equals(backend.requests.get(0).get("vstatus")));
        tap(visitor, R.id.visitor_nabutton);
        waitFor(() -> "3".equals(backend.requests.get(0).get("vstatus")));
    }

    @Test
    public void leavingBeforeALoadEndsCrashesNothing() {
        AppMainActivity main = login();
        GridView grid = dashboard(main, 2);
        final List<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask is held in the list instead of running. The loads started
        // below stay pending until the screens that began them are gone.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // A pickup request closed before its packages arrive.
        tap(rows(grid).get(1), R.id.package_details_btn);
        // The pickup screen is closed before its held load can finish.
        shown(main).getView().findViewById(R.id.signout_close_request).performClick();
        // A dashboard left before its failed load ends.
        System.setProperty("dashlite.api", "http://127.0.0.1:1/");
        tap(shown(main).getView(), R.id.pkgmgmt_home);
        // The dashboard started a failing load and is left for rapid entry before that load ends.
        tap(shown(main).getView(), R.id.pkgmgmt_rpe);
        // Runs the held tasks late. A copy is iterated because tasks run now may add more to the
        // list. Passing means none of the late callbacks threw and the rapid entry screen is still
        // shown.
        new ArrayList<>(held).forEach(Runnable::run);
        assertEquals(RapidPackageEntryFragment.class, shown(main).getClass());
    }

    @Test
    public void requestsFromOutsideShowUpLive() throws Exception {
        AppMainActivity main = login();
        GridView grid = dashboard(main, 2);
        // The app reports its socket connection to the Slack hook. Waiting for that report makes
        // sure the live socket is up before outside requests are sent; the double space after # is
        // part of the expected text.
        waitFor(() -> backend.slackMessages.contains("Device with serial #  Connected to socket on"));
        assertTrue(log().contains("Application connected to the socket server."));

        // With type 1 and a visitor name, the new request must show first in the grid without the
        // test doing anything in the app.
        outsideRequest("mid", "7", "cid", "504", "type", "1", "visitor", "Ana Ruiz", "vtype", "1");
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertTrue(texts(rows(grid).get(0)).contains("Ana Ruiz"));

        // With type 2 the grid then reaches four rows, the added one last.
        outsideRequest("mid", "7", "cid", "504", "type", "2");
        GridView reloaded = dashboard(main, 4);
        assertTrue(texts(rows(reloaded).get(3)).contains("Tom Becker"));

        // Another front desk signs out Priya's packages: its "s" event reloads this dashboard.
        IO.Options options = new IO.Options();
        // forceNew gives this client a connection of its own, instead of the Socket that IO.socket
        // shares for the same address.
        options.forceNew = true;
        Socket other = IO.socket(backend.socketAddress(), options);
        other.connect();
        waitFor(other::connected);
        // The request is removed on the backend before the event is sent, so the reload the event
        // causes returns three rows.
        backend.requests.removeIf(q -> "302".equals(q.get("did")));
        other.emit("event", new JSONObject().put("m", "7").put("method", "1").put("call", "s").put("did", "302"));
        dashboard(main, 3);
        other.disconnect();

        // Stopping the backend drops the app's socket, and the app must log that. A fresh backend
        // is then started and stored in the field, so AppTest's After method has a running one to
        // stop.
        backend.stop();
        waitFor(() -> log().contains("Application disconnected from the socket server"));
        backend = new Backend(new File("stubs/backend/seed.json")).start();
    }

    @Test
    public void backFromAnotherScreenShowsADashboardThatTakesLiveUpdates() throws Exception {
        AppMainActivity main = login();
        dashboard(main, 2);
        waitFor(() -> backend.slackMessages.contains("Device with serial #  Connected to socket on"));
        // Going to rapid entry and back builds a new dashboard; the outside request below checks
        // that this new one still takes live updates.
        tap(shown(main).getView(), R.id.pkgmgmt_rpe);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = dashboard(main, 2);
        outsideRequest("mid", "7", "cid", "504", "type", "1", "visitor", "Ana Ruiz", "vtype", "1");
        waitFor(() -> grid.getAdapter().getCount() == 3);
    }

    @Test
    public void aSocketReconnectReportsTheDisconnectAndTheConnect() {
        AppMainActivity main = login();
        waitFor(() -> backend.slackMessages.contains("Device with serial #  Connected to socket on"));
        // A disconnect followed by a connect on the app's own socket must give one disconnect
        // report and a second connect report, two in all.
        main.mySocket.disconnect();
        main.mySocket.connect();
        waitFor(() -> backend.slackMessages.stream().anyMatch(m -> m.startsWith("Device with serial # disconnected from socket on")));
        waitFor(() -> backend.slackMessages.stream().filter(m -> m.contains("Connected to socket on")).count() == 2);
    }

    @Test
    public void noCheckRunsAfterTheMainScreenIsDestroyed() {
        // The main screen is built without logging in, then destroyed. The network is cut and 15
        // seconds of looper time are run; isAppConn must keep the true value AppTest set before
        // each test.
        Robolectric.buildActivity(AppMainActivity.class).setup().pause().stop().destroy();
        network(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(AppMainActivity.isAppConn);
    }

    @Test
    public void theConnectivityCheckTracksTheNetwork() throws Exception {
        AppMainActivity main = login();
        dashboard(main, 2);
        View banner = main.findViewById(R.id.network_disconnet);
        // Each 15 second idle gives the scheduled connectivity check time to run; the backend
        // counts the pings it receives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> backend.pings.get() > 0);
        assertEquals(View.GONE, banner.getVisibility());

        // With no active network, the banner must show and the log must record the lost network.
        network(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(log().contains("Application did not connect to the network."));

        // Once the network is back, the banner hides, the offline spell is reported to Slack and
        // the reconnect is logged.
        network(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, banner.getVisibility());
        waitFor(() -> backend.slackMessages.stream().anyMatch(m -> m.startsWith("Device with serial # went offline on")));
        assertTrue(log().contains("Application connected to the network."));

        // With the webhook pointed at a port that refuses connections, the next offline report
        // fails; the failure must end up in the log.
        System.setProperty("dashlite.slack", "http://127.0.0.1:1/slack");
        network(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        network(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> log().contains("Unable to send Slack notification"));
    }

    /**
     * Logs in, stores one printer row marked active, then taps home so the dashboard loads again
     * with that printer in place. The ip argument decides whether the print attempt finds a
     * printer.
     */
    private AppMainActivity withPrinter(String ip) {
        AppMainActivity main = login();
        dashboard(main, 2);
        ContentValues printer = new ContentValues();
        printer.put("printerip", ip);
        printer.put("printermac", "00:80:77:31:01:07");
        printer.put("printermodel", "Brother QL-720NW");
        printer.put("activePrinter", 1);
        new DatabaseHelper(main).insertData("printer", printer);
        tap(shown(main).getView(), R.id.pkgmgmt_home);
        return main;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBadgeIsPrintedOnTheActivePrinter() throws Exception {
        // A new empty folder is named as the printer output; one badge print must leave exactly
        // one file in it.
        File out = Files.createTempDirectory("printed").toFile();
        System.setProperty("dashlite.printer.out", out.getPath());
        AppMainActivity main = withPrinter("127.0.0.1");
        tap(rows(dashboard(main, 2)).get(0), R.id.print_badge_ico);
        dialogWith("Badge Has Printed.");
        assertEquals(1, out.list().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printerFaultsShowTheirMessages() throws Exception {
        // Names under the reserved .invalid top-level domain never resolve, so the printer cannot
        // be detected.
        AppMainActivity main = withPrinter("printer.invalid");
        tap(rows(dashboard(main, 2)).get(0), R.id.print_badge_ico);
        dialogWith("Unable to detect printer, check that it is connected and and working.");

        // A plain file given as the output folder makes the print fail with the communication
        // code; the message checked is the one PrintErrors gives for that code.
        File notAFolder = File.createTempFile("printed", ".txt");
        System.setProperty("dashlite.printer.out", notAFolder.getPath());
        main = withPrinter("127.0.0.1");
        tap(rows(dashboard(main, 2)).get(0), R.id.print_badge_ico);
        assertTrue(dialogWith("Unable To Print Badge").contains("The printer did not take the label."));

        // A badge that cannot be saved.
        File barcodes = new File(Environment.getExternalStorageDirectory(), "Barcodes");
        // An empty file put in place of the Barcodes folder makes saving the badge image fail, and
        // the IOException's text must show in the dialog.
        barcodes.delete();
        barcodes.createNewFile();
        tap(rows(dashboard(main, 2)).get(0), R.id.print_badge_ico);
        assertTrue(dialogWith("Unable To Print Badge").stream().anyMatch(t -> t.startsWith("java.io.IOException")));
    }
}

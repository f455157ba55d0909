/*
 * Robolectric tests of the resident directory screen, each reached by logging in and tapping the
 * directory entry on the shown screen. One test checks the title, waits for the four residents,
 * then types "shah" and expects the list to narrow to one row. Another leaves while a search is
 * pending and fails if any thread throws an uncaught exception. The last points the API at an
 * unreachable address and expects the load error in a dialog.
 */
package com.garlato.dashlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlato.dashlite.activity.AppMainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest extends AppTest {

    @Test
    public void theDirectoryListsAndNarrowsTheResidents() {
        AppMainActivity main = login();
        tap(shown(main).getView(), R.id.profile_directory);
        View screen = shown(main).getView();
        assertEquals("Harbor View Resident Directory", ((TextView) screen.findViewById(R.id.directory_title)).getText().toString());
        ListView list = screen.findViewById(R.id.profile_list_view);
        // The adapter is checked for null first because the list may have none until the load
        // finishes.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // containsAll ignores order and any extra texts in the row, so the row may hold more
        // labels than these.
        List<String> maria = texts(rows(list).get(0));
        assertTrue(maria.containsAll(List.of("1204", "Maria Lopez", "555-0101", "555-0102", "Owner")));

        type(screen, R.id.resident_info, "shah");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(texts(rows(list).get(0)).contains("Priya Shah"));
    }

    @Test
    public void leavingWhileASearchWaitsCrashesNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The handler catches exceptions from any thread, including background callbacks that
        // finish after the screen is gone; CopyOnWriteArrayList keeps adds from those threads
        // safe.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AppMainActivity main = login();
            tap(shown(main).getView(), R.id.profile_directory);
            type(shown(main).getView(), R.id.resident_info, "shah");
            tap(shown(main).getView(), R.id.pkgmgmt_home);
            // The sleep gives a pending search time to finish after the user has left.
            Thread.sleep(600);
            assertEquals(List.of(), crashes);
        } finally {
            // Restoring the previous handler keeps later tests from reporting into this list.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aFailedLoadShowsItsMessage() {
        AppMainActivity main = login();
        tap(shown(main).getView(), R.id.profile_directory);
        // The property is set only after the directory is open, so only the search typed next goes
        // to a local port with no server and fails.
        System.setProperty("dashlite.api", "http://127.0.0.1:1/");
        type(shown(main).getView(), R.id.resident_info, "x");
        assertTrue(dialogWith("Resident Profile List").stream().anyMatch(t -> t.startsWith("IO Exception")));
    }
}

/*
 * Robolectric tests of the admin and staff login screens, driven through taps and typing against
 * the test backend inherited from AppTest. They cover a successful admin login, the check on empty
 * fields, the server's refusal and the offline overlay. A second launch while logged in is
 * expected to go straight to the dashboard. Staff login is tested as a two-step flow: the device
 * is verified with admin credentials, then the staff member enters a PIN.
 */
package com.garlato.dashlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;

import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.activity.MainActivity;
import com.garlato.dashlite.activity.StaffLoginActivity;
import com.garlato.dashlite.models.Admin;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void adminLoginOpensTheDashboardWithTheSeededRequests() {
        final AppMainActivity main = login();
        final GridView grid = main.findViewById(R.id.grid_view);
        // Two entries are expected because the backend is seeded with two requests, from Sam
        // Carter and Priya Shah in that order.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        List<View> rows = rows(grid);
        assertTrue(texts(rows.get(0)).contains("Sam Carter"));
        assertTrue(texts(rows.get(1)).contains("Priya Shah"));
        // Mode 0 is Context.MODE_PRIVATE; the login itself wrote these values into this
        // preferences file.
        SharedPreferences prefs = main.getSharedPreferences("MyPrefsFile", 0);
        assertEquals("11", prefs.getString("aid", ""));
        assertEquals("4321", prefs.getString("tableMPin", ""));
        // A nonzero record id shows that the admin with id "11" was also saved to the local store.
        assertNotEquals(0, new Admin().getRecordId(main, "11"));
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersRefusal() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        // The checks run in order: an empty username fails first, then an empty password, and only
        // then is the server asked.
        tap(root, R.id.loginBtn);
        dialogWith("Username Cannot be left empty");
        type(root, R.id.username, "frontdesk");
        tap(root, R.id.loginBtn);
        dialogWith("Password cannot be left empty");
        type(root, R.id.password, "wrong");
        tap(root, R.id.loginBtn);
        assertTrue(dialogWith("Unable to Login").contains("The username or password is not valid."));
        // A refused login must not start any activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithoutANetworkShowsTheOverlay() {
        // The network is switched off before the activity is built, so the screen starts offline.
        network(false);
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(login.getWindow().getDecorView(), R.id.loginBtn);
        assertEquals(View.VISIBLE, login.findViewById(R.id.noNetworkLogin).getVisibility());
    }

    @Test
    public void startingAgainWhileLoggedInGoesStraightToTheDashboard() {
        login();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // login() left a stored session, so the new login screen is expected to forward to
        // AppMainActivity.
        next(again, AppMainActivity.class);
    }

    @Test
    public void staffVerifyTheDeviceThenLogInWithTheirPin() {
        StaffLoginActivity staff = Robolectric.buildActivity(StaffLoginActivity.class).setup().get();
        View root = staff.getWindow().getDecorView();
        // A fresh staff screen shows only the device-verification block; the PIN block stays
        // hidden until verification succeeds.
        assertEquals(View.VISIBLE, root.findViewById(R.id.admin_veri_layout_block).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.staff_layout_block).getVisibility());
        tap(root, R.id.login_admin_verification_btn);
        dialogWith("Username Cannot be left empty");
        type(root, R.id.username, "frontdesk");
        type(root, R.id.password, "harbor2026");
        tap(root, R.id.login_admin_verification_btn);
        // Verification completes in the background, so the test waits for the blocks to swap.
        waitFor(() -> root.findViewById(R.id.staff_layout_block).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.admin_veri_layout_block).getVisibility());

        tap(root, R.id.staff_btn_login);
        // With no PIN typed, the loader stays hidden, which shows no request was started.
        assertEquals(View.GONE, root.findViewById(R.id.loginLoader).getVisibility());
        type(root, R.id.staff_id, "1111");
        tap(root, R.id.staff_btn_login);
        // "1111" is refused by the backend; "2468" is the PIN it accepts.
        dialogWith("The staff PIN is not valid.");
        type(root, R.id.staff_id, "2468");
        tap(root, R.id.staff_btn_login);
        AppMainActivity main = next(staff, AppMainActivity.class);
        SharedPreferences prefs = main.getSharedPreferences("MyPrefsFile", 0);
        assertEquals("21", prefs.getString("aid", ""));
        // The punch id stored in the preferences must match a punch the backend recorded.
        assertTrue(backend.punches.containsKey(prefs.getString("punchid", "")));
    }

    @Test
    public void theAdminLinkOpensTheAdminLogin() {
        StaffLoginActivity staff = Robolectric.buildActivity(StaffLoginActivity.class).setup().get();
        tap(staff.getWindow().getDecorView(), R.id.admin_staff_login_btn);
        // The link returns to the admin login screen.
        next(staff, MainActivity.class);
    }
}

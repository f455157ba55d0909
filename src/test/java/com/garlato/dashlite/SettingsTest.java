/*
 * Exercises the Settings activity as reached from the main screen. It covers the master-pin
 * prompt, navigation back to each main fragment, buttons hidden by the permission flags, the
 * pin-guarded wireless shortcut and logout. Tests open Settings through openSettings, which taps
 * the settings button and enters 4321, the pin every test here treats as correct. The last test
 * chains an admin logout, a staff login that opens a shift on the backend and a staff logout that
 * closes it, checking backend.punches between steps.
 */
package com.garlato.dashlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.activity.MainActivity;
import com.garlato.dashlite.activity.Settings;
import com.garlato.dashlite.activity.StaffLoginActivity;
import com.garlato.dashlite.fragments.DashboardFragment;
import com.garlato.dashlite.fragments.PackageMgmtFragment;
import com.garlato.dashlite.fragments.ProfileListFragment;
import com.garlato.dashlite.fragments.RapidPackageEntryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * Returns the Settings activity that main started after the correct pin, so callers can keep
     * navigating from it.
     */
    private Settings openSettings(AppMainActivity main) {
        tap(shown(main).getView(), R.id.pkgmgmt_settings_main);
        enterPin("4321");
        return next(main, Settings.class);
    }

    @Test
    public void theMasterPinGateOpensSettingsOnlyForTheRightPin() {
        AppMainActivity main = login();
        View dashboard = shown(main).getView();
        tap(dashboard, R.id.pkgmgmt_settings_main);
        // A wrong pin shows the error dialog and starts nothing.
        enterPin("1111");
        dialogWith("The password you entered is not valid.");
        Intent started = shadowOf(main).getNextStartedActivity();
        // Accepts either no started intent or one without a component, since both mean Settings
        // was not opened.
        assertTrue(started == null || started.getComponent() == null);

        tap(dashboard, R.id.pkgmgmt_settings_main);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!prompt.isShowing());

        openSettings(main);

        // With no pin stored, no pin opens Settings.
        main.getSharedPreferences("MyPrefsFile", 0).edit().remove("tableMPin").commit();
        tap(dashboard, R.id.pkgmgmt_settings_main);
        // With the stored pin removed, a pin that would otherwise be accepted by nothing here
        // still gets the error dialog.
        enterPin("123456");
        dialogWith("The password you entered is not valid.");
    }

    @Test
    public void settingsNavigationOpensEachMainScreen() {
        AppMainActivity main = login();
        // Parallel arrays: the button at index i must lead to the fragment class at the same
        // index.
        int[] buttons = {R.id.pkgmgmt_home, R.id.pkgmgmt_rpe, R.id.pkgmgmt_grid, R.id.profile_directory};
        Class<?>[] screens = {DashboardFragment.class, RapidPackageEntryFragment.class, PackageMgmtFragment.class, ProfileListFragment.class};
        Settings settings = openSettings(main);
        for (int i = 0; i < buttons.length; i++) {
            tap(settings.getWindow().getDecorView(), buttons[i]);
            // Each navigation button finishes Settings and starts a new main activity. Settings is
            // then reopened from that activity so the next button can be tried.
            assertTrue(settings.isFinishing());
            AppMainActivity opened = next(settings, AppMainActivity.class);
            assertEquals(screens[i], shown(opened).getClass());
            settings = openSettings(opened);
        }
        // The settings button inside Settings starts another Settings activity.
        tap(settings.getWindow().getDecorView(), R.id.pkgmgmt_settings_main);
        next(settings, Settings.class);
    }

    @Test
    public void theButtonsFollowThePermissionFlags() {
        AppMainActivity main = login();
        main.getSharedPreferences("MyPrefsFile", 0).edit()
                .putString("pkgEntry", "0").putString("signoutPkgs", "0").putString("profilePermission", "0").commit();
        // Settings is built after the flags are written, so the values of 0 are in place when it
        // creates its views.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.pkgmgmt_rpe).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.pkgmgmt_grid).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.profile_directory).getVisibility());
        // Home has no permission flag here and stays visible.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.pkgmgmt_home).getVisibility());
    }

    @Test
    public void theNavBarSwitchesBetweenTheMainScreens() {
        AppMainActivity main = login();
        tap(shown(main).getView(), R.id.pkgmgmt_rpe);
        assertEquals(RapidPackageEntryFragment.class, shown(main).getClass());
        tap(shown(main).getView(), R.id.pkgmgmt_grid);
        assertEquals(PackageMgmtFragment.class, shown(main).getClass());
        tap(shown(main).getView(), R.id.profile_directory);
        assertEquals(ProfileListFragment.class, shown(main).getClass());
        tap(shown(main).getView(), R.id.pkgmgmt_home);
        assertEquals(DashboardFragment.class, shown(main).getClass());
    }

    @Test
    public void wirelessOpensTheSystemSettingsBehindThePin() {
        Settings settings = openSettings(login());
        tap(settings.getWindow().getDecorView(), R.id.settings_viewwireless);
        enterPin("4321");
        // The correct pin starts the system settings screen through ACTION_SETTINGS.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        settings.getSharedPreferences("MyPrefsFile", 0).edit().remove("tableMPin").commit();
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Intents queued before this point are dropped, so the null check at 282 sees only what
        // the second pin entry starts.
        shadowOf(settings).clearNextStartedActivities();
        tap(settings.getWindow().getDecorView(), R.id.settings_viewwireless);
        enterPin("123456");
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aLogoutThatTheServerRefusesShowsItsMessageAndKeepsTheSession() {
        Settings settings = openSettings(login());
        SharedPreferences prefs = settings.getSharedPreferences("MyPrefsFile", 0);
        // 777 is a punch the backend holds no open shift for, so its logout call fails.
        prefs.edit().putString("punchid", "777").commit();
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        tap(settings.getWindow().getDecorView(), R.id.settings_logout);
        enterPin("4321");
        // The server's message is shown and the stored admin id 11 is kept, so the session
        // survives the refusal.
        dialogWith("No open shift for this punch.");
        assertEquals("11", prefs.getString("aid", ""));
    }

    @Test
    public void theAdminLogsOutThenAStaffMembersShiftRunsFromLoginToLogout() {
        Settings settings = openSettings(login());
        tap(settings.getWindow().getDecorView(), R.id.profile_directory);
        settings = openSettings(next(settings, AppMainActivity.class));
        tap(settings.getWindow().getDecorView(), R.id.settings_logout);
        enterPin("4321");
        // An admin logout sends punch id NULL, which the backend accepts without ending any shift.
        // The app then opens the login screen, finishes Settings and resets aid to the string
        // "NULL".
        MainActivity login = next(settings, MainActivity.class);
        assertTrue(!login.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals("NULL", login.getSharedPreferences("MyPrefsFile", 0).getString("aid", ""));

        StaffLoginActivity staff = Robolectric.buildActivity(StaffLoginActivity.class).setup().get();
        final View root = staff.getWindow().getDecorView();
        type(root, R.id.username, "frontdesk");
        type(root, R.id.password, "harbor2026");
        // The admin credentials are checked first. The staff PIN block appears only after that
        // succeeds, hence the wait.
        tap(root, R.id.login_admin_verification_btn);
        waitFor(() -> root.findViewById(R.id.staff_layout_block).getVisibility() == View.VISIBLE);
        type(root, R.id.staff_id, "2468");
        tap(root, R.id.staff_btn_login);
        AppMainActivity main = next(staff, AppMainActivity.class);
        final GridView grid = main.findViewById(R.id.grid_view);
        // The grid fills asynchronously with two rows. By then the staff login has opened exactly
        // one punch on the backend.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(1, backend.punches.size());

        settings = openSettings(main);
        tap(settings.getWindow().getDecorView(), R.id.settings_logout);
        enterPin("4321");
        next(settings, MainActivity.class);
        // The staff logout removes that punch, leaving none open.
        assertTrue(backend.punches.isEmpty());
    }
}

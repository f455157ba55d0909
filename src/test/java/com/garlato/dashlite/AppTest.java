package com.garlato.dashlite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.activity.MainActivity;
import com.garlato.dashlite.activity.Settings;

import backend.Backend;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs each test against a fresh backend stand-in, with the app's settings pointed at it, and
 * drives screens the way a user does: type, tap, read what shows.
 */
public abstract class AppTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(new File("stubs/backend/seed.json")).start();
        backend.configureApp();
        System.clearProperty("dashlite.printers");
        System.clearProperty("dashlite.printer.out");
        AppMainActivity.isAppConn = true;
        Settings.isComingfromSetting = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    public static <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        fail("timed out" + (dialog != null && dialog.isShowing() ? ", showing " + texts(dialog.getWindow().getDecorView()) : ""));
        return null;
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void tap(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts (the hints of empty fields) of every TextView shown under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            TextView view = (TextView) root;
            found.add(view.getText().length() == 0 && view.getHint() != null ? view.getHint().toString() : view.getText().toString());
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    /** The row views an adapter makes, as a list shows them. */
    public static List<View> rows(android.widget.AdapterView<?> list) {
        List<View> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The row views a list has laid out, once it shows all of its adapter's rows. */
    public static List<View> shownRows(final android.widget.AdapterView<?> list) {
        return waitFor(new Callable<List<View>>() {
            @Override
            public List<View> call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (list.getAdapter() == null || list.getAdapter().getCount() == 0
                        || list.getChildCount() < list.getAdapter().getCount()) return null;
                List<View> rows = new ArrayList<>();
                for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
                return rows;
            }
        });
    }

    /** The texts of the newest dialog, once one shows that has the given text. */
    public static List<String> dialogWith(final String text) {
        return waitFor(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) return null;
                List<String> shown = texts(dialog.getWindow().getDecorView());
                return shown.contains(text) ? shown : null;
            }
        });
    }

    /** The next activity the given one started, built and shown. */
    public static <A extends Activity> A next(Activity from, Class<A> type) {
        final Activity source = from;
        Intent intent = waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                Intent started = shadowOf(source).getNextStartedActivity();
                // Skips the permission prompt that the dashboard asks for.
                while (started != null && started.getComponent() == null) {
                    started = shadowOf(source).getNextStartedActivity();
                }
                return started;
            }
        });
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the PIN into the PIN prompt that shows and taps OK. */
    public static void enterPin(String pin) {
        AlertDialog prompt = (AlertDialog) waitFor(new Callable<Dialog>() {
            @Override
            public Dialog call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing() ? dialog : null;
            }
        });
        ((EditText) prompt.findViewById(R.id.edittext)).setText(pin);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the device's network off (or on again). */
    public static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** The fragment shown in the main screen's container. */
    public static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    /** Logs in as the seeded admin through the login screen and returns the main screen. */
    public AppMainActivity login() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        type(root, R.id.username, "frontdesk");
        type(root, R.id.password, "harbor2026");
        tap(root, R.id.loginBtn);
        return next(login, AppMainActivity.class);
    }
}

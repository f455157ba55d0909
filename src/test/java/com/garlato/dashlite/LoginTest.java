package com.garlato.dashlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.garlato.dashlite.activity.AppMainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void adminLoginOpensTheDashboardWithTheSeededRequests() {
        final AppMainActivity main = login();
        final GridView grid = main.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        List<View> rows = rows(grid);
        assertTrue(texts(rows.get(0)).contains("Sam Carter"));
        assertTrue(texts(rows.get(1)).contains("Priya Shah"));
        assertEquals("11", main.getSharedPreferences("MyPrefsFile", 0).getString("aid", ""));
    }
}

/*
 * Builds the screen named by the screen property with Robolectric's native graphics, in a
 * landscape 1280x800 dp mdpi configuration. It prints each non-empty text the screen shows and
 * saves a rendering of its decor view as a PNG.
 */
package com.garlato.dashlite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: brings up the backend stand-in, starts the screen named by -Dscreen
 * (MainActivity unless told) under Robolectric, prints the texts it shows and writes a PNG of it
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // The name must be a simple class name in the activity package. A class that is not an
        // Activity makes asSubclass throw a ClassCastException.
        Class<? extends Activity> type = Class.forName("com.garlato.dashlite.activity." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Backend stand-in at " + backend.apiAddress());
        System.out.println(screen + " shows:");
        for (String text : texts(root)) {
            if (!text.isEmpty()) System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out size. At mdpi one dp is one pixel, so the
        // configured qualifiers set it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen + ".png");
        // The folder is created first because FileOutputStream fails when the parent directory is
        // missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}

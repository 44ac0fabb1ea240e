/*
 * Runs one test that waits up to 20 s for the country spinner to fill, then 0.5 s more, and then
 * draws the window. Unlike the other tests it asserts nothing, so a slow load still gives a
 * picture.
 */
package org.bratebex.gpi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in server, then the launcher activity under Robolectric with
 * the host's part done; saves target/start-screen.png and prints the screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Host {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        final Spinner countries = activity.findViewById(R.id.country);
        Host.idleUntil(() -> countries.getCount() > 1, 20000);
        Host.idleUntil(() -> false, 500);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the class's native graphics mode
        // makes the drawing produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
        for (String text : Host.texts(screen)) {
            System.out.println(text);
        }
    }
}

/*
 * Runs the app through AppDriver under Robolectric's native graphics mode, so that drawing the
 * decor view into a bitmap produces real pixels, then prints each toast shown during start and
 * saves the screen as a lossless PNG.
 */
package cz.privenix.dke_ahmi_model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app on Robolectric, prints the toasts it shows and writes its screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        View screen = AppDriver.start().getWindow().getDecorView();
        for (String toast : AppDriver.toasts()) {
            System.out.println("Toast: " + toast);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}

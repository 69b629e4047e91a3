/*
 * Launches the app under Robolectric's native graphics, waits until the map activity is running
 * and about a second more, then draws its whole window into screen.png and prints the activity's
 * class and title.
 */
package com.elravex.inzonata.ro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elravex.inzonata.ro.activities.OffersMapActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command (README): launches the app, prints the screen showing and saves screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase
{
    @Test
    public void launchApp() throws Exception
    {
        final OffersMapActivity activity = launch();
        waitFor(() -> false == activity.isFinishing());
        // Fifty rounds of an always-true wait plus a 20 ms sleep add roughly one second before the
        // capture.
        for (int i = 0; i < 50; i++) { waitFor(() -> true); Thread.sleep(20); }
        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so a zero width or height makes
        // createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "), saved screen.png");
    }
}

/*
 * Launches DataForm through its launcher intent on a 360 × 640 dp screen, prints every visible
 * text and spinner choice depth first, and saves a PNG of the whole window, with the elevation
 * server started first so the form's start-up lookup gets an answer.
 */
package com.zendetia.cookegg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import elevation.ElevationServer;

/**
 * Starts the app the way Android does, through its launcher intent, with the elevation
 * service's stand-in running: prints the texts that the screen shows and writes its picture to
 * target/start.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

        @Test
        public void start() throws Exception {
                ElevationServer.start("stubs/elevation/points.csv");
                DataForm form = DataFormTest.launch().get();
                // The decor view covers the whole window, action bar included.
                View window = form.getWindow().getDecorView();
                print(window);

                // Native graphics mode makes draw produce real pixels; the bitmap takes the decor
                // view's laid-out size.
                Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(picture));
                try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                        // PNG is lossless, so the quality argument 100 has no effect.
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: target/start.png");
        }

        private static void print(View view) {
                // isShown is false if this view or any ancestor is hidden, so a field hidden by
                // its mode, such as the typed weight while a size class is chosen, prints nothing.
                if (!view.isShown())
                        return;
                // Buttons and edit fields are TextViews and print their text; an empty TextView
                // prints nothing and, having no children, ends there.
                if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                        System.out.println(((TextView) view).getText());
                else if (view instanceof Spinner)
                        System.out.println(((Spinner) view).getSelectedItem());
                else if (view instanceof ViewGroup)
                        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                                print(((ViewGroup) view).getChildAt(i));
        }
}

/*
 * Launches the app through AppDriver and walks the main screen's view tree, printing the text of
 * every visible TextView. It then renders the decor view into a bitmap and saves it as a PNG.
 * NATIVE graphics mode is what makes that drawing produce real pixels.
 */
package com.welvonex.vimobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (`mvn -q test-compile exec:java`): the loading screen loads
 * from the default connection's server, then the main screen's texts are printed and a PNG of
 * it is written (system property screen.png, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void launch() throws Exception {
        Activity_Main main = AppDriver.launch();
        View root = main.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder("screen of " + main.getClass().getSimpleName() + ":\n");
        dump(root, sb);
        // A decor view that has not been laid out reports 0, so 320x470 is used instead to give
        // the bitmap a nonzero size.
        int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 470;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        // Creates the parent folder first, so the stream can open a path such as the default
        // target/screen.png on a fresh checkout.
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.print(sb.append("screenshot ").append(w).append('x').append(h).append(" -> ").append(png).append('\n'));
    }

    private static void dump(View v, StringBuilder sb) {
        // Hidden views and views with no on-screen area are skipped along with their whole
        // subtree; the rest are visited depth first in child order.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return;
        if (v instanceof TextView)
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), sb);
    }
}

/*
 * Starts LibraryAct under Robolectric with native graphics, waits a fixed time, then prints what
 * texts reports for the screen and for each showing dialog and writes a PNG. Dialogs are drawn
 * after the screen into the same bitmap, centred, so they sit on top in the saved image.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start (README): the host's part only. It runs the publisher's server stand-in on
 * 127.0.0.1, starts LibraryAct, lets it settle, prints what is on screen and saves
 * target/screen.png. Run with: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        LibraryAct act = startLibrary();
        // Settle time in milliseconds comes from the system property settle (-Dsettle=...), 5000
        // when it is unset.
        long settle = Long.getLong("settle", 5000);
        long end = System.currentTimeMillis() + settle;
        // The condition turns true only once the settle time has passed.
        waitFor("the first screen", () -> System.currentTimeMillis() > end);
        View root = act.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1, as createBitmap throws on a zero width or
        // height, for example before layout.
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        System.out.println("== Screen: " + texts(root));
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View view = dialog.getWindow().getDecorView();
            System.out.println("== Dialog: " + texts(view));
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            canvas.save();
            // Centres the dialog: a 1080 by 1920 screen and an 800 by 400 dialog shift it by (140,
            // 760).
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved target/screen.png");
    }
}

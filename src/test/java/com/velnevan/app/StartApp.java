/*
 * Launches the app's first activity under Robolectric with native graphics, draws its window into
 * a 1080 by 1920 bitmap saved as target/start.png, and prints every visible text. When the
 * launched activity is already finishing, follow moves on to the LoginActivity it started, and
 * that screen is drawn instead.
 */
package com.velnevan.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start example: the stand-ins on 127.0.0.1, the launcher activity under
 * Robolectric, a PNG of the screen in target/start.png and the texts it shows.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Activity main = launch();
        Activity screen = main.isFinishing() ? follow(main, LoginActivity.class) : main;
        View root = screen.getWindow().getDecorView();
        // Measure and layout must run with exact sizes before draw; otherwise the views would have
        // no size and nothing would be drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect; the path is relative to
            // the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/start.png)");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Returning here also skips the children, so nothing inside a hidden or gone container is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field prints its hint in brackets instead, so input fields still appear in
            // the output.
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

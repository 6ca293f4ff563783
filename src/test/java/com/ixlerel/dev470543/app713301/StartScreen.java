/*
 * Runs one app screen under Robolectric with native graphics, so drawing yields real pixels.
 * ScreenHarness builds the Activity from a class name in this package and taps a list row, after
 * which the window is laid out at a fixed size, painted into a bitmap and saved as PNG.
 */
package com.ixlerel.dev470543.app713301;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host, not a test: starts the screen that -Dscreen names with its services
 * bound, taps its first row, prints what the screen shows and draws it to target/screens. The
 * tracks at http://localhost:8000/ come from the stand-in server, started first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audioplayer_1588300144_197a7a5569");
        // The cast is unchecked, so a class that is not an Activity passes here unnoticed, while a
        // name with no such class throws ClassNotFoundException.
        ScreenHarness harness = new ScreenHarness((Class<? extends Activity>) Class.forName("com.ixlerel.dev470543.app713301." + screen));
        harness.tapRow(0);
        // Fails with ClassCastException unless the list's adapter is a PlaylistAdapter and every
        // item is an AudioItem.
        PlaylistAdapter adapter = (PlaylistAdapter) harness.list().getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) rows.append("\n  ").append(((AudioItem) adapter.getItem(i)).title);
        View window = harness.activity.getWindow().getDecorView();
        // Measure and layout must come before draw: an unmeasured decor view has zero size and
        // paints nothing; EXACTLY forces 480 by 800 to match the bitmap.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File folder = new File(System.getProperty("user.dir"), "target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, screen + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(harness.activity.getTitle() + " (" + screen + "): " + harness.audioService.getPlaybackState() + " "
                + ((TextView) harness.activity.findViewById(R.id.track_title)).getText() + rows + "\npicture in target/screens/" + screen + ".png");
    }
}

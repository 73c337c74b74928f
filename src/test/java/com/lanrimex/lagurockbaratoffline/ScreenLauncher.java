/*
 * Runs one app screen, chosen by name at run time, inside Robolectric with native drawing on a
 * 360x640 dp display, and reports what it shows both as text and as an image. The local file
 * server and the media player's fixed durations are set up before the activity is built. They stay
 * in place until print returns, because the try block closes the server only after printing.
 * ServiceHost.forScreens is created before setup, so the screen's binds to the audio services are
 * answered when they come. host.run then delivers started services and runs the main looper for
 * three seconds, letting asynchronous loading settle before the views are read.
 */
package com.lanrimex.lagurockbaratoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the screen named by -Dscreen as Android's launcher would, with the local server on
 * 127.0.0.1:8765 and a media player that knows every data source's length (the host's part),
 * prints what the screen shows and writes target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenLauncher {
    @Test
    public void launch() throws Exception {
        // Without -Dscreen, Audio621267 is launched.
        String screen = System.getProperty("screen", "Audio621267");
        // Every data source reports a duration of 180000 ms (3:00) and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        try (TestServer server = new TestServer(8765).serveFolder()) {
            // An unknown name fails with ClassNotFoundException, and a class that is not an
            // Activity fails with ClassCastException from asSubclass.
            Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                    .asSubclass(Activity.class);
            // Registering the binders before setup lets the activity's bindService calls find them
            // when they are made during creation.
            ServiceHost host = ServiceHost.forScreens();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup runs the activity through create, start, resume and visible. The cast is
            // needed for getSupportActionBar.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type, intent).setup().get();
            // Delivers started intents and idles the main looper about every 20 ms until 3000 ms
            // have passed.
            host.run(3000);
            print(activity, screen);
        }
    }

    private static void print(AppCompatActivity activity, String screen) throws Exception {
        System.out.println("screen: " + screen + ", title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only attached children are visited, so these are the laid-out rows, not every adapter
        // item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + (row.isSelected() ? " (current)" : "") + ": "
                    + ((TextView) row.findViewById(R.id.list_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.list_description)).getText());
        }
        System.out.println("now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + " " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // Each control is printed under its resource entry name, such as "prev".
        int[] controls = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : controls) {
            View control = activity.findViewById(id);
            System.out.println("control " + activity.getResources().getResourceEntryName(id) + ": "
                    + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (control.isEnabled() ? "" : ", disabled"));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        String path = "target/" + screen + ".png";
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + path + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}

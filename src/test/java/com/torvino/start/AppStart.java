package com.torvino.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torvino.VidTrimPro.R;
import com.torvino.activity.InitActivity;
import com.torvino.testing.TestMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test (surefire runs it only when named): Robolectric hosts the app, the
 * MediaStore stand-in serves the videos of the folder given as -Dvideos, the launcher's intent
 * opens the main screen, and what it lists is printed and drawn to -Dscreenshot (a PNG).
 * mvn -q test -Dtest=AppStart -Dvideos=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("videos", "videos")).getAbsoluteFile();
        TestMedia.grantStorage();
        TestMedia.registerMediaStore(folder, null);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.torvino.VidTrimPro.VideoChooser");
        Activity screen = launch(intent);
        // A first launch hands over to the screen that loads the codecs on its own thread, which comes back.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            screen = launch(next);
            for (long end = System.currentTimeMillis() + 30_000; screen instanceof InitActivity && !screen.isFinishing()
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        View progress = screen.findViewById(R.id.progressBar);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() != View.VISIBLE) {
                break;
            }
        }
        Thread.sleep(2000); // thumbnails
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder shown = new StringBuilder();
        GridView grid = (GridView) screen.findViewById(R.id.chooserContentView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.append(((TextView) grid.getChildAt(i).findViewById(R.id.videoTitle)).getText()).append('\n');
        }
        if (screen.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE) {
            shown.append(((TextView) screen.findViewById(R.id.emptyTextView)).getText()).append('\n');
        }
        System.out.print(shown);

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File(System.getProperty("screenshot", "target/start.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}

/*
 * Opens the app the way a tap on its launcher icon does, prints what the main screen shows and
 * saves a picture of it. The activity class is not named here: it is resolved from the launch
 * intent the package manager builds from the manifest, then built by Robolectric. The window's
 * root view is then drawn into a bitmap that is written to target/main-screen.png.
 */
package personal.narudore.remoteshutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: `mvn -q test -Dtest=Launcher` opens the app under Robolectric as a tap on its
 * launcher icon does, prints what the main screen shows and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity declares the launcher category,
        // and the next line would then fail with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the window's views are laid out and
        // have a size before the picture is taken.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println(app.getClass().getSimpleName() + " opened " + launcher.getSimpleName() + ": " + activity.getTitle());
        for (int id : new int[] {R.id.shutterSwitch, R.id.silentSwitch}) {
            Switch toggle = activity.findViewById(id);
            System.out.println("[" + (toggle.isChecked() ? "on " : "off") + "] " + toggle.getText());
        }
        System.out.println(((TextView) activity.findViewById(R.id.howtoLabel)).getText());

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a width or height of zero, so this depends on the layout
        // done by setup() above.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode, set on the class, is what makes this draw real pixels.
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, which under Maven is the project root,
        // where target already exists.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/main-screen.png");
    }
}

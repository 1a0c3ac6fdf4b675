/*
 * Walks the sign-in path one screen at a time: each activity is built from the intent the previous
 * one started, using nextStarted, untilExit and settle from ServerTest. The main window is then
 * drawn into a PNG, and the fragment it shows is reported.
 */
package ro.pellenex.pelleNex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ro.pellenex.pelleNex.Activity.Login;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Activity.SplashScreenActivity;

/**
 * Starts the app as a user does, against the replacement server (README: "Start the app"):
 * launcher, Login typed in, MainActivity; writes target/start.png and prints what it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        // Splash ends the process with System.exit(0) after starting Login; keep this JVM alive.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class);
        untilExit(splash::setup);
        System.out.println("SplashScreenActivity: no saved credentials, Login started, System.exit refused");
        // Login is built from the intent the splash started, so it gets whatever extras the splash
        // put there.
        Login login = Robolectric.buildActivity(Login.class, nextStarted(splash.get())).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("admin");
        ((EditText) login.findViewById(R.id.password)).setText("admin123");
        login.findViewById(R.id.ok).performClick();
        Intent next = nextStarted(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets work queued by MainActivity run, so the fragment in R.id.fragment is in place
        // before the window is drawn and read.
        settle();

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; Bitmap.createBitmap throws if the width
        // or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 is ignored. The target directory must already
            // exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown: " + main.getClass().getSimpleName() + " with "
                + main.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass().getSimpleName()
                + ", signed in as admin on " + app.link + "; picture: target/start.png");
    }
}

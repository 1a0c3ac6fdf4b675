package ro.pellenex.pelleNex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Activity.SplashScreenActivity;
import ro.pellenex.pelleNex.Database.DAO.POI_DAO;
import ro.pellenex.pelleNex.Database.DAO.POI_DescriptionDAO;
import ro.pellenex.pelleNex.Database.DAO.PatternDAO;
import stubserver.FleetServer;

/**
 * Base of the app's tests: the replacement fleet server runs in-process, and the app's own server
 * setting (serversource) points at it, as a user would set it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServerTest.RealTabHost.class, ServerTest.RealTabSpec.class})
public abstract class ServerTest {

    /**
     * The framework's own TabHost and TabSpec run: Robolectric's ShadowTabHost puts the tab
     * indicators outside the TabWidget (getChildTabViewAt gives null) and never switches content.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected static FleetServer server;
    protected MyApplication app;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null)
            server = FleetServer.start(0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serversource", "http://127.0.0.1:" + server.port()).commit();
        app.setServer();
    }

    /** Runs the main looper until the condition holds; background tasks post their results to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // AsyncTasks handed to the default (serial) executor and not yet done, counted for settle()
    private static final AtomicInteger tasks = new AtomicInteger();

    static {
        AsyncTask.setDefaultExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** Waits until the app's background tasks are done and the main looper has run their results. */
    public static void settle() {
        waitFor(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Waits until the activity starts another one and returns that intent. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs r, which must end in the app's System.exit: refused here, so that this JVM lives on. */
    @SuppressWarnings("removal")
    public static void untilExit(Runnable r) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            fail("the app did not exit");
        } catch (SecurityException exited) {
            // the app's own exit
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** The POI DAOs are process-wide singletons: let this test's application open its own database. */
    protected static void freshPoiDatabases() throws Exception {
        for (Class<?> dao : new Class<?>[]{POI_DAO.class, POI_DescriptionDAO.class, PatternDAO.class}) {
            Field instance = dao.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Saved credentials, then the launcher: Splash signs in and opens MainActivity. */
    protected MainActivity signIn(String user, String password) {
        app.getSharedPreferences("UserInfo", 0).edit()
                .putString("Username", user).putString("Password", password).commit();
        // as the Login screen that saved them leaves it: the last user signed in
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loggedInUser", user).commit();
        return openMain(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
    }

    /** Waits until the activity (Splash or Login) starts MainActivity, and opens it. */
    protected static MainActivity openMain(Activity from) {
        Intent main = nextStarted(from);
        // the started-activity queue is shared: skip what an earlier activity started (permission requests)
        while (main.getComponent() == null || !main.getComponent().getClassName().equals(MainActivity.class.getName()))
            main = nextStarted(from);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}

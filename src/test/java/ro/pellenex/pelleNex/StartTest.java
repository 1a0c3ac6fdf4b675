/*
 * Checks sign-in from the session up to the screens. It covers HttpRequests.login result codes,
 * the rights the server reports for whoever signed in last, and a CarDao insert, update and delete
 * cycle. It also covers the splash and Login paths into MainActivity, the older Main home's
 * broadcast handling, and which drawer entries each user's rights leave visible. All tests share
 * the app and server from ServerTest and its helpers signIn, openMain, nextStarted, settle and
 * waitFor. typeIntoLogin fills and submits the Login form, and shown reads the fragment currently
 * in R.id.fragment.
 */
package ro.pellenex.pelleNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.pellenex.pelleNex.Activity.Login;
import ro.pellenex.pelleNex.Activity.Main;
import ro.pellenex.pelleNex.Activity.MainActivity;
import ro.pellenex.pelleNex.Database.DAO.CarDao;
import ro.pellenex.pelleNex.Fragments.AdminFragment;
import ro.pellenex.pelleNex.Fragments.AgricultureFragment;
import ro.pellenex.pelleNex.Fragments.ChatFragment;
import ro.pellenex.pelleNex.Fragments.LiveFragment;
import ro.pellenex.pelleNex.Fragments.NotificationFragment;
import ro.pellenex.pelleNex.Fragments.VehicleFragment;
import ro.pellenex.pelleNex.Settings.Settings;
import ro.pellenex.pelleNex.Settings.UserSettings;
import ro.pellenex.pelleNex.Tools.Constants;
import ro.pellenex.pelleNex.Tools.HttpRequests;
import ro.pellenex.pelleNex.types.Car;

/** J1, J2, J5 and the session and database they rest on. */
public class StartTest extends ServerTest {

    @Test
    public void loginOpensSessionThatLaterCallsUse() throws Exception {
        // Each successful login (result 0) replaces the session, so the same rights call answers
        // false for the driver and true once the admin has signed in.
        assertEquals(0, HttpRequests.login("driver", "driver123", app));
        assertFalse(new JSONObject(HttpRequests.getData(app, app.link + "/mobile/rights", null)).getBoolean("a"));
        assertEquals(0, HttpRequests.login("admin", "admin123", app));
        assertTrue(new JSONObject(HttpRequests.getData(app, app.link + "/mobile/rights", null)).getBoolean("a"));

        // A failed login, which returns 3 for a wrong password, must leave app.link unchanged so
        // later calls still reach the same server.
        String ours = app.link;
        assertEquals(3, HttpRequests.login("admin", "wrong", app));
        assertEquals(ours, app.link);
    }

    @Test
    public void carSurvivesTheDatabaseRoundTrip() {
        CarDao dao = CarDao.initializeInstance(app);
        Car car = new Car();
        car.setServerId(77);
        car.setName("Van");
        car.setNumber("B-77-XYZ");
        car.setStatus(2);
        // addCar returns a positive value for a new row; adding the same car a second time returns
        // 0 instead of storing a duplicate.
        assertTrue(dao.addCar(car) > 0);
        assertEquals(0, dao.addCar(car));
        // getCar looks up by server id (77 here), not by the value addCar returned.
        assertEquals("B-77-XYZ", dao.getCar(77).getNumber());
        car.setStatus(3);
        dao.updateCar(car);
        assertEquals(3, dao.getCar(77).getStatus());
        // Once deleted, the car reads back as null rather than throwing.
        dao.deleteCar(car);
        assertNull(dao.getCar(77));
    }

    @Test
    public void splashWithSavedCredentialsReachesMain() {
        // After a sign-in with saved credentials the first screen is LiveFragment, and the admin
        // user's flag is set on the current user.
        MainActivity main = signIn("admin", "admin123");
        assertTrue(shown(main) instanceof LiveFragment);
        assertTrue(app.getCurrentUser().getAdmin());
    }

    @Test
    public void legacyTabbedHomeHandlesTheConnectionAndCloseBroadcasts() {
        signIn("admin", "admin123");
        // signIn runs first so the older tabbed home starts with a current user.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main home = controller.get();
        // The action bar's custom view is kept so the test can prove the connectivity broadcast
        // swapped in a new view instance.
        View plate = home.getSupportActionBar().getCustomView();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertNotSame(plate, home.getSupportActionBar().getCustomView());
        // A local EVENT_TO_ACTIVITY broadcast with from set to 4 makes the home finish itself;
        // destroy then ends the controller's lifecycle within the test.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.EVENT_TO_ACTIVITY).putExtra("from", 4));
        settle();
        assertTrue(home.isFinishing());
        controller.destroy();
    }

    /**
     * Builds a fresh Login each call, types the pair and presses OK. Callers read the outcome from
     * the latest toast or from the next started intent.
     */
    private Login typeIntoLogin(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.ok).performClick();
        return login;
    }

    @Test
    public void loginWithGoodCredentialsReachesMain() {
        // Driver credentials also lead to MainActivity, but the current user carries no admin
        // flag.
        Intent next = nextStarted(typeIntoLogin("driver", "driver123"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(app.getCurrentUser().getAdmin());
    }

    @Test
    public void loginCatchesEmptyFieldAndWrongPassword() {
        // An empty password is refused on the spot with the emptyuser toast. A null latest dialog
        // is taken as proof that no login request was sent.
        typeIntoLogin("admin", "");
        assertEquals(app.getString(R.string.emptyuser), ShadowToast.getTextOfLatestToast());
        assertNull("no login request", ShadowDialog.getLatestDialog());

        typeIntoLogin("admin", "wrong");
        // The wrong-password toast appears only after the server answers, so it is waited for
        // rather than read at once.
        waitFor(() -> app.getString(R.string.error_on_login).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newUserStartsOnLiveNotOnTheLastUsersScreen() {
        // The admin leaves the admin screen open; the driver who signs in next must still start on
        // LiveFragment.
        signIn("admin", "admin123").findViewById(R.id.menu_admin).performClick();
        settle();
        assertTrue(shown(openMain(typeIntoLogin("driver", "driver123"))) instanceof LiveFragment);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void drawerOpensEachScreenTheRightsAllow() {
        MainActivity main = signIn("admin", "admin123");
        // Each row pairs a drawer entry with the fragment class it must show. Live comes last, so
        // the loop also checks returning to the first screen.
        Object[][] entries = {{R.id.menu_vehicles, VehicleFragment.class}, {R.id.menu_agriculture, AgricultureFragment.class},
                {R.id.menu_notification, NotificationFragment.class}, {R.id.menu_admin, AdminFragment.class},
                {R.id.menu_chat, ChatFragment.class}, {R.id.menu_live, LiveFragment.class}};
        for (Object[] entry : entries) {
            main.findViewById((Integer) entry[0]).performClick();
            settle();
            assertEquals(entry[1], shown(main).getClass());
        }
        // Settings opens as a separate activity: Settings for the admin, and UserSettings for a
        // driver further down.
        main.findViewById(R.id.menu_settings).performClick();
        assertEquals(Settings.class.getName(), nextStarted(main).getComponent().getClassName());

        main = signIn("driver", "driver123");
        // The driver's rights remove the admin and chat entries entirely (GONE, not INVISIBLE).
        assertEquals(View.GONE, main.findViewById(R.id.menu_admin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_chat).getVisibility());
        main.findViewById(R.id.menu_settings).performClick();
        assertEquals(UserSettings.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}

package ro.pellenex.pelleNex;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import ro.pellenex.pelleNex.Activity.MainActivity;

public class StartTest extends ServerTest {
    @Test
    public void splashWithSavedCredentialsReachesMain() {
        MainActivity main = signIn("admin", "admin123");
        assertNotNull(main);
    }
}

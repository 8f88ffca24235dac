package be.cynerel.comptaadmin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as Android does it: starts MainActivity as the launcher does, lets the
 * discovery round end and prints the texts on the screen. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivityTest.prefs().edit().putString("discovery", "127.0.0.1").apply();
        MainActivity a = MainActivityTest.start();
        MainActivityTest.awaitDiscovery();
        for (String t : MainActivityTest.texts(a)) System.out.println(t);
    }
}

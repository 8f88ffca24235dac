/*
 * Robolectric tests drive MainActivity through its connection screen, UDP discovery, typed-address
 * connect, server web view, JavaScript bridge, back key and per-language texts, checking screen
 * texts, saved preferences and loaded URLs. Before each test, setUp forces English and points the
 * "discovery" preference at loopback. Tests that need the web view save a "server" preference
 * before start(), because an activity with a saved server loads SERVER + "/mobile/" instead of
 * showing the connection screen. StartApp reuses the static helpers prefs, start, awaitDiscovery
 * and texts.
 */
package be.cynerel.comptaadmin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String SERVER = "http://127.0.0.1:3000";

    /**
     * The tests and StartApp share this one preference file, named "zain", in mode 0 (private).
     * The keys used are "server", "last_input" and "discovery".
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zain", 0);
    }

    @Before
    public void setUp() {
        // The English texts asserted below depend on this.
        // textsFollowTheDeviceLanguageWithFrenchForOthers changes the default locale, and this
        // line resets it for the next test.
        Locale.setDefault(Locale.ENGLISH);
        // Discovery rounds then reach only the loopback socket that answer() binds, if one is
        // open, so a test never sees real servers.
        prefs().edit().putString("discovery", "127.0.0.1").apply();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<TextView> views(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<String> texts(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(a.root)) out.add(t.getText().toString());
        return out;
    }

    static TextView find(MainActivity a, String text) {
        // get() throws when no view has exactly this text, so a missing label fails the test. When
        // several views match, the first one in tree order wins.
        return views(a.root).stream().filter(t -> t.getText().toString().equals(text)).findFirst().get();
    }

    static EditText input(MainActivity a) {
        return (EditText) views(a.root).stream().filter(t -> t instanceof EditText).findFirst().get();
    }

    /** Waits for every discovery round to end and runs what they post to the UI. */
    static void awaitDiscovery() throws InterruptedException {
        // getAllStackTraces lists only live threads, so rounds that have already ended are skipped
        // and each running one gets up to 5 seconds. Joining must come before idling the main
        // looper, or the results the threads post would not yet be queued.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("zain-discover")) t.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers every datagram on 127.0.0.1's discovery port with these JSON answers, until closed. */
    static DatagramSocket answer(String... answers) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", MainActivity.DISCOVERY_PORT));
        new Thread(() -> {
            try {
                while (true) {
                    // The request's content is never read, so any datagram gets answered. A
                    // 64-byte buffer is enough because longer requests are simply truncated.
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    s.receive(p);
                    // Each answer goes out as its own datagram to the sender's address, so one
                    // request yields every answer.
                    for (String json : answers) {
                        byte[] b = json.getBytes(UTF_8);
                        s.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
            }
        }).start();
        return s;
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary. It is always a GET
     * with no headers, gesture or redirect.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A down event followed by an up event imitates a full press, whichever of the two the
     * activity acts on.
     */
    static void pressBack(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsTheConnectionScreenOrTheSavedServer() {
        prefs().edit().putString("last_input", "127.0.0.1:3001").apply();
        // onCreate alone: the rest of a cold start may outlast the two-second round
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(Arrays.asList("Zain Compta Admin",
                "Connect this phone to the practice's Zain Compta server.",
                "Servers found on Wi-Fi", "Searching…", "Search again",
                "Or type the server address", "127.0.0.1:3001", "Connect",
                "The address is shown in “Zain Compta Server” on the practice computer (“Other devices” line)."),
                texts(a));
        assertEquals(MainActivity.BG, a.getWindow().getStatusBarColor());
        assertEquals(MainActivity.BG, a.getWindow().getNavigationBarColor());

        // With a server saved, a fresh activity skips the connection screen and loads the mobile
        // page directly.
        prefs().edit().putString("server", SERVER).apply();
        assertEquals(SERVER + "/mobile/", shadowOf(start().web).getLastLoadedUrl());
    }

    @Test
    public void discoveryListsTheServersThatAnswerAndOpensTheTappedOne() throws Exception {
        MainActivity a = start();
        awaitDiscovery();
        // With nothing listening, the round ends with this message once awaitDiscovery lets it
        // finish.
        assertTrue(texts(a).contains("No server found. The phone must be on the practice Wi-Fi."));

        try (DatagramSocket s = answer("{\"app\":\"zain-compta\",\"name\":\"Cabinet\"}",
                "{\"app\":\"zain-compta\",\"host\":\"pc\",\"port\":3001}",
                "{\"app\":\"other\",\"name\":\"Other\",\"port\":3002}")) {
            find(a, "Search again").performClick();
            find(a, "Search again").performClick(); // a second tap replaces the first search's list
            awaitDiscovery();
        }
        assertEquals(2, a.found.getChildCount());
        assertTrue(texts(a).contains("pc\n127.0.0.1:3001"));
        find(a, "Cabinet\n127.0.0.1:3000").performClick();
        assertEquals(SERVER + "/mobile/", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(SERVER, prefs().getString("server", null));
    }

    @Test
    public void connectOpensTheTypedAddressAndRemembersIt() {
        MainActivity a = start();
        find(a, "Connect").performClick();
        // An empty address does nothing, so no web view is created.
        assertNull(a.web);

        // The surrounding spaces are trimmed before normalizing, so the URL and the saved value
        // match SERVER.
        input(a).setText(" 127.0.0.1 ");
        find(a, "Connect").performClick();
        assertEquals(SERVER + "/mobile/", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(SERVER, prefs().getString("server", null));

        prefs().edit().remove("server").apply();
        MainActivity b = start();
        // After "server" is removed, the next start shows the connection screen again, prefilled
        // with the last typed input in its trimmed form.
        assertEquals("127.0.0.1", input(b).getText().toString());
        input(b).setText("localhost:3001");
        // The keyboard's Go action connects just as the button does, and an explicit port like
        // 3001 is kept.
        input(b).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://localhost:3001/mobile/", shadowOf(b.web).getLastLoadedUrl());
    }

    @Test
    public void normalizeAddsSchemeAndPortOnlyWhereMissing() {
        assertEquals(SERVER, MainActivity.normalize("127.0.0.1"));
        assertEquals("http://127.0.0.1:3001", MainActivity.normalize("127.0.0.1:3001/"));
        assertEquals("http://localhost/compta", MainActivity.normalize("http://localhost/compta//"));
        assertEquals("https://localhost", MainActivity.normalize("https://localhost/"));
    }

    @Test
    public void serverViewKeepsServerLinksAndFallsBackOnMainFrameErrors() {
        prefs().edit().putString("server", SERVER).apply();
        MainActivity a = start();
        WebView web = a.web;
        WebSettings ws = web.getSettings();
        assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled() && !ws.getAllowFileAccess());
        assertTrue(ws.getUserAgentString().endsWith(" ZainComptaAdmin/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(SERVER + "/mobile/clients", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://localhost/doc", true)));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost/doc", browser.getDataString());

        // A failed sub-resource leaves the web view in place. Only a failed main-frame load drops
        // it and shows the unreachable message with the server.
        client.onReceivedError(web, request(SERVER + "/mobile/app.css", false), null);
        assertSame(web, a.web);
        client.onReceivedError(web, request(SERVER + "/mobile/", true), null);
        assertNull(a.web);
        assertTrue(texts(a).contains("Server unreachable: " + SERVER));
    }

    @Test
    public void bridgeChangesServerAndTellsTheVersion() {
        prefs().edit().putString("server", SERVER).apply();
        MainActivity a = start();
        // The bridge is registered under the name "ZainAndroid". changeServer clears the saved
        // server and returns to the connection screen.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("ZainAndroid");
        assertEquals("1.0", bridge.version());
        bridge.changeServer();
        assertNull(prefs().getString("server", null));
        assertNull(a.web);
        assertTrue(texts(a).contains("Search again"));
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        prefs().edit().putString("server", SERVER).apply();
        MainActivity a = start();
        // The first press goes back one entry. The second finds no earlier entry and finishes the
        // activity.
        shadowOf(a.web).pushEntryToHistory(SERVER + "/mobile/");
        shadowOf(a.web).pushEntryToHistory(SERVER + "/mobile/clients");
        pressBack(a);
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void textsFollowTheDeviceLanguageWithFrenchForOthers() {
        // "de" has no texts of its own and falls back to French.
        String[][] cases = {{"fr", "Chercher à nouveau"}, {"nl", "Opnieuw zoeken"},
                {"en", "Search again"}, {"ar", "البحث مجددًا"}, {"de", "Chercher à nouveau"}};
        for (String[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag(c[0]));
            assertTrue(c[0], texts(start()).contains(c[1]));
        }
    }

    @Test
    public void launcherEntryHasTheAppLabelIconAndVersion() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // get(0) throws if the package has no launcher entry, which fails the test.
        ResolveInfo r = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("be.cynerel.comptaadmin"), 0).get(0);
        assertEquals(MainActivity.class.getName(), r.activityInfo.name);
        assertEquals("Zain Compta Admin", r.loadLabel(pm).toString());
        // A non-zero resource id means an icon is declared.
        assertNotEquals(0, r.getIconResource());
        assertEquals("1.0", start().version());
    }
}

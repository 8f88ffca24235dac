/*
 * The activity is a thin shell around the office server's web interface. On start it reads a saved
 * server URL from the "zain" preferences: with a saved URL it loads that server in a full-screen
 * WebView, and without one it builds a setup screen in code. The setup screen broadcasts a UDP
 * probe to list servers on the LAN and also accepts a typed address, which normalize turns into a
 * base URL. Either route ends in openServer, which stores the URL and swaps the screen for the
 * WebView. Screens are swapped by clearing the root layout, and the fields found and web show
 * which screen is live.
 */
package be.cynerel.comptaadmin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Zain Compta Admin — client Android du serveur.
 *
 * Pas d’appli logique ici : c’est une enveloppe. Elle trouve le serveur du
 * cabinet puis y pointe une WebView qui affiche l’interface HTTP (/mobile/).
 */
public class MainActivity extends Activity {

    /** Port du serveur web. */
    static final int DEFAULT_PORT = 3000;
    /** Port UDP de la découverte LAN. */
    static final int DISCOVERY_PORT = 41234;

    /* Palette anthracite / vert. */
    static final int BG = 0xFF0B0F14;
    static final int SURFACE = 0xFF161E28;
    static final int TEXT = 0xFFE9EEF2;
    static final int TEXT2 = 0xFFA2ADB9;
    static final int ACCENT = 0xFF19D3A2;
    static final int ON_ACCENT = 0xFF032119;
    static final int BAD = 0xFFFF6B6B;

    /**
     * Keys used here are "server" (the base URL that openServer opens), "last_input" (the raw text
     * last typed) and "discovery" (the optional broadcast address for the probe).
     */
    SharedPreferences prefs;
    FrameLayout root;
    WebView web;
    /**
     * Non-null only while the setup screen is shown; openServer sets it to null, and discover and
     * its UI callback check it to know whether that screen still exists.
     */
    LinearLayout found;
    TextView status;
    /** Numéro de la dernière recherche lancée ; seule elle affiche ses résultats. */
    int searches;

    /**
     * Read once in onCreate from the default locale's two-letter language code; tr uses it to pick
     * every visible string.
     */
    String lang;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("zain", MODE_PRIVATE);
        lang = Locale.getDefault().getLanguage();

        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        setContentView(root);

        // A stored URL skips discovery entirely and goes straight to the WebView, even if the last
        // attempt at that URL failed.
        String saved = prefs.getString("server", null);
        if (saved == null) {
            showSetup(null);
        } else {
            openServer(saved);
        }
    }

    /**
     * Only "nl", "en" and "ar" match; any other code, such as "de", gets the French text.
     */
    String tr(String fr, String nl, String en, String ar) {
        switch (lang) {
            case "nl": return nl;
            case "en": return en;
            case "ar": return ar;
            default: return fr; // fr et reste du monde
        }
    }

    // =====================================================================
    //  Écran de connexion : découverte LAN + saisie manuelle
    // =====================================================================

    void showSetup(String lastError) {
        // The WebView is destroyed before the form is rebuilt, because showSetup is also reached
        // from a page load error and from the JS bridge while a page is live. Setting web to null
        // makes onBackPressed fall back to the default behaviour.
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        root.removeAllViews();

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        box.setPadding(pad, dp(48), pad, pad);
        scroll.addView(box);
        root.addView(scroll);

        TextView title = text("Zain Compta Admin", 24, TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);

        TextView sub = text(tr(
                "Connectez le téléphone au serveur Zain Compta du cabinet.",
                "Verbind de telefoon met de Zain Compta-server van het kantoor.",
                "Connect this phone to the practice's Zain Compta server.",
                "اربط الهاتف بخادم Zain Compta الخاص بالمكتب."),
                15, TEXT2);
        sub.setPadding(0, dp(6), 0, dp(18));
        box.addView(sub);

        if (lastError != null) {
            TextView err = text(lastError, 14, BAD);
            err.setPadding(0, 0, 0, dp(14));
            box.addView(err);
        }

        // --- Découverte automatique ---
        box.addView(label(tr("Serveurs trouvés sur le Wi-Fi",
                "Servers gevonden op wifi",
                "Servers found on Wi-Fi",
                "خوادم على شبكة Wi-Fi")));

        status = text(tr("Recherche…", "Zoeken…", "Searching…", "جارٍ البحث…"), 14, TEXT2);
        box.addView(status);

        found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        box.addView(found);

        Button search = button(tr("Chercher à nouveau", "Opnieuw zoeken",
                "Search again", "البحث مجددًا"), false);
        search.setOnClickListener(v -> discover());
        box.addView(search);

        // --- Saisie manuelle ---
        box.addView(label(tr("Ou saisissez l'adresse du serveur",
                "Of typ het serveradres",
                "Or type the server address",
                "أو أدخل عنوان الخادم")));

        EditText input = new EditText(this);
        input.setHint("192.168.1.10:3000");
        input.setText(prefs.getString("last_input", ""));
        input.setTextColor(TEXT);
        input.setHintTextColor(0xFF6B7684);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setBackground(rounded(SURFACE));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button go = button(tr("Se connecter", "Verbinden", "Connect", "اتصال"), true);
        // The Connect button and the keyboard's Go action share this runnable. Blank input does
        // nothing. The raw text is saved so the next setup screen pre-fills it, while openServer
        // receives the normalized URL.
        Runnable doGo = () -> {
            String v = input.getText().toString().trim();
            if (v.isEmpty()) return;
            prefs.edit().putString("last_input", v).apply();
            openServer(normalize(v));
        };
        go.setOnClickListener(v -> doGo.run());
        input.setOnEditorActionListener((v, a, e) -> { doGo.run(); return true; });
        box.addView(go);

        TextView help = text(tr(
                "L'adresse est affichée dans « Zain Compta Serveur » sur l'ordinateur du cabinet (ligne « Autres postes »).",
                "Het adres staat in « Zain Compta Server » op de kantoorcomputer (regel « Andere toestellen »).",
                "The address is shown in “Zain Compta Server” on the practice computer (“Other devices” line).",
                "يظهر العنوان في « Zain Compta Serveur » على حاسوب المكتب (سطر « أجهزة أخرى »)."),
                13, TEXT2);
        help.setPadding(0, dp(14), 0, 0);
        box.addView(help);

        // A probe starts each time the form is built, after found and status exist, because
        // discover returns at once while found is null.
        discover();
    }

    /** Accepte « 192.168.1.10 », « 192.168.1.10:3000 » ou l'URL complète. */
    static String normalize(String v) {
        if (!v.contains("://")) v = "http://" + v;
        Uri u = Uri.parse(v);
        // « http://IP » sans port : le serveur écoute sur DEFAULT_PORT.
        if ("http".equals(u.getScheme()) && u.getPort() == -1
                && (u.getPath() == null || u.getPath().isEmpty() || u.getPath().equals("/"))) {
            v = "http://" + u.getHost() + ":" + DEFAULT_PORT;
        }
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }

    // =====================================================================
    //  Découverte LAN (UDP par broadcast)
    // =====================================================================

    void discover() {
        if (found == null) return;
        found.removeAllViews();
        status.setText(tr("Recherche…", "Zoeken…", "Searching…", "جارٍ البحث…"));
        // The search number is captured on the UI thread; a later call to discover bumps searches,
        // and the stale result is then dropped.
        int search = ++searches;

        new Thread(() -> {
            // adresse -> nom affiché
            Map<String, String> list = new LinkedHashMap<>();
            // One socket both sends the probe and receives the replies. Any socket failure ends
            // the search with whatever was collected, possibly nothing, which shows the "no
            // server" message.
            try (DatagramSocket s = new DatagramSocket()) {
                s.setBroadcast(true);
                // The 400 ms receive timeout lets the loop recheck the 2-second deadline, so
                // listening lasts about 2 s and gathers every reply that arrives within that time.
                s.setSoTimeout(400);
                byte[] magic = "ZAIN_DISCOVER".getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(magic, magic.length,
                        InetAddress.getByName(prefs.getString("discovery", "255.255.255.255")), DISCOVERY_PORT));
                long until = System.currentTimeMillis() + 2000;
                // The buffer is reused for each receive, and each reply is decoded before the next
                // one. Datagrams longer than 2048 bytes are truncated, and a truncated reply
                // normally fails to parse and is skipped.
                byte[] buf = new byte[2048];
                while (System.currentTimeMillis() < until) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    try {
                        JSONObject o = new JSONObject(new String(p.getData(), 0,
                                p.getLength(), StandardCharsets.UTF_8));
                        // Only JSON replies whose "app" field is "zain-compta" count; anything
                        // else, including unparsable bytes, is skipped.
                        if (!"zain-compta".equals(o.optString("app"))) continue;
                        String addr = "http://" + p.getAddress().getHostAddress()
                                + ":" + o.optInt("port", DEFAULT_PORT);
                        // Keyed by address, so repeated replies from one server overwrite its
                        // label but keep its first-arrival position. The label falls back to
                        // "host", then to the address itself.
                        list.put(addr, o.optString("name", o.optString("host", addr)));
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                if (found == null || search != searches) return; // écran quitté ou recherche relancée entre-temps
                status.setText(list.isEmpty() ? tr(
                        "Aucun serveur trouvé. Le téléphone doit être sur le Wi-Fi du cabinet.",
                        "Geen server gevonden. De telefoon moet op de wifi van het kantoor zitten.",
                        "No server found. The phone must be on the practice Wi-Fi.",
                        "لم يُعثر على خادم. يجب أن يكون الهاتف على شبكة Wi-Fi الخاصة بالمكتب.")
                        : "");
                for (Map.Entry<String, String> e : list.entrySet()) {
                    Button b = button(e.getValue() + "\n" + e.getKey().replace("http://", ""), false);
                    b.setAllCaps(false);
                    b.setOnClickListener(v -> openServer(e.getKey()));
                    found.addView(b);
                }
            });
        }, "zain-discover").start();
    }

    // =====================================================================
    //  WebView sur le serveur
    // =====================================================================

    void openServer(String url) {
        // The URL is stored before the page loads, so a failing server stays saved and is tried
        // again on the next launch.
        prefs.edit().putString("server", url).apply();
        root.removeAllViews();
        // Clearing found stops a discovery still in flight from adding buttons to the discarded
        // form.
        found = null;

        web = new WebView(this);
        web.setBackgroundColor(BG);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        // The app version is appended to the default user agent, so the server and its pages can
        // see it on every request.
        ws.setUserAgentString(ws.getUserAgentString() + " ZainComptaAdmin/" + version());
        CookieManager.getInstance().setAcceptCookie(true);

        // Page scripts reach the Bridge methods through the global object ZainAndroid.
        web.addJavascriptInterface(new Bridge(), "ZainAndroid");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Tout ce qui reste sur le serveur reste dans l'appli ; le reste
                // (liens externes) ouvre le navigateur du téléphone.
                if (u.toString().startsWith(url)) return false;
                try {
                    // With no app able to handle the link, startActivity throws, and the link
                    // simply does nothing. Either way true is returned, so the WebView never loads
                    // the link itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a failure of the page itself returns to setup, with the URL in the message;
                // failed images or scripts are ignored.
                if (r.isForMainFrame()) {
                    showSetup(tr("Serveur injoignable : ",
                            "Server onbereikbaar: ",
                            "Server unreachable: ",
                            "تعذر الوصول إلى الخادم: ") + url);
                }
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The server's phone interface is served under /mobile/ of the base URL.
        web.loadUrl(url + "/mobile/");
    }

    /** Pont JS : changer de serveur / version de l'appli. */
    class Bridge {
        /**
         * JavaScript interface calls arrive off the UI thread, so the view work is posted to it.
         * Removing "server" makes the next launch show setup as well.
         */
        @JavascriptInterface
        public void changeServer() {
            runOnUiThread(() -> {
                prefs.edit().remove("server").apply();
                showSetup(null);
            });
        }

        @JavascriptInterface
        public String version() {
            return MainActivity.this.version();
        }
    }

    /**
     * Used both for the user agent and for the bridge; "?" is returned when the package lookup
     * throws.
     */
    String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    // =====================================================================
    //  Divers
    // =====================================================================

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; only at its start, or on the setup screen, does
        // the default behaviour apply.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies set by the server are written to persistent storage whenever the activity leaves
        // the foreground.
        CookieManager.getInstance().flush();
    }

    int dp(int v) {
        // Converts density-independent pixels to pixels; for example, at density 2.75, dp(24) =
        // round(66.0) = 66.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    TextView label(String s) {
        TextView t = text(s, 13, TEXT2);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(18), 0, dp(8));
        return t;
    }

    GradientDrawable rounded(int color) {
        // A new drawable is made on each call, so views never share one background instance;
        // corners are 12 dp.
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(12));
        return g;
    }

    Button button(String text, boolean primary) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15);
        // Primary buttons use the accent fill with dark text, and the others use the surface
        // colour. Every button fills the width with a 10 dp top margin.
        b.setTextColor(primary ? ON_ACCENT : TEXT);
        b.setBackground(rounded(primary ? ACCENT : SURFACE));
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        // Removing the state list animator drops the default elevation change when the button is
        // pressed.
        b.setStateListAnimator(null);
        b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return b;
    }
}

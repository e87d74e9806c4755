package org.tortera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.JmoServer;

/** Test helper: the JMO server stand-in on a free port, and the parts that Robolectric's WebView does not play. */
final class JmoTestServer {
    /**
     * One stub server for all tests in the JVM, started on first use.
     */
    private static JmoServer server;

    private JmoTestServer() {
    }

    static synchronized String contextPath() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; port() reports the one it chose.
            server = new JmoServer(Paths.get("stubs"), 0);
        }
        return "http://localhost:" + server.port() + "/jmo";
    }

    /** The sign-in screen as the app opens it, pointed at the stand-in. */
    static ActivityController<MainActivity> signInScreen() throws Exception {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("contextPath", contextPath())).setup();
    }

    static WebView webView(MainActivity activity) {
        // MainActivity sets its WebView as the content view, so it is the only child of
        // android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Signs in from the sign-in screen, the test posting the page's form; returns what the app then starts. */
    static Intent signIn(String usrCode, String password) throws Exception {
        MainActivity activity = signInScreen().get();
        WebView page = webView(activity);
        String next = postSignIn(shadowOf(page).getLastLoadedUrl(), usrCode, password);
        // Robolectric's WebView does not navigate, so the test hands the redirect target to the
        // app's client as the page's navigation would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The page's form post: keeps the cookie as the WebView would; returns where the page leads (itself if refused). */
    static String postSignIn(String signInUrl, String usrCode, String password) throws IOException {
        HttpURLConnection c = open(signInUrl);
        // Without following the redirect, the Location and Set-Cookie of the sign-in answer stay
        // readable.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The values are sent without URL encoding; a code or password containing '&' or '='
            // would change the form.
            out.write(("usrCode=" + usrCode + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Only one Set-Cookie value is kept.
        if (c.getHeaderField("Set-Cookie") != null) {
            CookieManager.getInstance().setCookie(signInUrl, c.getHeaderField("Set-Cookie"));
        }
        String location = c.getHeaderField("Location");
        return location == null ? signInUrl : location;
    }

    /** A page load by the WebView, with its cookie. */
    static int load(String url) throws IOException {
        return open(url).getResponseCode();
    }

    /** A request of the WebView, which keeps its cookies in WebKit's CookieManager, not through java.net's handler. */
    private static HttpURLConnection open(String url) throws IOException {
        // Removes any default java.net handler, so this connection neither adds nor stores cookies
        // except through WebKit's CookieManager.
        CookieHandler.setDefault(null);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    /** Runs the main looper, and the clock of the delayed messages (Picasso batches its answers), until the answer has arrived. */
    static void await(BooleanSupplier arrived) throws InterruptedException {
        // Each round advances the paused main looper clock by 50 ms and sleeps 20 ms of real time
        // for network threads. After 15 s of real time the test fails.
        long deadline = System.currentTimeMillis() + 15000;
        while (!arrived.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}

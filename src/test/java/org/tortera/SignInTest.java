/*
 * Robolectric tests of sign-in and logout, run through the JmoTestServer helpers. A correct
 * sign-in must start the menu activity of the user's look, FFDN0601T01 or FWEB0901T01, with the
 * session values as intent extras. A wrong password must leave MainActivity open and start
 * nothing. Logout from the menu must reopen MainActivity on a sign-in URL that invalidates the
 * session, and a menu rebuilt from its old intent after that must send the user back to sign-in.
 */
package org.tortera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jmo.fdn.FFDN0601T01;
import jmo.fdn.FWEB0901T01;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensTheMenuScreenOfTheUsersLookWithTheSessionValues() throws Exception {
        Intent product = JmoTestServer.signIn("ADMIN", "admin123");
        assertEquals(FFDN0601T01.class.getName(), product.getComponent().getClassName());
        assertEquals("tortera", product.getStringExtra("orgUrl"));
        assertEquals(JmoTestServer.contextPath(), product.getStringExtra("contextPath"));
        assertEquals("PRODUCT", product.getStringExtra("screenType"));
        assertEquals("Y", product.getStringExtra("orgdbVisible"));

        // The second account gets the other look. Only its activity class and screenType are
        // checked here.
        Intent web = JmoTestServer.signIn("WEBUSER", "web123");
        assertEquals(FWEB0901T01.class.getName(), web.getComponent().getClassName());
        assertEquals("WEB", web.getStringExtra("screenType"));
    }

    @Test
    public void aWrongPasswordStaysOnSignIn() throws Exception {
        MainActivity activity = JmoTestServer.signInScreen().get();
        WebView page = JmoTestServer.webView(activity);
        // postSignIn's result is handed to the page's WebViewClient as the next URL to load. A
        // false answer means the WebView keeps loading that URL in place, so the client does not
        // open another screen.
        String next = JmoTestServer.postSignIn(shadowOf(page).getLastLoadedUrl(), "ADMIN", "wrong");
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndComesBackToSignIn() throws Exception {
        // Each account goes through the whole logout round trip, so both looks are covered.
        for (String[] user : new String[][] {{"ADMIN", "admin123"}, {"WEBUSER", "web123"}}) {
            AppCompatActivity menu = MenuScreenTest.signedIn(user[0], user[1]);
            MenuScreenTest.view(menu, "L01").performClick();
            Intent signIn = shadowOf(menu).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), signIn.getComponent().getClassName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, signIn).setup().get();
            String url = shadowOf(JmoTestServer.webView(activity)).getLastLoadedUrl();
            // The sign-in URL must carry invalidateSess=Y. startsWith lets further query
            // parameters follow it.
            assertTrue(url, url.startsWith(JmoTestServer.contextPath() + "/signin.jmo?orgUrl=tortera&invalidateSess=Y"));
            // The shadow WebView only records the URL it is given, so the test loads the URL
            // itself to reach the server.
            assertEquals(200, JmoTestServer.load(url));

            AppCompatActivity again = Robolectric.buildActivity(menu.getClass(), menu.getIntent()).setup().get();
            // The rebuilt menu may start its next activity some time after setup returns. The test
            // waits until some activity is started before it checks which one.
            JmoTestServer.await(() -> shadowOf(again).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

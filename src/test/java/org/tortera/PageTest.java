/*
 * Robolectric tests of the page fragment FFDN0001T01 and of the image and chart screens that its
 * JavaScript interface opens. Each test reaches a page through the menu as a user would. It then
 * fetches that page's HTML from the server to read the arguments of its Android.showImage or
 * Android.showChart call, and invokes the fragment's interface object with them. ImageActivity and
 * ChartActivity are built from the intent that call started, and sharing is checked through
 * DownloadManager and the FileProvider content URI. @After clears static state that would
 * otherwise carry into the next test.
 */
package org.tortera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jmo.fdn.FFDN0001T01;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @After
    public void pageLoaded() {
        // A test that ends mid-load would otherwise make the next test's logo click only toast
        // Please Wait...
        FFDN0001T01.pageloading = false;
        // FileProvider keeps its roots for the process; Robolectric gives each test new folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static WebView pageView(AppCompatActivity screen) {
        // Called for its looper idle, so the page fragment is committed before the lookup.
        MenuScreenTest.page(screen);
        // The fragment's view is the WebView that onCreateView returned.
        return (WebView) screen.getSupportFragmentManager().findFragmentById(
                screen.getResources().getIdentifier("content_frame", "id", screen.getPackageName())).getView();
    }

    /** Opens the first dashboard's items on the PRODUCT screen, as the user does. */
    static AppCompatActivity salesDashboard() throws Exception {
        AppCompatActivity screen = MenuScreenTest.signedIn("ADMIN", "admin123");
        // menu_icon opens the dashboards; group 0 is Sales dashboard, whose items are Revenue and
        // Orders.
        MenuScreenTest.view(screen, "menu_icon").performClick();
        MenuScreenTest.awaitGroups(screen, "Sales dashboard", "Stock dashboard");
        MenuScreenTest.click(screen, 0, -1);
        MenuScreenTest.awaitGroups(screen, "Revenue", "Orders");
        return screen;
    }

    /** The page's call of the app's interface, as its button makes it: the arguments from the page that the WebView shows. */
    static String[] pageCall(WebView page, String method) throws Exception {
        String html;
        // The loaded URL keeps the decoded title with raw spaces, e.g. title=Orders by region,
        // which must be escaped before the request.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl().replace(" ", "%20")).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the text up to the first ")", e.g. Android.showImage('a.png') gives 'a.png'.
        Matcher m = Pattern.compile("Android\\." + method + "\\(([^)]*)\\)").matcher(html);
        assertTrue(html, m.find());
        // Strips the outer quotes and splits on ','; limit -1 keeps empty trailing arguments, so
        // 'GC','u','' gives GC, u and an empty string.
        return m.group(1).replaceAll("^'|'$", "").split("','", -1);
    }

    @Test
    public void aPageLoadsItsLinkWithTheSessionValuesAndBackWalksItsHistory() throws Exception {
        AppCompatActivity screen = salesDashboard();
        // Group 1 is Orders; its child 0 is the page below, with orgkpiCode K02.
        MenuScreenTest.click(screen, 1, 0);
        WebView page = pageView(screen);
        assertEquals(JmoTestServer.contextPath() + "/T01.CTLFDN130201.View.jmo?orgkpiCode=K02&title=Orders by region&orgUrl=tortera&usrlhCode=LH1001",
                shadowOf(page).getLastLoadedUrl());

        // Reports the load as started, which sets the fragment's static pageloading.
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        MenuScreenTest.view(screen, "jmlogo").performClick();
        assertEquals("Please Wait...", ShadowToast.getTextOfLatestToast());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        MenuScreenTest.view(screen, "jmlogo").performClick();
        WebView home = pageView(screen);
        assertEquals(JmoTestServer.contextPath() + "/T01.CTLFDN0001.View.jmo?orgUrl=tortera&usrlhCode=LH1001", shadowOf(home).getLastLoadedUrl());

        // Two history entries give the WebView a page to go back to.
        shadowOf(home).pushEntryToHistory(shadowOf(home).getLastLoadedUrl());
        shadowOf(home).pushEntryToHistory(JmoTestServer.contextPath() + "/T01.CTLSAL0101.View.jmo"); // a link on the page
        ((DrawerLayout) MenuScreenTest.view(screen, "drawer_layout")).closeDrawer(GravityCompat.START, false);
        screen.onBackPressed();
        assertEquals(1, shadowOf(home).getGoBackInvocations());
    }

    @Test
    public void anImageFromAPageIsShownAndShared() throws Exception {
        for (String[] user : new String[][] {{"ADMIN", "admin123"}, {"WEBUSER", "web123"}}) {
            AppCompatActivity screen;
            if (user[0].equals("ADMIN")) {
                screen = salesDashboard();
                // Orders by region, whose page calls showImage.
                MenuScreenTest.click(screen, 1, 0);
            } else {
                screen = MenuScreenTest.signedIn(user[0], user[1]);
                MenuScreenTest.view(screen, "menu_icon1").performClick();
                MenuScreenTest.awaitGroups(screen, "Revenue", "Stock", "Orders");
                // On the web screen's dashboards, group 2 is Orders.
                MenuScreenTest.click(screen, 2, 0);
            }
            WebView page = pageView(screen);
            ((FFDN0001T01) shadowOf(page).getJavascriptInterface("Android")).showImage(pageCall(page, "showImage")[0]);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            String imageUrl = JmoTestServer.contextPath() + "/ImageView.iv?filePath=charts/orders.png";
            assertEquals(imageUrl, intent.getStringExtra("ImageUrl"));

            ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
            assertEquals("Tortera JMO", ((TextView) MenuScreenTest.view(image, "TextView")).getText().toString());
            // True only for WEBUSER: the background drawable differs by screenType.
            assertEquals(user[0].equals("WEBUSER"), MenuScreenTest.view(image, "imageLinear").getBackground() instanceof ColorDrawable);
            WebView view = MenuScreenTest.view(image, "activity_image");
            assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("src=\"" + imageUrl + "\""));

            MenuScreenTest.view(image, "shareButton").performClick();
            DownloadManager.Request request = completeDownload(image);
            assertEquals(imageUrl, shadowOf(request).getUri().toString());
            // The file lands in AppSupport's download folder under the URL's file name.
            assertEquals(new File(AppSupport.downloadFolder(image, null, null), "orders.png"), new File(shadowOf(request).getDestination().getPath()));
            assertShared(image, "orders.png");

            MenuScreenTest.view(image, "previousButton").performClick();
            assertTrue(image.isFinishing());
            // Clears the recorded requests, so the next user's share is request 0 again.
            ShadowDownloadManager.reset();
        }
    }

    /** The download that share asked for: nothing is shared until DownloadManager reports it complete. */
    static DownloadManager.Request completeDownload(Activity screen) {
        DownloadManager.Request request = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        // peek, unlike get, leaves the started intent for assertShared to read.
        assertNull("shared before the download completed", shadowOf(screen).peekNextStartedActivity());
        // Completion is announced by a broadcast that carries the request's id, as DownloadManager
        // does.
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        // Idling delivers the broadcast to the screen's receiver, which then starts the share.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    static void assertShared(Activity screen, String fileName) {
        // The share goes through a chooser that wraps the share intent in EXTRA_INTENT, with its
        // file in EXTRA_STREAM as a content URI from the org.tortera.provider FileProvider.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.tortera.provider", stream.getAuthority());
        assertTrue(stream.toString(), stream.getPath().endsWith("/" + fileName));
    }

    @Test
    public void aChartFromAPageIsShownZoomedAndShared() throws Exception {
        AppCompatActivity screen = salesDashboard();
        for (int item = 0; item < 2; item++) {
            MenuScreenTest.click(screen, item, 0); // Monthly revenue (GC, a data URI), then Orders by region (FC, an image)
            WebView page = pageView(screen);
            String[] call = pageCall(page, "showChart");
            ((FFDN0001T01) shadowOf(page).getJavascriptInterface("Android")).showChart(call[0], call[1], call[2]);
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            TouchImageView chartImage = MenuScreenTest.view(chart, "chartImageView");
            WebView chartWeb = MenuScreenTest.view(chart, "chartWebView");
            if (item == 0) {
                assertEquals("GC", call[0]);
                assertEquals(View.VISIBLE, chartImage.getVisibility());
                assertNotNull(chartImage.getDrawable());
                pinch(chartImage);
                float[] values = new float[9];
                chartImage.getImageMatrix().getValues(values);
                // Fingers moving from 100 to 400 pixels apart scale by up to 4 in all; the check
                // only needs a clear zoom above 1.5.
                assertTrue("zoomed " + values[Matrix.MSCALE_X], values[Matrix.MSCALE_X] > 1.5f);
                MenuScreenTest.view(chart, "shareButton").performClick();
                assertTrue(new File(AppSupport.downloadFolder(chart, null, null), "revenue.png").length() > 0);
                assertShared(chart, "revenue.png");
            } else {
                assertEquals(View.VISIBLE, chartWeb.getVisibility());
                assertTrue(shadowOf(chartWeb).getLastLoadDataWithBaseURL().data.contains(JmoTestServer.contextPath() + "/ImageView.iv?filePath=charts/orders.png"));
                MenuScreenTest.view(chart, "shareButton").performClick();
                DownloadManager.Request request = completeDownload(chart);
                assertEquals(JmoTestServer.contextPath() + "/ImageView.iv?filePath=charts/orders.png", shadowOf(request).getUri().toString());
                assertShared(chart, "orders.png");
                ShadowDownloadManager.reset();
            }
            // The title TextView closes the chart screen.
            MenuScreenTest.view(chart, "TextView").performClick();
            assertTrue(chart.isFinishing());
        }
    }

    /** Two fingers moving apart, from 100 to 400 pixels. */
    static void pinch(ImageView view) {
        // All events share one down time; moves are stamped 20 ms apart.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            // Half the finger distance: 50 at step 0 up to 200 at step 10, so the span grows from
            // 100 to 400 around x 300.
            float half = 50 + 15 * step;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = 300 - half;
            b.x = 300 + half;
            a.y = b.y = 300;
            // Step 0 puts the second finger down, its pointer index 1 shifted into the action;
            // later steps move both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                // The gesture starts with a single finger down before the second joins.
                view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[] {props[0]},
                        new MotionEvent.PointerCoords[] {a}, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.onTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, props, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}

/*
 * Robolectric tests of the menu screen that signing in starts, run against the server that
 * JmoTestServer serves on a local port. Each test signs in through the sign-in screen, builds the
 * activity named by the intent it started, and waits until the first menu has filled the drawer's
 * ExpandableListView. Helpers read group and child names from the list's adapter, click rows by
 * packed position and look views up by resource name. Menus and logos arrive asynchronously, so
 * checks poll through JmoTestServer.await instead of asserting at once. ADMIN's product screen and
 * WEBUSER's web screen are checked side by side where they behave alike.
 */
package org.tortera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {

    /**
     * Looks the id up by name at run time; the generic return lets the caller assign any View
     * type, and a wrong type fails there with ClassCastException.
     */
    static <T extends View> T view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    /** The menu screen that signing in as this user opens, once its first menu has arrived. */
    static AppCompatActivity signedIn(String usrCode, String password) throws Exception {
        return signedInScreen(usrCode, password).get();
    }

    /** The same, with the controller that can end the screen. */
    static ActivityController<? extends AppCompatActivity> signedInScreen(String usrCode, String password) throws Exception {
        Intent intent = JmoTestServer.signIn(usrCode, password);
        // setup runs create, start, postCreate, resume and visible, so the first menu request is
        // sent before the wait.
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(look(intent), intent).setup();
        // An empty group list means the first menu has not arrived yet.
        JmoTestServer.await(() -> !groups(controller.get()).isEmpty());
        return controller;
    }

    /** The menu screen that sign-in starts. */
    static Class<? extends AppCompatActivity> look(Intent intent) throws ClassNotFoundException {
        // The started class is named in the intent, e.g. FWEB0901T01 for a WEB session; asSubclass
        // fails if it is not an AppCompatActivity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
    }

    static List<String> groups(Activity screen) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = ((ExpandableListView) view(screen, "expandableListView")).getExpandableListAdapter();
        // Before the first menu the list has no adapter, and the null check returns an empty list
        // instead of failing.
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            names.add(((MenuModel) adapter.getGroup(i)).menuName);
        }
        return names;
    }

    static List<String> children(Activity screen, int group) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = ((ExpandableListView) view(screen, "expandableListView")).getExpandableListAdapter();
        // Unlike groups, this expects the adapter to be set already.
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            names.add(((MenuModel) adapter.getChild(group, i)).menuName);
        }
        return names;
    }

    /** Clicks a row as the user does: a group (child -1) or a child of it. */
    static void click(Activity screen, int group, int child) {
        ExpandableListView list = view(screen, "expandableListView");
        // Packed positions name a group or a child; getFlatListPosition turns one into the row
        // index, which depends on which groups are expanded.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
        // Even with no row view, performItemClick goes through the list's own click handling, so
        // the group and child listeners run as for a tap.
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
    }

    static void awaitGroups(Activity screen, String... names) throws InterruptedException {
        // Waits for exactly these names in this order.
        JmoTestServer.await(() -> groups(screen).equals(Arrays.asList(names)));
    }

    /** The page that content_frame shows. */
    static Bundle page(AppCompatActivity screen) {
        // Idling the main looper commits pending fragment transactions, so findFragmentById sees
        // the page just opened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment page = screen.getSupportFragmentManager().findFragmentById(screen.getResources().getIdentifier("content_frame", "id", screen.getPackageName()));
        // The page fragment's argument bundle, e.g. linkValue and usrlhCode.
        return page.getArguments();
    }

    @Test
    public void productScreenStartsWithShortcutsLabelsLogosAndHomePage() throws Exception {
        AppCompatActivity screen = signedIn("ADMIN", "admin123");
        assertEquals(Arrays.asList("Sales", "Inventory"), groups(screen));
        assertEquals(Arrays.asList("Sales orders", "Invoices"), children(screen, 0));
        assertEquals(Arrays.asList("Logout", "Shortcuts", "Main Menu", "Menu Items", "Dashboards", "Dashboard Items"),
                Arrays.asList(text(screen, "L01"), text(screen, "L02"), text(screen, "L03"), text(screen, "L04"), text(screen, "L05"), text(screen, "L06")));
        assertEquals("ADMIN::HQ", text(screen, "usrDetail"));
        assertEquals("Shortcuts", text(screen, "menu_title"));
        assertEquals("Tortera JMO", ((Toolbar) view(screen, "toolbar")).getTitle().toString());
        assertEquals("T01.CTLFDN0001.View.jmo", page(screen).getString("linkValue"));
        assertEquals("LH1001", page(screen).getString("usrlhCode"));
        // Both images load asynchronously, so the test waits for their drawables instead of
        // asserting.
        JmoTestServer.await(() -> ((ImageView) view(screen, "jmlogo")).getDrawable() != null
                && ((ImageView) view(screen, "myProfile")).getDrawable() != null);
    }

    @Test
    public void productMainMenuOpensAGroupsItemsAndBackReturns() throws Exception {
        AppCompatActivity screen = signedIn("ADMIN", "admin123");
        view(screen, "menu_icon1").performClick();
        awaitGroups(screen, "Sales", "Inventory", "People");
        assertEquals("Main Menu", text(screen, "menu_title"));

        // Group 1 is Inventory; its items arrive as the groups Stock and Purchasing.
        click(screen, 1, -1);
        awaitGroups(screen, "Stock", "Purchasing");
        assertEquals(Arrays.asList("Goods received"), children(screen, 1));
        assertEquals("Menu Items", text(screen, "menu_title"));
        assertEquals(View.VISIBLE, view(screen, "menu_back_icon").getVisibility());

        view(screen, "menu_back_icon").performClick();
        awaitGroups(screen, "Sales", "Inventory", "People");
        // After back, menu_icon1 returns to Shortcuts, the two-group menu.
        view(screen, "menu_icon1").performClick();
        awaitGroups(screen, "Sales", "Inventory");
    }

    @Test
    public void productDashboardsOpenTheirItemsWhereTheUserHasThem() throws Exception {
        AppCompatActivity screen = signedIn("ADMIN", "admin123");
        view(screen, "menu_icon").performClick();
        awaitGroups(screen, "Sales dashboard", "Stock dashboard");
        assertEquals("Dashboards", text(screen, "menu_title"));

        click(screen, 0, -1);
        awaitGroups(screen, "Revenue", "Orders");
        assertEquals(Arrays.asList("Monthly revenue", "Revenue by product"), children(screen, 0));
        assertEquals("Dashboard Items", text(screen, "menu_title"));
        view(screen, "menu_back_icon").performClick();
        awaitGroups(screen, "Sales dashboard", "Stock dashboard");

        AppCompatActivity clerk = signedIn("CLERK", "clerk123");
        assertFalse(view(clerk, "menu_icon").hasOnClickListeners());
        view(clerk, "menu_icon1").performClick();
        awaitGroups(clerk, "Sales", "Inventory", "People");
    }

    /** Volley's network threads that are running. */
    static long dispatchers() {
        // Counts NetworkDispatcher threads across the whole JVM, so only a change between two
        // counts says something about one screen.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void pullToRefreshReloadsTheMenuShowing() throws Exception {
        // Runs for ADMIN's product screen and WEBUSER's web screen, both showing their dashboards.
        for (String[] user : new String[][] {{"ADMIN", "admin123"}, {"WEBUSER", "web123"}}) {
            ActivityController<? extends AppCompatActivity> controller = signedInScreen(user[0], user[1]);
            AppCompatActivity screen = controller.get();
            long threads = dispatchers();
            // ADMIN reaches dashboards through menu_icon, WEBUSER through menu_icon1.
            view(screen, "menu_icon" + (user[0].equals("ADMIN") ? "" : "1")).performClick();
            // "Sales dashboard" is in ADMIN's list, "Revenue" in WEBUSER's.
            JmoTestServer.await(() -> groups(screen).contains("Revenue") || groups(screen).contains("Sales dashboard"));
            // The adapter in place before refreshing; a reload installs a new one, which is how
            // the wait below tells that a refresh happened.
            ExpandableListAdapter shown = ((ExpandableListView) view(screen, "expandableListView")).getExpandableListAdapter();
            List<String> before = groups(screen);
            SwipeRefreshLayout swipe = view(screen, "swipeToRefresh");
            // Calls the refresh listener from SwipeRefreshLayout's private mListener field, as a
            // swipe would.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            JmoTestServer.await(() -> ((ExpandableListView) view(screen, "expandableListView")).getExpandableListAdapter() != shown
                    && groups(screen).equals(before));
            assertFalse(swipe.isRefreshing());
            // Refreshing reuses the screen's request queue; starting another queue would add
            // dispatcher threads.
            assertEquals("one request queue a screen", threads, dispatchers());
            controller.destroy();
            // Destroying the screen stops its queue, so its threads end and the count drops.
            JmoTestServer.await(() -> dispatchers() < threads);
        }
    }

    @Test
    public void anItemAHeaderMenuAndTheLogoOpenTheirPageAndCloseTheDrawer() throws Exception {
        for (String[] user : new String[][] {{"ADMIN", "admin123"}, {"WEBUSER", "web123"}}) {
            AppCompatActivity screen = signedIn(user[0], user[1]);
            DrawerLayout drawer = view(screen, "drawer_layout");
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            if (user[0].equals("ADMIN")) {
                // On ADMIN's screen the group is clicked first, so its child rows are in the list.
                click(screen, 0, -1);
            }
            // Child 1 of group 0 is Invoices on both screens.
            click(screen, 0, 1);
            // The fragment receives linkValue URL-encoded and decodes it itself.
            assertEquals(AppStrFn.UrlEncode("T01.CTLSAL0201.View.jmo"), page(screen).getString("linkValue"));
            JmoTestServer.await(() -> {
                drawer.computeScroll(); // the slide that drawing frames would move on
                return !drawer.isDrawerOpen(GravityCompat.START);
            });

            view(screen, "myProfile").performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The popup is driven through its click listener; item 1 is the profile page.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
            assertEquals("T01.CTLPRF0201.View.jmo", page(screen).getString("linkValue"));
            if (user[0].equals("WEBUSER")) {
                // WEBUSER's popup has a third item, checked by its title.
                assertEquals("Tortera Trading", popup.getMenu().getItem(2).getTitle().toString());
            } else {
                view(screen, "jmlogo").performClick();
                assertEquals("T01.CTLFDN0001.View.jmo", page(screen).getString("linkValue"));
            }
        }
    }

    @Test
    public void aRefusalShowsItsMessageAndAFailedRequestItsToast() throws Exception {
        for (String[] user : new String[][] {{"ADMIN", "admin123"}, {"WEBUSER", "web123"}}) {
            // The sign-in intent is reused with orgUrl changed to "other", which the server
            // refuses with a message shown in an alert.
            Intent intent = JmoTestServer.signIn(user[0], user[1]).putExtra("orgUrl", "other");
            Robolectric.buildActivity(look(intent), intent).setup();
            JmoTestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("No access to org other", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Clears the latest dialog, so the next wait sees only a new one.
            ShadowAlertDialog.reset();

            int stopped;
            // Binding port 0 gets a free port, and closing the socket leaves no server there, so
            // requests to it fail.
            try (ServerSocket socket = new ServerSocket(0)) {
                stopped = socket.getLocalPort();
            }
            // The same intent, now pointed at the closed port: the menu request fails and the
            // screen shows a toast.
            Robolectric.buildActivity(look(intent), intent.putExtra("contextPath", "http://localhost:" + stopped + "/jmo")).setup();
            JmoTestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Fail to get"));
            ShadowToast.reset();

            // the server goes away, then refuses the org: the list shows what is left, no stale rows
            AppCompatActivity screen = signedIn(user[0], user[1]);
            // Reflection swaps the screen's own contextPath field, so its next request goes to the
            // closed port.
            ReflectionHelpers.setField(screen, "contextPath", "http://localhost:" + stopped + "/jmo");
            view(screen, "menu_icon1").performClick();
            JmoTestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
            // After the failure the list holds no rows, not the menu it showed before.
            assertEquals(0, ((ExpandableListView) view(screen, "expandableListView")).getCount());
            ShadowToast.reset();
            AppCompatActivity refused = signedIn(user[0], user[1]);
            // The same with orgUrl: the refresh below is refused, and the list again ends empty.
            ReflectionHelpers.setField(refused, "orgUrl", "other");
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view(refused, "swipeToRefresh"), "mListener").onRefresh();
            JmoTestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(0, ((ExpandableListView) view(refused, "expandableListView")).getCount());
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void webScreenStartsWithItsMainMenuExpandedLabelsAndHomePage() throws Exception {
        AppCompatActivity screen = signedIn("WEBUSER", "web123");
        assertEquals(Arrays.asList("Sales", "Inventory", "People"), groups(screen));
        assertEquals(Arrays.asList("Sales orders", "Invoices", "Open orders"), children(screen, 0));
        assertTrue(((ExpandableListView) view(screen, "expandableListView")).isGroupExpanded(2));
        assertEquals(Arrays.asList("Logout", "Main Menu", "Dashboards"), Arrays.asList(text(screen, "L01"), text(screen, "L02"), text(screen, "L03")));
        assertEquals("WEBUSER::HQ", text(screen, "usrDetail"));
        assertEquals("Main Menu", text(screen, "menu_title"));
        assertEquals("Tortera JMO", ((Toolbar) view(screen, "toolbar")).getTitle().toString());
        assertEquals("T01.CTLWEB0001.View.jmo", page(screen).getString("linkValue"));
        JmoTestServer.await(() -> ((ImageView) view(screen, "jmlogo")).getDrawable() != null
                && ((ImageView) view(screen, "myProfile")).getDrawable() != null);

        view(screen, "menu_icon1").performClick();
        awaitGroups(screen, "Revenue", "Stock", "Orders");
        assertEquals(Arrays.asList("Monthly revenue", "Revenue by product"), children(screen, 0));
        assertEquals("Dashboards", text(screen, "menu_title"));
        view(screen, "menu_icon1").performClick();
        awaitGroups(screen, "Sales", "Inventory", "People");
    }
}

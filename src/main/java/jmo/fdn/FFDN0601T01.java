/*
 * Runs a navigation-drawer screen whose list shows one of five server-loaded menus: shortcuts,
 * main menu, menu items, dashboards and dashboard items. Each switch goes through call_action. It
 * sets the toolbar icons and title, then a *_view_action method posts a Volley request. The
 * response is parsed by a prepare* method into headerList and childList, and
 * populateExpandableList rebuilds the adapter, layout and click handlers from them. menuType is
 * shared state set at the start of every request, and the refresh gesture, the toolbar buttons,
 * back navigation and list clicks all branch on it. A chosen link is shown by replacing the
 * content frame with a fragment that gets the session values in its arguments.
 */
package jmo.fdn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.tortera.AppMenuAdapter;
import org.tortera.AppStrFn;
import org.tortera.AppSupport;
import org.tortera.ImageCircle;
import org.tortera.MenuModel;
import org.tortera.WebkitCookieManagerProxy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the drawer's item listener, but the menus it shows are built in the expandable list
 * inside the drawer, not as NavigationView items.
 */
public class FFDN0601T01 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Helper used for request URLs, error redirects, dp padding and creating the content fragment
     * by class name.
     */
    AppSupport appSupport = new AppSupport();
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created in onCreate and stopped in onDestroy; every menu request is added to this one queue.
     */
    RequestQueue requestQueue;
    /**
     * Each path is appended to contextPath. They pair with the modes as follows: 0901 serves
     * "mnu", 0902 "mainmnu", 0601 "short", 1301 "dbmnu" and 1302 "dbmainmnu".
     */
    private static final String mnu_view_url = "/T01.CTLFDN0901.View.appjmo";
    private static final String mainmnu_view_url = "/T01.CTLFDN0902.View.appjmo";
    private static final String short_view_url = "/T01.CTLFDN0601.View.appjmo";
    private static final String dbview_url = "/T01.CTLFDN1301.View.appjmo";
    private static final String dbmainmnu_view_url = "/T01.CTLFDN1302.View.appjmo";
    /**
     * shortLB through dbmLB are hidden-or-shown labels in the drawer header, filled from jsonlb
     * keys L02 to L06; setPageStyle copies their text into the matching title fields.
     */
    TextView  usrDetail,menuBarTitle
            ,shortLB,mnuLB,mainmnuLB,dbLB,dbmLB;
    Button logout;
    ImageButton menu_icon,menu_back_icon,menu_icon1;
    ExpandableListView expandableListView;
    LinearLayout spinner,header_menu;
    Toolbar toolbar;
    /**
     * Replaced with a new instance every time populateExpandableList runs; every instance wraps
     * the same headerList and childList objects.
     */
    AppMenuAdapter expandableListAdapter;
    ImageView jmLogo,myProfile;
    /**
     * Keys are the header MenuModel objects also stored in headerList, and the child-click handler
     * looks children up through those headerList entries. A header with no children has no key
     * here.
     */
    HashMap<MenuModel,List<MenuModel>> childList = new HashMap<MenuModel, List<MenuModel>>();
    /**
     * Group rows for the list, in display order. They are cleared and refilled on every load, so a
     * group position always indexes the current mode's data.
     */
    List<MenuModel> headerList = new ArrayList<MenuModel>();
    NavigationView navigationView;
    /**
     * Parsed from "allHeadMenu" in each shortcut response. The profile popup's item ids are
     * indexes into this array.
     */
    JSONArray headerMenuList = null;
    /**
     * jsonHeader is scratch space reused by the popup menu. jsonlb holds the label texts from the
     * shortcut response.
     */
    JSONObject jsonHeader = null,jsonlb = null;
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * menuType is the current mode: "short", "mnu", "mainmnu", "dbmnu" or "dbmainmnu". menuCode
     * and orgdbCode carry the group chosen in "mnu" or "dbmnu" into the next request. enableExpand
     * stays null until the first shortcut response has been handled, and then holds "Y".
     */
    String orgUrl=null,contextPath=null,screenType=null,orgutCode,menuType=null,menuCode=null
            ,orgdbCode=null,enableExpand=null,orgdbVisible=null,contentPage = null,usrlhCode=null;
    /**
     * User and branding values, all copied from the shortcut response. imgPath is the folder for
     * both the logo and the user picture.
     */
    String usrCode=null,imgPath=null,fileName=null,usrLogo=null,projectTitle=null;
    /**
     * Custom titles for the five modes. While one is null, buttonImg and call_action fall back to
     * fixed English titles.
     */
    String shortlb=null,mnulb=null,mainmnulb=null,dblb=null,dbmlb=null;
    Context context;
    /**
     * Builds the screen, binds views and starts the first shortcut load. The request completes
     * later on the main thread, which is why the views its handler uses can still be bound after
     * call_action here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it. All resources
        // in this class are looked up by name, and a name that is not found resolves to 0.
        setTheme(getResources().getIdentifier("jmoAppTheme", "style", getPackageName()));

        setContentView(getResources().getIdentifier("ffdn0601t01", "layout", getPackageName()));
        context = this;
        // Must run before call_action and buttonAction. It reads orgUrl, contextPath and
        // orgdbVisible from the intent, and it binds the icons, title and spinner that buttonImg
        // and progressBarVisible use.
        findViewsById();

        // The default cookie handler is installed before the queue exists. This way requests made
        // through HttpURLConnection send and store cookies through WebkitCookieManagerProxy,
        // accepting every cookie.
        CookieHandler.setDefault(new WebkitCookieManagerProxy(CookiePolicy.ACCEPT_ALL));
        requestQueue = Volley.newRequestQueue(this);
        // Sets menuType to "short" synchronously, so menuType is never null by the time the
        // refresh or button listeners can fire.
        call_action("short");

        buttonAction();
        toolbar = findViewById(getResources().getIdentifier("toolbar", "id", getPackageName()));

        expandableListView = findViewById(getResources().getIdentifier("expandableListView", "id", getPackageName()));


        DrawerLayout drawer = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
        // Links the toolbar's drawer button to the drawer; syncState then draws the indicator to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, getResources().getIdentifier("navigation_drawer_open", "string", getPackageName()), getResources().getIdentifier("navigation_drawer_close", "string", getPackageName()));
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // open drawer at start
        drawer.openDrawer(GravityCompat.START);

        navigationView = findViewById(getResources().getIdentifier("nav_view", "id", getPackageName()));
        navigationView.setNavigationItemSelectedListener(this);
        // add refresh
        mSwipeRefreshLayout = findViewById(getResources().getIdentifier("swipeToRefresh", "id", getPackageName()));
        mSwipeRefreshLayout.setColorSchemeResources(getResources().getIdentifier("colorPrimary", "color", getPackageName()));
        // Reloads whichever mode is current. "mainmnu" and "dbmainmnu" resend the stored menuCode
        // or orgdbCode. The swipe indicator is switched off right after the request is queued, and
        // progressBarL shows the loading state instead.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            switch (menuType){
                case "short": call_action("short");
                    break;
                case "mnu": call_action("mnu");
                    break;
                case "mainmnu": call_action("mainmnu");
                    break;
                case "dbmnu": call_action("dbmnu");
                    break;
                case "dbmainmnu": call_action("dbmainmnu");
                    break;
            }
            mSwipeRefreshLayout.setRefreshing(false);
        });
    }
    /**
     * Sets up the toolbar toggles. menu_icon switches between the dashboard group (dbmnu,
     * dbmainmnu) and the main menu: any non-dashboard mode goes to "dbmnu", and either dashboard
     * mode goes to "mnu". It only gets a listener when orgdbVisible is "Y", which is read once
     * here.
     */
    private void buttonAction(){
        if(AppStrFn.replaceNull(orgdbVisible).equals("Y")){
            menu_icon.setOnClickListener(view -> {
                switch (menuType) {
                    case "short":
                        call_action("dbmnu");
                        break;
                    case "mnu":
                        call_action("dbmnu");
                        break;
                    case "mainmnu":
                        call_action("dbmnu");
                        break;
                    case "dbmnu":
                        call_action("mnu");
                        break;
                    case "dbmainmnu":
                        call_action("mnu");
                        break;
                }
            });
        }
        // With dashboards, "short" goes to "mnu" and every other mode goes back to "short".
        // Without dashboards, only short and mnu/mainmnu swap; any other mode ignores the tap.
        menu_icon1.setOnClickListener(view -> {
            if(AppStrFn.replaceNull(orgdbVisible).equals("Y")) {
                switch (menuType) {
                    case "short":
                        call_action("mnu");
                        break;
                    case "mnu":
                        call_action("short");
                        break;
                    case "mainmnu":
                        call_action("short");
                        break;
                    case "dbmnu":
                        call_action("short");
                        break;
                    case "dbmainmnu":
                        call_action("short");
                        break;
                }
            }else{
                if(menuType.equals("mnu") || menuType.equals("mainmnu")){
                    call_action("short");
                }else if(menuType.equals("short")){
                    call_action("mnu");
                }
            }

        });
    }
    /**
     * Each icon shows the mode its tap leads to, and the title shows the current mode. Only
     * "short", "mnu" and "dbmnu" are handled, so call_action passes "mnu" for mainmnu and "dbmnu"
     * for dbmainmnu and then overwrites the title. Without dashboards, menu_icon keeps its image
     * from the layout.
     */
    private void buttonImg(String menuItem){
        if(AppStrFn.replaceNull(orgdbVisible).equals("Y")) {
            switch (menuItem) {
                case "short":
                    menu_icon.setImageResource(getResources().getIdentifier("jmodb", "drawable", getPackageName()));
                    menu_icon1.setImageResource(getResources().getIdentifier("jmomenu", "drawable", getPackageName()));
                    // A custom label wins when it is present; otherwise a fixed English title is
                    // used. The same pattern repeats for every mode below.
                    if(!AppStrFn.isNull(shortlb)) {
                        menuBarTitle.setText(AppStrFn.replaceNull(shortlb));
                    }else {
                        menuBarTitle.setText("Shortcuts");
                    }
                    break;
                case "mnu":
                    menu_icon.setImageResource(getResources().getIdentifier("jmodb", "drawable", getPackageName()));
                    menu_icon1.setImageResource(getResources().getIdentifier("jmoshort", "drawable", getPackageName()));
                    if(!AppStrFn.isNull(mnulb)) {
                        menuBarTitle.setText(AppStrFn.replaceNull(mnulb));
                    }else{
                        menuBarTitle.setText("Main Menu");
                    }
                    break;
                case "dbmnu":
                    menu_icon.setImageResource(getResources().getIdentifier("jmomenu", "drawable", getPackageName()));
                    menu_icon1.setImageResource(getResources().getIdentifier("jmoshort", "drawable", getPackageName()));
                    if(!AppStrFn.isNull(dblb)) {
                        menuBarTitle.setText(AppStrFn.replaceNull(dblb));
                    }else{
                        menuBarTitle.setText("Dashboards");
                    }
                    break;

            }
        }else{
            if(menuItem.equals("short")) {
                menu_icon1.setImageResource(getResources().getIdentifier("jmomenu", "drawable", getPackageName()));
                if(!AppStrFn.isNull(shortlb)) {
                    menuBarTitle.setText(AppStrFn.replaceNull(shortlb));
                }else {
                    menuBarTitle.setText("Shortcuts");
                }
            }else if(menuItem.equals("mnu")) {
                menu_icon1.setImageResource(getResources().getIdentifier("jmoshort", "drawable", getPackageName()));
                if(!AppStrFn.isNull(mnulb)) {
                    menuBarTitle.setText(AppStrFn.replaceNull(mnulb));
                }else {
                    menuBarTitle.setText("Main Menu");
                }
            }
        }
    }
    /**
     * Single entry point for switching modes. For the list modes it clears the shared lists first,
     * so a failed load leaves an empty list. The mainmnu and dbmainmnu branches leave both lists
     * untouched here; they are replaced only when their response is parsed.
     */
    private void call_action(String menuItem){
        switch (menuItem) {
            case "short":
                headerList.clear();
                childList.clear();
                buttonImg("short");
                short_view_action();
                break;
            case "mnu":
                headerList.clear();
                childList.clear();
                buttonImg("mnu");
                mnu_view_action();
                break;
            case "mainmnu":
                buttonImg("mnu");
                if(!AppStrFn.isNull(mainmnulb)) {
                    menuBarTitle.setText(AppStrFn.replaceNull(mainmnulb));
                }else{
                    menuBarTitle.setText("Menu Items");
                }
                mainmnu_view_action();
                break;
            case "dbmnu":
                headerList.clear();
                childList.clear();
                buttonImg("dbmnu");
                dbmenu_view_action();
                break;
            case "dbmainmnu":
                buttonImg("dbmnu");
                if(!AppStrFn.isNull(dbmlb)) {
                    menuBarTitle.setText(AppStrFn.replaceNull(dbmlb));
                }else{
                    menuBarTitle.setText("Dashboard Items");
                }
                dbmainmnu_view_action();
                break;
        }
    }
    /**
     * Reads the launch extras and binds the views the first request needs. getExtras returns null
     * when the intent has no extras, and the getString calls below need a bundle.
     */
    private void findViewsById() {

        Bundle bundle = getIntent().getExtras();
        orgUrl = bundle.getString("orgUrl");
        contextPath = bundle.getString("contextPath");
        screenType = bundle.getString("screenType");
        orgdbVisible = bundle.getString("orgdbVisible");
        menu_icon1 = findViewById(getResources().getIdentifier("menu_icon1", "id", getPackageName()));
        menu_icon = findViewById(getResources().getIdentifier("menu_icon", "id", getPackageName()));
        menu_back_icon = findViewById(getResources().getIdentifier("menu_back_icon", "id", getPackageName()));
        menuBarTitle = findViewById(getResources().getIdentifier("menu_title", "id", getPackageName()));
        spinner = findViewById(getResources().getIdentifier("progressBarL", "id", getPackageName()));
        // Hidden until the first request calls progressBarVisible(true).
        spinner.setVisibility(View.GONE);

    }

    /**
     * Runs once, from the first shortcut response, because it needs the label, user and image
     * values that response supplies. It fills the drawer header, loads the images and sets text
     * styles. It also backfills missing mode titles and attaches the logout, profile and logo
     * handlers.
     */
    private void setPageStyle(){
        header_menu = findViewById(getResources().getIdentifier("header_menu", "id", getPackageName()));
        usrDetail = findViewById(getResources().getIdentifier("usrDetail", "id", getPackageName()));
        jmLogo = findViewById(getResources().getIdentifier("jmlogo", "id", getPackageName()));
        myProfile = findViewById(getResources().getIdentifier("myProfile", "id", getPackageName()));

        // The header labels are looked up in the NavigationView's first header view, not in the
        // activity layout.
        View headerView = navigationView.getHeaderView(0);
        logout = headerView.findViewById(getResources().getIdentifier("L01", "id", getPackageName()));
        shortLB = headerView.findViewById(getResources().getIdentifier("L02", "id", getPackageName()));
        mnuLB = headerView.findViewById(getResources().getIdentifier("L03", "id", getPackageName()));
        mainmnuLB = headerView.findViewById(getResources().getIdentifier("L04", "id", getPackageName()));
        dbLB = headerView.findViewById(getResources().getIdentifier("L05", "id", getPackageName()));
        dbmLB = headerView.findViewById(getResources().getIdentifier("L06", "id", getPackageName()));
        // Each label key L01 to L06 is read from jsonlb; replaceNull gives the text set on the
        // view when the key has no value.
        logout.setText(AppStrFn.replaceNull(jsonlb, "L01"));
        shortLB.setText(AppStrFn.replaceNull(jsonlb, "L02"));
        mnuLB.setText(AppStrFn.replaceNull(jsonlb, "L03"));
        mainmnuLB.setText(AppStrFn.replaceNull(jsonlb, "L04"));
        dbLB.setText(AppStrFn.replaceNull(jsonlb, "L05"));
        dbmLB.setText(AppStrFn.replaceNull(jsonlb, "L06"));

        // The logo is requested only when both the folder and the file name are present. For
        // example, imgPath "img" and fileName "a.png" load contextPath +
        // "/ImageView.iv?filePath=img/a.png".
        if(!AppStrFn.isNull(AppStrFn.replaceNull(imgPath))
                && !AppStrFn.isNull(AppStrFn.replaceNull(fileName))) {
            jmLogo.setBackground(getResources().getDrawable(getResources().getIdentifier("jmo_oval_shape", "drawable", getPackageName())));
            Picasso.with(this).load(contextPath+"/ImageView.iv?filePath="+AppStrFn.replaceNull(imgPath)+"/"+AppStrFn.replaceNull(fileName)).into(jmLogo);
        }

        // The profile picture uses the same imgPath folder with usrLogo as the file, and it is
        // cropped by the ImageCircle transform.
        if(!AppStrFn.isNull(AppStrFn.replaceNull(usrLogo))) {
            myProfile.setBackground(getResources().getDrawable(getResources().getIdentifier("jmo_img_circle_shape", "drawable", getPackageName())));
            Picasso.with(this).load(contextPath+"/ImageView.iv?filePath="+AppStrFn.replaceNull(imgPath)+"/"+AppStrFn.replaceNull(usrLogo)).transform(new ImageCircle()).into(myProfile);
        }
        header_menu.setBackgroundResource(getResources().getIdentifier("jmo_mh_gradient_bg", "drawable", getPackageName()));
        menuBarTitle.setTextColor(getResources().getColor(getResources().getIdentifier("menuTitle", "color", getPackageName())));
        menuBarTitle.setTypeface(null, Typeface.NORMAL);
        // set text size pt
        usrDetail.setTextSize(TypedValue.COMPLEX_UNIT_PT,6);
        logout.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);
        menuBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);

        usrDetail.setText(usrCode+"::"+orgutCode);
        // Falls back to "Logout" when jsonlb has no L01 text.
        if(logout.getText().toString().equals("")){
            logout.setText("Logout");
        }
        // Only a title that is still null takes the header label's text. Because this runs from
        // the shortcut response, the shortcut title is applied at once. The others take effect the
        // next time buttonImg or call_action sets the title.
        if(AppStrFn.isNull(shortlb) && !shortLB.getText().toString().equals("")){
            shortlb = shortLB.getText().toString();
            menuBarTitle.setText(AppStrFn.replaceNull(shortlb));
        }
        if(AppStrFn.isNull(mnulb) && !mnuLB.getText().toString().equals("")){
            mnulb = mnuLB.getText().toString();
        }
        if(AppStrFn.isNull(mainmnulb) && !mainmnuLB.getText().toString().equals("")){
            mainmnulb = mainmnuLB.getText().toString();
        }
        if(AppStrFn.isNull(dblb) && !dbLB.getText().toString().equals("")){
            dblb = dbLB.getText().toString();
        }
        if(AppStrFn.isNull(dbmlb) && !dbmLB.getText().toString().equals("")){
            dbmlb = dbmLB.getText().toString();
        }
        // Logout is handed to AppSupport.erorrHandle with the redirect "signin" and the flag "Y",
        // the same routine the error paths use.
        logout.setOnClickListener(view -> appSupport.erorrHandle(orgUrl,contextPath,"signin","Y","",this));

        // Checked only on this first call. The popup listener is attached only if the first
        // shortcut response had header menu entries, and a later non-empty list does not add it.
        if(headerMenuList != null && headerMenuList.length() > 0) {
            myProfile.setOnClickListener(view -> {
                populateHeaderPopupMenu();
            });
        }
        toolbar.setTitle(AppStrFn.replaceNull(projectTitle));

        // A start page is loaded into the content frame without closing the drawer. Tapping the
        // logo reloads it and closes the drawer.
        if(!AppStrFn.isNull(contentPage)) {
            loadFragment(contentPage,false);
            jmLogo.setOnClickListener( view -> {
                loadFragment(contentPage,true);
            });
        }
    }
    /**
     * Loads the shortcut menu, along with the session, user and label data used by setPageStyle.
     * This request alone sends appSessVal=Y.
     */
    private void short_view_action() {
        // menuType is set before the request, so the refresh gesture and buttons use the new mode
        // while the load is still pending.
        menuType = "short";
        String reqParum="appType=PRD&appSessVal=Y&orgUrl="+orgUrl;
        progressBarVisible(true);
        // A POST with the parameters in the URL built by AppSupport.urlFormat and no request body;
        // Volley calls either the response or the error lambda on the main thread.
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppSupport.urlFormat(contextPath+short_view_url,reqParum),null,
                response -> {
                    if (response != null) {
                        JSONObject modelMap = null,paramMap = null;
                        try {
                            // Two checks must both pass: the top-level status must be the
                            // lowercase string "true", and paramMap's status must be the uppercase
                            // "TRUE" with a modelMap present.
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {

                                modelMap = (JSONObject) AppStrFn.hasObject(response,"modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response,"paramMap");

                                if(AppStrFn.replaceNull(paramMap,"status").equals("TRUE")
                                        && modelMap != null){
                                    jsonlb = (JSONObject) AppStrFn.hasObject(modelMap,"jsonlb");
                                    // The server's orgUrl replaces the one from the intent, and
                                    // every later request and fragment uses it.
                                    orgUrl = AppStrFn.replaceNull(response,"orgUrl");
                                    orgutCode = AppStrFn.replaceNull(response,"orgutCode");
                                    usrCode = AppStrFn.replaceNull(response,"usrCode");
                                    usrlhCode = AppStrFn.replaceNull(response,"usrlhCode");
                                    imgPath = AppStrFn.replaceNull(response,"imgPath");
                                    fileName = AppStrFn.replaceNull(response,"fileName");
                                    usrLogo = AppStrFn.replaceNull(response,"usrLogo");
                                    projectTitle = AppStrFn.replaceNull(response,"projectTitle");
                                    contentPage = AppStrFn.replaceNull(response,"contentPage");

                                    // Both lists arrive as JSON text inside modelMap. If a value
                                    // is not array text, the JSONArray constructor throws and the
                                    // catch below shows a toast.
                                    headerMenuList = new JSONArray(AppStrFn.replaceNull(modelMap,"allHeadMenu"));
                                    JSONArray menuArray = new JSONArray(AppStrFn.replaceNull(modelMap,"allFDN0601"));
                                    // Volley already delivers on the main thread, so runOnUiThread
                                    // runs this block at once. menuArray is its own parsed array,
                                    // so clearing modelMap in the finally does not affect it.
                                    runOnUiThread(() -> {

                                        prepareShortMenuData(menuArray);
                                        populateExpandableList();
                                    });
                                }else{
                                    // The lists were already cleared by call_action, so this shows
                                    // an empty shortcut list before the error handler runs.
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response,"redirect");
                                    String amsg = AppStrFn.replaceNull(paramMap,"amsg");
                                    if(amsg.equals("")) {
                                        amsg = "Retry, modelMap value as empty...";
                                    }
                                    appSupport.erorrHandle(orgUrl,contextPath,redirect,"",amsg,this);
                                }
                            }else {
                                // status not true : redirect with server message
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String amsg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            populateExpandableList();
                            Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                        }finally {
                            // Runs on every outcome and passes any non-empty response map to
                            // AppStrFn.removeJson once it has been read.
                            if (modelMap != null && modelMap.length() > 0) {AppStrFn.removeJson(modelMap);}
                            if (paramMap != null && paramMap.length() > 0) {AppStrFn.removeJson(paramMap);}
                        }

                    } else {
                        // got null JSONObject response :
                        populateExpandableList();
                        appSupport.erorrHandle(orgUrl,contextPath,"nullJSON","","Not get the page value...",this);
                    }
                    progressBarVisible(false);
                    // The first shortcut response, whatever its outcome, sets enableExpand and
                    // styles the page exactly once. The error lambda does not, so a network
                    // failure leaves the header unstyled until a later shortcut response arrives.
                    if(AppStrFn.isNull(enableExpand)){
                        enableExpand = "Y";
                        setPageStyle();
                    }

                },
                error -> {
                    progressBarVisible(false);
                    populateExpandableList();
                    Toast.makeText(this, "Fail to get short Menu data..", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(strReq);
    }
    /**
     * Loads the flat main menu. Each row becomes a group whose url holds a CODE that the
     * group-click handler sends as menuCode.
     */
    private void mnu_view_action() {
        menuType = "mnu";
        String reqParum="appType=PRD&orgUrl="+orgUrl;
        progressBarVisible(true);
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppSupport.urlFormat(contextPath+mnu_view_url,reqParum),null,
                response -> {
                    if (response != null) {
                        try {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                JSONObject modelMap = (JSONObject) AppStrFn.hasObject(response,"modelMap");
                                JSONObject paramMap = (JSONObject) AppStrFn.hasObject(response,"paramMap");
                                if(AppStrFn.replaceNull(paramMap, "status").equals("TRUE")
                                        && modelMap != null) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    // getString throws a JSONException when "allFDN0901" is
                                    // missing, and the catch below turns that into a toast.
                                    JSONArray menuArray = new JSONArray(modelMap.getString("allFDN0901"));
                                    runOnUiThread(() -> {
                                        prepareMenuData(menuArray);
                                        populateExpandableList();
                                    });
                                }else{
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String amsg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if(amsg.equals("")) {
                                        amsg = "Retry, modelMap value as empty...";
                                    }
                                    appSupport.erorrHandle(orgUrl,contextPath,redirect,"",amsg,this);
                                }
                            }else {
                                // status not true : redirect with server message
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String amsg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            populateExpandableList();
                            Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // got null JSONObject response :
                        populateExpandableList();
                        appSupport.erorrHandle(orgUrl,contextPath,"nullJSON","","Not get the page value...",this);
                    }

                    progressBarVisible(false);
                },
                error -> {
                    progressBarVisible(false);
                    populateExpandableList();
                    Toast.makeText(this, "Fail to get mnu Menu data..", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(strReq);
    }
    /**
     * Loads the flat dashboard list. Each row's ORGDB_CODE is kept as the group url and is sent
     * later as orgdbCode.
     */
    private void dbmenu_view_action() {
        menuType = "dbmnu";
        String reqParum="appType=PRD&orgUrl="+orgUrl;
        progressBarVisible(true);
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppSupport.urlFormat(contextPath+dbview_url,reqParum),null,
                response -> {
                    if (response != null) {
                        JSONObject modelMap = null, paramMap = null;
                        try {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");

                                if(AppStrFn.replaceNull(paramMap, "status").equals("TRUE")
                                   && modelMap != null) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    JSONArray menuArray = new JSONArray(modelMap.getString("allFDN1301"));
                                    runOnUiThread(() -> {
                                        prepareDBMenuData(menuArray);
                                        populateExpandableList();
                                    });

                                }else{
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String amsg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if(amsg.equals("")) {
                                        amsg = "Retry, modelMap value as empty...";
                                    }
                                    appSupport.erorrHandle(orgUrl,contextPath,redirect,"",amsg,this);
                                }
                            }else {
                                // status not true : redirect with server message
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String amsg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            populateExpandableList();
                            Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                        }finally {
                            if (modelMap != null && modelMap.length() > 0) {AppStrFn.removeJson(modelMap);}
                            if (paramMap != null && paramMap.length() > 0) {AppStrFn.removeJson(paramMap);}
                        }
                    } else {
                        // got null JSONObject response :
                        populateExpandableList();
                        appSupport.erorrHandle(orgUrl,contextPath,"nullJSON","","Not get the page value...",this);
                    }

                    progressBarVisible(false);
                },
                error -> {
                    progressBarVisible(false);
                    populateExpandableList();
                    Toast.makeText(this, "Fail to get dbmnu Menu data..", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(strReq);
    }
    /**
     * Loads the items of the dashboard whose code the dashboard list stored in orgdbCode.
     */
    private void dbmainmnu_view_action() {
        menuType = "dbmainmnu";
        String reqParum="appType=PRD&orgUrl="+orgUrl+"&orgdbCode="+orgdbCode;
        progressBarVisible(true);
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppSupport.urlFormat(contextPath+dbmainmnu_view_url,reqParum),null,
                response -> {
                    if (response != null) {
                        JSONObject modelMap = null, paramMap = null;
                        try {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE")
                                        && modelMap != null) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    JSONArray menuArray = new JSONArray(AppStrFn.replaceNull(modelMap, "allFDN1302"));
                                    runOnUiThread(() -> {
                                        prepareDBMainMenuData(menuArray);
                                        populateExpandableList();
                                    });
                                }else{
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(response, "redirect");
                                String amsg = AppStrFn.replaceNull(paramMap, "amsg");
                                if (amsg.equals("")) {
                                    amsg = "Retry, modelMap value as empty...";
                                }
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, this);
                                }
                            }else {
                                // status not true : redirect with server message
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String amsg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();

                        }finally {
                            if (modelMap != null && modelMap.length() > 0) {AppStrFn.removeJson(modelMap);}
                            if (paramMap != null && paramMap.length() > 0) {AppStrFn.removeJson(paramMap);}
                        }
                    } else {
                        // got null JSONObject response :
                        populateExpandableList();
                        appSupport.erorrHandle(orgUrl,contextPath,"nullJSON","","Not get the page value...",this);
                    }
                    progressBarVisible(false);
                },
                error -> {
                    progressBarVisible(false);
                    Toast.makeText(this, "Fail to get dbmainmnu Menu data..", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(strReq);
    }
    /**
     * Loads the items of the main-menu entry stored in menuCode. Its rows are parsed by
     * prepareShortMenuData, so each row needs NAME, TITLE and LINK_VALUE fields.
     */
    private void mainmnu_view_action() {
        menuType = "mainmnu";
        String reqParum="appType=PRD&orgUrl="+orgUrl+"&menuCode="+menuCode;
        progressBarVisible(true);
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppSupport.urlFormat(contextPath+mainmnu_view_url,reqParum),null,
                response -> {
                    if (response != null) {
                        JSONObject modelMap = null, paramMap = null;
                        try {
                            if (AppStrFn.replaceNull(response, "status").equals("true")) {
                                modelMap = (JSONObject) AppStrFn.hasObject(response, "modelMap");
                                paramMap = (JSONObject) AppStrFn.hasObject(response, "paramMap");
                                if (AppStrFn.replaceNull(paramMap, "status").equals("TRUE")
                                        && modelMap != null) {
                                    orgUrl = AppStrFn.replaceNull(response, "orgUrl");
                                    JSONArray menuArray = new JSONArray(AppStrFn.replaceNull(modelMap, "allFDN0902"));
                                    runOnUiThread(() -> {
                                        prepareShortMenuData(menuArray);
                                        populateExpandableList();
                                    });
                                } else {
                                    populateExpandableList();
                                    String redirect = AppStrFn.replaceNull(response, "redirect");
                                    String amsg = AppStrFn.replaceNull(paramMap, "amsg");
                                    if (amsg.equals("")) {
                                        amsg = "Retry, modelMap value as empty...";
                                    }
                                    appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, this);
                                }
                            }else {
                                // status not true : redirect with server message
                                populateExpandableList();
                                String redirect = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "redirect"));
                                String amsg = AppStrFn.replaceNull(AppStrFn.replaceNull(response, "amsg"));
                                appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Exception in redirect response..", Toast.LENGTH_SHORT).show();
                        } finally {
                            if (modelMap != null && modelMap.length() > 0) {AppStrFn.removeJson(modelMap);}
                            if (paramMap != null && paramMap.length() > 0) {AppStrFn.removeJson(paramMap);}
                        }
                    } else {
                        // got null JSONObject response :
                        populateExpandableList();
                        appSupport.erorrHandle(orgUrl,contextPath,"nullJSON","","Not get the page value...",this);
                    }
                    progressBarVisible(false);
                },
                error -> {
                    progressBarVisible(false);
                    Toast.makeText(this, "Fail to get mainmnu Menu data..", Toast.LENGTH_SHORT).show();
                });
        requestQueue.add(strReq);
    }
    /**
     * Turns flat rows into groups by starting a new header whenever NAME differs from the previous
     * row. Rows must arrive sorted by NAME: names A, A, B give header A with two children and
     * header B with one, while A, B, A gives three headers.
     */
    private void prepareShortMenuData(JSONArray menuItemList) {
        JSONObject menuItem = null;
        try{
            headerList.clear();
            childList.clear();

            MenuModel menuModel = new MenuModel();
            List<MenuModel> childModelsList = new ArrayList<MenuModel>();
            int i=0,listSize = menuItemList.length();
            String lastParent = "";
            for(i=0; i<listSize; i++) {
                menuItem = menuItemList.getJSONObject(i);
                String parentTitle = AppStrFn.replaceNull(menuItem, "NAME"),
                        TITLE = AppStrFn.replaceNull(menuItem,"TITLE"),
                        URL_CODE = AppStrFn.replaceNull(menuItem, "LINK_VALUE");
                if (!lastParent.equals(parentTitle)) {
                    // The placeholder MenuModel created before the loop is never stored, because
                    // childModelsList is still empty when the first row starts a group.
                    if (childModelsList.size() > 0) {
                        childList.put(menuModel, childModelsList);
                    }
                    menuModel = new MenuModel(parentTitle, "", true, true, "");
                    headerList.add(menuModel);
                    childModelsList = new ArrayList<MenuModel>();
                    lastParent = parentTitle;
                }
                // The child's url is LINK_VALUE passed through AppStrFn.UrlEncode; the child-click
                // handler later hands it to loadFragment as is.
                childModelsList.add(new MenuModel(TITLE, "", false, false, AppStrFn.UrlEncode(URL_CODE)));

                // The last group has no following name change to flush it, so it is stored once
                // the final row has been added. An empty array adds no headers at all.
                if (i == listSize - 1 && childModelsList.size() > 0) {
                    childList.put(menuModel, childModelsList);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        }finally {
            if (menuItem != null && menuItem.length() > 0) {
                AppStrFn.removeJson(menuItem);
            }
        }
    }
    /**
     * Builds a flat list with no children. NAME is the title and CODE the url that the group-click
     * handler uses as menuCode.
     */
    private void prepareMenuData(JSONArray menuItemList) {
        JSONObject menuItem = null;
        try{

            headerList.clear();
            childList.clear();

            int i=0,listSize = menuItemList.length();
            for(i=0; i<listSize; i++) {
                menuItem = menuItemList.getJSONObject(i);
                String TITLE = AppStrFn.replaceNull(menuItem,"NAME")
                        ,URL_CODE = AppStrFn.replaceNull(menuItem, "CODE");
                MenuModel menuModel = new MenuModel(TITLE,"", true,false, URL_CODE);
                headerList.add(menuModel);

            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        }finally {
            if (menuItem != null && menuItem.length() > 0) {
                AppStrFn.removeJson(menuItem);
            }
        }
    }
    /**
     * Same flat shape as prepareMenuData, using ORGDB_NAME and ORGDB_CODE. A row that is not a
     * JSONObject fails the cast, and the catch turns that into a toast.
     */
    private void prepareDBMenuData(JSONArray menuItemList) {
        JSONObject menuItem = null;
        try{

            headerList.clear();
            childList.clear();

            int i=0,listSize = menuItemList.length();
            for(i=0; i<listSize; i++) {
                menuItem = (JSONObject) menuItemList.get(i);
                String URL_CODE = AppStrFn.replaceNull(menuItem,"ORGDB_CODE")
                        ,TITLE = AppStrFn.replaceNull(menuItem, "ORGDB_NAME");
                MenuModel menuModel = new MenuModel(TITLE,"", true,false, URL_CODE);
                headerList.add(menuModel);

            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        }finally {
            if (menuItem != null && menuItem.length() > 0) {
                AppStrFn.removeJson(menuItem);
            }
        }
    }
    /**
     * Groups rows by DB_GROUP the same way prepareShortMenuData groups by NAME, so rows must
     * arrive sorted by DB_GROUP.
     */
    private void prepareDBMainMenuData(JSONArray menuItemList) {
        JSONObject menuItem = null;
        try{
            headerList.clear();
            childList.clear();

            MenuModel menuModel = new MenuModel();
            List<MenuModel> childModelsList = new ArrayList<MenuModel>();
            int i=0,listSize = menuItemList.length();
            String lastParent = "";
            for(i=0; i<listSize; i++) {
                menuItem = menuItemList.getJSONObject(i);
                String parentTitle = AppStrFn.replaceNull(menuItem, "DB_GROUP"),
                        TITLE = AppStrFn.replaceNull(menuItem,"TITLE"),
                        URL_CODE = AppStrFn.replaceNull(menuItem, "ORGKPI_CODE");
                if (!lastParent.equals(parentTitle)) {
                    if (childModelsList.size() > 0) {
                        childList.put(menuModel, childModelsList);
                    }
                    menuModel = new MenuModel(parentTitle, "", true, true, "");
                    headerList.add(menuModel);
                    childModelsList = new ArrayList<MenuModel>();
                    lastParent = parentTitle;
                }
                // The child link is built here, not taken from the row. ORGKPI_CODE "K1" with
                // TITLE "Sales" gives "T01.CTLFDN130201.View.jmo?orgkpiCode=K1&title=Sales", and
                // that whole string is then URL-encoded.
                String linkValue = "T01.CTLFDN130201.View.jmo?"+
                                   "orgkpiCode="+URL_CODE+"&title="+TITLE;
                childModelsList.add(new MenuModel(TITLE, "", false, false, AppStrFn.UrlEncode(AppStrFn.replaceNull(linkValue))));

                if (i == listSize - 1 && childModelsList.size() > 0) {
                    childList.put(menuModel, childModelsList);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
        }finally {
            if (menuItem != null && menuItem.length() > 0) {
                AppStrFn.removeJson(menuItem);
            }
        }
    }
    /**
     * Switches the title bar between the back state, used by mainmnu and dbmainmnu, and the plain
     * state. In the back state, both the back icon and the title return to the parent list: "mnu"
     * from mainmnu, and "dbmnu" from any other mode.
     */
    public void setBackBtnNav(Boolean enableBack){

        if(enableBack){
            menu_back_icon.setVisibility(View.VISIBLE);
            menu_back_icon.setImageResource(getResources().getIdentifier("jmoback", "drawable", getPackageName()));
            // The title is indented 23dp instead of 5dp to leave room for the back icon to its
            // left.
            menuBarTitle.setPadding(appSupport.setTextViewPaddingDP(23,getResources()), appSupport.setTextViewPaddingDP(5,getResources()),0,0);
            menu_back_icon.setOnClickListener(view -> {
                if(!menuType.equals("mainmnu")){
                    call_action("dbmnu");
                }else {
                    call_action("mnu");
                }
            });

            menuBarTitle.setOnClickListener(view -> {
               if(!menuType.equals("mainmnu")){
                    call_action("dbmnu");
                }else {
                    call_action("mnu");
                }
            });
        }else{
            // Resets only when the back state is active. setImageResource(0) clears the drawable,
            // so further calls with false do nothing. The title keeps an empty click listener
            // instead of the back action.
            if(menu_back_icon.getDrawable() != null) {
                menu_back_icon.setVisibility(View.GONE);
                menu_back_icon.setImageResource(0);
                menuBarTitle.setPadding(appSupport.setTextViewPaddingDP(5, getResources()), appSupport.setTextViewPaddingDP(5, getResources()), 0, 0);
                menuBarTitle.setOnClickListener(view -> {
                });
            }
        }
    }
    /**
     * Rebuilds the list for the current menuType, always from the shared headerList and childList.
     * There are three layouts: mnu and dbmnu are flat, drill-down lists with the arrow on the
     * right; mainmnu and dbmainmnu are fully expanded item lists with back navigation; and the
     * shortcut list uses the "Arrow" style with its own indicator. It then updates the back state
     * and attaches the click handlers.
     */
    private void populateExpandableList() {
        Boolean enableBack = false;
        // The flat lists use a different top-margin dimension from the other modes. The margin is
        // set on the refresh layout, which must sit in a FrameLayout for this cast to hold.
        if(menuType.equals("mnu") || menuType.equals("dbmnu")){
            FrameLayout.LayoutParams swipeLP = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            swipeLP.topMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("nav_header_menubar_height_mnu", "dimen", getPackageName()));
            mSwipeRefreshLayout.setLayoutParams(swipeLP);
            mSwipeRefreshLayout.requestLayout();

            expandableListAdapter = new AppMenuAdapter(this, headerList, childList,"","PRODUCT");
            expandableListView.setAdapter(expandableListAdapter);
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;

            expandableListView.setGroupIndicator(getResources().getDrawable(getResources().getIdentifier("jmo_expand_right_arrow", "drawable", getPackageName())));
            // The group indicator starts two thirds across the screen. For example, a
            // 1080-pixel-wide display gives a left bound of 720.
            expandableListView.setIndicatorBounds(width - width/3, 0);

        }else if(menuType.equals("mainmnu") || menuType.equals("dbmainmnu")){

            FrameLayout.LayoutParams swipeLP = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            swipeLP.topMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("nav_header_menubar_height", "dimen", getPackageName()));
            mSwipeRefreshLayout.setLayoutParams(swipeLP);
            mSwipeRefreshLayout.requestLayout();

            expandableListAdapter = new AppMenuAdapter(this, headerList, childList,"removeArrow","PRODUCT");
            expandableListView.setAdapter(expandableListAdapter);
            // The item lists show no group indicator. Every group is expanded below, so its
            // children are always visible.
            expandableListView.setGroupIndicator(null);
            expandableListView.setIndicatorBounds(0,0);
            enableBack = true;
            // show every group expanded
            for (int i = 0; i < expandableListView.getExpandableListAdapter().getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }

        }else{
            FrameLayout.LayoutParams swipeLP = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            swipeLP.topMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("nav_header_menubar_height", "dimen", getPackageName()));
            mSwipeRefreshLayout.setLayoutParams(swipeLP);
            mSwipeRefreshLayout.requestLayout();

            expandableListAdapter = new AppMenuAdapter(this, headerList, childList,"Arrow","PRODUCT");

            expandableListView.setAdapter(expandableListAdapter);

            expandableListView.setGroupIndicator(getResources().getDrawable(getResources().getIdentifier("jmo_expand_arrow", "drawable", getPackageName())));

            expandableListView.setIndicatorBounds(0,0);
        }
        // Only the item-list branch sets enableBack, so every other mode removes the back state.
        setBackBtnNav(enableBack);
        // In the flat lists, a group without children drills down. In mnu it stores its code as
        // menuCode and loads mainmnu; in dbmnu it stores orgdbCode and loads dbmainmnu; in any
        // other mode it opens its url as a page. Returning false lets the list expand or collapse
        // a group as usual.
        expandableListView.setOnGroupClickListener((parent, view, groupPosition, id) -> {
            if(!menuType.equals("mainmnu") && !menuType.equals("dbmainmnu")) {
                if (headerList.get(groupPosition).isGroup && !headerList.get(groupPosition).hasChildren) {
                    switch (menuType){
                        case "mnu":
                            menuCode = AppStrFn.replaceNull(headerList.get(groupPosition).url);
                            call_action("mainmnu");
                            break;
                        case "dbmnu":
                            orgdbCode = AppStrFn.replaceNull(headerList.get(groupPosition).url);
                            call_action("dbmainmnu");
                            break;
                        default:
                            loadFragment(headerList.get(groupPosition).url, true);
                            return true;
                    }
                }
            }else{
                // In the item lists every group is consumed, so the expanded groups cannot be
                // collapsed.
                return true;
            }
            return false;
        });

        // Opens a child's url in the content frame and closes the drawer. A child with an empty
        // url, or a header with no child list, falls through so the list handles the click itself.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {

            if (childList.get(headerList.get(groupPosition)) != null) {
                List<MenuModel> model = childList.get(headerList.get(groupPosition));
                MenuModel m = model.get(childPosition);

                if(m.url.length() > 0) {
                    loadFragment(m.url, true);

                    return true;
                }

            }

            return false;
        });

    }

    /**
     * Shows or hides the loading spinner. It also disables the list while a request is pending,
     * but only once enableExpand is set; before the first shortcut response, the list's enabled
     * state is left alone.
     */
    private void progressBarVisible(Boolean isVisible){
        if(isVisible){
            spinner.setVisibility(View.VISIBLE);
            if(!AppStrFn.isNull(enableExpand)) {
                expandableListView.setEnabled(false);
            }
        }else{
            spinner.setVisibility(View.GONE);

            if(!AppStrFn.isNull(enableExpand)) {
                expandableListView.setEnabled(true);
            }
        }
    }

   /**
    * Replaces the content frame with the fragment named "jmo.fdn.FFDN0001T01", passing the session
    * values and the link in its arguments. No back-stack entry is added. While
    * FFDN0001T01.pageloading is true, it only shows a toast. backDrawer closes the drawer after a
    * page is chosen from the list or the popup.
    */
   private  void loadFragment(String linkValue,Boolean backDrawer){

       if(FFDN0001T01.pageloading){
           Toast.makeText(context, "Please Wait...", Toast.LENGTH_SHORT).show();
       }else {

           Fragment fragment = appSupport.convertFragment("jmo.fdn.FFDN0001T01");
           Bundle b = new Bundle();
           b.putString("orgUrl", orgUrl);
           b.putString("contextPath", contextPath);
           b.putString("usrlhCode", usrlhCode);
           b.putString("linkValue", AppStrFn.replaceNull(linkValue));
           b.putString("screenType", screenType);
           b.putString("projectTitle", projectTitle);

           fragment.setArguments(b);
           fragmentManager.beginTransaction()
                   .replace(getResources().getIdentifier("content_frame", "id", getPackageName()), fragment)
                   .commit();

           if (backDrawer) {
               DrawerLayout drawer = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
               drawer.closeDrawer(GravityCompat.START);
           }
       }
   }
    /**
     * Back first closes an open drawer, then asks FFDN0001T01 whether it can go back.
     * super.onBackPressed is never called, so the back key never finishes this activity.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(FFDN0001T01.canGoBack()){
                FFDN0001T01.goBack();
        }
    }

    /**
     * Stops the queue's dispatchers before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Returns false for every item, so no NavigationView item is ever shown as selected; the
     * drawer's content is driven by the expandable list instead.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        return false;
    }
    /**
     * Shows the header menu as a popup anchored to the profile picture, with one item per
     * headerMenuList entry and each item id set to its array index.
     */
    @SuppressLint("RestrictedApi")
    private void  populateHeaderPopupMenu() {
        try{
            Context wrapper = new ContextThemeWrapper(this, getResources().getIdentifier("headerPopup", "style",getPackageName()));
            PopupMenu popup = new PopupMenu(wrapper, myProfile);
            // PopupMenu.setGravity exists only from API level 23 (M), so older devices keep the
            // default placement.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popup.setGravity(Gravity.RIGHT);

            }

            for(int i=0; i < headerMenuList.length(); i++) {
                jsonHeader = headerMenuList.getJSONObject(i);

                popup.getMenu().add(Menu.NONE,i,Menu.NONE, AppStrFn.replaceNull(jsonHeader, "TITLE"));
            }
            // The item id maps back to the same headerMenuList entry. This listener runs later, on
            // a click, so the outer catch does not cover it, and a JSONException here is rethrown
            // as a RuntimeException.
            popup.setOnMenuItemClickListener(menuItem -> {

                try {
                    jsonHeader = headerMenuList.getJSONObject(menuItem.getItemId());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // An entry with an empty LINK_VALUE shows a toast instead of loading a page.
                if(!AppStrFn.isNull(AppStrFn.replaceNull(jsonHeader,"LINK_VALUE"))) {
                    loadFragment(AppStrFn.replaceNull(jsonHeader,"LINK_VALUE"),true);
                }else{
                    Toast.makeText(context, "Page url is empty...", Toast.LENGTH_SHORT).show();
                }
                return true;
            });
            popup.show();
        }catch(Exception e){
            Toast.makeText(context, "Exception in HeaderPopupMenu...", Toast.LENGTH_SHORT).show();
        }
    }


}

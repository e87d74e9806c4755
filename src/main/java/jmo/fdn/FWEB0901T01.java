/*
 * Shows a navigation drawer whose expandable list holds a menu fetched from the server with
 * Volley, and loads a chosen entry into the content frame as an FFDN0001T01 fragment built from
 * its link value. onCreate reads the intent extras, installs a cookie handler and requests the
 * main menu. Each response fills the shared session fields, rebuilds headerList and childList, and
 * swaps in a fresh adapter. The page header is styled once, after the first main-menu response
 * arrives. When the extras carry orgdbVisible "Y", the title icon switches between the main menu
 * and the dashboard menu, and menuType records which one is loaded. Views and resources are looked
 * up by name through getIdentifier, not through R constants.
 */
package jmo.fdn;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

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

public class FWEB0901T01 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	 Context context;
	 AppSupport appSupport = new AppSupport();
	 Toolbar toolbar;
	 ExpandableListView expandableListView;
	 	AppMenuAdapter expandableListAdapter;// For display both expandablelistview and dbview button..
	    /**
	     * Maps each group header object in headerList to its rows; lookups pass the same header
	     * instances that headerList holds. Both collections are cleared before each reload and
	     * filled again from the response.
	     */
	    HashMap<MenuModel, List<MenuModel>> childList = new HashMap<MenuModel, List<MenuModel>>();
	    List<MenuModel> headerList = new ArrayList<MenuModel>();
	    ImageButton menu_icon1;
	    TextView menuBarTitle,mnuLB,dbLB;
	    LinearLayout header_menu,spinner;
	    ImageView jmLogo,myProfile;
	    TextView usrDetail;
	    Button logout;	
	    NavigationView navigationView;
	    /**
	     * Entries for the profile popup, filled from "allHeadMenu" by a successful main-menu
	     * response; it stays null until then.
	     */
	    JSONArray headerMenuList=null;
		/**
		 * jsonlb holds the server labels for L01 to L03; jsonHeader is reused as the current popup
		 * row while the popup is built and clicked.
		 */
		JSONObject jsonlb=null,jsonHeader=null;
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    /**
	     * Both endpoints are appended to contextPath, which comes from the intent extras.
	     */
	    private static final String dbview_url = "/T01.CTLWEB1301.View.appjmo",
  		    					view_url   = "/T01.CTLWEB0901.View.appjmo";
	    SwipeRefreshLayout mSwipeRefreshLayout;
	    RequestQueue requestQueue;
	    /**
	     * orgUrl, contextPath, screenType and orgdbVisible come from the extras, and the menu
	     * responses fill most of the others. enableExpand stays null until the first main-menu
	     * response is handled. menuType is "mnu" or "dbmnu".
	     */
	    String orgUrl=null,contextPath=null,imgPath=null,projectTitle=null,screenType=null,usrlhCode=null;
	    String orgdbVisible=null,fileName=null,menuType=null,enableExpand=null,usrLogo=null,dblb=null,mnulb=null;
	    String orgpName=null,orgutCode=null,usrCode=null,contentPage=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The theme is set before setContentView so the layout inflates with it.
	setTheme(getResources().getIdentifier("WebAppTheme", "style", getPackageName()));
	setContentView(getResources().getIdentifier("fweb0901t01", "layout", getPackageName()));
	this.context=this;
	findViewsById();
		// The default cookie handler accepts all cookies and is installed before the first request
		// is queued, so it is already in place for that request.
		CookieHandler.setDefault(new WebkitCookieManagerProxy(CookiePolicy.ACCEPT_ALL));
		requestQueue = Volley.newRequestQueue(FWEB0901T01.this);
			// The request only runs after onCreate has returned, so the toolbar and list lookups
			// below are done before any response touches them.
			volley_action("mnu");
				// Without "Y" the icon gets no click handler, so only the main menu can be
				// reached.
				if(AppStrFn.replaceNull(orgdbVisible).equals("Y")){
					buttonAction();
			   }
	 toolbar = findViewById(getResources().getIdentifier("toolbar", "id", getPackageName()));		
	 toolbar.setTitleTextColor(getResources().getColor(getResources().getIdentifier("colorTitle", "color", getPackageName())));
	 toolbar.setBackgroundColor(getResources().getColor(getResources().getIdentifier("toolBarColor", "color", getPackageName())));
		// get the listview
	 expandableListView = findViewById(getResources().getIdentifier("expandableListView", "id", getPackageName()));
	 DrawerLayout drawer = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
	 ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
					 this, drawer, toolbar,
					 getResources().getIdentifier("navigation_drawer_open", "string", getPackageName()),
					 getResources().getIdentifier("navigation_drawer_close", "string", getPackageName()));
	 drawer.addDrawerListener(toggle);
	 toggle.syncState();
	 /**
	  * DrawerOpen for next step..
	  */
		 drawer.openDrawer(GravityCompat.START);
		 navigationView = findViewById(getResources().getIdentifier("nav_view", "id", getPackageName()));
	     navigationView.setNavigationItemSelectedListener(this);
	     mSwipeRefreshLayout = findViewById(getResources().getIdentifier("swipeToRefresh", "id", getPackageName()));
	     mSwipeRefreshLayout.setColorSchemeResources(getResources().getIdentifier("colorPrimary", "color", getPackageName()));
	     // A refresh reloads whichever menu is current. setRefreshing(false) runs as soon as the
	     // request is queued, so the spinner layout, not the swipe indicator, shows loading.
	     mSwipeRefreshLayout.setOnRefreshListener(() -> {
             if(menuType.equals("mnu")) {
                 volley_action("mnu");
                 // volley action...
             }
             else if(menuType.equals("dbmnu")) {
                 volley_action("dbmnu");
             }
             mSwipeRefreshLayout.setRefreshing(false);
         });
	}
	 /**
	  * The icon shows the menu the user can switch to: dashboard art while the main menu is shown,
	  * and menu art while dashboards are shown. The title uses the server label, with a fixed
	  * default. Nothing changes unless orgdbVisible is "Y".
	  */
	 private void buttonImg(String menuType){
		if(AppStrFn.replaceNull(orgdbVisible).equals("Y")){
		   if(menuType.equals("mnu")){
               menu_icon1.setImageResource(this.getResources().getIdentifier("webdashboard", "drawable", this.getPackageName()));
               if(AppStrFn.isNull(mnulb)!=true){
                   menuBarTitle.setText(AppStrFn.replaceNull(mnulb));
               }
               else{
               menuBarTitle.setText("Main Menu");
			  }
		   }
		   else{
			   menu_icon1.setImageResource(this.getResources().getIdentifier("webmenu", "drawable", this.getPackageName()));
			   if(AppStrFn.isNull(dblb)!=true){
				   menuBarTitle.setText(AppStrFn.replaceNull(dblb));
			   }
			   else{
				   menuBarTitle.setText("Dashboards");
			   }
			   
		   }
	   }
	 }
	 /**
	  * Both branches clear the old entries before the request. The list is only rebuilt when the
	  * response or error arrives. Any other value does nothing.
	  */
	 private void volley_action(String menuType){
		 if(menuType.equals("mnu")){
	    	    headerList.clear();// To clear header List values...
			    childList.clear();// To clear child List values...
			    buttonImg(menuType);
			    view_action();
		 } 
		 else if(menuType.equals("dbmnu")){
				headerList.clear();
				childList.clear();
				buttonImg(menuType);
				dbmnu_view_action();
		 }
			 				
	 }
	private void findViewsById() {
		// Expects the starting intent to carry extras; only these four keys are read here.
		Bundle bundle=getIntent().getExtras();
       	orgUrl=bundle.getString("orgUrl");
       	contextPath=bundle.getString("contextPath");
       	screenType=bundle.getString("screenType");
       	orgdbVisible=bundle.getString("orgdbVisible");
       	// xml value find id starts here // 
	   	menu_icon1 = findViewById(getResources().getIdentifier("menu_icon1", "id", getPackageName()));
	    menuBarTitle = findViewById(getResources().getIdentifier("menu_title", "id", getPackageName()));
	    spinner = findViewById(getResources().getIdentifier("progressBarL", "id", getPackageName()));
		// The spinner layout stays hidden until a request starts.
		spinner.setVisibility(View.GONE);
  		/** xml value find id ends here**/
  }
	private void buttonAction(){
		// menuType is read at click time, so each tap requests the other menu. view_action and
		// dbmnu_view_action set menuType before their requests return, which is why two quick taps
		// alternate.
		menu_icon1.setOnClickListener(v ->{
            if(menuType.equals("mnu")) {
                volley_action("dbmnu");
            }
            else if(menuType.equals("dbmnu")) {
                volley_action("mnu");
            }
        });								
	}
	/**
	 * Page style
	 * ¯¯¯¯¯¯¯¯¯¯
	 */
	private void setPageStyle(){
		 // Called from view_action only while enableExpand is null, that is after the first
		 // main-menu response, whether it succeeded or not. It therefore uses whatever the session
		 // fields hold at that moment.
		 header_menu = findViewById(getResources().getIdentifier("header_menu", "id", getPackageName()));	 
		 jmLogo = findViewById(getResources().getIdentifier("jmlogo", "id", getPackageName()));
		 myProfile =findViewById(getResources().getIdentifier("myProfile", "id", getPackageName()));
	     usrDetail=findViewById(getResources().getIdentifier("usrDetail", "id", getPackageName()));
	     // Logout and the two menu labels sit in the drawer's first header view, not in the
	     // activity layout.
	     logout = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L01", "id", getPackageName()));
	   	 mnuLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L02", "id", getPackageName()));
	   	 dbLB = navigationView.getHeaderView(0).findViewById(getResources().getIdentifier("L03", "id", getPackageName()));
			/**labelValue with default value**/
	   	 logout.setText(AppStrFn.replaceNull(jsonlb,"L01"));
	   	 mnuLB.setText(AppStrFn.replaceNull(jsonlb,"L02"));
	   	 dbLB.setText(AppStrFn.replaceNull(jsonlb,"L03"));
	   	 header_menu.setBackgroundResource(this.getResources().getIdentifier("web_mh_gradient_bg", "drawable", this.getPackageName()));
	   	 usrDetail.setTextSize(TypedValue.COMPLEX_UNIT_PT, 6);
	   	 logout.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
	   	 menuBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
	   	 usrDetail.setTextColor(getResources().getColor(getResources().getIdentifier("colorTitle", "color", getPackageName())));
	   	 logout.setTextColor(getResources().getColor(getResources().getIdentifier("colorTitle", "color", getPackageName())));
		 menuBarTitle.setTextColor(getResources().getColor(getResources().getIdentifier("colorTitle", "color", getPackageName())));
	     // The logo loads only when both parts are non-empty. For example, imgPath "img" and
	     // fileName "a.png" give contextPath + "/ImageView.iv?filePath=img/a.png".
	     if(!AppStrFn.isNull(AppStrFn.replaceNull(imgPath))&&
				!AppStrFn.isNull(AppStrFn.replaceNull(fileName))){
		 Picasso.with(this).load(contextPath+"/ImageView.iv?filePath="+AppStrFn.replaceNull(imgPath)+"/"+AppStrFn.replaceNull(fileName)).into(jmLogo);
	   }
		if(!AppStrFn.isNull(AppStrFn.replaceNull(usrLogo))){
			// To set background in myProfile...
			myProfile.setBackground(getResources().getDrawable(getResources().getIdentifier("jmo_img_circle_shape", "drawable", getPackageName())));
			// The profile picture uses the same imgPath folder and is cropped to a circle over the
			// circular background set just above.
			Picasso.with(this).load(contextPath+"/ImageView.iv?filePath="+AppStrFn.replaceNull(imgPath)+"/"+AppStrFn.replaceNull(usrLogo)).transform(new ImageCircle()).into(myProfile);
		 }
	   	 usrDetail.setText(usrCode+"::"+orgutCode);
	   	 // Falls back to a fixed label when jsonlb has no L01 text.
	   	 if(logout.getText().toString().equals(""))
	   	 {
	   		 logout.setText("Logout");
	   	 }
			/** Current Title label for Menu start here..**/
		if(AppStrFn.isNull(mnulb)==true&&!(mnuLB.getText().toString().equals(""))){
			  mnulb=mnuLB.getText().toString();
		      menuBarTitle.setText(AppStrFn.replaceNull(mnulb));
		}
		if(AppStrFn.isNull(dblb)==true&&!(dbLB.getText().toString().equals(""))){
            dblb=dbLB.getText().toString();
		}
			/** Current Title label for Menu end here..**/
		logout.setOnClickListener(v -> {
            // Logout goes through the same handler the responses use for errors, with "signin" as
            // the target and "Y" as the fourth argument.
            appSupport.erorrHandle(orgUrl, contextPath, "signin", "Y", "", FWEB0901T01.this);
        });
			/** Profile Menu popup Start here..**/
		if((headerMenuList!=null && headerMenuList.length() > 0 ) || AppStrFn.isNull(orgpName)!=true) {
			myProfile.setOnClickListener(this::populateHeaderPopupMenu);
		}
			/** Profile Menu popup End here..**/
			// To set Toolbar Header Title...
		toolbar.setTitle(AppStrFn.replaceNull(projectTitle));
		if(AppStrFn.isNull(contentPage)!=true) {
			// The home page loads while the drawer stays open. Tapping the logo reloads it and
			// closes the drawer.
			loadFragment(contentPage, false);// To load home page without closing the drawer..
			jmLogo.setOnClickListener(v -> {
                loadFragment(contentPage, true);// To load home page and close the drawer..
            });
		}
	}//setPageStyle ends here..
	private void view_action() {
		// Set before the request so refresh and the toggle see the new menu while it is still
		// loading.
		menuType="mnu";// To identify current menutype..
		String params= "appType=WEB&appSessVal=Y&orgUrl="+orgUrl;		
        progressBarVisible(true);
		// Success needs the top-level "status" to be "true" and paramMap "status" to be upper-case
		// "TRUE", with a modelMap present. Most session fields come from the top level of the
		// response; jsonlb and both arrays come from modelMap.
		JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath+view_url,params), null,response -> {
			JSONObject modelMap=null,paramMap=null;
			try {
				if(response!=null){
					if(AppStrFn.replaceNull(response, "status").equals("true")){
						 modelMap=(JSONObject)AppStrFn.hasObject(response,"modelMap");
						 paramMap=(JSONObject)AppStrFn.hasObject(response,"paramMap");
						if((AppStrFn.replaceNull(paramMap,"status").equals("TRUE"))&&modelMap!=null){
							   jsonlb=(JSONObject)AppStrFn.hasObject(modelMap, "jsonlb");
							    orgUrl=AppStrFn.replaceNull(response, "orgUrl");
							    orgutCode=AppStrFn.replaceNull(response, "orgutCode");
							    usrCode=AppStrFn.replaceNull(response, "usrCode");
							    usrlhCode=AppStrFn.replaceNull(response, "usrlhCode");
							    imgPath=AppStrFn.replaceNull(response,"imgPath");
							    fileName=AppStrFn.replaceNull(response,"fileName");
							    usrLogo=AppStrFn.replaceNull(response,"usrLogo");
							    projectTitle=AppStrFn.replaceNull(response, "projectTitle");
							    contentPage=AppStrFn.replaceNull(response, "contentPage");
							   /** get Profile header value**/
							    orgpName=AppStrFn.replaceNull(response, "orgpName");
							    // Both arrays are parsed from the text form of the modelMap
							    // values. A parse failure lands in the catch, which shows an empty
							    // list and a toast.
							    headerMenuList = new JSONArray(AppStrFn.replaceNull(modelMap,"allHeadMenu"));
							    JSONArray allWEB0901 = new JSONArray(AppStrFn.replaceNull(modelMap,"allWEB0901"));
                               // The menu model is built before the adapter is recreated, because
                               // populateExpandableList reads headerList and childList as they are
                               // at that moment.
                               runOnUiThread(() -> {
                                   prepareMenuData(allWEB0901);
                                   populateExpandableList();
                               });
						}
						else{
							// The lists were cleared in volley_action, so this shows an empty menu
							// before the error is handled.
							populateExpandableList();
							String redirect=AppStrFn.replaceNull(response, "redirect");
							String amsg=AppStrFn.replaceNull(paramMap, "amsg");
							// Uses a default message when paramMap has no "amsg".
							amsg = amsg.equals("") ? "Retry, modelMap value as empty..." : amsg;
							appSupport.erorrHandle(orgUrl, contextPath, redirect, "", amsg, FWEB0901T01.this);
						}
					}
					else{
						populateExpandableList();
						String jspUrl = AppStrFn.replaceNull(response.getString("redirect"));
						String amsg = AppStrFn.replaceNull(response.getString("amsg"));
                        appSupport.erorrHandle(orgUrl, contextPath, jspUrl, "", amsg, FWEB0901T01.this);
					}
				}
				else{
					populateExpandableList();
					appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", FWEB0901T01.this);
				}
		}catch(Exception e){
			e.printStackTrace();
			populateExpandableList();
				Toast.makeText(FWEB0901T01.this,"Exception in redirect response..",Toast.LENGTH_SHORT).show();
		}finally{
			// Both maps go to AppStrFn.removeJson after use, whichever branch ran.
			if(modelMap!=null&&modelMap.length() > 0){
				AppStrFn.removeJson(modelMap);
			}
			if(paramMap!=null&&paramMap.length() > 0){
				AppStrFn.removeJson(paramMap);
			}
		}
		  progressBarVisible(false);
		  // Setting "Y" before setPageStyle makes the styling run only once. It also lets
		  // progressBarVisible disable and re-enable the list on later loads. A network error
		  // never reaches this point, so the first later response does the styling instead.
		  if(AppStrFn.isNull(enableExpand)==true) {
			  enableExpand="Y";
		      setPageStyle();
		  }
		}, error -> {
            progressBarVisible(false);
            populateExpandableList();
            Toast.makeText(FWEB0901T01.this, "Fail to get webmnu Menu data..", Toast.LENGTH_SHORT).show();
        });
		requestQueue.add(jr);
	}// End of view_action
	/**
	 * DashBoard Menu view action
	 * ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯
	 */
	private void dbmnu_view_action() {
        progressBarVisible(true);
		menuType="dbmnu";// To identify current menutype..
		// Unlike the main menu, no appSessVal parameter is sent, and only orgUrl is taken back
		// from the response.
		String params= "appType=WEB&orgUrl="+orgUrl;		
		JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, AppSupport.urlFormat(contextPath+dbview_url,params), null,response -> {
			JSONObject modelMap=null,paramMap=null;
			try {
				if(response!=null){
					if(AppStrFn.replaceNull(response, "status").equals("true")){
						modelMap=(JSONObject)AppStrFn.hasObject(response,"modelMap");
						paramMap=(JSONObject)AppStrFn.hasObject(response,"paramMap");
					if((AppStrFn.replaceNull(paramMap,"status").equals("TRUE"))&&modelMap!=null){
						orgUrl=AppStrFn.replaceNull(response, "orgUrl");
						// getString throws when "allWEB1301" is missing, and the catch then shows
						// an empty list and a toast.
						JSONArray allWEB1301 = new JSONArray(modelMap.getString("allWEB1301"));
						runOnUiThread(() -> {
                            prepareDBMenuData(allWEB1301);
                            populateExpandableList();
                        });
					}
					else{
						populateExpandableList();
						// redirect is read with getString, so when it is missing this branch ends
						// in the catch instead of the error handler.
						String jspUrl = AppStrFn.replaceNull(response.getString("redirect"));
						String amsg = AppStrFn.replaceNull(paramMap, "amsg");
						amsg = amsg.equals("") ? "Retry, modelMap value as empty..." : amsg;
						appSupport.erorrHandle(orgUrl, contextPath, jspUrl, "", amsg, FWEB0901T01.this);
					}
					}
					else{
						populateExpandableList();
						String jspUrl = AppStrFn.replaceNull(response.getString("redirect"));
						String amsg = AppStrFn.replaceNull(response.getString("amsg"));
						appSupport.erorrHandle(orgUrl, contextPath, jspUrl, "", amsg, FWEB0901T01.this);
					}
				}
				else{
					populateExpandableList();
					appSupport.erorrHandle(orgUrl, contextPath, "nullJSON", "", "Not get the page value...", FWEB0901T01.this);
				}
				}catch(Exception e){
					e.printStackTrace();
					populateExpandableList();
						Toast.makeText(FWEB0901T01.this,"Exception in redirect response..",Toast.LENGTH_SHORT).show();
				}finally{
					if(modelMap!=null&&modelMap.length() > 0){
						AppStrFn.removeJson(modelMap);
				  }
				  if(paramMap!=null&&paramMap.length() > 0){
						AppStrFn.removeJson(paramMap);
				  }
				}
				// The spinner is hidden after every response, but no page styling is done for
				// dashboards.
				progressBarVisible(false);
		}, error -> {
            progressBarVisible(false);
            populateExpandableList();
            Toast.makeText(FWEB0901T01.this, "Fail to get Webdbmnu Menu data..", Toast.LENGTH_SHORT).show();
        });
		requestQueue.add(jr);
	}// End of dbmnu_view_action.
	/**
	 * Groups consecutive rows by NAME, so rows must arrive sorted by group; a name that appears
	 * again later gets a second header. For example, rows A/x, A/y, B/z give header A with x and
	 * y, then header B with z.
	 */
	private void prepareMenuData(JSONArray alldata) {
		String parentTitle="";String childTitle="";String childLinkValue="";
		String prevTitle="";// Group title of the previous row..
		JSONObject jsonAccessGroup=null;
		MenuModel headerModel=null;
		List<MenuModel> childModelsList=null;
    try{
			headerModel = new MenuModel();
		    childModelsList = new ArrayList<>();
		    int all_len = alldata.length();
			for(int k=0;k<all_len; k++) {
				jsonAccessGroup=alldata.getJSONObject(k);
				parentTitle = AppStrFn.replaceNull(jsonAccessGroup, "NAME");
				childTitle = AppStrFn.replaceNull(jsonAccessGroup, "TITLE");
				childLinkValue = AppStrFn.replaceNull(jsonAccessGroup, "LINK_VALUE");
				// A new group name flushes the finished group into childList before starting the
				// next header.
				if (!prevTitle.equals(parentTitle)) {
					if (childModelsList.size() > 0) {
						childList.put(headerModel, childModelsList);
					}
					headerModel = new MenuModel(parentTitle, "", true, true, "");
					headerList.add(headerModel);
					childModelsList = new ArrayList<>();
					prevTitle = parentTitle;
				}
				// Each row becomes a child whose URL-encoded LINK_VALUE is the page that
				// loadFragment opens.
				childModelsList.add(new MenuModel(childTitle, "", false, false, AppStrFn.UrlEncode(childLinkValue)));
				// The loop has no flush after it, so the last group is stored on the final row. An
				// empty array adds nothing.
				if (k == all_len - 1 && childModelsList.size() > 0) {
					childList.put(headerModel, childModelsList);
				}
			}
		}catch(Exception e){
		e.printStackTrace();
			Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
	}finally{
		    if(jsonAccessGroup!=null && jsonAccessGroup.length() > 0){
				AppStrFn.removeJson(jsonAccessGroup);
		  }
		}
	}// end of prepareMenuData
	/**
	 * Same grouping as prepareMenuData, but groups use DB_GROUP and each link is a dashboard page
	 * built from ORGKPI_CODE.
	 */
	private void prepareDBMenuData(JSONArray alldata) {
		String parentTitle="";String childTitle="";String childLinkValue="";
		String prevTitle="";// Group title of the previous row..
		JSONObject jsonAccessGroup=null;
		MenuModel headerModel=null;
		List<MenuModel> childModelsList=null;
	try { 
		headerModel = new MenuModel();
		childModelsList= new ArrayList<MenuModel>();
		int len=alldata.length();
		for (int k=0; k<len; k++) { 
			jsonAccessGroup = alldata.getJSONObject(k);
			parentTitle = AppStrFn.replaceNull(jsonAccessGroup,"DB_GROUP");
			childTitle = AppStrFn.replaceNull(jsonAccessGroup,"TITLE");
			childLinkValue = AppStrFn.replaceNull(jsonAccessGroup,"ORGKPI_CODE");
			if (!prevTitle.equals(parentTitle)) {
			 	if (childModelsList.size() > 0) {
			 		childList.put(headerModel, childModelsList);
			 	}
			 	headerModel = new MenuModel(parentTitle, "", true, true, "");
				headerList.add(headerModel);
				childModelsList = new ArrayList<MenuModel>();
				prevTitle = parentTitle;
			 }
			// For example, ORGKPI_CODE "K1" with TITLE "Sales" gives
			// jsp/T01.CTLWEB130101.View.jmo?orgkpiCode=K1&title=Sales, which is then URL-encoded
			// as a whole.
			childLinkValue = "jsp/T01.CTLWEB130101.View.jmo?orgkpiCode="+childLinkValue+"&title="+childTitle;
			childModelsList.add(new MenuModel(childTitle,"", false, false, AppStrFn.UrlEncode(AppStrFn.replaceNull(childLinkValue))));
			if (k == len - 1 && childModelsList.size() > 0) {
				childList.put(headerModel, childModelsList);
			}
		}
	}catch(Exception e){
		e.printStackTrace();
			Toast.makeText(this, "Exception in prepareMenuData..", Toast.LENGTH_SHORT).show();
	}finally{
		    if(jsonAccessGroup!=null && jsonAccessGroup.length() > 0){
				AppStrFn.removeJson(jsonAccessGroup);
		  }
		}
	}// end of prepareDBMenuData
    // method to expand all groups
	private void populateExpandableList() {
				// A new adapter is created on every call, so it shows the lists exactly as they
				// stand, empty ones included. Every group is then expanded.
				expandableListAdapter = new  AppMenuAdapter(this, headerList, childList, "Arrow","WEB");
				expandableListView.setAdapter(expandableListAdapter);
				    for (int i = 0; i < expandableListView.getExpandableListAdapter()
					       .getGroupCount(); i++)
					  expandableListView.expandGroup(i);
				// Header menu item click
				expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                    // Only a group flagged as a group without children opens a page. Returning
                    // false lets the list expand or collapse the group as usual.
                    if(headerList.get(groupPosition).isGroup && !headerList.get(groupPosition).hasChildren) {
                        loadFragment(headerList.get(groupPosition).url,true);
                        return true;
                    }
                    else{
                        return false;
                    }
                });
				// Child menu click
				expandableListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, l) -> {
                    // The child is found through the header instance at that position. An empty
                    // URL leaves the click unhandled.
                    if (childList.get(headerList.get(groupPosition)) != null) {
                        List<MenuModel> model = childList.get(headerList.get(groupPosition));
                        MenuModel lModel = model.get(childPosition);
                        if (lModel.url.length() > 0) {
                            loadFragment(lModel.url, true);
                            return true;
                        }
                    }
                return false;
                });								
	}
	/**
	 * Progressbar function
	 * ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯
	 * 		visible(true) or gone(false)
	 */
	private void progressBarVisible(Boolean val){
		// The list is only enabled or disabled once enableExpand is set. This also keeps the first
		// call in onCreate away from expandableListView, which is looked up later.
		if(val) {
			 spinner.setVisibility(View.VISIBLE);
			 if(AppStrFn.isNull(enableExpand)!=true) {
				 expandableListView.setEnabled(false);
			 }
		 }
		 else {
			 spinner.setVisibility(View.GONE);
			 if(AppStrFn.isNull(enableExpand)!=true) {
				 expandableListView.setEnabled(true);
			 }
		 }
	 }
	/**
	 * loadFragment
	 */
	private void loadFragment(String linkValue,Boolean val) {
		Fragment mFragment = null;
		// While FFDN0001T01 reports a page still loading, the request is dropped and the user gets
		// a toast instead.
		if(FFDN0001T01.pageloading==false) {
			// Each call replaces the content frame with a fresh fragment built by class name, with
			// the session values and the link passed as arguments.
			mFragment = appSupport.convertFragment("jmo.fdn.FFDN0001T01");
			Bundle b = new Bundle();
			b.putString("orgUrl", orgUrl);
			b.putString("contextPath", contextPath);
			b.putString("usrlhCode", usrlhCode);
			b.putString("linkValue", AppStrFn.replaceNull(linkValue));
			b.putString("screenType", screenType);
			b.putString("projectTitle", projectTitle);
			mFragment.setArguments(b);
			fragmentManager.beginTransaction()
					.replace(getResources().getIdentifier("content_frame", "id", getPackageName()), mFragment)
					.commit();
			// val chooses whether the drawer closes after the page loads; the home page on first
			// load keeps it open.
			if (val) {
				DrawerLayout mainDrawer = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
				mainDrawer.closeDrawer(GravityCompat.START);
			}
		}
		else{
			Toast.makeText(context,"Please Wait...",Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Method on press system back button..
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(getResources().getIdentifier("drawer_layout", "id", getPackageName()));
		 // Back first closes the drawer, then steps back in the fragment's page history. super is
		 // never called, so back does not finish the activity.
		 if (drawer.isDrawerOpen(GravityCompat.START)) {
		drawer.closeDrawer(GravityCompat.START);
		}
		 else {
			 	if(FFDN0001T01.canGoBack()==true){
			 		FFDN0001T01.goBack();
			 	}
		 }
	}
	@Override
	protected void onDestroy() {
		// Stops the queue's dispatchers before the activity goes away.
		requestQueue.stop();
		super.onDestroy();
	}
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Returning false means the tapped item is not shown as selected; the drawer content is
		// driven by the expandable list instead.
		return false;
	}
	 private void populateHeaderPopupMenu(View v) {
		 try {
             ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(FWEB0901T01.this, this.getResources().getIdentifier("webHeaderPopup","style", this.getPackageName()));
             //creating a popup menu
                 PopupMenu popup = new PopupMenu(contextThemeWrapper, myProfile);

             // PopupMenu.setGravity exists only from API 23.
             if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
             popup.setGravity(Gravity.RIGHT);
             }
                 //Add Some Items Programmatically
                 String pMenu = "";
                 int i = 0;
                 int len = headerMenuList.length();
                  while (i < len) {
                      jsonHeader = headerMenuList.getJSONObject(i);
                      pMenu = AppStrFn.replaceNull(jsonHeader, "TITLE");
                      // The id is the index plus one, so the popup's id 0 is left for the org
                      // name. For example, with three entries the ids are 1 to 3, and tapping id 2
                      // reads index 1.
                      i++;
                      popup.getMenu().add(Menu.NONE, i, Menu.NONE, pMenu);
                 }
                 /**
                  * Org name link start here
                  */
                 if (AppStrFn.isNull(orgpName) != true) {
                     // The org name is centred and coloured with spans. It gets id 0, which the
                     // click handler ignores.
                     SpannableString s = new SpannableString(orgpName);
                     ForegroundColorSpan fgcspan = new ForegroundColorSpan(FWEB0901T01.this.getResources().getColor(this.getResources().getIdentifier("menuTitle", "color", this.getPackageName())));
                     s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                             0,
                             s.length(),
                             0);
                     s.setSpan(fgcspan, 0, s.length(), 0);
                     popup.getMenu().add(Menu.NONE, 0, Menu.NONE, s);
                 }
                //registering popup with OnMenuItemClickListener
                 popup.setOnMenuItemClickListener(item1 -> {
                     // Every click returns true, so the popup treats each item as handled, the org
                     // name included.
                     if (item1.getItemId() != 0) {
                         try {
                             jsonHeader = headerMenuList.getJSONObject(item1.getItemId()-1);
                         } catch (JSONException e) {
                             throw new RuntimeException(e);
                         }
                         if(AppStrFn.isNull(jsonHeader,"LINK_VALUE")!=true) {
                             loadFragment(AppStrFn.replaceNull(jsonHeader, "LINK_VALUE"), true);
                         }
                         else{
                             Toast.makeText(context,"Page url is empty...", Toast.LENGTH_SHORT).show();
                         }
                     }
                             return true;
                 });
              /** Org name link end here**/
             popup.show();
         }catch(Exception e){
             e.printStackTrace();
             Toast.makeText(context,"Exception in HeaderPopupMenu...",Toast.LENGTH_SHORT).show();
         }
	 }
}// End Class

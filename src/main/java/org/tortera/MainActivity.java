/*
 * Sign-in screen: the server's sign-in page runs in a WebView until a navigation's URL carries a
 * screenType query parameter. That URL ends sign-in: the matching menu screen starts with the
 * session values taken from it, and this activity finishes. The page URL is built once in onCreate
 * from contextPath, taken from the launching intent or else from the signin_url string resource.
 */
package org.tortera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** The sign-in screen: the server's sign-in page, until it leads to the session URL. */
public class MainActivity extends AppCompatActivity {
    private static final String signin_page = "/signin.jmo";
    AppSupport appSupport = new AppSupport();
    String signInUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String screenType = uri.getQueryParameter("screenType");
                // Any navigation without screenType stays in the WebView.
                if (AppStrFn.isNull(screenType)) {
                    return false;
                }
                // "WEB" opens FWEB0901T01; any other value opens FFDN0601T01.
                Intent intent = new Intent(MainActivity.this, AppSupport.convertClass("jmo.fdn",
                        screenType.equals("WEB") ? "FWEB0901T01" : "FFDN0601T01"));
                appSupport.addSessIntentValue(intent, signInUrl, uri);
                startActivity(intent);
                finish();
                return true;
            }
        });
        // back from logout: the same server's sign-in page, for the same org, ending the old session
        Bundle extras = getIntent().getExtras();
        String contextPath = extras == null ? null : extras.getString("contextPath");
        if (AppStrFn.isNull(contextPath)) {
            contextPath = getString(getResources().getIdentifier("signin_url", "string", getPackageName()));
        }
        signInUrl = contextPath + signin_page;
        String url = signInUrl;
        // Any extras at all, even only contextPath, add orgUrl and invalidateSess to the query.
        if (extras != null) {
            url = AppSupport.urlFormat(url, "orgUrl=" + AppStrFn.replaceNull(extras.getString("appOrgUrl"))
                    + "&invalidateSess=" + AppStrFn.replaceNull(extras.getString("invalidateSess")));
        }
        mWebView.loadUrl(url);
    }
}

/*
 * Shows one server page in a WebView and lets that page's JavaScript open the image and chart
 * screens. onCreateView reads the argument bundle, URL-decodes linkValue, loads it under
 * contextPath with orgUrl and usrlhCode, and registers the fragment itself as the page's Android
 * object. The WebView sits in a static field, so the static canGoBack and goBack act on the most
 * recently created page. onDestroyView clears that field only while it still holds this fragment's
 * view.
 */
package jmo.fdn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.tortera.AppSupport;
import org.tortera.ChartActivity;
import org.tortera.ImageActivity;

/** The content page: shows the server's page of the linkValue it is handed in a WebView. */
public class FFDN0001T01 extends Fragment {
    /**
     * Static and shared by every page: true from onPageStarted to onPageFinished of whichever page
     * reported last.
     */
    public static boolean pageloading = false;
    private static WebView mWebView;
    String contextPath = null, screenType = null, projectTitle = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        contextPath = bundle.getString("contextPath");
        screenType = bundle.getString("screenType");
        projectTitle = bundle.getString("projectTitle");
        String linkValue;
        try {
            // The bundle holds linkValue URL-encoded, so "%20" becomes a space; UTF-8 is always
            // supported, so the fallback to the raw value does not run in practice.
            linkValue = URLDecoder.decode(bundle.getString("linkValue"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            linkValue = bundle.getString("linkValue");
        }
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageloading = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageloading = false;
            }
        });
        // The page can call only methods marked @JavascriptInterface, here showImage and
        // showChart, and only with JavaScript enabled.
        mWebView.addJavascriptInterface(this, "Android");
        mWebView.loadUrl(AppSupport.urlFormat(contextPath + "/" + linkValue,
                "orgUrl=" + bundle.getString("orgUrl") + "&usrlhCode=" + bundle.getString("usrlhCode")));
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer page may already have replaced the static; clearing it then would cut canGoBack
        // off from the page on screen.
        if (mWebView == getView()) {
            mWebView = null; // else the static keeps the finished activity
        }
    }

    public static boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public static void goBack() {
        mWebView.goBack();
    }

    @JavascriptInterface
    public void showImage(String imageUrl) {
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        // The page passes a path relative to contextPath, e.g.
        // ImageView.iv?filePath=charts/orders.png; showChart below forwards its URLs unchanged.
        intent.putExtra("ImageUrl", contextPath + "/" + imageUrl);
        intent.putExtra("screenType", screenType);
        intent.putExtra("projectTitle", projectTitle);
        startActivity(intent);
    }

    @JavascriptInterface
    public void showChart(String dbCharts, String chartUrl, String imageUrl) {
        Intent intent = new Intent(getActivity(), ChartActivity.class);
        intent.putExtra("dbCharts", dbCharts);
        intent.putExtra("chartUrl", chartUrl);
        intent.putExtra("ImageUrl", imageUrl);
        intent.putExtra("contextFullPath", contextPath);
        intent.putExtra("screenType", screenType);
        intent.putExtra("projectTitle", projectTitle);
        startActivity(intent);
    }
}

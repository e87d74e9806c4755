/*
 * Shows a chart either as a bitmap decoded from a Base64 data URI or as an image loaded by URL
 * into a WebView, and lets the user share it as a file. onCreate reads every input from the
 * launching intent's extras, inflates the layout and picks the mode from dbCharts: "GC" decodes
 * chartUrl into chartBitmap, anything else builds a one-image HTML page from contextPath and
 * ImageUrl. screenType only restyles the header strip. On share, GC mode writes chartBitmap as a
 * PNG and shares it at once; the other mode downloads the same URL through DownloadManager and
 * shares once AppSupport reports the download done.
 */
package org.tortera;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChartActivity extends AppCompatActivity
{

    ImageButton shareButton, previousButton;
    TextView textView;
    /**
     * ImageUrl is relative here: it is always joined to contextPath with "/", both for display and
     * for download. dbCharts picks the display mode and, again, the share mode.
     */
    private String ImageUrl, dbCharts;
    LinearLayout imagelinear;
    TouchImageView chartImageView;
    /**
     * Kept after decoding so the share handler can compress the same bitmap to a file; it is set
     * only in GC mode.
     */
    Bitmap chartBitmap;
    WebView mWebView;
    byte[] decodedBytes;
    String contextPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The extras are used without null checks, so the caller must supply screenType and
        // dbCharts, plus chartUrl in GC mode and contextPath and ImageUrl in every mode, since
        // sharing derives the file name from them.
        Bundle extras = getIntent().getExtras();
        ImageUrl = extras.getString("ImageUrl");
        String chartUrl = extras.getString("chartUrl");
        String screenType = extras.getString("screenType");
        String projectTitle = extras.getString("projectTitle");
        contextPath = extras.getString("contextFullPath");
        dbCharts = extras.getString("dbCharts");

        // The theme has to be set before setContentView for the inflated views to use it; all
        // resources are resolved by name at runtime.
        if (screenType.equals("WEB")) {
            setTheme(getResources().getIdentifier("WebAppTheme", "style", getPackageName()));
        }
        setContentView(getResources().getIdentifier("chart_image", "layout", getPackageName()));
        // Must follow setContentView, because it looks views up in the inflated layout, and
        // precede everything below that touches them.
        findViewsById();

        if (dbCharts.equals("GC")) {
            mWebView.setVisibility(View.GONE);
            chartImageView.setVisibility(View.VISIBLE);

            // chartUrl is a data URI; the Base64 payload follows the comma
            String[] pureBase64EncodedString = chartUrl.split(",");

            // For "data:image/png;base64,<payload>" index 1 is the payload; BitmapFactory returns
            // null if the bytes are not a decodable image.
            decodedBytes = Base64.decode(pureBase64EncodedString[1], Base64.DEFAULT);
            chartBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            chartImageView.setImageBitmap(chartBitmap);


        } else {

            mWebView.setVisibility(View.VISIBLE);
            chartImageView.setVisibility(View.GONE);

            final WebSettings webSettings = mWebView.getSettings();

            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new WebViewClient());


            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            webSettings.setUserAgentString(mWebView.getSettings().getUserAgentString() + "/Chirix");
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.setBackgroundColor(Color.TRANSPARENT);


            // The full-size table cell centres the image both ways and the max size style shrinks
            // it to fit. With a null base URL the src must be absolute: contextPath "<server>/app"
            // and ImageUrl "file?filePath=charts/pie.png" give
            // "<server>/app/file?filePath=charts/pie.png".
            String image = "<html><body bgcolor=\"white\">" +
                    "    <table width=\"100%\" height=\"100%\">" +
                    "        <tr>" +
                    "            <td align=\"center\" valign=\"center\">" +
                    "                <img style='max-width:100%; max-height: 100%;' src=\"" + contextPath + "/" + ImageUrl + "\">" +
                    "            </td>" +
                    "        </tr>" +
                    "    </table></body></html>";

            mWebView.loadDataWithBaseURL(null, image, "text/html", "UTF-8", null);

            // Replaces the client set above, so navigation stays inside this WebView.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }
            });


        }

        // WEB and PRODUCT get a taller strip, vertical padding and a bold 10 sp title; only WEB
        // also swaps in its own colours and icons over the defaults from findViewsById.
        if (screenType.equals("WEB") || screenType.equals("PRODUCT")) {
            ViewGroup.LayoutParams params = imagelinear.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(getResources().getIdentifier("web_imageview_height", "dimen", getPackageName()));
            imagelinear.setLayoutParams(params);

            // 13 dp in pixels, truncated by the cast: at density 1.5 this is 19.5, so 19 px.
            int padding_in_px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
            imagelinear.setPadding(0, padding_in_px, 0, padding_in_px);

            textView.setText(projectTitle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            textView.setTypeface(null, Typeface.BOLD);
            if (screenType.equals("WEB")) {
                imagelinear.setBackgroundColor(getResources().getColor(getResources().getIdentifier("toolBarColor", "color", getPackageName())));
                textView.setTextColor(getResources().getColor(getResources().getIdentifier("colorTitle", "color", getPackageName())));
                previousButton.setImageResource(getResources().getIdentifier("webtitleback", "drawable", getPackageName()));
                shareButton.setImageResource(getResources().getIdentifier("websharebtn", "drawable", getPackageName()));
            }

        }

        previousButton.setOnClickListener(v -> {
            finish();
        });
        textView.setOnClickListener(v -> {
            finish();
        });

        shareButton.setOnClickListener(v -> {
            FileOutputStream fos = null;
            // When AppSupport returns no folder the button does nothing.
            File targetLocation = AppSupport.downloadFolder(getBaseContext(), null, null);
            if (targetLocation != null) {
                String fileName = getFilenameFromURL(contextPath + "/" + ImageUrl);
                File file = new File(targetLocation, fileName);
                if (file.exists()) {
                    file.delete();
                }
                // Built once and run either directly or after the download, so both modes share
                // through the same chooser. getUriForFile throws IllegalArgumentException unless
                // the file lies under a path exposed by the provider with authority
                // <package>.provider; the read-grant flag lets the chosen app open that content
                // URI.
                Runnable share = () -> {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/*");
                    Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);

                    startActivity(Intent.createChooser(shareIntent, "Share image using"));
                };
                if (dbCharts.equals("GC")) {
                    try {
                        fos = new FileOutputStream(file);
                        // PNG is lossless, so the quality 100 is ignored; sharing runs only after
                        // the stream is closed so the file is complete. On IOException the trace
                        // is printed and nothing is shared.
                        chartBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        share.run();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(contextPath + "/" + ImageUrl);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                    // The download lands on the same file the share runnable exposes.
                    request.setDestinationUri(Uri.fromFile(file));
                    // share the file once it is downloaded
                    AppSupport.whenDownloaded(this, downloadManager.enqueue(request), share);

                }
            }
        });


    }

    private void findViewsById() {
        imagelinear = findViewById(getResources().getIdentifier("imageLinear", "id", getPackageName()));
        previousButton = findViewById(getResources().getIdentifier("previousButton", "id", getPackageName()));
        shareButton = findViewById(getResources().getIdentifier("shareButton", "id", getPackageName()));
        chartImageView = findViewById(getResources().getIdentifier("chartImageView", "id", getPackageName()));
        textView = findViewById(getResources().getIdentifier("TextView", "id", getPackageName()));
        mWebView = findViewById(getResources().getIdentifier("chartWebView", "id", getPackageName()));

        previousButton.setImageResource(getResources().getIdentifier("previousbtn", "drawable", getPackageName()));
        shareButton.setImageResource(getResources().getIdentifier("sharebtn", "drawable", getPackageName()));

    }

    /**
     * Takes the last segment of the filePath query value: "…?filePath=charts/2/pie.png" gives
     * "pie.png", and split drops a trailing empty part, so "charts/2/" gives "2". Without a
     * filePath parameter getQueryParameter returns null and split throws NullPointerException.
     */
    protected String getFilenameFromURL(String url) {
        Uri uri = Uri.parse(url);
        String name = uri.getQueryParameter("filePath");
        String[] parts = name.split("/");
        return parts[parts.length - 1];
    }


}

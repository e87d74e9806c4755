/*
 * Shows one image from a full URL in a WebView and lets the user share it after downloading it.
 * onCreate reads ImageUrl, screenType and projectTitle from the intent extras, sets the theme
 * before inflating, then loads a small HTML page whose only content is that image. screenType WEB
 * or PRODUCT restyles the header strip. The share button downloads ImageUrl through
 * DownloadManager into AppSupport's download folder and opens a share chooser for the file when
 * AppSupport reports the download done.
 */
package org.tortera;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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

public class ImageActivity extends AppCompatActivity
{

    ImageButton shareButton, previousButton;
    /**
     * Used whole, as the img src, the download URI and the source of the shared file's name.
     */
    private String ImageUrl;
    LinearLayout imagelinear;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        ImageUrl = extras.getString("ImageUrl");
        String screenType = extras.getString("screenType");
        String projectTitle = extras.getString("projectTitle");
        // The theme must be set before setContentView for the inflated views to use it.
        if (screenType.equals("WEB"))
        {
            setTheme(getResources().getIdentifier("WebAppTheme", "style", getPackageName()));
        }
        setContentView(getResources().getIdentifier("activity_image", "layout", getPackageName()));
        // The WebView's id has the same name as the layout; it stays local because only onCreate
        // uses it.
        WebView mWebView = findViewById(getResources().getIdentifier("activity_image", "id", getPackageName()));
        final WebSettings webSettings = mWebView.getSettings();

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString(mWebView.getSettings().getUserAgentString() + "/Chirix");

        // Must precede the restyling below, which uses the fields it sets.
        findViewsById();
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // The table cell centres the image both ways and the max size style shrinks it to fit;
        // because the base URL is null, ImageUrl must be absolute to load.
        String image = "<html><body bgcolor=\"white\">"+
                "    <table width=\"100%\" height=\"100%\">" +
                "        <tr>"+
                "            <td align=\"center\" valign=\"center\">"+
                "                <img style='max-width:100%; max-height: 100%;' src=\""+ ImageUrl +"\">" +
                "            </td>"+
                "        </tr>"+
                "    </table></body></html>";

        mWebView.loadDataWithBaseURL(null, image, "text/html", "UTF-8", null);


        // Replaces the client set above, so navigation stays inside this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return false;
            }
        });

        // WEB and PRODUCT get a taller strip, 13 dp vertical padding and a bold 10 sp title; only
        // WEB swaps in its own colours and icons over the defaults from findViewsById.
        if(screenType.equals("WEB") || screenType.equals("PRODUCT")) {
            ViewGroup.LayoutParams params = imagelinear.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(getResources().getIdentifier("web_imageview_height", "dimen", getPackageName()));
            imagelinear.setLayoutParams(params);

            // At density 2.0, 13 dp is 26 px; fractional results are truncated by the cast.
            int padding_in_px = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
            imagelinear.setPadding(0,padding_in_px,0,padding_in_px);

            textView.setText(projectTitle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            textView.setTypeface(null, Typeface.BOLD);
            if(screenType.equals("WEB"))
            {
                imagelinear.setBackgroundColor(getResources().getColor(getResources().getIdentifier("toolBarColor", "color", getPackageName())));
                textView.setTextColor(getResources().getColor(getResources().getIdentifier("colorTitle", "color", getPackageName())));
                previousButton.setImageResource(getResources().getIdentifier("webtitleback", "drawable", getPackageName()));
                shareButton.setImageResource(getResources().getIdentifier("websharebtn","drawable",getPackageName()));
            }

        }

        // The back button and the title text both close the screen.
        previousButton.setOnClickListener(v ->
        {
            finish();
        });
        textView.setOnClickListener(v -> {
            finish();
        });

        shareButton.setOnClickListener(v ->
        {
            // When AppSupport returns no folder the button does nothing.
            File targetLocation = AppSupport.downloadFolder(getBaseContext(), null, null);
            if (targetLocation != null){
                // ImageUrl must carry a filePath query parameter, or getFilenameFromURL throws.
                String fileName = getFilenameFromURL(ImageUrl);
                File file = new File(targetLocation, fileName);
                DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(ImageUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setDestinationUri(Uri.fromFile(file));
                // share the file once it is downloaded
                AppSupport.whenDownloaded(this, downloadManager.enqueue(request), () -> {
                    // The read-grant flag lets the chosen app open the FileProvider content URI;
                    // getUriForFile throws IllegalArgumentException if the file lies outside the
                    // paths the <package>.provider authority exposes.
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/*");
                    Uri photoURI = FileProvider.getUriForFile(this,getPackageName() + ".provider",file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM,photoURI);

                    startActivity(Intent.createChooser(shareIntent, "Share image using"));
                });
            }

        });
    }

    /**
     * Must run after setContentView; sets the default back and share icons, which the WEB style
     * later replaces.
     */
    private void findViewsById() {
        imagelinear = findViewById(getResources().getIdentifier("imageLinear","id",getPackageName()));
        previousButton = findViewById(getResources().getIdentifier("previousButton", "id", getPackageName()));
        shareButton = findViewById(getResources().getIdentifier("shareButton", "id", getPackageName()));
        textView = findViewById(getResources().getIdentifier("TextView", "id", getPackageName()));
        previousButton.setImageResource(getResources().getIdentifier("previousbtn", "drawable", getPackageName()));
        shareButton.setImageResource(getResources().getIdentifier("sharebtn","drawable",getPackageName()));

    }

    /**
     * Returns the last segment of the filePath query value, e.g. "images/a/photo.jpg" gives
     * "photo.jpg"; a missing parameter yields null and split throws NullPointerException.
     */
    protected String getFilenameFromURL(String url)
    {
        Uri uri = Uri.parse(url);
        String name = uri.getQueryParameter("filePath");
        String[] parts = name.split("/");
        return parts[parts.length - 1];
    }
}

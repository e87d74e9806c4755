/*
 * Shared Android helpers for screen code. They cover reflective creation of fragments and classes,
 * and URL and context-path assembly. They also fill labels from a JSON id/text list, show dialogs
 * with an alert sound, route errors back to the sign-in activity, convert margins and dp, and set
 * up download folders and files with a completion callback. The instance methods keep no fields,
 * so any instance behaves the same. Views are found by resource names resolved at runtime, and
 * several methods cast the Context to Activity, so they need an Activity context.
 */
package org.tortera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class AppSupport {

    /**
     * Instantiates a fragment from a fully qualified class name, ignoring anything after "?", so
     * pkg.MyFragment?tab=1 loads pkg.MyFragment. The class needs a public no-argument constructor.
     * Lookup and construction failures are printed and give null, while a class that is not a
     * Fragment throws ClassCastException.
     */
    @SuppressWarnings("rawtypes")
    public Fragment convertFragment(final String className) {
        Fragment resultFragment = null;
        Class myClass = null;
        try {
            if (className.contains("?")) {
                final String javaName = className.substring(0, className.indexOf("?"));
                myClass = Class.forName(javaName);
                resultFragment = (Fragment) myClass.newInstance();
            } else {
                myClass = Class.forName(className);
                resultFragment = (Fragment) myClass.newInstance();
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return resultFragment;
    }

    /**
     * Joins package and simple name, so ("a.b", "MainActivity") loads a.b.MainActivity; returns
     * null when the class cannot be found.
     */
    public static Class<?> convertClass(final String packName, final String className) {
        try {
            return Class.forName(packName + "." + className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String splitUsingRegex(final String url, final String sess) {
        final String regex = "(https?://)([^:^/]*)(:\\d*)?(.*)?";
        final Pattern p = Pattern.compile(regex);
        final Matcher m = p.matcher(url);
        m.find();
        final String uri = (m.group(1) == null ? "" : m.group(1));
        final String host = (m.group(2) == null ? "" : m.group(2));
        // Group 3 includes the colon, so an absent port adds nothing and a present one is copied
        // as ":8443".
        final String port = (m.group(3) == null ? "" : m.group(3));
        return uri + host + port + (sess == null ? "" : sess);
    }

    /**
     * Appends sess as a query parameter, using "&" when url already has a query: "a?x=1" with
     * "s=2" gives "a?x=1&s=2", and "a" gives "a?s=2".
     */
    public static String urlFormat(final String url, final String sess) {
        String sessUrl = "";
        if (!url.contains("?")) {
            sessUrl = url + "?" + sess;
        } else {
            sessUrl = url + "&" + sess;
        }
        return sessUrl;
    }

    /**
     * jsonmap is a flat array of pairs, with a view id name at each even position and its text at
     * the next. Each view's widget type is found with getLbType inside the tabFrame container, and
     * then the view's text is set. Ids whose type comes back empty are skipped. An odd-length
     * array makes the last get throw JSONException.
     */
    public void getMapLabel(final String jsonmap, final Context context, final String tabFrame,
                            final Resources resources, final String packageName) throws JSONException {
        final JSONArray labels = new JSONArray(jsonmap);
        if (labels.length() > 0) {
            // A step of 2 walks the pairs, with i + 1 holding the text for id i.
            for (int i = 0; i < labels.length(); i += 2) {
                final String lb_type = getLbType(tabFrame, context, resources, packageName, resources
                        .getIdentifier((String) labels.get(i), "id", packageName));
                switch (lb_type) {
                    case "TextView":
                        final TextView lbtext = ((Activity) context).findViewById(resources
                                .getIdentifier((String) labels.get(i), "id", packageName));
                        lbtext.setText((CharSequence) labels.get(i + 1));
                        break;
                    case "EditText":
                        final EditText lbedt = ((Activity) context).findViewById(resources
                                .getIdentifier((String) labels.get(i), "id", packageName));
                        lbedt.setText((CharSequence) labels.get(i + 1));
                        break;
                    case "Button":
                        final Button btnlb = ((Activity) context).findViewById(resources
                                .getIdentifier((String) labels.get(i), "id", packageName));
                        btnlb.setText((CharSequence) labels.get(i + 1));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Finds the view with objId among the children of the container named tabMapFrame and reports
     * TextView, EditText or Button. The container kind comes from the name: "_T" is a TableLayout
     * searched row by row, "_R" a RelativeLayout and "_L" a LinearLayout, checked in that order.
     * An empty string means the id was not found or no type word matched.
     */
    public String getLbType(final String tabMapFrame, final Context context, final Resources resources,
                            final String packName, final int objId) {
        String fieldType = "";
        if (tabMapFrame.contains("_T")) {
            final TableLayout advTab = ((Activity) context).findViewById(resources
                    .getIdentifier(tabMapFrame, "id", packName));
            for (int i = 0; i < advTab.getChildCount(); i++) {
                // Each row is fetched again by its id, so table rows need ids, and only views
                // directly inside rows are searched.
                final TableRow row = ((Activity) context).findViewById(advTab
                        .getChildAt(i).getId());
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j).getId() == objId) {
                        // Matching is by class-name substring in this order, so AppCompatTextView
                        // counts as TextView. A matched view whose class name contains none of the
                        // words still ends the search with an empty result.
                        if (row.getChildAt(j).getClass().getName().contains("TextView")) {
                            fieldType = "TextView";
                        } else if (row.getChildAt(j).getClass().getName().contains("EditText")) {
                            fieldType = "EditText";
                        } else if (row.getChildAt(j).getClass().getName().contains("Button")) {
                            fieldType = "Button";
                        }
                        return fieldType;
                    }
                }
            }
        } else if (tabMapFrame.contains("_R")) {
            final RelativeLayout advTab = ((Activity) context).findViewById(resources
                    .getIdentifier(tabMapFrame, "id", packName));
            for (int j = 0; j < advTab.getChildCount(); j++) {
                if (advTab.getChildAt(j).getId() == objId) {
                    if (advTab.getChildAt(j).getClass().getName().contains("TextView")) {
                        fieldType = "TextView";
                    } else if (advTab.getChildAt(j).getClass().getName().contains("EditText")) {
                        fieldType = "EditText";
                    } else if (advTab.getChildAt(j).getClass().getName().contains("Button")) {
                        fieldType = "Button";
                    }
                    return fieldType;
                }
            }
        } else if (tabMapFrame.contains("_L")) {
            final LinearLayout advTab = ((Activity) context).findViewById(resources
                    .getIdentifier(tabMapFrame, "id", packName));
            for (int j = 0; j < advTab.getChildCount(); j++) {
                if (advTab.getChildAt(j).getId() == objId) {
                    if (advTab.getChildAt(j).getClass().getName().contains("TextView")) {
                        fieldType = "TextView";
                    } else if (advTab.getChildAt(j).getClass().getName().contains("EditText")) {
                        fieldType = "EditText";
                    } else if (advTab.getChildAt(j).getClass().getName().contains("Button")) {
                        fieldType = "Button";
                    }
                    return fieldType;
                }
            }
        }
        return fieldType;
    }

    /**
     * Shows a modal message with a single ok button that closes it.
     */
    public void showDialog(final Context context, final String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton("ok", (dialog, which) -> dialog.cancel());
        builder.show();
    }


    /**
     * Plays the default notification sound, falling back to the default alarm when no notification
     * sound is set; any failure is printed and ignored.
     */
    public void errorNotification(final Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            final Ringtone r = RingtoneManager.getRingtone(context, notification);
            if (r != null) {
                r.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "signin" status returns to the app's MainActivity, passing the server URL, session flag
     * and context path as extras. Any other status shows msg with the alert sound, unless msg is
     * empty.
     */
    public void erorrHandle(final String orgUrl, final String cntPath, final String status,
                            final String invalidateSess, final String msg, final Context context) {

        if (status.equals("signin")) {
            final Intent intent = new Intent(context, convertClass(
                    context.getPackageName(), "MainActivity"));
            // CLEAR_TOP drops activities above an existing MainActivity, and NEW_TASK allows
            // starting it from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appOrgUrl", orgUrl);
            intent.putExtra("invalidateSess", invalidateSess);
            intent.putExtra("contextPath", cntPath);
            context.startActivity(intent);
        } else {
            if (!msg.equals("")) {
                errorNotification(context);
                showDialog(context, msg);
            }
        }
    }

    public void addSessIntentValue(Intent intent, String authUrl, Uri data) {
        String orgUrl = null, cntPath = null, screenType = null, orgdbVisible = null;

        screenType = AppStrFn.replaceNull(data.getQueryParameter("screenType"));
        orgUrl = AppStrFn.replaceNull(data.getQueryParameter("orgUrl"));
        cntPath = AppStrFn.replaceNull(data.getQueryParameter("contextPath"));
        orgdbVisible = AppStrFn.replaceNull(data.getQueryParameter("orgdbVisible"));
        cntPath = AppSupport.splitUsingRegex(authUrl, cntPath);
        intent.putExtra("orgUrl", orgUrl);
        intent.putExtra("contextPath", cntPath);
        intent.putExtra("screenType", screenType);
        intent.putExtra("orgdbVisible", orgdbVisible);
    }

    /**
     * Converts dp to pixels and truncates; 12dp at density 2.75 gives 33px.
     */
    public int setTextViewPaddingDP(int value, Resources rs) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, rs.getDisplayMetrics());
    }

    /**
     * Arguments come in left, right, top, bottom order and are reordered for setMargins, which
     * takes left, top, right, bottom. The view's layout params must already be margin params, or
     * the cast throws.
     */
    public static void setMargin(View v, int l, int r, int t, int b) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.setMargins(l, t, r, b);
        v.setLayoutParams(lp);
    }

    /**
     * Three modes, chosen by which argument is non-blank. A path selects the public
     * Downloads/<app_name> folder, created if needed; only its blankness matters, not its text.
     * Otherwise a fileName gives a file of that name in the app's external files directory,
     * deleted if it already exists but not recreated. Otherwise that directory itself is returned,
     * created if needed.
     */
    public static File downloadFolder(Context context, String path, String fileName) {
        File storageDir = null;
        if (!AppStrFn.isNull(path)) {
            String appName = context.getResources().getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + appName + "/");
            if (!storageDir.isDirectory()) {
                storageDir.mkdirs();
            }
        } else if (!AppStrFn.isNull(fileName)) {
            storageDir = new File(context.getExternalFilesDir(null), fileName);
            if (storageDir.exists())
                storageDir.delete();
        } else {
            storageDir = new File("" + context.getExternalFilesDir(null));
            if (!storageDir.isDirectory())
                storageDir.mkdirs();
        }
        return storageDir;
    }

    /** Runs the action once DownloadManager reports this download complete. */
    public static void whenDownloaded(Context context, long downloadId, Runnable action) {
        // The receiver sees every completed download. Only the one matching downloadId unregisters
        // it and runs action, so the action runs at most once and later broadcasts are not
        // received.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                    context.unregisterReceiver(this);
                    action.run();
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // RECEIVER_EXPORTED exists only from TIRAMISU, so older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED); // DownloadManager's broadcast comes from its own app
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Creates an empty .jpg in the public Downloads/<app_name> folder, since "ex" is non-blank.
     * The prefix is img_ plus the current time as yyyyMMdd_HHmmss plus "_". createTempFile adds
     * generated characters before .jpg, so calls within the same second still get distinct names.
     */
    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String imageFileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        return File.createTempFile(imageFileName,".jpg", AppSupport.downloadFolder(context, "ex", null));
    }
}

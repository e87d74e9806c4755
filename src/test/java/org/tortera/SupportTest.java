/*
 * Robolectric tests of three helpers. AppDAOSupport.getListFromResultSet gets a map from column to
 * SQL type plus JSON rows, and must return one Row bean per row, with each value passed to the
 * setter named from its column. AppSupport.getMapLabel gets a flat array of name/text pairs and a
 * frame name, and must set the text of the widgets under that frame, finding them through a
 * Resources whose ids come from a map. AppSupport.downloadFolder and createImageFile must return,
 * and create or clear, the folders and files that each combination of arguments asks for.
 */
package org.tortera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /** A caller's bean. */
    public static class Row {
        String myCol;
        int qty, price, rowNumber;
        double amount;
        long big, serial, totalRecords;

        public void setMyCol(String v) { myCol = v; }
        public void setQty(int v) { qty = v; }
        public void setAmount(double v) { amount = v; }
        public void setPrice(int v) { price = v; }
        /**
         * The setter names follow the column names with the underscores dropped and each word
         * capitalised. BIG_NO gives setBigNo and SERIAL_NO gives setSerialNo.
         */
        public void setBigNo(long v) { big = v; }
        public void setSerialNo(long v) { serial = v; }
        /**
         * There are two overloads of setTotalRecords that write different fields. The assertions
         * expect the RN value to land in the int one and the row count, 2, in the long one.
         */
        public void setTotalRecords(int v) { rowNumber = v; }
        public void setTotalRecords(long v) { totalRecords = v; }
    }

    @Test
    public void rowsBecomeBeansThroughTheSetterNamedFromEachColumn() throws Exception {
        // types is a one-element array holding each column's java.sql.Types code. NOT_THERE has no
        // matching setter.
        JSONArray types = new JSONArray().put(new JSONObject().put("MY_COL", Types.VARCHAR).put("QTY", Types.INTEGER)
                .put("AMOUNT", Types.DOUBLE).put("PRICE", Types.NUMERIC).put("BIG_NO", Types.FLOAT).put("RN", Types.INTEGER)
                .put("SERIAL_NO", Types.BIGINT)
                .put("NOT_THERE", Types.VARCHAR));
        // The expected conversions are as follows. PRICE 7.9 as NUMERIC into an int setter gives
        // 7. SERIAL_NO 3000000000 lies beyond the int range and must arrive whole through the long
        // setter. The JSON null on the second row must leave serial at its default of 0.
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("MY_COL", "a").put("QTY", "3").put("AMOUNT", "2.5").put("PRICE", "7.9").put("BIG_NO", "12").put("RN", "1").put("NOT_THERE", "x").put("SERIAL_NO", "3000000000"))
                .put(new JSONObject().put("MY_COL", "b").put("QTY", "4").put("AMOUNT", "1").put("PRICE", "8").put("BIG_NO", "13").put("RN", "2").put("SERIAL_NO", JSONObject.NULL));
        // The log is cleared so that the final check only sees messages from this call. That check
        // expects a message ending in setNotThere for the column without a setter, while the other
        // columns are still filled.
        ShadowLog.clear();
        List<?> beans = new AppDAOSupport().getListFromResultSet(Row.class, types, rows);

        assertEquals(2, beans.size());
        Row first = (Row) beans.get(0), second = (Row) beans.get(1);
        assertEquals("a", first.myCol);
        assertEquals(3, first.qty);
        assertEquals(2.5, first.amount, 0);
        assertEquals(7, first.price);
        assertEquals(12L, first.big);
        assertEquals(1, first.rowNumber);
        assertEquals(2L, first.totalRecords);
        assertEquals(3000000000L, first.serial);
        assertEquals(0L, second.serial);
        assertEquals("b", second.myCol);
        assertEquals(2, second.rowNumber);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("setNotThere")));

        // With an empty types array the test expects no beans at all, even though two rows are
        // given.
        assertTrue(new AppDAOSupport().getListFromResultSet(Row.class, new JSONArray(), rows).isEmpty());
    }

    /** The caller's own ids, by name. */
    static Resources ids(Context context, Map<String, Integer> names) {
        Resources base = context.getResources();
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                // getIdentifier ignores the type and package and answers only from the map. An
                // unknown name gives 0, which is also what Android returns for a name it does not
                // know.
                return names.getOrDefault(name, 0);
            }
        };
    }

    /**
     * The id is set before the view is added. The view is returned with its own type so that calls
     * can nest, as in the TableRow set inside the TableLayout.
     */
    static <T extends View> T add(ViewGroup parent, T view, int id) {
        view.setId(id);
        parent.addView(view);
        return view;
    }

    @Test
    public void labelsFillTheTextViewsEditTextsAndButtonsOfAFrame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        Map<String, Integer> names = new HashMap<>();
        String[] frames = {"frame_T", "frame_R", "frame_L"};
        // frame_T maps to the TableLayout, id 1, while its widgets sit one level deeper in the
        // TableRow, id 2. The lookup therefore has to reach views nested below the frame.
        ViewGroup[] parents = {add(add(root, new TableLayout(activity), 1), new TableRow(activity), 2),
                add(root, new RelativeLayout(activity), 3), add(root, new LinearLayout(activity), 4)};
        names.put("frame_T", 1);
        names.put("frame_R", 3);
        names.put("frame_L", 4);
        // Each frame gets the ids 10*f+11 to 10*f+14, which is 11 to 14, then 21 to 24, then 31 to
        // 34. lb, ed, bt and im are remapped on each pass, so each call resolves them to the
        // current frame's widgets.
        for (int f = 0; f < 3; f++) {
            TextView text = add(parents[f], new TextView(activity), 10 * f + 11);
            EditText edit = add(parents[f], new EditText(activity), 10 * f + 12);
            Button button = add(parents[f], new Button(activity), 10 * f + 13);
            ImageView image = add(parents[f], new ImageView(activity), 10 * f + 14);
            names.put("lb", 10 * f + 11);
            names.put("ed", 10 * f + 12);
            names.put("bt", 10 * f + 13);
            names.put("im", 10 * f + 14);
            // The pairs run name, text, name, text. The ImageView's pair is passed as well, but
            // only the three text widgets are checked.
            new AppSupport().getMapLabel("[\"lb\",\"Name\",\"ed\",\"Type here\",\"bt\",\"Save\",\"im\",\"Picture\"]",
                    activity, frames[f], ids(activity, names), activity.getPackageName());
            assertEquals(frames[f], "Name", text.getText().toString());
            assertEquals(frames[f], "Type here", edit.getText().toString());
            assertEquals(frames[f], "Save", button.getText().toString());
        }
    }

    @Test
    public void downloadFolderAndImageFilesGoWhereTheirCallAsks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With a non-null second argument, the expected folder is Tortera under the public
        // Downloads directory, and the call must create it.
        File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tortera");
        assertEquals(downloads, AppSupport.downloadFolder(context, "ex", null));
        assertTrue(downloads.isDirectory());

        File old = new File(context.getExternalFilesDir(null), "chart.png");
        assertTrue(old.createNewFile());
        // With only a file name given, the expected answer is that file in the app's external
        // files directory, and a file already there must be deleted.
        assertEquals(old, AppSupport.downloadFolder(context, null, "chart.png"));
        assertFalse(old.exists());
        assertEquals(context.getExternalFilesDir(null), AppSupport.downloadFolder(context, null, null));

        File image = AppSupport.createImageFile(context);
        assertTrue(image.isFile());
        assertEquals(downloads, image.getParentFile());
        // The expected name is img_, then eight digits, an underscore, six digits, an underscore,
        // any text and .jpg.
        assertTrue(image.getName(), image.getName().matches("img_\\d{8}_\\d{6}_.*\\.jpg"));
    }
}

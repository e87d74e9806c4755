/*
 * Supplies a two-level menu to an ExpandableListView. Group rows come from listDataHeader, and
 * each group's child rows come from listDataChild, keyed by the header MenuModel itself. Layouts,
 * view ids, colours, drawables and dimensions are all resolved by name at runtime through
 * getIdentifier against the context's package. HEADER_VIEW and screenType are fixed at
 * construction and choose between PRODUCT, WEB and default styling. Because they never change,
 * every row takes the same styling branch, and reused convertViews are restyled identically. Row
 * ids are list positions, and hasStableIds reports false to match.
 */
package org.tortera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class AppMenuAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate rows and to resolve resource names within its package.
     */
    private final Context context;
    private final List<MenuModel> listDataHeader; // header titles
    // child data in format of header title, child title
    private final HashMap<MenuModel, List<MenuModel>> listDataChild;
    /**
     * Only the values Arrow and removeArrow switch on the styled branches; any other value takes
     * the plain path. It must be non-null, since the views call equals on it.
     */
    private final String HEADER_VIEW;
    /**
     * Compared with PRODUCT and WEB; it must also be non-null.
     */
    private final String screenType;

    /**
     * The lists are stored by reference, so later changes to them show up once the list view
     * refreshes.
     */
    public AppMenuAdapter(Context context, List<MenuModel> listDataHeader,
                          HashMap<MenuModel, List<MenuModel>> listChildData, String headerview, String screenTypes) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;

        HEADER_VIEW = headerview;
        screenType = screenTypes;
    }

    /**
     * Assumes the group has a child list. getChildrenCount reports 0 for a group without one, so
     * the list view does not request children there.
     */
    @Override
    public MenuModel getChild(int groupPosition, int childPosititon) {
        //This method will be called many times while building list
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    /**
     * The position doubles as the id; with hasStableIds false, the list does not rely on these ids
     * surviving data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        String childText = getChild(groupPosition, childPosition).menuName;

        // A recycled row already holds the inflated layout, so inflation runs only for new views,
        // while the label lookup below runs either way.
        if (convertView == null) {
            /* FFDN0606T01
             *  0 lblListItem
             * */
            LayoutInflater lInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root gets its LayoutParams from the list view when
            // the row is attached.
            convertView = lInflater.inflate(context.getResources().getIdentifier("ffdn0606t01", "layout", context.getPackageName()), null);
        }
        TextView txtListChild = convertView.findViewById(context.getResources().getIdentifier("lblListItem", "id", context.getPackageName()));
        // The text size is seven points on every path; the branches below only add colours,
        // margins and padding.
        txtListChild.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);

        if (HEADER_VIEW.equals("Arrow") || HEADER_VIEW.equals("removeArrow")) {
            if (screenType.equals("PRODUCT")) {
                // PRODUCT child rows take the menuBackgound colour on the row and the buttonText
                // colour on the label itself.
                convertView.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("menuBackgound", "color", context.getPackageName())));
                // Dp values are converted to pixels and truncated; at density 1.5, 1dp gives 1px
                // and 7dp gives 10px (10.5 truncated). setMargin takes left, right, top, bottom,
                // so this gives a 7dp inset on both sides and a 1dp gap below.
                int dp2px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, parent.getResources().getDisplayMetrics());
                int dp2px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, parent.getResources().getDisplayMetrics());
                AppSupport.setMargin(txtListChild, dp2px1, dp2px1, 0, dp2px);
                // The variable is reused for 5dp of horizontal padding inside the label.
                dp2px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
                txtListChild.setPadding(dp2px1, 0, dp2px1, 0);
                txtListChild.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("buttonText", "color", context.getPackageName())));
                txtListChild.setTextColor(Color.parseColor("#003399"));
            } else if (screenType.equals("WEB")) {
                // WEB child rows only get 12dp side padding and a fixed text colour; the row keeps
                // the layout's own background.
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
                txtListChild.setPadding(pad, 0, pad, 0);
                txtListChild.setTextColor(Color.parseColor("#606062"));
            } else {
                // Any other screen type gets the same 12dp padding but keeps the layout's text
                // colour.
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
                txtListChild.setPadding(pad, 0, pad, 0);
            }
        }
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // A header with no child list counts as having zero children instead of throwing.
        if (this.listDataChild.get(this.listDataHeader.get(groupPosition)) == null) {
            return 0;
        } else {
            return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
        }
    }

    @Override
    public MenuModel getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Group labels follow three styling paths: Arrow or removeArrow with per-screen variants, a
     * PRODUCT path styled like the PRODUCT child rows, and a default path that only sets size and
     * padding.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = getGroup(groupPosition).menuName;
        if (convertView == null) {
            /* FFDN0605T01
             *  0 lblListHeader
             * */
            LayoutInflater lInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = lInflater.inflate(context.getResources().getIdentifier("ffdn0605t01", "layout", context.getPackageName()), null);
        }
        TextView lblListHeader = convertView.findViewById(context.getResources().getIdentifier("lblListHeader", "id", context.getPackageName()));

        if (HEADER_VIEW.equals("Arrow") || HEADER_VIEW.equals("removeArrow")) {
            lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            if (screenType.equals("PRODUCT")) {
                convertView.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("menuBackgound", "color", context.getPackageName())));
                lblListHeader.setTextColor(Color.parseColor("#ffffff"));
                // The jmotitle drawable replaces the label's background, while the row itself
                // keeps the menu background colour.
                lblListHeader.setBackgroundResource(context.getResources().getIdentifier("jmotitle", "drawable", context.getPackageName()));
                int dp2px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, parent.getResources().getDisplayMetrics());
                int dp2px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, parent.getResources().getDisplayMetrics());
                // Sets 7dp on the left and right, 10dp on top and no bottom margin, using
                // setMargin's left, right, top, bottom order.
                AppSupport.setMargin(lblListHeader, dp2px1, dp2px1, dp2px, 0);
                // The cast requires the label's parent in the ffdn0605t01 layout to be a
                // LinearLayout; otherwise it throws ClassCastException.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lblListHeader.getLayoutParams();
                params.height = parent.getResources().getDimensionPixelSize(context.getResources().getIdentifier("expandheader_height", "dimen", context.getPackageName()));
                lblListHeader.setLayoutParams(params);

                // removeArrow gets 5dp side padding and Arrow gets 23dp; at density 2.0 that is
                // 10px against 46px.
                if (HEADER_VIEW.equals("removeArrow"))
                    dp2px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
                else
                    dp2px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, parent.getResources().getDisplayMetrics());
                lblListHeader.setPadding(dp2px, 0, dp2px, 0);
            } else if (screenType.equals("WEB")) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lblListHeader.getLayoutParams();
                // WEB headers use their own web_expandheader_height dimension, with the same
                // LinearLayout parent requirement.
                params.height = parent.getResources().getDimensionPixelSize(context.getResources().getIdentifier("web_expandheader_height", "dimen", context.getPackageName()));
                lblListHeader.setLayoutParams(params);
                lblListHeader.setTextColor(Color.parseColor("#606062"));

                int pad;
                // 12dp for removeArrow and 30dp for Arrow.
                if (HEADER_VIEW.equals("removeArrow"))
                    pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
                else
                    pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, parent.getResources().getDisplayMetrics());
                lblListHeader.setPadding(pad, 0, pad, 0);
            } else {
                int pad;
                if (HEADER_VIEW.equals("removeArrow"))
                    pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
                else
                    pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, parent.getResources().getDisplayMetrics());
                lblListHeader.setPadding(pad, 0, pad, 0);
            }
        } else if (screenType.equals("PRODUCT")) {
            lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
            convertView.setBackgroundColor(parent.getResources().getColor(context.getResources().getIdentifier("menuBackgound", "color", context.getPackageName())));
            lblListHeader.setTextColor(Color.parseColor("#003399"));
            lblListHeader.setBackgroundColor(Color.parseColor("#ffffff"));
            int dp2px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, parent.getResources().getDisplayMetrics());
            int dp2px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, parent.getResources().getDisplayMetrics());
            AppSupport.setMargin(lblListHeader, dp2px1, dp2px1, 0, dp2px);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, parent.getResources().getDisplayMetrics());
            lblListHeader.setPadding(pad, 0, pad, 0);
        } else {
            lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
            lblListHeader.setPadding(pad, 0, pad, 0);
        }

        lblListHeader.setText(headerTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions, which shift when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so child clicks reach the list's listener.
        return true;
    }
}

/*
 * Feeds an expandable list with SizeCategory groups whose children are PhotoSize entries, each
 * shown as a title, a detail text, a flag icon and a preview image. Both getChild and getChildView
 * look children up through childAt, so group 0 appears newest first everywhere. Rows are recycled
 * through a ViewHolder kept in a view tag, so each bind must set every view it touches. The
 * colorMode flag is fixed at construction and switches the detail text and the preview between
 * background color and size type.
 */
package io.calrivel.sizechooser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import io.calrivel.global.R;

/**
 * Expandable list of size groups. Each child row shows one PhotoSize with its name, a color line and
 * an icon.
 */
public class SizeListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private boolean colorMode;
    private String colorLabel;

    private List<SizeCategory> groups;
    private String unitPx;
    private String unitMm;
    private String unitCm;
    private String unitIn;

    /**
     * Localized unit and label strings are read once here, so the context must already resolve app
     * resources.
     */
    public SizeListAdapter(Context context, List<SizeCategory> groups, boolean colorMode) {
        this.context = context;
        this.groups = groups;
        this.colorMode = colorMode;
        unitPx = context.getString(R.string.unit_px);
        unitMm = context.getString(R.string.unit_mm);
        unitCm = context.getString(R.string.unit_cm);
        unitIn = context.getString(R.string.unit_in);
        colorLabel = context.getString(R.string.helper_background_color);
    }

    /**
     * Maps an exact ARGB value to a display name; any value not listed, even a near match, falls
     * through to "White".
     */
    public static String colorName(int color){
        switch (color) {
            case 0xff0099ff:
                return "Sky Blue";
            case 0xff4169e1:
                return "Deep Blue";
            case 0xfff0f0f0:
                return "Light Gray";
            case 0xffff0000:
                return "Red";
            case 0xfffffdd0:
                return "Light Yellow";
            default:
                return "White";
        }
    }

    /**
     * Cached child row views, stored with setTag under R.id.tag_view_holder so a recycled row
     * skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView titleView;
        TextView detailView;
        ImageView iconView;
        ImageView previewView;
    }

    public SizeCategory group(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return childAt(groupPosition, childPosititon);
    }

    /**
     * Ids are plain positions, consistent with hasStableIds returning false: an id names a slot,
     * not a particular size.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        PhotoSize sz = childAt(groupPosition, childPosition);

        String title = sz.name;
        // `backgroundColor` holds the background color of the item.
        String sizeText = sz.detail;
        // In color mode the detail is only the color line; otherwise it is the size text, a line
        // break, then the color line, e.g. "<detail>\n<label>: Red".
        String detail = colorMode ?
                colorLabel + ": " + colorName(sz.backgroundColor) : // if color mode, don't show the item name.
                sizeText + "\n" + colorLabel + ": " + colorName(sz.backgroundColor);
        String country = sz.country;
        int typeIcon = R.drawable.ic_tiny_printer;

        // A detail containing "mm", "cm" or "in" keeps the printer icon; anything else is treated
        // as a pixel size and gets the internet icon.
        if(!(sz.detail.contains("mm") || sz.detail.contains("cm") || sz.detail.contains("in"))){
            // px type.
            typeIcon = R.drawable.ic_tiny_internet;
        }

        // reuse views
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.rpc, null);

            // cache view fields into the holder
            viewHolder = new ViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.lblListItem);
            viewHolder.detailView = convertView.findViewById(R.id.lblListItemDetail);
            viewHolder.iconView = convertView.findViewById(R.id.lblListIcon);
            viewHolder.previewView = convertView.findViewById(R.id.lbListItemPreview);

            // associate the holder with the view for later lookup
            convertView.setTag(R.id.tag_view_holder, viewHolder);
        } else {
            // view already defined, retrieve view holder
            viewHolder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
        }

        viewHolder.titleView.setText(title);
        viewHolder.detailView.setText(detail);
        // A blank or whitespace-only country clears the icon, so a recycled row does not keep the
        // previous flag. Flags load from flag_<country>.png through the package's
        // AssetImagesProvider content URI.
        if (country.trim().length() > 0) {
            String url = "content://" + context.getPackageName() + ".AssetImagesProvider/flag_" + country + ".png";
            Picasso.get().load(url).into(viewHolder.iconView);
        } else {
            viewHolder.iconView.setImageDrawable(null);
        }
        // colorMode never changes after construction, so one adapter shows either color previews
        // with a head image or size-type icons, never a mix.
        if(colorMode) {
            // if color mode, set the color preview from the object.
            try{
                viewHolder.previewView.setBackgroundColor(sz.backgroundColor);
            }catch(Exception e){}
            viewHolder.previewView.setImageResource(R.drawable.person_head60);
        } else {
            viewHolder.previewView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.previewView.setImageResource(typeIcon);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any failure, such as an out-of-range group or a group whose sizes list is null, reports
        // zero children instead of throwing.
        try {

            return groups.get(groupPosition).sizes.size();
        } catch(Exception e) {
            return 0;
        }

    }

    @Override
    public Object getGroup(int groupPosition) {
        return group(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = group(groupPosition).name;
        // Header rows reuse convertView without a holder; the bold typeface is reapplied on every
        // bind.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.rpg, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

     /**
      * Group 0 is mirrored: with 5 sizes, child 0 maps to index 4 and child 4 to index 0, so the
      * entry UserSizeStorage.save appended last shows first. Other groups map positions directly.
      */
     public PhotoSize childAt(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            // the first group is listed in reverse order, newest first
            int index = groups.get(0).sizes.size() - 1;
            return groups.get(0).sizes.get(index - childPosition);
        } else {
            return groups.get(groupPosition).sizes.get(childPosition);
        }
    }


}

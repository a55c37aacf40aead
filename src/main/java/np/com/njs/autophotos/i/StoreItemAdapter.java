/*
 * Binds each product to a store row layout, caching child views in a ViewHolder kept under a tag
 * ID so recycled rows skip findViewById. Each row gets an icon chosen by product ID, a title with
 * its trailing parenthesis removed, the description and the price. Purchased products show a check
 * icon instead of the price. hidePrice, which StoreActivity sets in restore mode, is applied last
 * and overrides that. Tapping a row calls StoreActivity.purchase with that row's product.
 */
package np.com.njs.autophotos.i;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;

import io.calrivel.global.utils.ImageUtils;

import java.util.List;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;

class StoreItemAdapter extends ArrayAdapter<SkuDetails> {
    private int itemLayout;
    private StoreActivity activity;
    /**
     * The same list passed to the superclass, so get(position) matches the adapter's items and
     * count.
     */
    private List<SkuDetails> products;
    private boolean hidePrice;

    StoreItemAdapter(StoreActivity activity, int resource, List<SkuDetails> objects, boolean hidePrice) {
        super(activity, resource, objects);
        this.itemLayout = resource;
        this.activity = activity;
        this.products = objects;
        this.hidePrice = hidePrice;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with attachToRoot false; the ListView adds the row itself.
            convertView = activity.getLayoutInflater().inflate(itemLayout, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.container = convertView.findViewById(np.com.njs.autophotos.activities.result.R.id.store_item_container);
            viewHolder.titleView = convertView.findViewById(np.com.njs.autophotos.activities.result.R.id.store_item_title);
            viewHolder.detailView = convertView.findViewById(np.com.njs.autophotos.activities.result.R.id.store_item_detail);
            viewHolder.iconView = convertView.findViewById(np.com.njs.autophotos.activities.result.R.id.store_item_img);
            viewHolder.priceView = convertView.findViewById(np.com.njs.autophotos.activities.result.R.id.priceTextView);

            convertView.setTag(np.com.njs.autophotos.activities.result.R.id.tag_view_holder, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(np.com.njs.autophotos.activities.result.R.id.tag_view_holder);
        }

        final SkuDetails product = products.get(position);

        // An ID that matches none of these keeps whatever icon the recycled view already had. The
        // combo reuses the ad-free drawable.
        if (product.productId.equals(Skus.AD_FREE)) {
            viewHolder.iconView.setImageResource(np.com.njs.autophotos.activities.result.R.drawable.pro_set_adfree);
        } else if (product.productId.equals(Skus.BACKGROUND)) {
            viewHolder.iconView.setImageResource(np.com.njs.autophotos.activities.result.R.drawable.pro_set_background);
        } else if (product.productId.equals(Skus.MULTIPLE)) {
            viewHolder.iconView.setImageResource(np.com.njs.autophotos.activities.result.R.drawable.pro_set_multiple);
        } else if (product.productId.equals(Skus.COMBO)) {
            viewHolder.iconView.setImageResource(np.com.njs.autophotos.activities.result.R.drawable.pro_set_adfree);
        } else if (product.productId.equals(Skus.HIDDEN)) {
            viewHolder.iconView.setImageResource(np.com.njs.autophotos.activities.result.R.drawable.ic_launcher);
        }

        try {// Trying to substring the parenthesized section out of the title
            // Keeps the text before the last "(" minus one character. With no "(", lastIndexOf
            // gives -1 and substring(0, -2) throws. The row then tries replaceAll with the
            // pattern, and finally falls back to the raw title.
            viewHolder.titleView.setText(product.title.substring(0, product.title.lastIndexOf("(") - 1));
        } catch (Exception e) {
            try {// Trying to remove aforementioned section
                viewHolder.titleView.setText(product.title.replaceAll("\\(.*\\)/", ""));
            } catch (Exception e2) {
                // Title as is
                viewHolder.titleView.setText(product.title);
            }
        }

        viewHolder.detailView.setText(product.description);
        viewHolder.priceView.setText(product.priceText);

        // Purchased products get the check drawable at the end of the title and lose the price.
        // Both branches set the drawables, so a recycled row never keeps the previous product's
        // state.
        if (IapC.isPurchased(product.productId)) {
            viewHolder.priceView.setVisibility(View.GONE);
            ImageUtils.setCompoundDrawables(viewHolder.titleView, 0, 0, np.com.njs.autophotos.activities.result.R.drawable.ic_action_ok, 0);
        } else {
            viewHolder.priceView.setVisibility(View.VISIBLE);
            ImageUtils.setCompoundDrawables(viewHolder.titleView, 0, 0, 0, 0);
        }

        viewHolder.container.setClickable(true);
        // A new listener is set on every bind so a recycled row buys its current product, not the
        // one it showed before.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.purchase(product);
            }
        });

        // Runs after the purchased check, so restore mode always hides the price and check.
        // INVISIBLE keeps the price's space in the layout.
        if (hidePrice) {
            viewHolder.priceView.setVisibility(View.INVISIBLE);
            ImageUtils.setCompoundDrawables(viewHolder.titleView, 0, 0, 0, 0);
        }

        return convertView;
    }

    private static class ViewHolder {
        RelativeLayout container;
        TextView titleView;
        ImageView iconView;
        TextView detailView;
        TextView priceView;
    }

}

/*
 * Binds a list of paper sizes to RecyclerView rows for the paper size screen. The activity
 * supplies the sizes, the row layout and the click target. onCreateViewHolder inflates that layout
 * into an ItemHolder, and onBindViewHolder fills it with the size's name, copy count and prices. A
 * tap on a row hands that size back through the activity's onSizeSelected.
 */
package io.calrivel.sizechooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import io.calrivel.global.R;

class PaperSizeAdapter extends RecyclerView.Adapter {

    private final SnipPaperSize activity;
    private final ArrayList<PaperSize> sizes;
    private final int itemLayout;
    /**
     * Localised unit label read from resources; it replaces the literal " in " inside each copies
     * text.
     */
    String unit;
    Context context;

    PaperSizeAdapter(SnipPaperSize activity, int layout, ArrayList<PaperSize> sizes, Context context) {
        this.context = context;
        this.unit = context.getString(R.string.unit_in);
        this.itemLayout = layout;
        this.activity = activity;
        this.sizes = sizes;
    }

    @Override
    public int getItemCount() {
        return sizes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ItemHolder) holder, position);
    }

    /**
     * Each text is first set as stored and then rewritten; if a rewrite throws, the stored value
     * stays on screen.
     */
    public void bind(ItemHolder holder, int position) {
        final PaperSize size = sizes.get(position);
        holder.title.setText(size.name);
        try {
            // Every lowercase x gets a space on each side, so "4x6" becomes "4 x 6"; each
            // whitespace character is then turned into a plain space.
            String after = size.name.replaceAll("x", " x ");
            after = after.replaceAll("\\s", " ");
            holder.title.setText(after);
        } catch (Exception ignored) {}

        // copiesText is null when the photo size is unknown. The replace then throws, the exception
        // is ignored, and the detail stays empty.
        holder.detail.setText(size.copiesText);
        try {
            // Only "in" with a space on both sides is swapped for the localised unit, and the x is
            // then spaced out as in the title.
            String after = size.copiesText.replaceAll(" in ", " " + unit + " ");
            after = after.replaceAll("x", " x ");
            after = after.replaceAll("\\s", " ");
            holder.detail.setText(after);
        } catch (Exception ignored) {}

        // Prices
        holder.priceUsdView.setText(
                String.format(Locale.getDefault(), activity.getString(R.string.print_price_usa), size.priceUsd));
        holder.priceGbpView.setText(
                String.format(Locale.getDefault(), activity.getString(R.string.print_price_uk), size.priceGbp));
        // A price stored as the string "unknown" hides its view. Both branches set visibility on
        // every bind because rows are recycled, and a reused view may still be hidden from an
        // earlier size.
        if (size.priceGbp.equals("unknown")) {
            holder.priceGbpView.setVisibility(View.GONE);
        } else {
            holder.priceGbpView.setVisibility(View.VISIBLE);
        }
        if (size.priceUsd.equals("unknown")) {
            holder.priceUsdView.setVisibility(View.GONE);
        } else {
            holder.priceUsdView.setVisibility(View.VISIBLE);
        }

        // The price container is hidden whatever the two checks above decided, so neither price
        // shows.
        holder.prices.setVisibility(View.GONE);

        // Set click action
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onSizeSelected(size);
            }
        });
    }

    /**
     * Inflates without attaching to the parent, since RecyclerView attaches the row itself.
     */
    public ItemHolder inflateHolder(ViewGroup parent, int viewType) {
        View inflated = activity.getLayoutInflater().inflate(itemLayout, parent, false);
        return new ItemHolder(inflated);
    }

    /**
     * Looks up each row's views once, when the holder is made, so that bind only sets their
     * contents.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title, detail, priceUsdView, priceGbpView;
        RelativeLayout prices;
        ViewGroup root;

        ItemHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.printsize_root);
            icon = itemView.findViewById(R.id.printsize_icon);
            title = itemView.findViewById(R.id.printsize_title);
            detail = itemView.findViewById(R.id.printsize_detail);
            prices = itemView.findViewById(R.id.printsize_prices);
            priceUsdView = itemView.findViewById(R.id.printsize_price_usd);
            priceGbpView = itemView.findViewById(R.id.printsize_price_gbp);
        }
    }

}

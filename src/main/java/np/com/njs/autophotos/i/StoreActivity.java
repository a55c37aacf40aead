/*
 * Shows the in-app store as a screen built on BillingActivity. It waits for billing to be ready,
 * polls IapC for product details and shows them in a list through StoreItemAdapter, with a
 * separate combo panel above it. Intent extras switch on filtered mode, which lists only the given
 * product IDs, or restore mode, which changes the title, hides the combo panel, keeps the combo in
 * the list and makes the adapter hide prices. A purchase starts from the combo button or from a
 * list row calling purchase(); both call billing.purchase and then set pendingSku. A missing
 * network or billing service, or an empty product list after the retries, ends in
 * showNetworkErrorDialog.
 */
package np.com.njs.autophotos.i;

import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.BillingProcessor;

import io.calrivel.global.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.activities.BillingActivity;
import np.com.njs.autophotos.billing.Skus;

public class StoreActivity extends BillingActivity {
    /**
     * When true, loadProducts keeps only IDs in allowedIds and always drops the combo.
     */
    private boolean filtered = false;
    private boolean restoreMode = false;
    private ArrayList<String> allowedIds = new ArrayList<>();

    private StoreItemAdapter adapter;
    /**
     * This same list instance is handed to the adapter, so loadProducts can clear and refill it
     * and then call notifyDataSetChanged instead of building a new adapter.
     */
    private List<SkuDetails> visibleProducts = new ArrayList<>();
    /**
     * The product poll gives up with an error once tries exceeds maxTries. tries restarts on every
     * resume.
     */
    private int maxTries = 5;
    private int tries = 0;
    private boolean default_purchase_approved = false;

    @Override
    protected boolean canOpenStore() {
        return false;
    }

    LinearLayout comboHolder;
    TextView comboTitleView;
    TextView comboDetailView;
    TextView oldPriceView;
    Button buyButton;

    ListView productList;
    View itemsHolder;
    ImageButton closeButton;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exceptions from the orientation request are swallowed, so a failure only leaves the
        // default orientation in place.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }

        // The extra's value is taken as the list of allowed product IDs.
        if (getIntent().hasExtra("lksjdsf")) {
            filtered = true;
            allowedIds = getIntent().getStringArrayListExtra("lksjdsf");
        }
        // Only the extra's presence matters; its value is never read.
        if (getIntent().hasExtra("roosodfoii")) {
            restoreMode = true;
        }

        setContentView(np.com.njs.autophotos.activities.result.R.layout.astr);
        // Full width, with height sized to the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Must run after restoreMode is set, because bindViews picks the title from it.
        bindViews();

        // Only a floating, dialog-style window gets its height forced to wrap content.
        if (getWindow().isFloating()) {
            limitWindowHeight(this.getWindow());
        }
        setStoreActivity(this);

        io.calrivel.global.AnalyticsLogger.logEvent("Store", "Opened");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here gives the product poll its full retry budget again after each resume.
        tries = 0;
    }

    @Override
    protected void onBillingReady() {
        super.onBillingReady();
        // The product poll starts only from here, once the base class reports that billing is
        // ready.
        loadPurchases();
    }

    private void bindViews() {
        productList = findViewById(np.com.njs.autophotos.activities.result.R.id.store_products);
        titleView = findViewById(np.com.njs.autophotos.activities.result.R.id.store_title);

        // Combo
        comboHolder = findViewById(np.com.njs.autophotos.activities.result.R.id.store_combo_holder);
        comboTitleView = findViewById(np.com.njs.autophotos.activities.result.R.id.store_combo_title);
        comboDetailView = findViewById(np.com.njs.autophotos.activities.result.R.id.store_combo_detail);
        oldPriceView = findViewById(np.com.njs.autophotos.activities.result.R.id.store_combo_price_old);
        buyButton = findViewById(np.com.njs.autophotos.activities.result.R.id.store_combo_buy);

        itemsHolder = findViewById(np.com.njs.autophotos.activities.result.R.id.store_items_holder);

        closeButton = findViewById(np.com.njs.autophotos.activities.result.R.id.store_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (restoreMode) {
            titleView.setText(np.com.njs.autophotos.activities.result.R.string.store_restore_purchases);
        }
    }

    private void loadPurchases() {
        // Both a network connection and the billing service are required; if either is missing,
        // the error dialog is shown at once.
        if (ImageUtils.isNetworkAvailable(this) && BillingProcessor.isIabServiceAvailable(this)) {
            // When getProducts() returns null, no poll is posted and no error is shown.
            if (IapC.getInstance().getProducts() != null) {
                // The handler runs on the looper of the thread that calls loadPurchases, and the
                // runnable reposts itself through it.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first run is immediate. Each empty result requests products again
                        // and rechecks 3 s later. The sixth run (tries 6 > 5) shows the error,
                        // after five requests and about 15 s.
                        tries++;
                        List<SkuDetails> products = IapC.getInstance().getProducts();
                        if (products != null && products.size() > 0) {
                            loadProducts(products);
                        } else if (tries > maxTries) {
                            showNetworkErrorDialog(true);
                        } else {
                            IapC.getInstance().requestProducts(billing);
                            // check again in three seconds
                            handler.postDelayed(this, 3000);
                        }
                    }
                });
            }
        } else {
            showNetworkErrorDialog(true);
        }
    }

    // Window's height = wrap_content
    private static void limitWindowHeight(Window window) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Restore mode hides the combo panel. Otherwise the last product whose ID equals Skus.COMBO
     * fills the panel, and the panel is shown only if such a product exists.
     */
    private void updateCombo(List<SkuDetails> products) {
        if (restoreMode) {
            comboHolder.setVisibility(View.GONE);
            return;
        }

        SkuDetails comboProduct = null;
        for (SkuDetails product : products) {
            if (product.productId.equals(Skus.COMBO)) {
                comboProduct = product;
            }
        }

        if (comboProduct != null && comboProduct.productId.equals(Skus.COMBO)) {
            final SkuDetails product = comboProduct;

            try {// Trying to substring name from title of product
                if (product.title.contains("(")) {
                    // Keeps the text before the last "(", minus the character in front of it. For
                    // "Combo Pack (App)", "(" is at index 11, so substring(0, 10) gives "Combo
                    // Pack".
                    comboTitleView.setText(product.title.substring(0, product.title.lastIndexOf("(") - 1));
                } else {
                    comboTitleView.setText(product.title);
                }
            } catch (Exception e) {
                io.calrivel.global.AnalyticsLogger.logError("Bad product title", product.title);
                // Title as is
                comboTitleView.setText(product.title);
            }
            comboDetailView.setText(product.description);

            // Rounding to two decimals and parsing back gives a Double whose text is what replace
            // looks for in priceText. If that text doesn't appear literally, priceText is left
            // unchanged and the old price shows the current price.
            double price = Double.valueOf(String.format(Locale.US, "%.2f", comboProduct.priceValue));
            String bigPrice = product.priceText;
            bigPrice = bigPrice.replace("" + price, "" + price * 2); // $2.99 => $5.98
            oldPriceView.setText(String.format(Locale.getDefault(), "%s", bigPrice));
            buyButton.setText(String.format(Locale.getDefault(), getString(np.com.njs.autophotos.activities.result.R.string.store_buy_detail), comboProduct.priceText));

            // Tints the drawable at index 0 from ImageUtils.getDrawablesCompat with the button's
            // default text color.
            ImageUtils.getDrawablesCompat(buyButton)[0].setColorFilter(buyButton.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (billing != null) {
                        ImageUtils.showSnackbar(StoreActivity.this, np.com.njs.autophotos.activities.result.R.string.store_loading);
                        billing.purchase(StoreActivity.this, Skus.COMBO, getPackageName());
                        // Set after billing.purchase is called, to the same SKU that was passed to
                        // it.
                        pendingSku = Skus.COMBO;
                        io.calrivel.global.AnalyticsLogger.logFunnel(product.productId, "click", product.priceValue.doubleValue(), product.productId);
                    } else {
                        ImageUtils.showSnackbar(StoreActivity.this, np.com.njs.autophotos.activities.result.R.string.store_failure);
                    }
                }
            });
            comboHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the progress view and rebuilds visibleProducts on each call. In filtered mode, a list
     * of ["a", COMBO] with allowedIds ["a", COMBO] keeps only "a". Unfiltered, HIDDEN is always
     * dropped and COMBO is dropped unless in restore mode.
     */
    private void loadProducts(List<SkuDetails> products) {
        findViewById(np.com.njs.autophotos.activities.result.R.id.store_progress).setVisibility(View.GONE);

        visibleProducts.clear();
        if (filtered) {
            for (SkuDetails p : products) {
                if (allowedIds.contains(p.productId) && !p.productId.equals(Skus.COMBO)) {
                    visibleProducts.add(p);
                }
            }
        } else {
            for (SkuDetails p : products) {
                // Skip hidden products and, outside restore mode, the combo
                if (((p.productId.equals(Skus.HIDDEN)) || (!restoreMode && (p.productId.equals(Skus.COMBO))))) {
                } else {
                    visibleProducts.add(p);
                }
            }
        }
        // The adapter is created only on the first call; later calls just refresh it, because it
        // shares visibleProducts.
        if (adapter == null) {
            adapter = new StoreItemAdapter(this, np.com.njs.autophotos.activities.result.R.layout.cpi, visibleProducts, restoreMode);

            productList.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();

        // The combo panel is only updated when at least one list item is visible, so an empty
        // filtered list leaves the panel as laid out.
        if (adapter.getCount() > 0) {
            updateCombo(products);
        }
    }

    /**
     * Called by StoreItemAdapter when a row is tapped. Without billing it only shows a failure
     * snackbar. The analytics label is "N/A" here, while the combo button passes the product ID.
     */
    protected void purchase(final SkuDetails product) {
        if (billing != null) {
            ImageUtils.showSnackbar(this, np.com.njs.autophotos.activities.result.R.string.store_loading);
            billing.purchase(this, product.productId, getPackageName());
            pendingSku = product.productId;
            io.calrivel.global.AnalyticsLogger.logFunnel(product.productId, "click", product.priceValue.doubleValue(), "N/A");
        } else {
            // Billing is not available
            ImageUtils.showSnackbar(StoreActivity.this, np.com.njs.autophotos.activities.result.R.string.store_failure);
        }
    }
}

package io.calrivel.global.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import io.calrivel.global.App;
import io.calrivel.global.R;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.ImageUtils;

import np.com.njs.autophotos.IapC;

/**
 * A step between two screens of the photo flow: it shows the photo so far with a banner ad below
 * and a button to the next screen. The photo is the Intent's data, or the enhanced work file;
 * the data and extras are handed on to the next screen.
 */
public abstract class BaseBannerActivity extends AppCompatActivity {

    /**
     * Puts the banner into the layout's ad_container.
     */
    protected abstract void setupBannerAd();

    protected abstract Class getNextScreen();

    /**
     * When true, only premium users may go on.
     */
    protected abstract boolean requiresPro();

    /**
     * Longest side in px of the preview.
     */
    protected abstract int getTargetSize();

    private ImageView preview;
    private Bitmap previewBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abn);
        preview = findViewById(R.id.banner_preview);
        Button next = findViewById(R.id.banner_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNextScreen();
            }
        });
        setupBannerAd();
        loadPreview();
    }

    protected Uri getPhotoUri() {
        if (getIntent().getData() != null) return getIntent().getData();
        App.getInstance().ensureFiles();
        return App.AppFiles.enhancedFile == null ? null : Uri.fromFile(App.AppFiles.enhancedFile);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadPreview() {
        final Uri uri = getPhotoUri();
        if (uri == null) return;
        final int size = getTargetSize();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    return BitmapUtils.loadBitmapResized(BaseBannerActivity.this, uri, size, size,
                            Bitmap.Config.ARGB_8888);
                } catch (Exception e) {
                    Diagnostics.logError(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) return;
                if (isFinishing()) {
                    BitmapUtils.recycleBitmap(bitmap);
                    return;
                }
                previewBitmap = bitmap;
                preview.setImageBitmap(bitmap);
            }
        }.execute();
    }

    protected void openNextScreen() {
        if (requiresPro() && !IapC.isPremium()) {
            ImageUtils.showSnackbar(this, R.string.banner_pro_needed);
            return;
        }
        Intent intent = new Intent(this, getNextScreen());
        intent.setData(getPhotoUri());
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        preview.setImageBitmap(null);
        BitmapUtils.recycleBitmap(previewBitmap);
        super.onDestroy();
    }
}

/*
 * Shows the image files from two photo directories as a grid, newest first, and lets the user open
 * one in a preview or select several to share, delete or send to printing. Printing more than one
 * photo needs a purchase, a subscription or an earned rewarded-ad reward. A background task lists
 * the directories into photoFiles, and on the UI thread that list becomes the shared AppState
 * photos list the grid adapter reads. The selection lives both in AppState selectedPhotos and in
 * each item's selected flag, and updateSelectionUi derives selectionMode, the options bar and the
 * menu from it. Child screens come back through onActivityResult, and onReady then clears the
 * selection unless the result asked to keep it.
 */
package np.com.njs.autophotos.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.UriPathUtils;
import io.calrivel.global.utils.Dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.service.PhotosService;

/**
 * Passes itself to showTutorialDialog as the unlock callback, so onUnlockConfirmed and
 * onUnlockDismissed answer that dialog.
 */
public class MyPhotosActivity extends BaseActivity
        implements BaseActivity.UnlockCallback {

    // set when a child activity is started; the selection is cleared on return
    private boolean clearSelectionOnResume = false;

    /**
     * Written only in the task's doInBackground and read by buildPhotoItems from onPostExecute,
     * which AsyncTask runs after doInBackground has returned.
     */
    private ArrayList<File> photoFiles = new ArrayList<>();
    private np.com.njs.autophotos.button.PhotoGridAdapter adapter;
    /**
     * The most recent load; onPause cancels it if it is unfinished, and onReady starts a new load
     * when it finds it cancelled.
     */
    private MyPhotosActivity.LoadPhotosTask loadTask;
    /**
     * True while at least one photo is selected; updateSelectionUi sets it, and it decides whether
     * a tap opens the preview and which menu items show.
     */
    public boolean selectionMode = false;
    RewardedAd rewardedAd;
    /**
     * The last tapped photo; openPreview sends it to the preview, and a result of
     * RESULT_FIRST_USER makes it the only selection.
     */
    io.calrivel.global.button.MediaItem currentPhoto;
    private np.com.njs.autophotos.big.BannerAdManager bannerAd;
    public boolean pickMode;
    /**
     * When true the load task skips the prints directory; resetModes sets it to false on every
     * create.
     */
    public boolean primaryOnly;
    ImageButton importButton;
    TextView optionText;
    TextView noPhotosText;
    /**
     * Overwritten in onCreate with half of the scaled screen width.
     */
    public static int thumbnailSize = 240;
    MenuItem helpItem, shareItem, deleteItem;
    GridView photoGrid;
    ProgressBar progressBar;
    RelativeLayout optionsLayout;
    LinearLayout noPhotosLayout;
    RelativeLayout subheader;
    Button combineButton;
    ImageView proBadge;
    TextView headerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyPhotosActivity.thumbnailSize = (int) io.calrivel.global.ScreenScale.scaleWidth(io.calrivel.global.ScreenScale.dpWidth) /2;
        // AppState is a singleton that can outlive this screen, so a selection left over from
        // earlier use is dropped first.
        io.calrivel.global.AppState.getInstance().selectedPhotos.clear();
        setContentView(R.layout.ap);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views are looked up before loadPhotos and initHeader use them, and initHelper runs after
        // setContentView so that ad_container can be found.
        initViews();
        resetModes();
        initHeader();
        loadPhotos();
        invalidateOptionsMenu();

        initHelper();
    }

    protected void initViews() {
        photoGrid = findViewById(R.id.myphotos_grid);
        optionText = findViewById(R.id.myphotos_option_text);
        combineButton = findViewById(R.id.myphotos_option_combine);
        noPhotosText = findViewById(R.id.myphotos_text_nophotos);
        optionsLayout = findViewById(R.id.myphotos_options);
        progressBar = findViewById(R.id.myphotos_progress);
        proBadge = findViewById(R.id.myphotos_pro_badge);
        headerText = findViewById(R.id.myphotos_header);
        noPhotosLayout = findViewById(R.id.myphotos_nophotos);
        subheader = findViewById(R.id.myphotos_subheader);
        importButton = findViewById(R.id.myphotos_btn_import);

        subheader.setOnClickListener(view -> onClickInfo(view));

        // A tap on a grid cell goes through onPhotoClick to onPhotoSelected.
        photoGrid.setOnItemClickListener((adapterView, view, position, id) -> {
            MyPhotosActivity.this.onPhotoClick(adapterView, position);
        });

        combineButton.setOnClickListener(view -> onClickCombine(view));

        importButton.setOnClickListener(view -> onClickImport(view));
    }

    protected void resetModes() {
        pickMode = false;
        primaryOnly = false;
    }

    protected void onDestroy() {
        if (this.bannerAd != null) {
            // The banner is paused before the activity is torn down.
            this.bannerAd.onPause();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.mp, menu);

        this.helpItem = menu.findItem(R.id.menu_myphotos_help);
        this.shareItem = menu.findItem(R.id.menu_myphotos_share);
        this.deleteItem = menu.findItem(R.id.menu_myphotos_delete);

        // Help shows only outside selection mode, delete and share only inside it;
        // updateSelectionUi calls invalidateOptionsMenu, so these run again after each selection
        // change.
        this.helpItem.setVisible(!this.selectionMode);
        this.deleteItem.setVisible(this.selectionMode);
        this.shareItem.setVisible(this.selectionMode);

        this.updateTitle();

        return super.onCreateOptionsMenu(menu);
    }

    private String getPhotoDirLabel() {
        // The absolute path of the ID photos directory with the emulated-storage prefix removed,
        // shown as the header text.
        return UriPathUtils.removeEmulatedPrefix(ImageUtils.getIdPhotosDir().getAbsolutePath());
    }

    protected void updateTitle() {
        // With three photos selected the title reads "3 Photos"; outside selection mode it is the
        // fixed screen title.
        setTitle(this.selectionMode ? (io.calrivel.global.AppState.getInstance().selectedPhotos.size() + " Photos") : getString(R.string.myphotos_title));
    }

    private void initHeader() {
        headerText.setText(this.getPhotoDirLabel());
        importButton.setVisibility(View.GONE);
    }

    @Override
    protected void initHelper() {
        // Returns early so a repeated call never creates a second banner. BillingActivity.onCreate
        // calls this before setContentView, when there is no ad_container to put a banner in yet.
        if (this.bannerAd != null || findViewById(R.id.ad_container) == null) {
            return;
        }
        final ViewGroup adContainer = findViewById(R.id.ad_container);
        // The second argument is the negation of IapC.showAds().
        this.bannerAd = new np.com.njs.autophotos.big.BannerAdManager(adContainer, !IapC.showAds());
        this.bannerAd.loadIfNeeded();
        // An exception from creating or loading the rewarded ad is printed and does not leave
        // onCreate.
        try {
            this.loadRewardedAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateHeader(final boolean hasPhotos) {
        // With no photos found, both the subheader and the directory header are hidden.
        ImageUtils.setHidden(this.subheader, !hasPhotos);
        ImageUtils.setHidden(this.headerText, !hasPhotos);
    }

    protected void onPause() {
        if (this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Cancelling keeps the task from updating views after the pause; AsyncTask calls
            // onCancelled instead of onPostExecute for a cancelled task.
            this.loadTask.cancel(true);
        }
        // Every item's thumbnail is recycled, and onReady rebinds the cells on the way back.
        releaseThumbnails();
        super.onPause();
    }

    private void releaseThumbnails() {
        try {
            for (io.calrivel.global.button.MediaItem item : io.calrivel.global.AppState.getInstance().photos) {
                BitmapUtils.recycleBitmap(item.getThumbnail());
            }
        } catch (Throwable e) {
            // Any Throwable from recycling is logged and does not stop the pause.
            io.calrivel.global.utils.Diagnostics.logError(e);
            ImageUtils.logMessage(e.getMessage(), this.getLocalClassName());
        }
    }

    public void onBackPressed() {
        // In selection mode Back only clears the selection and stays on this screen; otherwise it
        // starts PhotosService when there are photos, resets AppState and finishes.
        if (this.selectionMode) {
            io.calrivel.global.AppState.getInstance().selectedPhotos.clear();
            for (io.calrivel.global.button.MediaItem item : io.calrivel.global.AppState.getInstance().photos) {
                item.setSelected(false);
            }
            this.adapter.notifyDataSetChanged();
            updateSelectionUi();
        } else {
            if (io.calrivel.global.AppState.getInstance().photos.size() > 0) {
                io.calrivel.global.service.ServiceLauncher.start(this, new Intent(this, PhotosService.class));
            }
            io.calrivel.global.AppState.getInstance().reset();
            finish();
        }
    }

    private void showEmptyHint() {
        // Shared by the empty load result and the help menu item, which both show the no-photos
        // text and image and a hint snackbar lasting 5000 ms.
        this.progressBar.setVisibility(View.GONE);
        this.noPhotosText.setText(R.string.myphotos_no_photos);
        ImageUtils.setCompoundDrawables(this.noPhotosText, 0, R.drawable.nophotos320, 0, 0);

        final Snackbar snackbar = Snackbar.make(this.findViewById(R.id.rootview), R.string.myphotos_photos_hint, 5000);
        snackbar.setAction(R.string.common_ok, view -> snackbar.dismiss());
        snackbar.show();
    }

    void loadPhotos() {
        // Old thumbnails are recycled before the list holding them is replaced.
        this.releaseThumbnails();
        io.calrivel.global.AppState.getInstance().photos = new ArrayList<>();
        // The adapter is bound to this exact list object; buildPhotoItems clears and refills it
        // rather than replacing it, so the grid sees the loaded items.
        this.adapter = new np.com.njs.autophotos.button.PhotoGridAdapter(this, R.layout.cgv,
                io.calrivel.global.AppState.getInstance().photos);
        photoGrid.setAdapter(this.adapter);

        // An AsyncTask can run only once, so every load makes a new task.
        loadTask = new MyPhotosActivity.LoadPhotosTask();
        loadTask.execute();
    }

    private void updateSelectionUi() {
        // Remembered so that the slide-up animation plays only when the bar goes from hidden to
        // shown.
        final boolean wasVisible = optionsLayout.getVisibility() == View.VISIBLE;

        // An empty selection hides the bar and leaves selection mode; any selection enters it.
        if (io.calrivel.global.AppState.getInstance().selectedPhotos.size() == 0) {
            optionsLayout.setVisibility(View.GONE);
            setSelectionMode(false);
        } else {
            setSelectionMode(true);

            if (selectionMode && !wasVisible) {
                optionsLayout.setVisibility(View.VISIBLE);
                optionsLayout.startAnimation(io.calrivel.global.utils.AnimationHelper.slideUp(300L));
            }
        }

        // Defaults for a single selected photo: white bar, print button, no option text, and a
        // free badge hidden once the MULTIPLE product is owned.
        optionsLayout.setBackgroundColor(Color.WHITE);

        ImageUtils.setCompoundDrawables(combineButton, R.drawable.ic_combine, 0, 0, 0);
        combineButton.setText(R.string.helper_print_button);
        optionText.setVisibility(View.GONE);
        proBadge.setImageResource(R.drawable.free);
        proBadge.setVisibility(IapC.isPurchased(Skus.MULTIPLE) ? View.GONE : View.VISIBLE);

        // With two or more selected and MULTIPLE not owned, the button shows the unlock icon on
        // the accent background with the option text and pro badge; once owned it keeps the
        // combine icon on white.
        if (io.calrivel.global.AppState.getInstance().selectedPhotos.size() > 1) {
            optionText.setVisibility(IapC.isPurchased(Skus.MULTIPLE) ? View.GONE : View.VISIBLE);
            ImageUtils.setCompoundDrawables(combineButton, IapC.isPurchased(Skus.MULTIPLE) ? R.drawable.ic_combine : R.drawable.ic_unlock, 0, 0, 0);
            optionsLayout.setBackgroundColor(IapC.isPurchased(Skus.MULTIPLE) ? Color.WHITE : ContextCompat.getColor(this, R.color.accent_lightest));
            combineButton.setText(R.string.myphotos_combine);
            proBadge.setImageResource(R.drawable.pro);
        }
        // The first compound drawable, the left icon set just above, is tinted white.
        ImageUtils.getDrawablesCompat(combineButton)[0].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        invalidateOptionsMenu();

        adapter.notifyDataSetChanged();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 150 comes from openPreview and 161 from startCombine. RESULT_FIRST_USER (1) keeps
            // currentPhoto as the only selection. Any other result, including cancel, reloads the
            // grid.
            case 150:
            case 161:
                if (resultCode == RESULT_FIRST_USER) {
                    // Kept over the resume that follows, which would otherwise clear it again.
                    this.clearSelectionOnResume = false;
                    currentPhoto.setSelected(true);
                    io.calrivel.global.AppState.getInstance().selectedPhotos.clear();
                    io.calrivel.global.AppState.getInstance().selectedPhotos.add(currentPhoto);
                    this.adapter.notifyDataSetChanged();
                    updateSelectionUi();
                } else {
                    this.loadPhotos();
                }
                break;
            // Request 162: a null intent returns at once; RESULT_OK reloads the grid, and any
            // non-null result rescans the ID photos directory.
            case 162:
                if (data == null) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    loadPhotos();
                }
                ImageUtils.scanIdPhotos(getApplicationContext());
                break;
            default:
                break;
        }
    }

    /**
     * Earning the reward sets the static IapC.rewardEarned; on close a fresh ad is prepared and,
     * if the reward was earned, printing starts with the current selection.
     */
    private void showRewardedAd() {
        try {
            this.rewardedAd.show(this, new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    ImageUtils.logMessage("closed", "REWARD");
                    loadRewardedAd();
                    // rewardEarned stays set afterwards, so onClickCombine later lets several
                    // photos through without asking again.
                    if (IapC.rewardEarned) {
                        startCombine();
                    }
                }

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    ImageUtils.logMessage("rewarded", "REWARD");
                    IapC.rewardEarned = true;
                }
            });
        } catch (Exception e) {
        }
    }

    private void loadRewardedAd() {
        // A new RewardedAd object is built for every call, using the ad unit from the
        // admob_rewarded string resource.
        this.rewardedAd = new RewardedAd(this, this.getString(R.string.admob_rewarded));
        // The ad object always exists, but it loads only when ads are enabled. Otherwise isLoaded
        // stays false and onUnlockConfirmed only logs.
        if (IapC.adsEnabled) {
            this.rewardedAd.loadAd(io.calrivel.global.utils.AdRequests.create(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdFailedToLoad(int i) {
                    ImageUtils.logMessage("failed: " + i, "REWARD");
                }

                @Override
                public void onRewardedAdLoaded() {
                    ImageUtils.logMessage("loaded", "REWARD");
                }
            });
        }
    }


    public void viewPhoto(final io.calrivel.global.button.MediaItem photo) {
        // Opens the photo's URI through ImageUtils.
        ImageUtils.openImage(this, photo.getUri());
    }

    private void startCombine() {
        // With nothing selected only a toast is shown and no screen is started.
        if (io.calrivel.global.AppState.getInstance().selectedPhotos.size() == 0) {
            ImageUtils.showToast(this, R.string.import_select_a_photo);
            return;
        }
        // Paths are collected in selection order, which is the order PrintActivity receives them
        // in the file_paths extra.
        final String[] paths = new String[io.calrivel.global.AppState.getInstance().selectedPhotos.size()];
        for (int i = 0; i < io.calrivel.global.AppState.getInstance().selectedPhotos.size(); ++i) {
            paths[i] = io.calrivel.global.AppState.getInstance().selectedPhotos.get(i).getPath();
        }

        final Intent intent = new Intent(this, PrintActivity.class);
        intent.putExtra("file_paths", paths);
        this.startActivityForResult(intent, 161);
        // Set after starting so that onReady clears the selection on return, unless
        // onActivityResult sees RESULT_FIRST_USER first.
        this.clearSelectionOnResume = true;
    }

    private void openPreview() {
        StateLogger.setState(this, StateLogger.StateKeys.myphotosOpenPhotoButton);

        // The preview works on a single photo, so the selection is replaced by currentPhoto alone.
        io.calrivel.global.AppState.getInstance().selectedPhotos.clear();
        io.calrivel.global.AppState.getInstance().selectedPhotos.add(currentPhoto);

        final Intent intent = new Intent(this, PreviewActivity.class);
        intent.setData(currentPhoto.getUri());
        intent.putExtra(PreviewActivity.filePathExtra, currentPhoto.getPath());
        // If checking for the prints directory throws, the error is logged and the preview starts
        // without that extra.
        try {
            intent.putExtra("lakjf", ImageUtils.isInPrintsDir(currentPhoto.getPath()));
        } catch (Exception e) {
            io.calrivel.global.utils.Diagnostics.logError(e);
        }

        this.startActivityForResult(intent, 150);
        this.clearSelectionOnResume = true;
    }


    public void shareSelected() {
        final ArrayList<Uri> list = new ArrayList<Uri>();
        for (io.calrivel.global.button.MediaItem photo : io.calrivel.global.AppState.getInstance().selectedPhotos) {
            list.add(photo.getUri());
        }
        ImageUtils.shareImages(this, list, "image/*", this.getString(R.string.common_share));
    }

    public void setPhotoChecked(final io.calrivel.global.button.MediaItem photo, final boolean checked) {
        // Keeps the item's flag and the selectedPhotos list in agreement; the contains check stops
        // the same photo being added twice, and removing an unselected photo changes nothing.
        photo.setSelected(checked);

        if (checked) {
            if (!io.calrivel.global.AppState.getInstance().selectedPhotos.contains(photo)) {
                io.calrivel.global.AppState.getInstance().selectedPhotos.add(photo);
            }
        } else {
            io.calrivel.global.AppState.getInstance().selectedPhotos.remove(photo);
        }

        this.adapter.notifyDataSetChanged();
        updateSelectionUi();
        invalidateOptionsMenu();
    }

    public void checkPhoto(final io.calrivel.global.button.MediaItem photo) {
        // Shorthand for selecting one photo through setPhotoChecked.
        this.setPhotoChecked(photo, true);
    }

    @Override
    protected void onReady() {
        super.onReady();
        // onPause recycled the thumbnails, so the cells are bound again before the grid draws.
        this.adapter.notifyDataSetChanged();
        // A load that onPause stopped before it finished runs again.
        if (this.loadTask != null && this.loadTask.isCancelled()) {
            this.loadPhotos();
        }

        // The last-photo flag is cleared on every return to this screen.
        io.calrivel.global.AppState.lastPhotoAvailable = false;

        if (this.clearSelectionOnResume) {
            this.clearSelectionOnResume = false;
            try {
                // A new list replaces the selection instead of clearing the old one.
                io.calrivel.global.AppState.getInstance().selectedPhotos = new ArrayList<>();
                for (io.calrivel.global.button.MediaItem item : io.calrivel.global.AppState.getInstance().photos) {
                    item.setSelected(false);
                }
                this.adapter.notifyDataSetChanged();
                updateSelectionUi();
                this.invalidateOptionsMenu();
            } catch (Exception e) {
            }
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void onClickCombine(final View view) {
        StateLogger.setState(this, StateLogger.StateKeys.myphotosMultipleButton);
        // One photo or none, the MULTIPLE product, an earned reward or a subscription each allow
        // printing at once; three photos with none of these open the unlock dialog instead.
        if (io.calrivel.global.AppState.getInstance().selectedPhotos.size() <= 1 || IapC.isPurchased(Skus.MULTIPLE) || IapC.rewardEarned || IapC.subscribed) {
            this.startCombine();
        } else {
            this.showTutorialDialog(this, R.raw.tut_addtopaper, Skus.MULTIPLE, R.string.myphotos_combine, R.string.myphotos_pro, this);
            // Records where the upgrade dialog was opened from.
            io.calrivel.global.AppState.upgradeSource = "myphotoscombine";
        }
    }

    public void onClickImport(final View view) {
        // Hands the choice back to the calling screen as RESULT_OK with import_photos set to true,
        // then closes.
        final Intent intent = new Intent();
        intent.putExtra("import_photos", true);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    public void onClickInfo(final View view) {
        StateLogger.setState(this, StateLogger.StateKeys.myphotosSubheaderButton);
        // Without an unlock, the subheader opens the same unlock dialog as the combine button,
        // with its own upgrade source.
        if (!IapC.isPurchased(Skus.MULTIPLE) && !IapC.rewardEarned && !IapC.subscribed) {
            this.showTutorialDialog(this, R.raw.tut_addtopaper, Skus.MULTIPLE, R.string.myphotos_combine, R.string.myphotos_pro, this);
            io.calrivel.global.AppState.upgradeSource = "myphotosinfo";
        } else {
            try {
                int size = io.calrivel.global.AppState.getInstance().photos.size();
                int i = 0;
                // selects the first photo that is not marked
                do {
                    final io.calrivel.global.button.MediaItem photo = io.calrivel.global.AppState.getInstance().photos.get(i);
                    if (!ImageUtils.isInPrintsDir(photo.getPath())) {
                        photo.setSelected(true);
                        if (!io.calrivel.global.AppState.getInstance().selectedPhotos.contains(photo)) {
                            io.calrivel.global.AppState.getInstance().selectedPhotos.add(photo);
                        }
                        break;
                    }
                } while (++i < size);
                adapter.notifyDataSetChanged();
                updateSelectionUi();
            } catch (Exception e) {
            }
        }
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Each item records its state key before acting, and the Up arrow behaves like Back.
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_myphotos_delete) {
            StateLogger.setState(this, StateLogger.StateKeys.myphotosDeleteButton);
            this.confirmDelete();
        } else if (itemId == R.id.menu_myphotos_help) {
            StateLogger.setState(this, StateLogger.StateKeys.myphotosHelpButton);
            this.showEmptyHint();
        } else if (itemId == R.id.menu_myphotos_share) {
            StateLogger.setState(this, StateLogger.StateKeys.myphotosShareButton);
            this.shareSelected();
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void confirmDelete() {
        // Nothing happens until the positive button is pressed; cancel only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.myphotos_ask_delete_question).setMessage(R.string.myphotos_ask_delete_info)
                .setPositiveButton(R.string.common_delete, (dialog, which) -> {
                    final List<String> list = new ArrayList<>();
                    for (final io.calrivel.global.button.MediaItem photo : io.calrivel.global.AppState.getInstance().selectedPhotos) {
                        final File file = new File(photo.getPath());
                        file.delete();
                        list.add(photo.getPath());
                        try {
                            // If a deleted photo's URI is AppState.lastPhotoUri, that photo is
                            // marked as no longer available.
                            if (photo.getUri().equals(io.calrivel.global.AppState.lastPhotoUri)) {
                                io.calrivel.global.AppState.lastPhotoAvailable = false;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    String[] array = list.toArray(new String[list.size()]);

                    // Media store entries for the deleted paths are removed, the selection is
                    // emptied, and the grid reloads from disk.
                    ImageUtils.removeMediaEntries(getApplicationContext(), array);
                    io.calrivel.global.AppState.getInstance().selectedPhotos.clear();
                    updateSelectionUi();
                    invalidateOptionsMenu();

                    loadPhotos();
                })
                .setNegativeButton(R.string.common_cancel, null).create().show();
    }

    @Override
    public void onBillingError(int i, Throwable th) {
        super.onBillingError(i, th);

        // Billing errors 1 and 3 lead to onUnlockConfirmed, the rewarded-ad offer; every other
        // code goes only to the base handler.
        switch (i) {
            case 1:
            case 3:
                this.onUnlockConfirmed();
                break;
            default:
                break;
        }

    }

    @Override
    public void onUnlockDismissed() {

    }

    @Override
    public void onUnlockConfirmed() {
        // A confirm dialog naming the combine feature appears only once the ad has loaded;
        // confirming shows the ad. Before that only a log line is written.
        if (this.rewardedAd.isLoaded()) {
            Dialogs.showConfirm(this,
                    this.getString(R.string.reward_use_cta),
                    this.getString(R.string.reward_use_intro, this.getString(R.string.myphotos_combine)),
                    null,
                    () -> showRewardedAd());
        } else {
            ImageUtils.logMessage("not loaded yet", "REWARD");
        }
    }

    public void onPhotoClick(final AdapterView<?> adapterView, final int position) {
        // The adapter item at the tapped position is taken as a MediaItem.
        final io.calrivel.global.button.MediaItem photo = (io.calrivel.global.button.MediaItem) adapterView.getItemAtPosition(position);
        this.onPhotoSelected(photo);
    }

    public void onPhotoSelected(final io.calrivel.global.button.MediaItem photo) {
        this.currentPhoto = photo;
        // In selection mode a tap records currentPhoto and refreshes the bar and menu; outside it
        // the photo opens in the preview.
        if (this.selectionMode) {
            updateSelectionUi();
        } else {
            this.openPreview();
        }
    }

    /**
     * An inner class reading and writing the activity's fields: the file list on the background
     * thread and the views on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadPhotosTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // The spinner shows while loading, and the no-photos drawable is cleared until the
            // result is known.
            progressBar.setVisibility(View.VISIBLE);
            ImageUtils.setCompoundDrawables(noPhotosText, 0, 0, 0, 0);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Files from an earlier load are dropped before listing again.
            MyPhotosActivity.this.photoFiles.clear();

            File[] primaryFiles = ImageUtils.getIdPhotosDir().listFiles();
            File[] secondaryFiles = ImageUtils.getPrintsDir().listFiles();

            // listFiles gives null for a missing or unreadable directory, counted here as zero;
            // three ID photos and two prints make a size of 5.
            int size = ((primaryFiles != null) ? primaryFiles.length : 0) +
                    ((secondaryFiles != null) ? secondaryFiles.length : 0);

            // No entries in either directory gives false, which shows the empty state.
            if (size == 0) return false;

            File[] files = new File[size];
            int q = 0;
            if (primaryFiles != null) {
                for (File f : primaryFiles) {
                    files[q++] = new File(f.getAbsolutePath());
                }
            }
            // The prints directory is read only when primaryOnly is false.
            if (!primaryOnly && secondaryFiles != null) {
                for (File f : secondaryFiles) {
                    files[q++] = new File(f.getAbsolutePath());
                }
            }

            for (File file : files) {
                // Only entries that ImageUtils accepts as images reach photoFiles.
                if (ImageUtils.isImageFile(file)) {
                    MyPhotosActivity.this.photoFiles.add(file);
                }
            }

            // Returns false when no image survived the filter.
            if (sortPhotosByDate()) {
                return true;
            } else
                return false;
        }


        @Override
        protected void onPostExecute(final Boolean found) {
            // A found result shows the grid and hides the empty layout, and the reverse when
            // nothing was found.
            MyPhotosActivity.this.noPhotosLayout.setVisibility(found ? View.GONE : View.VISIBLE);
            MyPhotosActivity.this.photoGrid.setVisibility(found ? View.VISIBLE : View.GONE);

            MyPhotosActivity.this.updateHeader(found);

            if (found) {
                // The list the grid reads is filled here, on the UI thread.
                buildPhotoItems();
                MyPhotosActivity.this.adapter.notifyDataSetChanged();
            } else {
                MyPhotosActivity.this.showEmptyHint();
            }
        }
    }

    /**
     * Builds one MediaItem per sorted file, in the same newest-first order, named after the file.
     */
    private void buildPhotoItems() {
        io.calrivel.global.AppState.getInstance().photos.clear();
        for (int q = 0; q < photoFiles.size(); q++) {
            io.calrivel.global.button.MediaItem item = new io.calrivel.global.button.MediaItem(this.photoFiles.get(q).getAbsolutePath());
            item.setName(this.photoFiles.get(q).getName());
            io.calrivel.global.AppState.getInstance().photos.add(item);
        }
    }

    private boolean sortPhotosByDate() {
        // An empty list returns false and is not sorted.
        if (this.photoFiles.size() == 0) return false;
        // newest first
        Collections.sort(this.photoFiles, new Comparator() {
            public int compare(Object o1, Object o2) {
                File file1 = (File) o1;
                File file2 = (File) o2;
                if (file1.lastModified() > file2.lastModified()) {
                    return -1;
                }
                if (file1.lastModified() < file2.lastModified()) {
                    return 1;
                }
                return 0;
            }
        });
        return true;
    }
}

/*
 * Main menu screen of the app. onCreate binds the menu buttons, starts two self-rescheduling
 * pollers, registers a broadcast receiver and loads a rewarded ad; onDestroy releases billing,
 * unregisters the receiver and clears both handlers. The pollers and the receiver re-read premium
 * status and remote-config flags into IapC, then redraw the pro card and the ad slot through
 * refreshAdSlot followed by updateAdVisibility. The buttons lead either to the size chooser and
 * then import, or to the saved-photos list, help or tutorial. Results return through
 * onActivityResult, and back presses go through an exit panel and a double-press check.
 */
package np.com.njs.autophotos.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.review.prompt.ReviewPrompt;

import io.calrivel.global.AnalyticsLogger;
import io.calrivel.global.AppState;
import io.calrivel.global.RemoteConfigValues;
import io.calrivel.global.a.OnboardingActivity;
import io.calrivel.global.support.Launcher;
import io.calrivel.global.s.AboutActivity;
import io.calrivel.global.s.SettingsActivity;
import io.calrivel.global.utils.AdPreferences;
import io.calrivel.global.utils.AdRequests;
import io.calrivel.global.utils.AnimationHelper;
import io.calrivel.global.utils.BitmapUtils;
import io.calrivel.global.utils.Diagnostics;
import io.calrivel.global.utils.Dialogs;
import io.calrivel.global.utils.ImageUtils;
import io.calrivel.global.utils.StateLogger;
import io.calrivel.sizechooser.SnipPhotoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import np.com.njs.autophotos.IapC;
import np.com.njs.autophotos.big.Backup;
import np.com.njs.autophotos.billing.Skus;
import np.com.njs.autophotos.i.PurchaseTracker;
import np.com.njs.autophotos.sf.HelpSupportActivity;
import np.com.njs.autophotos.sf.RatingActivity;
import np.com.njs.autophotos.tutorial.SampleItem;
import np.com.njs.autophotos.tutorial.SampleTutorialActivity;

public class MainActivity extends BaseActivity
		implements BaseActivity.UnlockCallback {

	/**
	 * Upper bound in milliseconds for the main poller's growing delay between runs.
	 */
	private final int maxDelay = 6000;
	/**
	 * Delay in milliseconds before the main poller's first run.
	 */
	private int initialDelay = 1000;
	/**
	 * Grows by 1000 on every poller run: 1300, 2300, 3300, 4300, 5300, then 6000 from then on.
	 */
	private int refreshDelay = 300;
	/**
	 * Starts true, so on the first poll a non-premium state counts as a change and refreshes the
	 * ad slot once more.
	 */
	private boolean lastPremium = true;
	private BroadcastReceiver stateReceiver;
	// The handlers of the self-rescheduling pollers, emptied in onDestroy.
	private Handler stateHandler, premiumHandler;
	LinearLayout backupHolder;
	/**
	 * adsInitialized makes the first poll build the ad slot once. sampleMode decides how a
	 * size-chooser result is handled. paused is set in onPause and read by onReady.
	 */
	boolean adsInitialized, sampleMode, paused;
	public boolean exitPanelShown;
	/**
	 * Guards against launching the preview more than once for the same new photo;
	 * resetPreviewState sets it back to true.
	 */
	boolean previewAllowed = true;
	ImageView mineIcon, proIcon;
	RelativeLayout importButton, mineButton, proButton, helpButton;
	LinearLayout exitContainer;
	TextView mineBadge, mineTitle, exitTitle, exitText, subheaderText;
	TextView proTitle, proDetail;
	ProgressBar proLoading;
	Button proCta, exitFinishButton, exitPurchaseButton;
	RewardedAd rewardedAd;
	Map savedPrefs;
	/**
	 * Starts at 0, so the first back press is always more than 2500 ms after it and only shows the
	 * snackbar.
	 */
	long lastBackPress = 0;

	public MainActivity() {
	}

	/**
	 * A visible panel slides down, is marked as shown, and back is pressed again after 300 ms.
	 * Because exitPanelShown is now true, that press skips the panel and goes to the double-press
	 * check.
	 */
	private void toggleExitPanel() {
		if (exitContainer.getVisibility() == View.VISIBLE) {
			AnimationHelper.hideWithSlideDown(exitContainer, 100L);
			exitPanelShown = true;

			// Yield to the animation and exit
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			}, 300);
		} else {
			AnimationHelper.slideUpWithDelayView(exitContainer,
					300L,
					0L);
		}
	}

	/**
	 * Static so that any activity can share the app. It sends plain text made of the share string
	 * and the store page for this package name, sets it as both text and title, and records the
	 * menu-share state.
	 */
	public static void shareApp(Activity activity) {
		StateLogger.setState(activity,
				StateLogger.StateKeys.menuShareButton);

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("text/plain");

		String text = activity.getString(R.string.share_text)
				+ " https://play.google.com/store/apps/details?id=" + activity.getPackageName();

		share.putExtra(android.content.Intent.EXTRA_TEXT,
				text);
		share.putExtra(Intent.EXTRA_TITLE,
				text);

		activity.startActivity(Intent.createChooser(share,
				activity.getString(R.string.common_share)));
		AnalyticsLogger.logRegular(activity.getLocalClassName(),
				"Sharing");
	}

	/**
	 * Counts files that pass ImageUtils.isImageFile in the photos and framed directories. listFiles returns
	 * null for a missing or unreadable directory, which is treated as empty.
	 */
	private int countPhotos() {
		// Example: three image files in the photos directory and a null list for the framed
		// directory return 3, from the early return below.
		int count = 0;
		File imageDir = ImageUtils.getIdPhotosDir();
		File framedDir = ImageUtils.getPrintsDir();
		File[] files = imageDir.listFiles();
		File[] framedFiles = framedDir.listFiles();

		if (files == null
				|| files.length == 0) {
			files = new File[0];
		}

		for (File file : files) {
			if (ImageUtils.isImageFile(file)) {
				count++;
			}
		}

		if (framedFiles == null
				|| framedFiles.length == 0) {
			return count;
		}

		for (File file : framedFiles) {
			if (ImageUtils.isImageFile(file)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * A new RewardedAd is always created, even when rewarded ads are disabled, so rewardedAd is
	 * never null after the first call. When disabled it is never loaded, and onUnlockConfirmed then
	 * returns early.
	 */
	private void loadRewardedAd() {
		// RewardedAd objects are created fresh here; showRewardedAd calls this again after an ad
		// closes, so the next unlock has a new one.
		rewardedAd = new RewardedAd(this, getString(R.string.admob_rewarded));

		if (IapC.rewardedAdsEnabled) {
			RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
				@Override
				public void onRewardedAdLoaded() {
					ImageUtils.logMessage("loaded", "REWARD");
				}

				@Override
				public void onRewardedAdFailedToLoad(int errorCode) {
					ImageUtils.logMessage("failed: "
							+ errorCode, "REWARD");
				}
			};

			// Load results are only logged. onUnlockConfirmed later checks isLoaded before
			// offering the ad.
			rewardedAd.loadAd(AdRequests.create(), adLoadCallback);
		}
	}

	/**
	 * Clears the static record of the last new photo, so onReady shows the default icon and may
	 * launch a preview again.
	 */
	private void resetPreviewState() {
		previewAllowed = true;
		AppState.lastPhotoUri = null;
		AppState.hasNewPhoto = false;
		AppState.lastPhotoSize = null;
	}

	/**
	 * Rebuilds the ad slot from the remote-config backup JSON and the premium/pro flags. The
	 * holder is emptied first, so every path starts with no children. Callers follow this with
	 * updateAdVisibility, which hides an empty holder.
	 */
	private void refreshAdSlot() {
		Backup backup = new Backup(RemoteConfigValues.getBackupAdJson());
		backupHolder.removeAllViews();

		final boolean isPro = IapC.proMode;

		// Statuses 8 and 9 resolve to a mode on this device; 9 also turns on the no-ads mode
		if (backup.status == 8
				|| backup.status == 9) {
			// Example: status 9 on a device with ad preferences disabled becomes 3 and sets the
			// no-ads flag. With preferences enabled, either 8 or 9 becomes 4.
			if (AdPreferences.isEnabled(this)) {
				backup.status = 4;
			} else {
				Backup.MIGRATION_NO_ADS_MODE = backup.status == 9;
				backup.status = 3;
			}
		}

		// Case 0 and any unknown status leave the holder empty, so it gets hidden.
		switch (backup.status) {
			case 0:
				break;
			case 5:
			case 6:
				// A non-pro premium user with status 5 or 6 gets the backup view and the method
				// returns. Anyone else falls through into the banner branch, where the same test
				// is false.
				if (!isPro && IapC.isPremium()) {
					backupHolder.addView(backup.getAdView(backupHolder));
					return;
				}
				// Otherwise load a banner as for 1 and 4
			case 1:
			case 4: {
				// Only reached for status 1 or 4 with this combination, since 5 and 6 returned
				// above. The slot then stays empty.
				if (!isPro && IapC.isPremium()) {
					return;
				}
				// Converts the container width from pixels to density-independent units for
				// AdSize. Example: 960 px at density 3.0 gives 320.
				int adWidth = (int) (getResources().getDimension(R.dimen.menu_container_width) / getResources().getDisplayMetrics().density);
				final AdView adView = new AdView(this);
				adView.setAdSize(new AdSize(adWidth,
						Math.min(120, helpButton.getMeasuredHeight())));
				adView.setAdUnitId(getString(io.calrivel.global.R.string.admob_banner));

				AdListener adListener = new AdListener() {
					@Override
					public void onAdClicked() {
						AnalyticsLogger.logRegular("native_ad_click",
								"main");
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						// Only statuses 1 and 6 swap in the backup view when the banner fails. For
						// 4 and 5 the holder stays empty and updateAdVisibility hides it.
						if (backup.status == 1
								|| backup.status == 6) {
							backupHolder.removeAllViews();
							backupHolder.addView(backup.getAdView(backupHolder));
						}

						updateAdVisibility();
					}

					@Override
					public void onAdImpression() {
						AnalyticsLogger.logRegular("native_ad_impression",
								"main");
					}

					@Override
					public void onAdLoaded() {
						AnalyticsLogger.logRegular("native_ad_load",
								"main");
						try {
							backupHolder.removeAllViews();
							backupHolder.addView(adView);
							// The banner loads asynchronously, after updateAdVisibility has
							// already hidden the empty holder, so the holder is made visible again
							// here.
							backupHolder.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							Diagnostics.logError(e);
						}
					}
				};
				adView.setAdListener(adListener);

				try {
					adView.loadAd(AdRequests.create());
				} catch (Exception e) {
					Diagnostics.logError(e);
				}
				break;
			}
			case 2:
				// Status 2 shows the backup view whatever the premium state.
				backupHolder.addView(backup.getAdView(backupHolder));
				return;
			case 3:
				// Status 3 shows the backup view to pro users and to non-premium users. Status 7,
				// below, covers the remaining case: non-pro premium users.
				if (isPro || !IapC.isPremium()) {
					backupHolder.addView(backup.getAdView(backupHolder));
				}
				return;
			case 7:
				if (!isPro && IapC.isPremium()) {
					backupHolder.addView(backup.getAdView(backupHolder));
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Any exception from showing the ad is swallowed, so an ad that fails to show does nothing
	 * visible.
	 */
	private void showRewardedAd() {
		try {
			RewardedAdCallback adCallback = new RewardedAdCallback() {
				@Override
				public void onRewardedAdClosed() {
					ImageUtils.logMessage("closed", "REWARD");
					// A shown rewarded ad cannot be shown again, so a new one is created and
					// loaded before continuing.
					loadRewardedAd();

					// If the reward was earned, rewardEarned is now true, so onClickWhatsNew opens
					// the size chooser in sample mode instead of the tutorial dialog.
					onClickWhatsNew(null);
				}

				@Override
				public void onUserEarnedReward(RewardItem rewardItem) {
					ImageUtils.logMessage("rewarded", "REWARD");
					IapC.rewardEarned = true;
				}
			};
			rewardedAd.show(this,
					adCallback);
		} catch (Exception ignored) {

		}
	}

	private void registerStateReceiver() {
		// Computed once here, before the receiver exists. onCreate reads rewardOfferActive right
		// after this call to choose the subheader text, and the first poll reads it too.
		IapC.preImportEnabled = RemoteConfigValues.isCrazyAds();
		IapC.rewardOfferActive = !IapC.isPremium()
				&& (RemoteConfigValues.isFlagSet(this)
				|| RemoteConfigValues.isReward());
		IapC.rewardedAdsEnabled = RemoteConfigValues.isCrazyOks();

		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,
			                      Intent intent) {
				// Broadcasts are ignored while the screen is not visible. The flags keep their
				// last values until the next broadcast or recreation.
				if (visible) {
					IapC.preImportEnabled = RemoteConfigValues.isCrazyAds();
					IapC.rewardOfferActive = !IapC.isPremium()
							&& (RemoteConfigValues.isFlagSet(MainActivity.this)
							|| RemoteConfigValues.isReward());
					IapC.rewardedAdsEnabled = RemoteConfigValues.isCrazyOks();
					// Records the flag, so that RemoteConfigValues.isFlagSet keeps the offer
					// active on later evaluations even if isReward changes.
					if (IapC.rewardOfferActive) {
						RemoteConfigValues.setFlag(MainActivity.this);
					}

					refreshAdSlot();
					updateAdVisibility();
				}
			}
		};
		// The receiver stays registered until onDestroy unregisters it.
		registerReceiver(stateReceiver,
				new IntentFilter("F00B4R3RCF6"));
	}

	/**
	 * Both runnables repost themselves and run until onDestroy clears the handlers. The first
	 * starts after initialDelay with a growing interval; the second runs every 10 seconds.
	 */
	private void startStatePoller() {
		Handler stateHandler = new Handler();
		this.stateHandler = stateHandler;
		stateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Swaps the loading spinner for the pro icon once the first poll has run.
				proLoading.setVisibility(View.GONE);
				proIcon.setVisibility(View.VISIBLE);

				if (!IapC.isPremium()
						&& IapC.rewardOfferActive) {
					findViewById(R.id.menu_btn_pro_contents).setVisibility(View.GONE);
				}

				// Unreported purchases turn the card into a restore prompt, which matches pro(),
				// where the button then restores instead of opening the store.
				if (PurchaseTracker.countUnreported(MainActivity.this,
						billing)
						> 0) {
					proTitle.setText(R.string.store_restore_purchases);
					proDetail.setText(R.string.store_onetime);
					proCta.setText(R.string.store_restore_purchases);
					proIcon.setAnimation(null);
				}

				// During a promo the card keeps the sale layout even for premium users.
				if (IapC.isPremium()
						&& !AppState.promoActive) {
					proIcon.setAnimation(null);
					proIcon.setImageResource(R.drawable.premium160);
					proTitle.setText(R.string.store_premium);
					proDetail.setText(R.string.common_thankyou);
					proCta.setVisibility(View.GONE);
				} else {
					// The animation is only started when none is running, so repeated polls do not
					// restart it.
					if (proIcon.getAnimation() == null) {
						Animation giftbox = AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.giftbox);
						proIcon.startAnimation(giftbox);
					}
					proIcon.setImageResource(R.drawable.gift160);
					proDetail.setText(R.string.store_onetime);
					proCta.setVisibility(View.VISIBLE);

					try {
						proTitle.setText(String.format(Locale.getDefault(),
								getString(R.string.welcome_sale),
								50));
					} catch (Exception ignore) {

					}
				}

				// Builds the ad slot once on the first poll, after the layout has been measured,
				// so the banner height can use helpButton's measured height.
				if (!adsInitialized) {
					refreshAdSlot();
					updateAdVisibility();
					adsInitialized = true;
				}

				// refreshPending is inherited state. It lets other code request one ad-slot
				// rebuild on the next poll.
				if (refreshPending) {
					refreshAdSlot();
					updateAdVisibility();
					refreshPending = false;
				}

				// Rebuilds the ad slot when premium status flips, for example right after a
				// purchase.
				boolean currentPremium = IapC.isPremium();
				if (lastPremium != currentPremium) {
					refreshAdSlot();
					updateAdVisibility();
					lastPremium = currentPremium;
				}

				refreshDelay = Math.min(maxDelay,
						refreshDelay + 1000);
				stateHandler.postDelayed(this,
						refreshDelay);
			}
		},
				initialDelay);

		Handler premiumHandler = new Handler();
		this.premiumHandler = premiumHandler;
		// Every 10 s, rebuilds the ad slot while premium. The first run is queued on stateHandler
		// and later runs on premiumHandler; onDestroy clears both.
		stateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (IapC.isPremium()) {
					refreshAdSlot();
					updateAdVisibility();
				}
				premiumHandler.postDelayed(this,
						10000);
			}
		},
				10000);
	}

	/**
	 * Shows the review prompt and also starts RatingActivity with a boolean extra. onCreate checks
	 * for the same extra key on its own intent.
	 */
	private void openRating() {
		Intent intent = new Intent(MainActivity.this,
				RatingActivity.class);
		intent.putExtra("asidfi9sd9f",
				true);
		ReviewPrompt.show(this);
		Launcher.start(this,
				intent);
	}

	@Override
	protected boolean hasBackButton() {
		return false;
	}

	/**
	 * The chosen size returns through onActivityResult with request code 1238, where sampleMode
	 * decides the next step. sampleMode is sent as one extra, and a second flag extra is added
	 * only when it is true.
	 */
	protected void openSnipSizes() {
		Intent intent = new Intent(this,
				SnipPhotoSize.class);
		intent.putExtra("photo_sizes",
				RemoteConfigValues.getPhotoSizes());

		if (sampleMode) {
			intent.putExtra("asDepidfaoisd",
					true);
		}
		intent.putExtra("asdfaoisd",
				sampleMode);
		startActivityForResult(intent,
				1238);
	}

	@Override
	protected boolean hasTitle() {
		return false;
	}

	/**
	 * Shows the exit panel only when online, with at least one recent photo, and only until the
	 * rate state is set.
	 */
	private boolean isExitPanelNeeded() {
		return ImageUtils.isNetworkAvailable(this)
				&& AppState.getInstance().recentPhotos != null
				&& AppState.getInstance().recentPhotos.size() > 0
				&& !StateLogger.isStateSet(this,
				StateLogger.StateKeys.menuRateButton);
	}

	private void bindViews() {
		subheaderText = findViewById(R.id.menu_subheader_text);
		importButton = findViewById(R.id.menu_btn_import);
		proLoading = findViewById(R.id.menu_btn_pro_loading);
		proButton = findViewById(R.id.menu_btn_pro);
		proIcon = findViewById(R.id.menu_btn_pro_icon);
		proTitle = findViewById(R.id.menu_btn_pro_title);
		proDetail = findViewById(R.id.menu_btn_pro_detail);
		proCta = findViewById(R.id.menu_btn_pro_cta);
		mineButton = findViewById(R.id.menu_btn_mine);
		mineBadge = findViewById(R.id.menu_btn_mine_badge);
		mineTitle = findViewById(R.id.menu_btn_mine_title);
		mineIcon = findViewById(R.id.menu_btn_mine_icon);
		helpButton = findViewById(R.id.menu_btn_help);

		// Bind exit menu
		exitContainer = findViewById(R.id.exit_container);
		// Hidden at start; toggleExitPanel slides it in on back press.
		exitContainer.setVisibility(View.GONE);
		exitTitle = findViewById(R.id.exit_title);
		exitText = findViewById(R.id.exit_text);
		exitFinishButton = findViewById(R.id.exit_button_finish);
		exitPurchaseButton = findViewById(R.id.exit_button_purchase);

		backupHolder = findViewById(R.id.menu_backup_holder);

		exitFinishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		exitPurchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openRating();
			}
		});

		// Bind go buttons.
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A direct import clears sample mode, so the size-chooser result goes to
				// requestImportPermission.
				sampleMode = false;
				openSnipSizes();
			}
		});

		mineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMyPhotos(view);
			}
		});

		proCta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pro(view);
			}
		});

		findViewById(R.id.menu_btn_guide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSampleTutorial();
			}
		});

		findViewById(R.id.menu_btn_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openHelpSupport(view);
			}
		});

		findViewById(R.id.menu_subheader).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickWhatsNew(view);
			}
		});

		// Pre-animate the buttons. Don't animate the pro one.
		AnimationHelper.slideInFromRightView(importButton, 300L, 500L);
		// Staggered slide-ins; the pro button is animated separately in onResume.
		AnimationHelper.slideInFromRightView(mineButton, 400L, 600L);
		AnimationHelper.slideInFromRightView(helpButton, 500L, 700L);
	}

	/**
	 * Hides the ad holder exactly when it has no children.
	 */
	private void updateAdVisibility() {
		ImageUtils.setHidden(backupHolder,
				backupHolder.getChildCount()
						== 0);
	}

	/**
	 * Clears the preview state, and sets the photos-button state only when recent photos exist.
	 */
	private void prepareForMine() {
		resetPreviewState();

		if (AppState.getInstance()
				.recentPhotos != null
				&& AppState.getInstance()
				.recentPhotos.size() > 0) {
			StateLogger.setState(this,
					StateLogger.StateKeys.menuPicsButton);
		}
	}

	@Override
	public void onBillingReady() {
		super.onBillingReady();

		// Pushes the now-ready billing client into IapC, so later isPremium and isPurchased checks
		// see its purchases.
		IapC.getInstance().update(billing);
	}

	@Override
	protected void onReady() {
		super.onReady();

		// The slide-in runs only on first display, not when returning from a paused state.
		if (!paused) {
			findViewById(R.id.rootview).startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right));
		}

		mineBadge.setAnimation(null);
		// Reloads the shared state if it is stale before reading hasNewPhoto and recentPhotos.
		if (AppState.getInstance().isStale()) {
			AppState.getInstance().reload();
		}

		if (AppState.hasNewPhoto) {
			// Shows a provisional "1"; the background count below overwrites it with the real
			// total.
			mineBadge.setText(String.valueOf(1));
			mineBadge.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.new_pic));

			try {
				if (AppState.lastPhotoUri != null) {
					// Decodes the new photo at the icon's layout size in RGB_565. Any decode
					// failure leaves the previous image in place.
					int width = mineIcon.getLayoutParams().width;
					int height = mineIcon.getLayoutParams().height;
					Bitmap previewCrop = BitmapUtils.loadBitmapResized(this,
							AppState.lastPhotoUri,
							width,
							height,
							Bitmap.Config.RGB_565);
					mineIcon.setImageBitmap(previewCrop);
				}
			} catch (Exception ignored) {
			}

			// With a new image, launch preview
			if (previewAllowed) {
				// Cleared before launching, so a later onReady with the same photo does not open a
				// second preview.
				previewAllowed = false;
				Intent previewIntent = new Intent(this,
						PreviewActivity.class);
				previewIntent.setData(AppState.lastPhotoUri);
				previewIntent.putExtra(PreviewActivity.filePathExtra,
						AppState.lastPhotoUri.getPath());
				previewIntent.putExtra("lakjfwes",
						true);

				try {
					previewIntent.putExtra("lakjf",
							AppState.lastPhotoSize.toJson().toString());
				} catch (Exception e) {
					Diagnostics.logError(e);
				}

				// The preview result uses request code 150, which onActivityResult does not
				// handle.
				startActivityForResult(previewIntent,
						150);
			}
		} else {
			mineIcon.setImageResource(R.drawable.myphotos160);

			if (paused
					&& !StateLogger.isStateSet(this,
					StateLogger.StateKeys.menuHelpButton)
					&& (AppState.getInstance()
					.recentPhotos != null && AppState.getInstance()
					.recentPhotos.size() >= 2)) {
				boolean hasNewPhoto = AppState.hasNewPhoto;
			}
		}

		// Counts files off the main thread, then sets the badge on the main thread. Example: 0
		// files shows "0" but hides the badge.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void[] params) {
				return count(params);
			}

			@Override
			protected void onPostExecute(Integer count) {
				showCount(count);
			}

			protected Integer count(Void... params) {
				return countPhotos();
			}

			protected void showCount(Integer count) {
				mineBadge.setText(String.valueOf(count));
				mineBadge.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
			}
		}.execute();
	}

	/**
	 * Clears the preview state first, so the photo from the coming import can trigger a preview in
	 * onReady.
	 */
	public void requestImportPermission() {
		resetPreviewState();

		PermissionHandler permissionHandler = new PermissionHandler() {
			@Override
			public void onGranted() {
				final Intent intent = new Intent(MainActivity.this,
						ImportActivity.class);
				// If storage is still not writable after the permission is granted, ProcessPhoenix
				// restarts the process and opens the import screen in the new one.
				if (ImageUtils.canWriteExternalStorage()) {
					// The interstitial shows first, only when pre-import is enabled.
					if (IapC.preImportEnabled) {
						// showInterstitialAd is called just before ImportActivity starts, and only
						// when pre-import is enabled.
						showInterstitialAd();
					}
					startActivity(intent);
					StateLogger.setState(MainActivity.this,
							StateLogger.StateKeys.menuImportButton);
				} else {
					ProcessPhoenix.triggerRebirth(MainActivity.this,
							intent);
				}
			}
		};

		Permissions.Options permissionOptions =
				new Permissions.Options()
						.setSettingsDialogTitle(getString(R.string.permission_error_title))
						.setSettingsDialogMessage(getString(R.string.permission_rationale_storage_forced));

		Permissions.check(MainActivity.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				R.string.permission_rationale_storage,
				permissionOptions,
				permissionHandler);
	}

	/**
	 * Same permission flow as import. The saved-photos screen returns with code 163, and an
	 * "import_photos" extra in its result starts an import.
	 */
	public void openMyPhotos(final View view) {
		PermissionHandler permissionHandler = new PermissionHandler() {
			@Override
			public void onGranted() {
				final Intent mineIntent = new Intent(MainActivity.this,
						MyPhotosActivity.class);
				if (ImageUtils.canWriteExternalStorage()) {
					prepareForMine();
					startActivityForResult(mineIntent,
							163);
				} else {
					ProcessPhoenix.triggerRebirth(MainActivity.this,
							mineIntent);
				}
			}
		};

		Permissions.Options permissionOptions =
				new Permissions.Options()
						.setSettingsDialogTitle(getString(R.string.permission_error_title))
						.setSettingsDialogMessage(getString(R.string.permission_rationale_storage_forced));

		Permissions.check(MainActivity.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				R.string.permission_rationale_storage,
				permissionOptions,
				permissionHandler);
	}

	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent data) {
		super.onActivityResult(requestCode,
				resultCode,
				data);
		// Code 100 is handled before the RESULT_OK check, so a cancelled result still refreshes
		// ads for premium users or offers the rewarded unlock.
		if (requestCode == 100) {
			if (IapC.isPremium()) {
				refreshAdSlot();
				updateAdVisibility();
			} else if (IapC.rewardOfferActive) {
				onUnlockConfirmed();
			}
		}

		// Codes 1238 and 163 below act only on a successful result.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == 1238) {
			// Sample mode goes straight to ImportActivity with a flag extra and no permission
			// check; a normal pick asks for storage permission first.
			if (sampleMode) {
				Intent i = new Intent(MainActivity.this,
						ImportActivity.class);
				i.putExtra("alksdffff",
						true);
				startActivity(i);
				StateLogger.setState(this,
						StateLogger.StateKeys.menuSubheaderButton);
			} else {
				requestImportPermission();
			}
		} else if (requestCode == 163) {
			// Reached only with RESULT_OK, where data is expected to be non-null.
			if (data.hasExtra("import_photos")) {
				requestImportPermission();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press shows the exit panel if it applies. After that, two presses within
		// 2500 ms are needed to leave. Example: presses at t=0 and t=1800 ms exit; presses at t=0
		// and t=3000 ms only show the snackbar twice.
		if (isExitPanelNeeded()
				&& !exitPanelShown) {
			toggleExitPanel();
		} else if (System.currentTimeMillis()
				- lastBackPress < 2500) {
			super.onBackPressed();
		} else {
			lastBackPress = System.currentTimeMillis();
			ImageUtils.showSnackbar(this,
					R.string.common_back);
		}
	}

	/**
	 * Opens the size chooser in sample mode when the background SKU is owned, a reward was earned
	 * or the reward offer is active. Otherwise it shows the tutorial dialog with this activity as
	 * the unlock callback.
	 */
	public void onClickWhatsNew(View view) {
		if (IapC.isPurchased(Skus.BACKGROUND)
				|| IapC.rewardEarned
				|| IapC.rewardOfferActive
		) {
			sampleMode = true;
			openSnipSizes();
		} else {
			sampleMode = false;
			showTutorialDialog(this,
					R.raw.demo_auto,
					Skus.COMBO,
					R.string.online_whatsnew,
					R.string.helper_pro_bg,
					this);
			// Records where the store was entered from, for the store flow that may follow the
			// dialog.
			AppState.storeSource = "menubanner";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.am);
		// Views must be bound before the poller and receiver run, because both touch them.
		bindViews();
		try {
			// Any exception here is swallowed, so the pro card and ad slot would then only update
			// through the receiver, onAdsChanged or activity results.
			startStatePoller();
		} catch (Exception e) {
		}

		// Must run before the subheader text below is chosen, because it sets rewardOfferActive.
		registerStateReceiver();

		MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));

		// Snapshot of every default preference, used here only for the log line.
		savedPrefs = PreferenceManager.getDefaultSharedPreferences(this).getAll();
		ImageUtils.logMessage(savedPrefs.toString(),
				"tag");

		// Started with the rating extra, the screen opens the rating flow and marks the exit panel
		// as shown, so back does not show the panel again.
		if (getIntent().hasExtra("asidfi9sd9f")) {
			openRating();
			exitPanelShown = true;
		}

		if (IapC.rewardOfferActive) {
			subheaderText.setText(getString(io.calrivel.global.R.string.bg_title));
		} else {
			subheaderText.setText(getString(io.calrivel.global.R.string.online_whatsnew));
		}

		// The start hint appears until the import state is set after a successful import launch.
		if (!StateLogger.isStateSet(this, StateLogger.StateKeys.menuImportButton)) {
			showHint(importButton, R.string.common_start);
		}

		try {
			// The rewarded ad load is the last step, and any exception from it is swallowed.
			loadRewardedAd();
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mm,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Releases billing before resetting state and unregistering. stateReceiver is always set
		// in onCreate, so unregistering it is expected to succeed.
		if (billing != null) {
			billing.release();
		}
		resetPreviewState();

		unregisterReceiver(stateReceiver);
		// The pollers reschedule themselves, so they are stopped here with the screen.
		if (stateHandler != null) stateHandler.removeCallbacksAndMessages(null);
		if (premiumHandler != null) premiumHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_main_info) {
			StateLogger.setState(this,
					StateLogger.StateKeys.menuAboutButton);
			startActivity(new Intent(this,
					AboutActivity.class));
		} else if (id == R.id.menu_main_settings) {
			StateLogger.setState(this,
					StateLogger.StateKeys.menuSettingsButton);
			startActivity(new Intent(this,
					SettingsActivity.class));
		} else if (id == R.id.menu_main_share) {
			shareApp(this);
		} else if (id == R.id.menu_main_guide) {
			openSampleTutorial();
		} else if (id == R.id.menu_main_update) {
			ImageUtils.openStoreListing(this,
					getString(R.string.error_play_store));
		} else if (id == R.id.menu_main_demo) {
			startActivity(new Intent(this,
					OnboardingActivity.class));
		} else if (id == R.id.menu_main_restore) {
			startStoreActivity(this,
					true);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Marks the pause, so the next onReady skips the slide-in animation.
		paused = true;

		// Auto-close exit menu
		AnimationHelper.hideWithSlideDown(exitContainer,
				300L);

		// With an active reward offer for a non-premium user, the pro contents are hidden at once;
		// otherwise they fade out. onResume mirrors this.
		if (!IapC.isPremium()
				&& IapC.rewardOfferActive) {
			findViewById(R.id.menu_btn_pro_contents).setVisibility(View.GONE);
		} else {
			AnimationHelper.fadeOutWithDelayView(findViewById(R.id.menu_btn_pro_contents),
					200L,
					0L);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!IapC.isPremium()
				&& IapC.rewardOfferActive) {
			findViewById(R.id.menu_btn_pro_contents).setVisibility(View.GONE);
		} else {
			AnimationHelper.slideInFromRightView(findViewById(R.id.menu_btn_pro_contents),
					200L,
					0L);
		}
	}

	public void openHelpSupport(View v) {
		startActivity(new Intent(this,
				HelpSupportActivity.class));

		StateLogger.setState(this,
				StateLogger.StateKeys.menuHelpButton);
	}

	/**
	 * The first check's result is discarded, so only the restore-or-store decision below has an
	 * effect.
	 */
	public void pro(View v) {
		if (!IapC.isPurchased(Skus.COMBO)
				&& IapC.isPurchased(Skus.BACKGROUND)) {
			IapC.isPurchased(Skus.UPGRADE);
		}

		// When online with a restorable purchase, the button restores that purchase instead of
		// opening the store. pendingSku records which SKU is being restored.
		if (ImageUtils.isNetworkAvailable(this)
				&& PurchaseTracker.countUnreported(this,
				billing)
				> 0) {
			// Stores the SKU in the inherited pendingSku as well, so purchase callbacks can tell
			// which SKU is being restored.
			String purchaseCode = pendingSku = PurchaseTracker.findUnreported(this,
					billing);
			billing.purchase(this,
					purchaseCode);
		} else {
			// Offline, or with nothing to restore, opens the store screen and records the source
			// as "menustore".
			startStoreActivity(this,
					false);
			AnalyticsLogger.logLog(getLocalClassName(),
					"Open Store");
			StateLogger.setState(this,
					StateLogger.StateKeys.menuStoreButton);
			AppState.storeSource = "menustore";
		}
	}

	public void openSampleTutorial() {
		Intent i = new Intent(this,
				SampleTutorialActivity.class);

		// Eighteen examples in display order. Four good ones (perfect, normal glasses, toddler,
		// infant) use green colours and the check icon; the other fourteen use red and the cross.
		ArrayList<SampleItem> samples = new ArrayList<>();

		samples.add(new SampleItem(R.string.sample_perfect,
				R.string.sample_perfect_detail,
				R.drawable.sample_good_perfect,
				ContextCompat.getColor(this,
						R.color.bg_light_green),
				ContextCompat.getColor(this,
						R.color.material_green),
				R.drawable.ic_checked));

		samples.add(new SampleItem(R.string.sample_title_light,
				R.string.sample_light_darkness,
				R.drawable.sample_bad_darkness,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_light,
				R.string.sample_light_exposure,
				R.drawable.sample_bad_exposure,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_position,
				R.string.sample_pose_headgap,
				R.drawable.sample_bad_head_gap,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_position,
				R.string.sample_pose_blur,
				R.drawable.sample_bad_perspective,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_position,
				R.string.sample_pose_portrait,
				R.drawable.sample_bad_portrait,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_expression,
				R.string.sample_expression_smile,
				R.drawable.sample_bad_smile,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_expression,
				R.string.sample_expression_tilt,
				R.drawable.sample_bad_tilt,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_expression,
				R.string.sample_expression_eyes,
				R.drawable.sample_bad_eyes,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_covering,
				R.string.sample_covering_hair,
				R.drawable.sample_bad_hair,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_covering,
				R.string.sample_covering_hat,
				R.drawable.sample_bad_hat,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		samples.add(new SampleItem(R.string.sample_title_glasses,
				R.string.sample_glass_normal,
				R.drawable.sample_good_glasses,
				ContextCompat.getColor(this,
						R.color.bg_light_green),
				ContextCompat.getColor(this,
						R.color.material_green),
				R.drawable.ic_checked));

		samples.add(new SampleItem(R.string.sample_title_glasses,
				R.string.sample_glass_sunglasses,
				R.drawable.sample_bad_glasses,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));
		samples.add(new SampleItem(R.string.sample_title_obstacles,
				R.string.sample_obstacles_phone,
				R.drawable.sample_bad_phone,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));
		samples.add(new SampleItem(R.string.sample_title_obstacles,
				R.string.sample_obstacles_pet,
				R.drawable.sample_bad_pet,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));
		samples.add(new SampleItem(R.string.sample_title_child,
				R.string.sample_child_ok,
				R.drawable.sample_good_toddler,
				ContextCompat.getColor(this,
						R.color.bg_light_green),
				ContextCompat.getColor(this,
						R.color.material_green),
				R.drawable.ic_checked));
		samples.add(new SampleItem(R.string.sample_title_child,
				R.string.sample_child_sleep,
				R.drawable.sample_good_infant,
				ContextCompat.getColor(this,
						R.color.bg_light_green),
				ContextCompat.getColor(this,
						R.color.material_green),
				R.drawable.ic_checked));
		samples.add(new SampleItem(R.string.sample_title_child,
				R.string.sample_child_cover,
				R.drawable.sample_bad_childhead,
				ContextCompat.getColor(this,
						R.color.bg_light_red),
				ContextCompat.getColor(this,
						R.color.material_red),
				R.drawable.ic_unchecked));

		// The list goes to the tutorial activity along with an int and a boolean extra whose keys
		// are given as they stand.
		i.putExtra("zzzzzxcdfg",
				0);
		i.putExtra("zzzzxcv",
				samples);
		i.putExtra("zzzzzzssdf",
				true);
		startActivity(i);
	}

	@Override
	protected void onAdsChanged() {
		// Called by the base class when ad settings change; rebuilds the slot and updates
		// visibility in the usual order.
		refreshAdSlot();
		updateAdVisibility();
	}

	@Override
	public void onUnlockConfirmed() {
		// Does nothing until a rewarded ad has loaded. With rewarded ads disabled, loadRewardedAd
		// never loads one, so this always returns here.
		if (!rewardedAd.isLoaded()) {
			ImageUtils.logMessage("not loaded yet",
					"REWARD");
			return;
		}

		// The confirm action shows the rewarded ad. On close, showRewardedAd's callback reloads
		// the ad and reopens the unlock flow.
		Dialogs.showConfirm(this,
				getString(R.string.reward_use_cta),
				getString(R.string.reward_use_intro,
						getString(R.string.bg_title)),
				null,
				new Runnable() {
					@Override
					public void run() {
						showRewardedAd();
					}
				});
	}

	@Override
	public void onUnlockDismissed() {
	}

	@Override
	public void onBillingError(int purpose,
	                         Throwable error) {
		super.onBillingError(purpose,
				error);
		// Billing errors for purposes 1 and 3 fall back to offering the rewarded unlock.
		if (purpose == 1 || purpose == 3) {
			onUnlockConfirmed();
		}
	}

}

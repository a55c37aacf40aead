/*
 * Reads Firebase Remote Config values and one boolean preference flag through static methods.
 * fetch applies the local defaults, allows at most one run every 5 seconds and fetches with a
 * 120-second cache. On success it activates the values, sends a broadcast and updates the App base
 * URL. The getters read whatever values are active when called, so before activation they return
 * the defaults or values activated earlier.
 */
package io.calrivel.global;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.calrivel.global.utils.Diagnostics;

public class RemoteConfigValues {

	/**
	 * Milliseconds; it starts at 0, so the first fetch is never throttled.
	 */
	private static long lastFetchTime ;

	public static String getBackupAdJson() {
		// Each '|' becomes '"', so JSON can be stored with pipes: {|a|:1} becomes {"a":1}. The
		// pipe is escaped because it means "or" in a regex.
		return FirebaseRemoteConfig.getInstance().getString("backup_ad_json").replaceAll("\\|", "\"");
	}

	public static boolean isFlagSet(Context context) {
		// Reads false until setFlag stores true; nothing here sets it back.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("F00B4R3RCF6", false);
	}

	public static int getBlurRadius() {
		// The config long is narrowed to int by the cast.
		return (int) FirebaseRemoteConfig.getInstance().getLong("blur_radius");
	}

	public static String getFreeServiceUrl() {
		return FirebaseRemoteConfig.getInstance().getString("freeservice_url");
	}

	public static boolean isNoInterstitials() {
		return FirebaseRemoteConfig.getInstance().getBoolean("no_interstitials");
	}

	private static String getBaseUrl() {
		return FirebaseRemoteConfig.getInstance().getString("base_url");
	}

	public static boolean isCrazyOks() {
		return FirebaseRemoteConfig.getInstance().getBoolean("crazy_oks");
	}

	public static String getFeedbackUrl() {
		return FirebaseRemoteConfig.getInstance().getString("feedback_url");
	}

	public static boolean isAutoFive() {
		return FirebaseRemoteConfig.getInstance().getBoolean("auto_five");
	}

	public static boolean isReward() {
		return FirebaseRemoteConfig.getInstance().getBoolean("reward");
	}

	public static boolean isNoBanners() {
		return FirebaseRemoteConfig.getInstance().getBoolean("no_banners");
	}

	public static boolean isCrazyAds() {
		return FirebaseRemoteConfig.getInstance().getBoolean("crazy_ads");
	}

	public static String getPhotoSizes() {
		return FirebaseRemoteConfig.getInstance().getString("photo_sizes").replaceAll("\\|", "\"");
	}


	public static void setFlag(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("F00B4R3RCF6", true).apply();
	}

	public static boolean isCameraFaceDetection() {
		// This is the only getter that catches exceptions; on any failure it reports false.
		try {
			return FirebaseRemoteConfig.getInstance().getBoolean("camera_face_detection");
		} catch (Exception e) {
			return false;
		}
	}

	public static String getRecaptcha() {
		return FirebaseRemoteConfig.getInstance().getString("recaptcha");
	}

	public static void fetch(Context context) {


		final Context appContext = context.getApplicationContext();

		long now = System.currentTimeMillis();
		// For example, a call 3000 ms after the last one returns at once, while one 5000 ms later
		// goes ahead and resets the timer.
		if (now - lastFetchTime < 5000) return;
		lastFetchTime = now;


		final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
		// The defaults from R.xml.local_config are applied asynchronously.
		config.setDefaultsAsync(R.xml.local_config);

		long cacheExpiration = 120; // 120 seconds


		config.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					// On success the fetched values are activated, receivers are told through a
					// broadcast with the flag's action string, and App's base URL is refreshed.
					config.activate();
					appContext.sendBroadcast(new Intent("F00B4R3RCF6"));
					App.setBaseUrl(getBaseUrl());
				} else {
					// A failed fetch is only logged; the getters keep returning the values active
					// before it.
					Exception e = task.getException();
					if (e != null) {
						Diagnostics.logError(e);
					}
				}
			}
		});

		// Runs at once without waiting for the fetch, so App has a base URL taken from whatever
		// values are active right now.
		App.setBaseUrl(getBaseUrl());

	} // fetch()

}

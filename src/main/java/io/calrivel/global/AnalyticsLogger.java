/*
 * Sends analytics to Firebase Analytics through static methods. Each method first calls
 * shouldSkip, which blocks logging until init has stored the FirebaseAnalytics instance, and also
 * whenever a boolean preference read through SettingsActivity is off. Most methods build a Bundle
 * and log it as a SELECT_CONTENT event, telling the kinds apart by the ITEM_CATEGORY value
 * ("regular", "error", "new", "lead", "funnel" or "log"). logScreen and logEvent instead set the
 * current screen or a user property. App.onCreate calls init before any screen can log.
 */
package io.calrivel.global;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.calrivel.global.s.SettingsActivity;

public class AnalyticsLogger {
	/**
	 * Stays false until init runs, so shouldSkip keeps every method from touching analytics while
	 * it is still null.
	 */
	private static boolean initialized = false;
	private static FirebaseAnalytics analytics;


	public static void logRegular(String item_variant, String item_name) {
		if (shouldSkip()) return;
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "regular");
		bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, item_variant);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}


	public static void logError(String item_variant, String item_name) {
		if (shouldSkip()) return;
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "error");
		bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, item_variant);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public static void logNew(String item_variant, String item_name) {
		if (shouldSkip()) return;
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "new");
		bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, item_variant);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public static void logLead(String variant, String option) {
		if (shouldSkip()) return;
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "lead");
		bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, variant);
		// The same variant string is stored twice, once as ITEM_VARIANT and once as CHECKOUT_STEP.
		bundle.putString(FirebaseAnalytics.Param.CHECKOUT_STEP, variant);
		bundle.putString(FirebaseAnalytics.Param.CHECKOUT_OPTION, option);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public static void logSourceItem(String source, String item_id) {
		if (shouldSkip()) return;
		// Set only after the skip check, so while analytics is off App.lastItemId keeps its old
		// value ("none" at start).
		App.lastItemId = item_id;
		Bundle bundle = new Bundle();
		bundle.putString("source", source);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}



	public static void logScreen(Activity activity, String screen_name) {
		if (shouldSkip()) return;
		// A null screen class leaves the class name to the library's default for the given
		// activity.
		analytics.setCurrentScreen(activity, screen_name, null);
	}


	/**
	 * Calling init again replaces the stored instance and leaves the flag true.
	 */
	public static void init(Context context) {
		analytics = FirebaseAnalytics.getInstance(context);
		initialized = true;
	}


	public static void logBrand(String brandName) {
		if (shouldSkip()) return;
		Bundle bundle = new Bundle();
		bundle.putString("item_brand", brandName);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public static void logEvent(String category, String label) {
		if (shouldSkip()) return;
		// Logs no event: it sets a user property named by category to the value label.
		analytics.setUserProperty(category, label);
	}


	public static void logFunnel(String id, String name, double price, String value) {
		if (shouldSkip()) return;
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "funnel");
		// The price is sent as text, so 4.5 becomes the string "4.5" rather than a number.
		bundle.putString(FirebaseAnalytics.Param.PRICE, String.valueOf(price));
		bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, value);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
		bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, name);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	private static boolean shouldSkip() {
		if (!initialized) return true;
		// The preference is read again on every call, so changing the setting affects the next log
		// without calling init again.
		return !SettingsActivity.getPrefBoolean(App.getInstance().getApplicationContext(), "aslkdjf");
	}

    public static void logLog(String kind, String stage) {
        if (shouldSkip()) return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "log");
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, kind);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stage);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}

/*
 * Carries a premium feature name from the screen that opens a feature to the point where its use
 * is reported. The name is stored in a Bundle or Intent under this class's simple name, and
 * trackFeature reads it back and uploads it through the application's service binding.
 */
package ru.cyvavo.together.presenters;

import android.content.Intent;
import android.os.Bundle;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.PremiumData;

/**
 * Tracks usage of premium features.
 */
public class PremiumTrackingHelper {
	
	/********************* FEATURE CONSTANTS ************************/
	public static final String FEATURE_SETTINGS = "settings";
	/**
	 * Feature names stored as the extra value and uploaded unchanged.
	 */
	public static final String FEATURE_INTRO = "intro";
	public static final String FEATURE_TRANSITION = "transition";
	public static final String FEATURE_STICKER = "sticker";
	public static final String FEATURE_TEXT = "text";
	public static final String FEATURE_FILTER = "filter";
	public static final String FEATURE_NOIZE = "noize";
	public static final String FEATURE_SPEED = "speed";
	public static final String FEATURE_SOUNDTRACK = "soundtrack";
	public static final String FEATURE_VOICEOVER = "voiceover";
	
	/****************** add constants to bundle/intent ******************/
	public static final void addTrackingParam(Bundle bundle, String feature) {
		// A null bundle or feature leaves the bundle unchanged; the key is the class's simple
		// name, which trackFeature(Bundle) reads back.
		if (bundle != null && feature != null) {
			bundle.putString(PremiumTrackingHelper.class.getSimpleName(), feature);
		}
	}

	public static final void addTrackingParam(Intent intent, String feature) {
		if (intent != null && feature != null) {
			intent.putExtra(PremiumTrackingHelper.class.getSimpleName(), feature);
		}
	}

	/**************************** track feature ********************************/
	
	public static final void trackFeature(Bundle bundle) {
		// Bundles without the key are ignored; a key holding null is filtered out by the String
		// overload.
		if (bundle != null && bundle.containsKey(PremiumTrackingHelper.class.getSimpleName())) {
			trackFeature(bundle.getString(PremiumTrackingHelper.class.getSimpleName()));
		}
	}

	
	public static final void trackFeature(String feature) {
		// Null or empty names are skipped; otherwise a binding is acquired and the name is
		// uploaded.
		if (feature != null && !feature.isEmpty()) {
			PremiumData data = new PremiumData(feature);
			TogetherApplication.getInstance().acquireBinding().uploadData(16, 3, data);
		}
	}
	
	
}

/*
 * Sends Google Analytics events, screen views and e-commerce hits through a shared EasyTracker,
 * and gives callers string constants for categories, actions, screens and labels. The constructor
 * gets the tracker and sends an app-start event that also starts a new session ("&sc" set to
 * "start"). Each tracking method does nothing while debugMode is true. startActivity(String)
 * leaves a screen name ("&cd") set on the tracker, so several event methods clear it first;
 * otherwise their events would carry the last custom view name.
 */
package ru.cyvavo.together.manager;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ConcurrentModificationException;

public class GAManager {
	
	/**
	 * Event category names used as the first argument of createEvent; private, so callers pick a
	 * category only by choosing a tracking method.
	 */
	private class GACategories {
		public static final String UPLOAD = "Upload";
		public static final String DOWNLOAD = "Download";
		public static final String VIDEO = "Video";
		public static final String MONETIZATION = "Monetization";
		public static final String SOUNDTRACK = "Soundtrack";
		public static final String ALBUM = "Album";
		public static final String USER = "User";
		public static final String CDN = "CDN";
		public static final String INIT = "Initialization";
		public static final String SCREEN = "Screen";
		public static final String UX = "UX";
	}
	
	public class DownloadTypes {
		public static final String SINGLE_RECORD = "Single Record";
		public static final String MOVIE = "Movie";
	}
	
	public class GAScreens {
		public static final String ADD_ALBUM          = "Appear to Add Album";
		public static final String IMPORT_ALBUMS      = "Appear to Import Albums";
		public static final String ALBUM              = "Appear to Album";
		public static final String BROWSER            = "Appear to Browser";
		public static final String BROWSER_BY_ALBUM   = "Appear to Albums Browser";
		public static final String BROWSER_BY_DATE    = "Appear to Date Browser";
		public static final String BROWSER_BY_LOCATION= "Appear to Geo Browser";
		public static final String BROWSER_BY_TAG     = "Appear to Tags Browser";
		public static final String CREATE_RECORD      = "Appear to Create record";
		public static final String EDIT_RECORD        = "Appear to Edit record";
		public static final String IMPORT             = "Appear to Import";
		public static final String IMPORT_NEW_FOUND   = "Appear to Import new records";
		public static final String IMPORT_BY_DATE     = "Appear to Import Videos by date";
		public static final String IMPORT_BY_LOCATION = "Appear to Import Videos by location"; 
		public static final String IMPORT_FROM_ALBUM  = "Appear to Import from Album";
		public static final String PREMIUM            = "Appear to PREMIUM";
		public static final String RECORDS            = "Appear to Records";
		public static final String SETTINGS           = "Appear to Settings";
		public static final String SHARING            = "Appear to Share record";
		public static final String SHARING_YOUTUBE    = "Appear to YouTube Share";
		public static final String SHARING_INSTAGRAM  = "Appear to Instagram Share";
		public static final String SOUNDTRACKS        = "Appear to Soundtracks";
		public static final String VIDEO_EDITOR       = "Appear to Video Editor";
		public static final String VIDEO_PLAYER_ALBUM = "Appear to Album Player";
		public static final String VIDEO_PLAYER_RECORD= "Appear to Records Player";
		public static final String UPLOADS            = "Appear to Uploads";
		public static final String ADD_TAG            = "Appear to Add Tag";
		public static final String VIDEO_POLICY       = "Appear to Storage Policy";
		public static final String EDIT_PHOTO         = "Appear to Edit photo";
		public static final String ADD_LOCATION       = "Appear to Your Location";
		public static final String TEXT_OVERLAY       = "Appear to Edit text";
		public static final String ABOUT              = "Appear to About";
		public static final String VIDEO_EFFECTS      = "Appear to Change Filter";
		public static final String STICKER            = "Appear to Change Sticker";
		public static final String TRANSITION         = "Appear to Apply Transition";
		public static final String BORDER             = "Appear to Change Border";
		public static final String FEEDBACK           = "Appear to Feedback";
		public static final String TUTORIAL_LOCALITY  = "Appear to Tutorial Localition Permissions";
		public static final String TUTORIAL_MUSIC     = "Appear to Tutorial Splice";
		public static final String TUTORIAL_AUTH      = "Appear to Tutorial Login";
		public static final String TUTORIAL_START     = "Appear to Tutorial Start";
	}
	
	public class GACustomViews {
		public static final String ALBUM              = "Album";
		public static final String BROWSER_BY_TAG     = "Tags Browser";
		public static final String BROWSER_BY_GEO     = "Geo Browser";
		public static final String BROWSER_BY_DATE    = "Date Browser";
		public static final String BROWSER_BY_ALBUM   = "Albums Browser";
	}
	
	public class GActions {
		public static final String PAUSE = "Pause";
		public static final String RESUME = "Resume";
		public static final String ADD = "Add";
		public static final String CANCEL = "Cancel";
		public static final String FINISH = "Finish";
		public static final String STOP_STREAMING = "Stop video streaming";
		public static final String ADD_VIDEO = "Add video";
		public static final String REMOVE_VIDEO = "Remove video";
		public static final String ORIGINAL_SOUND = "Original sound";
		public static final String COMPOSE = "Compose on device";
		
		public static final String GO_PREMIUM = "GoPremium";
		public static final String SHARED = "Shared";
		public static final String IMPORTED = "Imported";
		public static final String CREATED = "Created";
		public static final String SELECT_SOUNDTRACK = "Select From Library";
		public static final String CLUSTERING = "Clustering";
		public static final String DOWNLOAD = "Download";
		public static final String UPLOAD = "Upload";
		public static final String CROSS_AUTH = "Cross-authorization";
		public static final String FAILURE = "Failure";
		
		public static final String CLICK_BUY_PREMIUM = "Attempt to buy Premium";
	}
	
	public class AuthTypes {
		public static final String FACEBOOK_AUTH = "facebook";
		public static final String GOOGLE_AUTH = "google";
		public static final String TWITTER_AUTH = "twitter";
		public static final String GUEST_AUTH = "anonymous";
	}
	
	public class PremiumFeatures
	{
		public static final String SPEED       = "Speed";
		public static final String FILTER      = "Filter";
		public static final String VOICEOVER   = "Voiceover";
		public static final String SOUNDTRACKS = "Soundtracks";
		public static final String SETTINGS    = "Settings";
		public static final String TEXT        = "Text";
		public static final String CLOUD_LIMIT = "Cloud limit";
	}
	
	
	/**
	 * Turns a byte length into a coarse size bucket, reported as the bucket's upper bound in
	 * megabytes, so event labels stay few and comparable.
	 */
	private static class VideoSizes
	{
		private static final int SIZE100MB = 100;
		private static final int SIZE10MB = 10;
		private static final int SIZE1MB = 1;
		private static final int UNKNOWN = 0;
		private static final int SIZE500MB = 500;
		private static final int SIZEMORE500MB = Integer.MAX_VALUE;
		
		/**
		 * fileLength must be non-null, since compareTo is called on it directly. The first
		 * threshold it exceeds, checked from largest down, picks the bucket. 250,000,000 yields
		 * "500", exactly 1,000,000 yields "1", 0 or a negative length yields "0", and anything
		 * above 500,000,000 yields the text of Integer.MAX_VALUE.
		 */
		public static String getTrackingSize(Long fileLength)
		{
			int size = UNKNOWN;
			if (fileLength.compareTo(500000000L) > 0)
				size = SIZEMORE500MB;
			else if (fileLength.compareTo(100000000L) > 0)
				size = SIZE500MB;
			else if (fileLength.compareTo(10000000L) > 0)
				size = SIZE100MB;
			else if (fileLength.compareTo(1000000L) > 0)
				size = SIZE10MB;
			else if (fileLength.compareTo(0L) > 0)
				size = SIZE1MB;
			return String.valueOf(size);
		}
	}
	
	
	/**
	 * Assigned only when the constructor gets a non-null context.
	 */
	private EasyTracker mGATracker;
	private boolean debugMode;
	
	/**
	 * debugMode and the tracker are set only inside the null check, so a null context leaves both
	 * at their defaults.
	 */
	public GAManager(Context context, boolean debugMode) {
		if (context != null) {
			this.debugMode = debugMode;
			mGATracker = EasyTracker.getInstance(context);
			mGATracker.send(MapBuilder.createEvent(GACategories.UX,
					"appstart", null, null).set("&sc",
					"start").build());
		}
	}
	
	/**
	 * Passes activity lifecycle to EasyTracker for automatic screen tracking; a
	 * ConcurrentModificationException from the tracker is printed and swallowed, so it never
	 * reaches the activity.
	 */
	public void startActivity(Activity activity) {
		if (activity != null && debugMode == false)
			try {
				mGATracker.activityStart(activity);
			} catch (ConcurrentModificationException er) {
				er.printStackTrace();
			}
	}
	
	/**
	 * Reports a view that is not an Activity: the name stays set on the tracker and is attached to
	 * every later hit until something resets "&cd".
	 */
	public void startActivity(String customViewName) {
		if (debugMode == false && customViewName != null
				&& !customViewName.isEmpty()) {
			mGATracker.set("&cd", customViewName);
			mGATracker.send(MapBuilder.createAppView().build());
		}
	}
	
	/**
	 * Counterpart of startActivity(Activity); unlike that method it does not catch exceptions from
	 * the tracker.
	 */
	public void stopActivity(Activity activity) {
		if (activity != null && debugMode == false) {
			mGATracker.activityStop(activity);
		}
	}
	
	/**
	 * Logged as an event in the Screen category with the screen name as the action, not as an app
	 * view, so the current "&cd" is left as it is.
	 */
	public void trackView(String appScreen) {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.SCREEN,
					appScreen, null, null).build());
		}
	}
	
	
	/**
	 * WiFi takes priority over WWAN. If connected is true but both flags are false, the label
	 * stays "Not Reachable", and it stays that too whenever connected is false.
	 */
	public void trackUploadScreen(boolean connected, boolean isWifi,
			boolean isWWAN) {
		if (debugMode == false) {
			String label = "Not Reachable";
			if (connected) {
				if (isWifi)
					label = "Reachable via WiFi";
				else if (isWWAN)
					label = "Reachable via WWAN";
			}
			mGATracker.send(MapBuilder.createEvent(GACategories.SCREEN,
					GAScreens.UPLOADS, label, 1l).build());
		}
	}
	
	/**
	 * The three clustering methods share category and action and differ only by label, so one run
	 * can report videos found, clusters and albums side by side, with the count as the event
	 * value.
	 */
	public void trackClusteringVideos(int count) {
		if (debugMode == false) {
			mGATracker.set("&cd", null);
			mGATracker.send(MapBuilder
					.createEvent(GACategories.INIT, GActions.CLUSTERING,
							"Videos discovered", (long) count).build());
		}
	}
	
	public void trackClusteringClusters(int count) {
		if (debugMode == false) {
			mGATracker.set("&cd", null);
			mGATracker.send(MapBuilder
					.createEvent(GACategories.INIT, GActions.CLUSTERING,
							"Clusters found", (long) count).build());
		}
	}
	
	public void trackClusteringAlbums(int count) {
		if (debugMode == false) {
			mGATracker.set("&cd", null);
			mGATracker.send(MapBuilder.createEvent(GACategories.INIT,
					GActions.CLUSTERING, "Albums created", (long) count)
					.build());
		}
	}
	
	/**
	 * The action text is written out here and matches GActions.UPLOAD and GActions.DOWNLOAD.
	 */
	public void trackCDN(boolean isUpload, double speed) {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.CDN,
					isUpload ? "Upload" : "Download", getCDNLabel(speed), null)
					.build());
		}
	}
	
	
	/**
	 * speed is compared against the raw thresholds 2,000,000 and 5,000,000, which the labels name
	 * as Mbps. 2,000,000 exactly falls in "2 to 5 Mbps", and so does 5,000,000 exactly, because
	 * only the lower bound is strict.
	 */
	private String getCDNLabel(double speed) {
		if (speed < 2000000)
			return "Below 2 Mbps";
		else if (speed <= 5000000)
			return "2 to 5 Mbps";
		else
			return "More than 5 Mbps";
	}
	
	
	/**
	 * Uploads
	 * 
	 * @param action
	 */
	public void trackUpload(String action, boolean isByUser) {
		// The action doubles as the event action and as the key for the label; an action not known
		// to getUploadLabel is still sent, with a null label.
		if (debugMode == false) {
			mGATracker.set("&cd", null);
			mGATracker.send(MapBuilder.createEvent(GACategories.UPLOAD, action,
					getUploadLabel(action, isByUser), 1l).build());
		}
	}
	
	/**
	 * downloadType is expected from DownloadTypes and goes straight into the label.
	 */
	public void trackDownload(String action, String downloadType) {
		if (debugMode == false) {
			mGATracker.set("&cd", null);
			mGATracker.send(MapBuilder.createEvent(GACategories.DOWNLOAD,
					action, downloadType, 1l).build());
		}
	}
	
	
	/**
	 * isByUser matters only for PAUSE: ("Pause", false) gives "Pause uploads by app". FINISH uses
	 * the singular "Finish upload". A null or unknown action gives null.
	 */
	private String getUploadLabel(String action, boolean isByUser) {
		if (action != null) {
			if (action.equals(GActions.ADD))
				return GActions.ADD + " uploads";
			else if (action.equals(GActions.PAUSE)) {
				String label = GActions.PAUSE + " uploads ";
				label += isByUser ? "by user" : "by app";
				return label;
			} else if (action.equals(GActions.RESUME))
				return GActions.RESUME + " uploads";
			else if (action.equals(GActions.CANCEL))
				return GActions.CANCEL + " uploads";
			else if (action.equals(GActions.FINISH))
				return GActions.FINISH + " upload";
		}
		return null;
	}
	
	// ///////////////////////// User
	// /////////////////////////////////////////////////////////////////////
	public void user_stopStreaming(Long fileLength,
			Long playDurationMiliseconds) {
		// The label is the size bucket of the streamed file and the value is the play time in
		// milliseconds; a null fileLength throws inside getTrackingSize.
		if (debugMode == false) {
			mGATracker.set("&cd", null);
			mGATracker.send(MapBuilder.createEvent(GACategories.USER,
					GActions.STOP_STREAMING,
					VideoSizes.getTrackingSize(fileLength),
					playDurationMiliseconds).build());
		}
	}
	
	
	/**
	 * 
	 * @param authType
	 *            (from AuthTypes)
	 * @param isSuccess
	 */
	public void user_crossAuthComplete(String authType, Boolean isSuccess) {
		// The label joins provider and outcome, e.g. "google;success". isSuccess is unboxed, so a
		// null Boolean throws NullPointerException.
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.USER,
					GActions.CROSS_AUTH, authType + ";"
							+ (isSuccess ? "success" : "failed"), null).build());
		}
	}
	
	// ///////////////////////// ALBUMS
	// /////////////////////////////////////////////////////////////////////
	public void album_addVideo(Boolean fromLib, int count) {
		// fromLib is unboxed for the ternary, so it must not be null; the count becomes the event
		// value.
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.ALBUM,
					GActions.ADD_VIDEO, fromLib ? "Library" : "Records",
					(long) count).build());
		}
	}
	
	
	public void album_removeVideo(int count) {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.ALBUM,
					GActions.REMOVE_VIDEO, null, (long) count).build());
		}
	}
	
	
	public void album_originalSound(int count) {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.ALBUM,
					GActions.ORIGINAL_SOUND, null, (long) count).build());
		}
	}
	
	/**
	 * isStartSending wins over isFinish; when both are false the label is "Fault".
	 */
	public void album_compose(boolean isStartSending, boolean isFinish) {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(
					GACategories.ALBUM,
					GActions.COMPOSE,
					isStartSending ? "Start" : (isFinish ? "Finish" : "Fault"),
					1l).build());
		}
	}
	
	public void video_shared() {
		if (debugMode == false) {
			// Any Throwable from building or sending the hit is printed and swallowed, so a
			// sharing flow is not interrupted by analytics.
			try {
				mGATracker.send(MapBuilder.createEvent(GACategories.VIDEO,
						GActions.SHARED, "Foursquare", null).build());
			} catch (Throwable er) {
				er.printStackTrace();
			}
		}
	}
	
	public void video_imported(boolean onImport, boolean isAutoImport,
			boolean isFromAlbum) {
		if (debugMode == false) {
			// With onImport the label is "Auto" or "New Found"; without it the label is "Album"
			// only when isFromAlbum is true, else null.
			String value = null;
			if (onImport) {
				value = isAutoImport ? "Auto" : "New Found";
			} else {
				value = isFromAlbum ? "Album" : null;
			}
			mGATracker.send(MapBuilder.createEvent(GACategories.VIDEO,
					GActions.IMPORTED, value, 1l).build());
		}
	}
	
	public void video_created() {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.VIDEO,
					GActions.CREATED, null, null).build());
		}
	}
	
	// / ///////Soundtrack
	public void soundtrack_select() {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.SOUNDTRACK,
					GActions.SELECT_SOUNDTRACK, null, null).build());
		}
	}
	
	
	// MONETIZATION
	public void go_premium(String feature) {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(
					GACategories.MONETIZATION, GActions.GO_PREMIUM, feature,
					1l).build());
		}
	}
	
	public void subscribe_premium(String transactionId, String itemName,
			String sku, Double price, String currencyCode) {
		// Sends an e-commerce transaction with zero tax and shipping, then a single item with
		// quantity 1 under the same transactionId, which is what links the item to that
		// transaction in the report.
		if (debugMode == false) {
			mGATracker.send(MapBuilder
					.createTransaction(transactionId, "In-app Store",
							price, 0d, 0d, currencyCode).build());
			mGATracker.send(MapBuilder.createItem(transactionId, itemName, sku,
					"Premium subscription", price, 1L, currencyCode)
					.build());
		}
	}
	
	
	public void trackPurchaseTry(String label) {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(
					GACategories.MONETIZATION, GActions.CLICK_BUY_PREMIUM,
					label, 1l).build());
		}
	}
	
	/**
	 * Sent as a generic UX failure event with a fixed label, without clearing "&cd".
	 */
	public void trackSingleVideoIsInCloud() {
		if (debugMode == false) {
			mGATracker.send(MapBuilder.createEvent(GACategories.UX,
					GActions.FAILURE, "FAILURE", 1l).build());
		}
	}
	
}

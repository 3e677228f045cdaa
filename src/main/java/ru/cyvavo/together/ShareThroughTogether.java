/*
 * Runs one share of app content to YouTube, Twitter or Instagram, choosing the target from a
 * SharingTypes name in the launching intent. onCreate reads every extra into fields, then init
 * looks up the views and sends control to one share method. YouTube publishing is asynchronous and
 * reports back through the YouTubeCallback methods, which update the views and clear the shared
 * in-progress flag. Instagram hands the content to that app and finishes at once. Activity results
 * are forwarded to whichever social util was cached, and onStart and onStop pair acquireBinding
 * and releaseBinding.
 */
package ru.cyvavo.together;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.cyvavo.together.enums.SharingContentTypes;
import ru.cyvavo.together.enums.SharingTypes;
import ru.cyvavo.together.utils.social.BaseSocialUtil;
import ru.cyvavo.together.utils.social.TwitterUtil;
import ru.cyvavo.together.utils.social.YouTubeUtil;

public class ShareThroughTogether extends ActionBarActivity implements YouTubeUtil.YouTubeCallback {
    /**
     * Static, so it is shared by every instance of this activity in the process; a second launch
     * while a publish is running will not start another one.
     */
    private static boolean isInProcess = false;
    /**
     * Set only by the Twitter and YouTube paths; on the Instagram path it stays null, so activity
     * results are not forwarded there.
     */
    private BaseSocialUtil cachedUtil;

    private TextView infoArea;
    private Button okButton;
    private ProgressBar progressView;

    public static final String INTENT_PARAM_SHARE_TYPE = "type";
    public static final String INTENT_PARAM_CONTENT_TYPE = "contentType";
    public static final String INTENT_PARAM_LOCAL_ID = "localId";
    public static final String INTENT_PARAM_REMOTE_ID = "mongoId";
    public static final String INTENT_PARAM_SHARE_TEXT = "shareText";
    public static final String INTENT_PARAM_SHARE_URI = "shareUri";

    private SharingTypes sharingType;
    private SharingContentTypes contentType;
    /**
     * The value -1 means no local id was given. The YouTube path requires a value other than -1.
     */
    private int localId = -1;
    private String mongoId;
    private String shareText;
    private Uri shareUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_through_together);
        readIntent(getIntent());
        init();
    }

    /**
     * If the intent is null, finish is called and every field keeps its default; init still runs
     * afterwards and returns early because sharingType is null.
     */
    private void readIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        } else {
            if (intent.hasExtra(INTENT_PARAM_SHARE_TYPE)) {
                // valueOf needs the exact constant name, such as YOUTUBE, and throws if the string
                // matches no constant.
                sharingType = SharingTypes.valueOf(intent.getStringExtra(INTENT_PARAM_SHARE_TYPE));
            }
            if (intent.hasExtra(INTENT_PARAM_CONTENT_TYPE)) {
                contentType = SharingContentTypes.valueOf(intent.getStringExtra(INTENT_PARAM_CONTENT_TYPE));
            }
            if (intent.hasExtra(INTENT_PARAM_LOCAL_ID)) {
                localId = intent.getIntExtra(INTENT_PARAM_LOCAL_ID, -1);
            }
            if (intent.hasExtra(INTENT_PARAM_REMOTE_ID)) {
                mongoId = intent.getStringExtra(INTENT_PARAM_REMOTE_ID);
            }
            if (intent.hasExtra(INTENT_PARAM_SHARE_TEXT)) {
                shareText = intent.getStringExtra(INTENT_PARAM_SHARE_TEXT);
            }
            if (intent.hasExtra(INTENT_PARAM_SHARE_URI)) {
                shareUri = intent.getParcelableExtra(INTENT_PARAM_SHARE_URI);
            }
        }
    }

    private void init() {
        infoArea = (TextView) findViewById(R.id.share_info_area);
        okButton = (Button) findViewById(R.id.share_info_ok_btn);
        progressView = (ProgressBar) findViewById(R.id.share_info_progress);
        // A missing share type ends the activity before any share starts; views were looked up
        // first, but none of them is touched.
        if (sharingType == null) {
            finish();
            return;
        }
        switch (sharingType) {
            case YOUTUBE:
                shareWithYouTube();
                break;
            case TWITTER:
                shareWithTwitter();
                break;
            case INSTAGRAM:
                shareWithInstagram();
                break;
        }
    }

    /**
     * Without a URI there is nothing to attach, so the activity simply closes. Otherwise the send
     * intent is limited to the Instagram package, carries the URI as the stream and the share
     * text, and the activity finishes right after handing it off.
     */
    private void shareWithInstagram() {
        if (shareUri == null) {
            finish();
        } else {
            infoArea.setText(R.string.message_instagram_publishing);
            okButton.setVisibility(View.GONE);
            Intent instaIntent = new Intent(android.content.Intent.ACTION_SEND);
            instaIntent.setType("video/*");
            instaIntent.setPackage("com.instagram.android");
            instaIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            instaIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(instaIntent);
            finish();
        }
    }

    /**
     * Tweets only non-empty text while no other share is running. The flag is set and cleared
     * around one call, so it blocks other shares only for the length of that call.
     */
    private void shareWithTwitter() {
        cachedUtil = TwitterUtil.getInstance();
        if (!isInProcess && shareText != null && !shareText.isEmpty()) {
            isInProcess = true;
            ((TwitterUtil) cachedUtil).tweet(mongoId, shareText);
            isInProcess = false;
        }
    }

    /**
     * The callback is registered before the guard, so it points to this activity even when the
     * guard stops a new publish. A publish starts only when no other share is running and localId,
     * a non-empty mongoId and contentType are all present; otherwise the screen stays on the
     * publishing message.
     */
    private void shareWithYouTube() {
        infoArea.setText(R.string.message_youtube_publishing);
        okButton.setVisibility(View.GONE);
        cachedUtil = YouTubeUtil.getInstance();
        ((YouTubeUtil) cachedUtil).updateCallback(this);
        if (!isInProcess && localId != -1 && mongoId != null && !mongoId.isEmpty() && contentType != null) {
            isInProcess = true;
            ((YouTubeUtil) cachedUtil).publishVideoContent(this, this, mongoId, contentType);
        }
    }

    /**
     * Shows the OK button so the user can close the screen, and clears the flag so a later share
     * can start.
     */
    @Override
    public void onYouTubeSuccess() {
        okButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        infoArea.setText(R.string.message_youtube_publishing_success);
        isInProcess = false;
    }

    @Override
    public void onYouTubeFault(int errorCode) {
        okButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        isInProcess = false;
        // Every code other than 610 shows the failure message.
        switch (errorCode) {

            case 610: // reported as a successful publish
                infoArea.setText(R.string.message_youtube_publishing_success);
                break;
            default:
                infoArea.setText(R.string.message_youtube_publishing_fail);
        }
    }

    /**
     * Cancelling closes the screen without showing a result, after the flag is cleared.
     */
    @Override
    public void onYouTubeCanceled() {
        isInProcess = false;
        progressView.setVisibility(View.GONE);
        finish();
    }

    /**
     * Closes the screen for any view passed in. The OK button is hidden while a YouTube or
     * Instagram share is under way and shown again when YouTube reports a result.
     */
    public void onClick(View v) {
        finish();
    }


    /**
     * The result is forwarded whatever its request code, so the cached util is left to decide
     * whether it is meant for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (cachedUtil != null) {
            cachedUtil.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only YouTube and Instagram shares record a screen view; Twitter shares record none.
     * acquireBinding here is paired with releaseBinding in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getApp().ga.startActivity(this);
        if (sharingType != null) {
            if (SharingTypes.YOUTUBE.equals(sharingType)) {
                getApp().ga.trackView("Appear to YouTube Share");
            } else if (SharingTypes.INSTAGRAM.equals(sharingType)) {
                getApp().ga.trackView("Appear to Instagram Share");
            }
        }
        getApp().acquireBinding();
    }

    @Override
    protected void onStop() {
        getApp().ga.stopActivity(this);
        getApp().releaseBinding();
        super.onStop();
    }

    private TogetherApplication getApp() {
        return TogetherApplication.getInstance();
    }
}

/*
 * Covers sharing a record from its editor in one test. Apps are registered with the package
 * manager, an uploaded record is opened in the editor, and the share menu's chooser is inspected.
 * The chooser's initial intents are indexed by source package, and the YOUTUBE and INSTAGRAM
 * entries are each started as ShareThroughTogether screens. The server's request log, read through
 * ServerLog.sent, must show the publish call and the auth-code call.
 */
package ru.cyvavo.together.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.HashMap;
import java.util.Map;

import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SaveRecordActivity;
import ru.cyvavo.together.ShareThroughTogether;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvavo.together.jobs.ServerLog.sent;

/**
 * Jobs 36, 37 and 38: sharing a record from its editor marks it published and opens a chooser
 * with the e-mail, the text apps, YouTube and Instagram; the YouTube entry links the user's
 * Google account and queues the video for YouTube; the Instagram entry hands the video file to
 * Instagram.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharingTest {
    private static final String INSTAGRAM = "com.instagram.android";
    private static final String YOUTUBE = "com.google.android.youtube";

    @Test
    public void shareOffersAppsAndPublishesToYouTubeAndInstagram() throws Exception {
        TogetherUploadService service = RecordFixture.boot();
        TogetherApplication app = TogetherApplication.getInstance();
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@mail.example", "com.google"));
        // Each install makes one activity resolve for that intent. The text/plain ACTION_SEND one
        // gives the chooser a text app whose entry is checked below.
        install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "org.chat.app");
        install(new Intent(Intent.ACTION_MAIN).setPackage(YOUTUBE), YOUTUBE);
        install(new Intent(Intent.ACTION_SEND).setType("video/*").setPackage(INSTAGRAM), INSTAGRAM);
        // Passing true makes importRecord wait until the record's uploadState reads 4 before the
        // editor opens.
        int id = RecordFixture.importRecord(service, "Beach", true);
        String mongoId = RecordFixture.row(id).getAsString("mongoID");

        SaveRecordActivity editor = Robolectric.buildActivity(SaveRecordActivity.class,
                new Intent(app, SaveRecordActivity.class).putExtra("localId", id)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.sr_menu_share);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must end with the record's shortId path, read from the local row.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("/records/" + RecordFixture.row(id).getAsString("shortId")));
        Map<String, Intent> entries = new HashMap<>();
        // Entries are keyed by each LabeledIntent's source package, so an app missing from the
        // chooser leaves a null entry and the lookups below fail.
        for (Parcelable entry : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            entries.put(((LabeledIntent) entry).getSourcePackage(), (Intent) entry);
        }
        assertEquals(mail.getStringExtra(Intent.EXTRA_TEXT), entries.get("org.chat.app").getStringExtra(Intent.EXTRA_TEXT));
        // The publish PUT may arrive after the chooser has started, so the test waits for it in
        // the server log.
        OnlineQueue.waitFor(() -> sent("PUT", "records/" + mongoId + "/published") != null);
        assertNotNull(sent("PUT", "records/" + mongoId + "/published"));

        ShareThroughTogether youTube = Robolectric.buildActivity(ShareThroughTogether.class, entries.get(YOUTUBE)).setup().get();
        TextView info = (TextView) youTube.findViewById(R.id.share_info_area);
        String success = app.getString(R.string.message_youtube_publishing_success);
        // The success message appears in share_info_area only when the publishing work ends, so
        // the test polls the view's text.
        OnlineQueue.waitFor(() -> success.equals(info.getText().toString()));
        assertEquals(success, info.getText().toString());
        // The path uses the user's remote id from the model's auth, so the request must have been
        // made for the signed-in user.
        assertNotNull(sent("POST", "users/" + Model.getInstance().auth.getUserRemoteId() + "/process-auth-code"));

        ShareThroughTogether instagram = Robolectric.buildActivity(ShareThroughTogether.class, entries.get(INSTAGRAM)).setup().get();
        Intent handedOver = shadowOf(instagram).getNextStartedActivity();
        assertEquals(INSTAGRAM, handedOver.getPackage());
        // Only the Uri's path is compared, so the handed-over stream must point at the record's
        // localVideoPath file.
        assertEquals(RecordFixture.row(id).getAsString("localVideoPath"),
                ((android.net.Uri) handedOver.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The caption must start with the record's title followed by a space and a hash sign.
        assertTrue(handedOver.getStringExtra(Intent.EXTRA_TEXT).startsWith("Beach #"));
    }

    /** An app on the device that answers the intent. */
    private static void install(Intent intent, String packageName) {
        // Each registered app gets its package name, an activity name of the package plus ".Main",
        // and the package name as label, so entries stay distinct by package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = packageName;
        shadowOf(TogetherApplication.getInstance().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}

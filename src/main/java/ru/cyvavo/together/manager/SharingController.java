/*
 * Drives sharing of one recorded video or one album: it checks the network, resolves the item's
 * server id and link text from the app's content provider, asks the bound service to publish the
 * item, then opens a system share chooser. The chooser is built in steps that share instance
 * fields: createBaseChooser fills intentList and openInChooser, addYoutube and addInstagram append
 * entries that route through ShareThroughTogether, and startChooser attaches the list and launches
 * it. Each share call stores the caller's context, which most helpers and openDialog read, and
 * disposeContext clears it again. Album shares also start uploads for album records that have a
 * mongoID and status 0.
 */
package ru.cyvavo.together.manager;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.ShareThroughTogether;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.VideoEditorActivity;
import ru.cyvavo.together.VideoPlaybackActivity;
import ru.cyvavo.together.commands.data.PublishData;
import ru.cyvavo.together.download.commands.groupfor.local.GrabForAlbumRunnable;
import ru.cyvavo.together.enums.GroupByActionTypes;
import ru.cyvavo.together.enums.SharingContentTypes;
import ru.cyvavo.together.enums.SharingTypes;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;
import ru.cyvavo.together.utils.ContentResolverUtils;
import ru.cyvavo.together.utils.ConvertDataUtil;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.FileUtils;

/**
 * Keeps per-share state (context, current item, collected chooser entries, open dialog) between
 * calls, so one instance serves one share flow at a time and each new share call overwrites the
 * previous item's state.
 */
public class SharingController {
    private TogetherApplication app = TogetherApplication.getInstance();
    private Model model = Model.getInstance();
    /**
     * Appended after the item title in the Instagram share text, separated by one space.
     */
    private final static String INSTA_HASH = "#togethervideo #videoedit #instavideoedit";
    /**
     * Extra chooser entries; createBaseChooser replaces the whole list, and addYoutube and
     * addInstagram append to it afterwards.
     */
    private ArrayList<LabeledIntent> intentList;
    /**
     * Chooser wrapping the email intent; startChooser does nothing while this is null.
     */
    private Intent openInChooser;
    // Package names which are excluded from sharing
    private String [] excludedApps = {
            "android.bluetooth",
            "com.google.android.apps.translate",
            "la.droid.qr",
            "android.app.FileShareClient",
            "com.linkedin.android",
            "com.android.mms",
            "com.ColossalStudio.CameraEffects"
    };
    // These social app should exist for sure
    private String [] mustExistApps = {
            "com.facebook.katana",
            "com.twitter.android",
            "com.google.android.apps.plus"
    };
    /**
     * Set by each share call and cleared by disposeContext; helpers return early and dialogs are
     * skipped while it is null.
     */
    private Context context;
    /**
     * Set in createChooser and read by the Instagram, YouTube and Twitter entry builders, so it
     * must be assigned before they run.
     */
    private SharingTaskItem singleShareItem;
    /**
     * At most one dialog is tracked; openDialog dismisses the previous one before building a new
     * one.
     */
    private MaterialDialog cachedDialog;
    /**
     * Local dialog type, handled by openDialog and getDialogTheme alongside the DialogUtil types.
     */
    private static final int DIALOG_NEED_TO_UPLOAD_VIDEO = 5;
    /**
     * Used only for the cloud-limit dialog opened by openDialog.
     */
    private DialogUtil.TogetherDialogCallback dialogCallback = new DialogUtil.TogetherDialogCallback() {
        @Override
        public void onPositive(MaterialDialog dialog, int choosedItem) {
            // Without a context no activity can be started, so the cloud-limit notice is recorded
            // in config through setNeedNotifyCloudExceed(true, true) instead.
            if (context == null){
                model.config.setNeedNotifyCloudExceed(true, true);
            } else {
                // Logs the analytics event before the premium screen is opened.
                app.ga.go_premium("Cloud limit");
                Intent intent = new Intent(context, GoPremiumActivity.class);
                context.startActivity(intent);
            }
        }

        @Override
        public void onNegative(MaterialDialog dialog, int choosedItem) {
        }
    };

    /**
     * Start sharing flow for the single record.
     * Open chooser with sharing destinations for the user
     *
     * @param sharingItem Content of single record
     */
    public void share(Context c, SharingTaskItem sharingItem) {
        // Nothing is shown and nothing is stored when either argument is missing.
        if (c == null || sharingItem == null) {
            return;
        }
        // Stored first because checkNetworkSuitable, ensureMongoId, the extra-text helpers and
        // dialogs all read this.context.
        this.context = c;
        TLog.d(this, "Start sharing single item");
        this.app.ga.trackView("Appear to Share record");
        // When offline, checkNetworkSuitable has already shown the internet dialog, so this simply
        // stops.
        boolean hasInternet = checkNetworkSuitable();
        if(!hasInternet){
            return;
        }
        // Uses the item's own mongoId if present; otherwise reads it from the record row with the
        // item's local id.
        String mongoId = ensureMongoId(sharingItem);
        if (mongoId == null || mongoId.isEmpty()) {
            TLog.e(this, "Can't share item until it hasn't mongoId");
            return;
        }
        // Written back so later steps, such as the YouTube and Twitter entries, carry the resolved
        // id.
        sharingItem.mongoId = mongoId;
        // Publishing happens only while the service is bound; the binding is acquired and released
        // around this single call.
        if (this.app.getBound()) {
            this.app.acquireBinding().uploadData(8, 1, new PublishData(sharingItem.mongoId, sharingItem.contentType));
            this.app.releaseBinding();
        }
        // Content types not listed in the switch leave the text empty, so the flow ends at the
        // empty check below.
        String shareExtra = "";
        switch (sharingItem.contentType){
            case SINGLE_RECORD:
                // May show the cloud-limit dialog and return null, or show the upload dialog and
                // start an upload while still returning the link.
                shareExtra = getSharingExtraByRecordId(sharingItem.id);
                // The local file path is needed only for the Instagram entry.
                findRecordLocalVideoPath(sharingItem);
                break;
            case SINGLE_ALBUM:
                shareExtra = getSharingExtraByAlbumId(sharingItem.id);
                // Passing null makes the helper query the album row itself.
                findAlbumLocalVideoPath(sharingItem, null);
                break;
        }
        // Helpers that return null have already shown any dialog, so the flow ends silently here.
        if(shareExtra == null || shareExtra.isEmpty()){
            return;
        }
        this.app.ga.video_shared();
        // For example, if the invite string is "Look" and the extra is "Trip ...", the text
        // becomes "Look Trip ...".
        shareExtra = app.getResources().getString(R.string.share_invite) + " " + shareExtra;
        createChooser(shareExtra, sharingItem);
    }

    /**
     * Start sharing flow for the album.
     * Open chooser with sharing destinations for the user
     * Once the album was shared tell Together cloud that it can grab it to the drive
     *
     * @param albumId Local id of the album
     */
    public void share(Context c, GroupByActionTypes groupType, int albumId) {
        // Only album grouping with a real album id is accepted; -1 is used throughout as "no id".
        if (c == null || groupType == null || !groupType.equals(GroupByActionTypes.BYALBUMS) || albumId == -1) {
            return;
        }
        this.context = c;
        TLog.d(this, "Start sharing for album id", albumId);
        this.app.ga.trackView("Appear to Share record");
        boolean hasInternet = checkNetworkSuitable();
        if(!hasInternet){
            return;
        }
        // albumCv is null when the row is missing; getSharingExtraByAlbumContentValues then
        // returns null, so the flow stops before albumCv is read below.
        ContentValues albumCv = findAlbumContentValues(albumId);
        String sharingExtra = getSharingExtraByAlbumContentValues(albumCv, albumId);
        if (sharingExtra == null || sharingExtra.isEmpty()){
            TLog.e(this, "Can't get sharing extra text for the album", albumId);
            return;
        }
        String mongoId = albumCv.getAsString("mongoId");
        String albumTitle = albumCv.getAsString("title");
        TLog.d(this, "Continue sharing ", mongoId, albumId, albumTitle);
        // Checked only after the extra text is built, so the upload check inside that step has
        // already run; an empty album shows a dialog and is not published.
        boolean isAlbumEmpty = checkAlbumIsEmpty(albumId);
        if(isAlbumEmpty) {
            TLog.e(this, "User tries to share an empty album", albumId);
            openDialog(DialogUtil.DIALOG_NOTHING_TO_PLAY_IN_ALBUM);
            return;
        }
        // Same publish call as for a single item, with the album's server id and the album content
        // type.
        if (this.app.getBound()) {
            this.app.acquireBinding().uploadData(8, 1, new PublishData(mongoId, SharingContentTypes.SINGLE_ALBUM));
            this.app.releaseBinding();
        }
        this.app.ga.video_shared();
        sharingExtra = app.getResources().getString(R.string.share_invite) + " " + sharingExtra;
        // The item is assembled from the album row, so its title and mongoId match the link text.
        SharingTaskItem sharingItem = new SharingTaskItem(SharingContentTypes.SINGLE_ALBUM, albumId, mongoId, albumTitle);
        // Reuses the album values already loaded instead of querying again.
        findAlbumLocalVideoPath(sharingItem, albumCv);
        createChooser(sharingExtra, sharingItem);
        // The same upload check already ran inside getSharingExtraByAlbumContentValues at the
        // start of this flow; it runs again here after the chooser is launched.
        checkAlbumIsUploaded(albumId);
    }

    /**
     * Sets localPath from the album's values through ConvertDataUtil.findAlbumLocalPath; this path
     * feeds the Instagram entry.
     */
    private void findAlbumLocalVideoPath(SharingTaskItem sharingItem, ContentValues albumCv) {
        if(sharingItem == null || sharingItem.id.intValue() == -1){
            return;
        }
        ConvertDataUtil.AlbumLocalPath albumLocalPath;
        // Loads the album row when the caller passed none or an empty set.
        if(albumCv == null || albumCv.size() == 0){
            // needed for Instagram
            albumCv = findAlbumContentValues(sharingItem.id);
        }
        albumLocalPath = ConvertDataUtil.findAlbumLocalPath(albumCv);
        sharingItem.localPath = albumLocalPath.path;
    }

    /**
     * Reads the record row, converts it to ExtendedRecordGson and lets FileUtils derive the video
     * path; localPath becomes null when no row is found.
     */
    private void findRecordLocalVideoPath(SharingTaskItem sharingItem) {
        if(sharingItem == null || sharingItem.id.intValue() == -1){
            return;
        }
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, sharingItem.id),
                null, null, null, null);
        String localPath = null;
        if (c != null) {
            if (c.moveToFirst()){
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                ExtendedRecordGson recordCV = ConvertDataUtil.convertRecordContentValues(cv);
                localPath = FileUtils.getLocalVideoPath(recordCV);
            }
            c.close();
        }
        // Always overwrites localPath, so a value set earlier on the item does not survive this
        // lookup.
        sharingItem.localPath = localPath;
    }

    /**
     * Order matters: createBaseChooser replaces intentList, so the YouTube and Instagram entries
     * must be added after it and before startChooser.
     */
    private void createChooser(String shareText, SharingTaskItem singleItem) {
        this.singleShareItem = singleItem;
        String title = singleShareItem.title;
        if(singleShareItem != null){
            // For an album titled "Trip" the subject becomes "Watch movie 'Trip'"; any other
            // content type gets "Watch video 'Trip'".
            if(singleShareItem.contentType.equals(SharingContentTypes.SINGLE_ALBUM)) {
                title = "Watch movie '" + title + "'";
            } else {
                title = "Watch video '" + title + "'";
            }
        }
        // The subject built above becomes EXTRA_SUBJECT on the base entries.
        createBaseChooser(shareText, title, singleItem.contentType);
        addYoutube();
        addInstagram();
        startChooser();
    }

    /**
     * Adds an entry only when the item has a local video file; the entry hands the file Uri and
     * caption to ShareThroughTogether rather than opening the app directly.
     */
    private void addInstagram() {
        if(singleShareItem == null || this.context == null
                || singleShareItem.localPath == null || singleShareItem.localPath.isEmpty()){
            return;
        }
        PackageManager pm = this.context.getPackageManager();
        // The query is limited to the Instagram package, so nothing is added when it is not
        // installed.
        Intent instagramIntent = new Intent(Intent.ACTION_SEND);
        instagramIntent.setType("video/*");
        instagramIntent.setPackage("com.instagram.android");
        File media = new File(singleShareItem.localPath);
        // A stored path whose file has been removed skips the entry instead of sharing a missing
        // file.
        if (!media.exists()) {
            TLog.d(this, "Failed to add Instagram - can't find source file");
            return;
        }
        Uri uri = Uri.fromFile(media);
        List<ResolveInfo> instaResInfo = pm.queryIntentActivities(instagramIntent, 0);
        for (int i = 0; i < instaResInfo.size(); i++) {
            // Extract the label and repackage it in a LabeledIntent
            ResolveInfo ri = instaResInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // For a title "Trip" the caption is "Trip" followed by a space and INSTA_HASH.
            String shareText = singleShareItem.title + " " + INSTA_HASH;
            Intent togetherShareIntent = new Intent(this.context, ShareThroughTogether.class);
            togetherShareIntent.putExtra("type", SharingTypes.INSTAGRAM.toString());
            togetherShareIntent.putExtra("shareUri", uri);
            togetherShareIntent.putExtra("shareText", shareText);
            // Created lazily in case no base list exists yet.
            if(this.intentList == null){
                this.intentList = new ArrayList<LabeledIntent>();
            }
            // LabeledIntent shows the target app's label and icon while launching this app's
            // ShareThroughTogether activity.
            this.intentList.add(new LabeledIntent(togetherShareIntent,
                    packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
    }

    /**
     * Adds an entry for each YouTube activity found; it passes the type and the local and server
     * ids so ShareThroughTogether can find the item itself, not share text.
     */
    private void addYoutube() {
        if(singleShareItem == null || this.context == null){
            return;
        }
        PackageManager pm = this.context.getPackageManager();
        // ACTION_MAIN limited to the package only checks that the app is installed; an empty
        // result adds nothing.
        Intent youtubeIntent = new Intent(Intent.ACTION_MAIN);
        youtubeIntent.setPackage("com.google.android.youtube");
        List<ResolveInfo> youTubeResInfo = pm.queryIntentActivities(youtubeIntent, 0);
        for (int i = 0; i < youTubeResInfo.size(); i++) {
            // Extract the label and repackage it in a LabeledIntent
            ResolveInfo ri = youTubeResInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            Intent togetherShareIntent = new Intent(this.context, ShareThroughTogether.class);
            togetherShareIntent.putExtra("type", SharingTypes.YOUTUBE.toString());
            togetherShareIntent.putExtra("contentType", singleShareItem.contentType.toString());
            togetherShareIntent.putExtra("localId", singleShareItem.id);
            togetherShareIntent.putExtra("mongoId", singleShareItem.mongoId);
            if(this.intentList == null){
                this.intentList = new ArrayList<LabeledIntent>();
            }
            this.intentList.add(new LabeledIntent(togetherShareIntent,
                    packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
    }

    /**
     * Wraps an email intent (message/rfc822) in a chooser and separately collects every text/plain
     * ACTION_SEND handler as explicit entries carrying the same text and subject.
     */
    private void createBaseChooser(String shareText, String itemTitle, SharingContentTypes contentType){
        if(this.context == null){
            return;
        }
        Resources resources = this.context.getResources();
        // A missing title falls back to the generic share subject string.
        if(itemTitle == null || itemTitle.isEmpty()){
            itemTitle = resources.getString(R.string.share_subject);
        }
        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, itemTitle);
        emailIntent.setType("message/rfc822");

        PackageManager pm = this.context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String chooserTitle;
        // Any content type other than SINGLE_ALBUM gets the video wording.
        if(contentType.equals(SharingContentTypes.SINGLE_ALBUM)){
            chooserTitle = resources.getString(R.string.action_bar_btn_share_album);
        } else {
            chooserTitle = resources.getString(R.string.action_bar_btn_share_video);
        }
        // The email intent is the chooser's main target; the collected text/plain entries are
        // attached later as initial intents in startChooser.
        Intent openInChooser = Intent.createChooser(emailIntent, chooserTitle);

        // This local list shadows the field until it is stored below.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        TLog.d(this, "All sharing packages :");
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            TLog.d(this, packageName);
            // A package containing "android.email" becomes the email intent's target instead of a
            // separate entry; if several match, the last one wins.
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if(!isInExcluded(packageName)) {
                Intent intent = new Intent();
                // An explicit component makes each entry open exactly that activity, not a second
                // chooser.
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.putExtra(Intent.EXTRA_SUBJECT, itemTitle);
                intent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.share_subject));
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        // Replaces any entries left from an earlier share.
        this.intentList = (ArrayList)intentList;
        this.openInChooser = openInChooser;
        addBaseSocialAppsIfNeeded(shareText);
    }

    /**
     * Only makes sure intentList is non-null; it adds no entries.
     */
    private void addBaseSocialAppsIfNeeded(String shareText) {
        if(intentList == null){
            intentList = new ArrayList<>();
        }
    }

    /**
     * Matches by substring on each entry's source package; for example "com.twitter.android"
     * matches a source "com.twitter.android.lite". An empty or null list gives false.
     */
    private boolean socialNetworkExists(String packageName) {
        boolean result = false;
        if(this.intentList == null || this.intentList.size() == 0){
            return result;
        }
        for(LabeledIntent intent : this.intentList){
            if(intent.getSourcePackage() != null && intent.getSourcePackage().contains(packageName)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Appends a fixed-label entry routed through ShareThroughTogether with type FACEBOOK;
     * intentList must already be non-null.
     */
    private void addFacebook(String shareText) {
        if(context == null){
            return;
        }
        Intent togetherShareIntent = new Intent(this.context, ShareThroughTogether.class);
        togetherShareIntent.putExtra("type", SharingTypes.FACEBOOK.toString());
        this.intentList.add(new LabeledIntent(togetherShareIntent,
                this.mustExistApps[0], "Facebook", R.drawable.icon_app_facebook));
    }

    /**
     * Like the Facebook entry, but also passes the share text and, when an item is set, its
     * mongoId.
     */
    private void addTwitter(String shareText) {
        if(context == null){
            return;
        }
        Intent togetherShareIntent = new Intent(this.context, ShareThroughTogether.class);
        togetherShareIntent.putExtra("type", SharingTypes.TWITTER.toString());
        togetherShareIntent.putExtra("shareText", shareText);
        if(this.singleShareItem != null){
            togetherShareIntent.putExtra("mongoId", this.singleShareItem.mongoId);
        }
        this.intentList.add(new LabeledIntent(togetherShareIntent,
                this.mustExistApps[1], "Twitter", R.drawable.icon_app_twitter));
    }

    /**
     * Appends a fixed-label entry with type GOOGLE and no text extra; intentList must already be
     * non-null.
     */
    private void addGooglePlus(String shareText) {
        if(context == null){
            return;
        }
        Intent togetherShareIntent = new Intent(this.context, ShareThroughTogether.class);
        togetherShareIntent.putExtra("type", SharingTypes.GOOGLE.toString());
        this.intentList.add(new LabeledIntent(togetherShareIntent,
                this.mustExistApps[0], "Google+", R.drawable.icon_app_google_plus));
    }

    /**
     * When no extra entries were collected the chooser is not started at all, even though the
     * email target exists.
     */
    private void startChooser() {
        if(this.intentList == null || this.intentList.size()==0 || this.openInChooser == null || this.context == null){
            return;
        }
        // EXTRA_INITIAL_INTENTS takes an array; these entries are placed ahead of the chooser's
        // own targets.
        LabeledIntent[] extraIntents = this.intentList.toArray(new LabeledIntent[this.intentList.size()]);
        this.openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        TLog.d(this, "Start chooser");
        this.context.startActivity(openInChooser);
    }

    /**
     * Returns the item's mongoId when non-empty; otherwise reads mongoID from the record row by
     * local id. Returns null with no context, a null or -1 id, or no row.
     */
    private String ensureMongoId(SharingTaskItem sharingItem){
        String result = null;
        if(sharingItem == null){
            return result;
        }
        result = sharingItem.mongoId;
        if(this.context == null || (result != null && !result.isEmpty()) || sharingItem.id == null || sharingItem.id == -1){
            return result;
        }
        Cursor c = this.context.getContentResolver().query(
                ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, sharingItem.id),
                new String[] {"recordID as _id", "mongoID"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()){
                // The column is found by name, so its position in the projection does not matter.
                int ind = c.getColumnIndex("mongoID");
                result = c.getString(ind);
            }
            c.close();
        }
        return result;
    }

    /**
     * A null or empty package counts as excluded; otherwise any excluded entry that appears as a
     * substring excludes it, so "com.android.mms.service" is excluded by "com.android.mms".
     */
    private boolean isInExcluded(String packageName){
        boolean result = true;
        if(packageName == null || packageName.isEmpty()){
            return result;
        }
        if(excludedApps == null || excludedApps.length == 0){
            return false;
        }
        for(String excludeItem : excludedApps){
            if(packageName.contains(excludeItem)){
                return result;
            }
        }
        return false;
    }

    /**
     * Returns the whole album row as ContentValues, or null for id -1, no context, a null cursor
     * or no row.
     */
    private ContentValues findAlbumContentValues(int albumId) {
        if(albumId == -1 || this.context == null){
            return null;
        }
        ContentValues resultCV = null;
        Cursor cursor = this.context.getContentResolver().query(
                ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumId),
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                resultCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, resultCV);
            }
            cursor.close();
        }
        return resultCV;
    }

    /**
     * Builds "title, share_at_url text, shareRecordURL + shortId", each part separated by a space.
     * Returns null when the record has no mongoID or the cloud limit is reached.
     */
    private String getSharingExtraByRecordId(Integer recordId) {
        if(recordId == null || recordId == -1 || this.context == null){
            return null;
        }
        String shareExtra = null;
        ContentValues cv;
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, recordId),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()){
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                String mongoId = cv.getAsString("mongoID");
                String title = cv.getAsString("title");
                String shortId = cv.getAsString("shortId");
                int status = cv.getAsInteger("status");
                if(mongoId == null || mongoId.isEmpty()){
                    c.close();
                    return null;
                }
                // The limit is checked only once the record has a server id; when reached, the
                // dialog is shown, the config flag is updated with (false, true) and no link is
                // returned.
                boolean reachedCloudLimit = model.auth.checkHasReachedCloudLimit();
                if(reachedCloudLimit) {
                    TLog.e(this, "Prevent sharing as user reached cloud storage limit. Dialog shown.");
                    openDialog(DialogUtil.DIALOG_CLOUD_LIMIT);
                    model.config.setNeedNotifyCloudExceed(false, true);
                    c.close();
                    return null;
                }
                // Status 0 is the case in which this code starts an upload; the upload dialog is
                // shown, but the link is still built and returned.
                if(status == 0) {
                    openDialog(DIALOG_NEED_TO_UPLOAD_VIDEO);
                    app.uploadingController.start(recordId, false);
                }
                shareExtra = title + " " + context.getResources().getString(R.string.share_at_url) + " " + model.config.shareRecordURL;
                // The short id falls back to mongoID. It is appended with no separator, so for
                // short id "x7" the link is the configured URL, which ends with "/", followed by "x7".
                if(shortId == null || shortId.isEmpty()){
                    shortId = mongoId;
                }
                shareExtra += shortId;
            }
            c.close();
        }
        return shareExtra;
    }

    /**
     * Loads the album row and delegates to getSharingExtraByAlbumContentValues; cv stays null when
     * no row exists, which makes the result null.
     */
    private String getSharingExtraByAlbumId(Integer albumId) {
        if(albumId == null || albumId == -1 || this.context == null){
            return null;
        }
        String shareExtra = null;
        ContentValues cv = null;
        Cursor c = this.context.getContentResolver().query(
                ContentUris.withAppendedId(Contract.ALBUM_CONTENT_URI, albumId),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
            c.close();
        }
        shareExtra = getSharingExtraByAlbumContentValues(cv, albumId);
        return shareExtra;
    }
    /**
     * Album rows use the key "mongoId", while record rows are read with "mongoID".
     */
    private String getSharingExtraByAlbumContentValues(ContentValues cv, int albumId) {
        if(cv == null || cv.size() == 0){
            return null;
        }
        String shareExtra = null;
        String mongoId = cv.getAsString("mongoId");
        String title = cv.getAsString("title");
        String shortId = cv.getAsString("shortId");
        if(mongoId == null || mongoId.isEmpty()){
            TLog.e(this, "Can't share album until it hasn't mongoId");
            return null;
        }
        TLog.d(this, "Before album uploaded check");
        // Side effect: uploads for the album's pending records are started before the link text is
        // returned.
        checkAlbumIsUploaded(albumId);
        TLog.d(this, "After album uploaded check");
        // Same format as for records, using shareAlbumURL, and shortId falls back to mongoId the
        // same way.
        shareExtra = title + " " + context.getResources().getString(R.string.share_at_url) + " " + model.config.shareAlbumURL;
        if(shortId == null || shortId.isEmpty()){
            shortId = mongoId;
        }
        shareExtra += shortId;
        return shareExtra;
    }

    /**
     * Treats id -1 or a missing context as empty; otherwise the album is empty only when it
     * contains zero records.
     */
    private boolean checkAlbumIsEmpty(int albumId) {
        boolean result = true;
        if (albumId == -1 || this.context == null) {
            return result;
        }
        int recordCount = ContentResolverUtils.getAlbumCount(this.context.getContentResolver(), albumId);
        result = (recordCount == 0) ? true : false;
        return result;
    }

    /**
     * Runs GrabForAlbumRunnable synchronously on the calling thread and walks its result rows,
     * starting an upload for each row that has a record_id, a non-empty mongoID and status 0.
     */
    private void checkAlbumIsUploaded(int albumId) {
        if(albumId == -1){
            return;
        }
        GrabForAlbumRunnable grab = new GrabForAlbumRunnable(null, null, albumId);
        grab.run();
        Cursor c = grab.getResultCursor();
        if (c != null) {
            int count = c.getCount();
            ContentValues innerRecordCV = null;
            for(int i=0; i < count; ++i){
                c.moveToPosition(i);
                innerRecordCV = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, innerRecordCV);
                // Rows without a record_id are skipped before the Integer fields are unboxed.
                if(innerRecordCV.get("record_id") == null) {
                    continue;
                }
                int localId = innerRecordCV.getAsInteger("record_id");
                String mongoId = innerRecordCV.getAsString("mongoID");
                int status = innerRecordCV.getAsInteger("status");
                if(mongoId != null && !mongoId.isEmpty() && status == 0) {
                    app.uploadingController.start(localId, false);
                }
            }
            c.close();
        }
    }

    /**
     * Applies the same upload rule as the album check to a single record row looked up by local
     * id.
     */
    private void checkRecordIsUploaded(Integer recordId) {
        if(recordId == null || this.context == null){
            return;
        }
        Cursor c = this.context.getContentResolver().query(
                ContentUris.withAppendedId(Contract.RECORD_CONTENT_URI, recordId),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()){
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                int localId = cv.getAsInteger("_id");
                String mongoId = cv.getAsString("mongoID");
                int status = cv.getAsInteger("status");
                if(mongoId != null && !mongoId.isEmpty() && status == 0) {
                    app.uploadingController.start(localId, false);
                }
            }
            c.close();
        }
    }

    /**
     * Clearing the field means a second call does nothing.
     */
    public void closeDialog() {
        if (cachedDialog != null) {
            cachedDialog.dismiss();
            cachedDialog = null;
        }
    }

    /**
     * Always dismisses the previous dialog first; nothing is shown when there is no context or the
     * type has no case, because cachedDialog is then left null.
     */
    public void openDialog(int type) {
        closeDialog();
        if(context == null){
            return;
        }
        switch (type) {
            case DIALOG_NEED_TO_UPLOAD_VIDEO:
                // The upload dialog is the only one built through buildDialog, which supplies its
                // own message.
                cachedDialog = DialogUtil.buildDialog(context, getDialogTheme(type), type, R.string.message_need_upload_record, null, 0, 0, null);
                break;
            case DialogUtil.DIALOG_WAIT:
                cachedDialog = DialogUtil.dialog(context, getDialogTheme(type), type);
                break;
            case DialogUtil.DIALOG_NOTHING_TO_PLAY_IN_ALBUM:
                cachedDialog = DialogUtil.dialog(context, getDialogTheme(type), type);
                break;
            case DialogUtil.DIALOG_CHECK_INTERNET:
                cachedDialog = DialogUtil.dialog(context, getDialogTheme(type), type);
                break;
            case DialogUtil.DIALOG_NO_VALID_URLS:
                cachedDialog = DialogUtil.dialog(context, getDialogTheme(type), type);
                break;
            case DialogUtil.DIALOG_CLOUD_LIMIT:
                // The string argument is chosen by the user's premium status, and dialogCallback
                // opens the premium screen on the positive button.
                cachedDialog = DialogUtil.dialog(context, getDialogTheme(type), type, R.string.dialog_cloud_limit,
                        model.auth.getIsUserPremium() ? "128" : "10",
                        this.dialogCallback);
                break;
        }
        if(cachedDialog == null){
            return;
        }
        cachedDialog.show();
    }

    /**
     * Dark themes are used when the context is the playback or editor activity; the type picks
     * Info, Load or Error, and unknown types get Info. For example, the cloud-limit dialog in the
     * editor gets "DialogDarkError".
     */
    private String getDialogTheme(int type) {
        String theme = "";
        boolean isDark = false;
        if(context instanceof VideoPlaybackActivity || context instanceof VideoEditorActivity){
            isDark = true;
        }
        switch (type) {
            case DIALOG_NEED_TO_UPLOAD_VIDEO:
                theme = isDark ? "DialogDarkInfo" : "DialogLightInfo";
                break;
            case DialogUtil.DIALOG_WAIT:
                theme = isDark ? "DialogDarkLoad" : "DialogLightLoad";
                break;
            case DialogUtil.DIALOG_NOTHING_TO_PLAY_IN_ALBUM:
            case DialogUtil.DIALOG_NO_VALID_URLS:
            case DialogUtil.DIALOG_CHECK_INTERNET:
            case DialogUtil.DIALOG_CLOUD_LIMIT:
                theme = isDark ? "DialogDarkError" : "DialogLightError";
                break;
            default:
                theme = isDark ? "DialogDarkInfo" : "DialogLightInfo";
                break;
        }
        return theme;
    }

    /**
     * Returns false and, when a context is set, shows the internet dialog if the application
     * reports no usable network.
     */
    private boolean checkNetworkSuitable(){
        boolean result = true;
        boolean statusOK = app.isNetworkSuiable();
        if(!statusOK){
            if(context != null){
                openDialog(DialogUtil.DIALOG_CHECK_INTERNET);
            }
            result = false;
        }
        return result;
    }

    /**
     * Call when the hosting screen goes away; afterwards helpers return early and the cloud-limit
     * callback takes its config branch.
     */
    public void disposeContext(){
        TLog.d(this, "Dispose context");
        closeDialog();
        this.context = null;
    }
}

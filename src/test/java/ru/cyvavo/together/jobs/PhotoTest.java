package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.PhotoEditorActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SavePhotoActivity;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.views.controls.SwitchRowButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.cyvavo.together.jobs.ServerLog.sent;

/**
 * Jobs 34 and 35: a photo item made in SavePhotoActivity from a gallery picture is created on the
 * server (svc(12,1), POST images); its "modify image" control opens PhotoEditorActivity (1134), whose
 * pe_menu_save sends the cropped picture (svc(12,1), PUT images/{id}); the server serves the new
 * image and the photo item takes the cropped picture as its own. Its album, with the photo's Ken
 * Burns effect switched off, still reads on the server (GET albums/{id}). A second new photo whose
 * Ken Burns switch is turned off before its picture is picked is created without the effect.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    @Test
    public void galleryPhotoIsCreatedThenEditedOnTheServer() throws Exception {
        TogetherApplication app = AppRunner.boot();
        AlbumCard card = AlbumCard.open(OnlineQueue.bind(), "Trip");
        DeviceMedia.install();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues media = new ContentValues();
        media.put("_data", picture.getAbsolutePath());
        Uri picked = app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), media);

        SavePhotoActivity screen = Robolectric.buildActivity(SavePhotoActivity.class, new Intent(app, SavePhotoActivity.class)
                .putExtra("albumMongoId", card.mongoId)).setup().get();   // the album card's "add photo"
        Fragment item = screen.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        item.onContextItemSelected(new RoboMenuItem(0x10));   // "from library"
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        OnlineQueue.waitFor(() -> photo() != null && photo().getAsString("mongoID") != null);
        String created = photo().getAsString("snapshotImageURL");
        assertEquals(200, status(created));

        View modify = ((ViewGroup) screen.findViewById(R.id.actionsButton)).getChildAt(3);   // after icon, label, snapshot
        assertEquals(View.VISIBLE, modify.getVisibility());
        modify.performClick();   // "modify image"
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, edit).setup().get();
        shadowOf(editor).clickMenuItem(R.id.pe_menu_save);
        OnlineQueue.waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String edited = photo().getAsString("snapshotImageURL");
        assertNotEquals(created, edited);
        assertEquals(200, status(edited));

        // Back on the photo item, the cropped picture becomes the photo's own (1134 result).
        String cropped = shadowOf(editor).getResultIntent().getStringExtra("localImageUrl");
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        OnlineQueue.waitFor(() -> cropped.equals(photo().getAsString("snapshotLocalURL")));
        assertEquals(cropped, photo().getAsString("snapshotLocalURL"));

        // Reopened, the photo's Ken Burns switched off and saved on back; its album still reads.
        SavePhotoActivity again = Robolectric.buildActivity(SavePhotoActivity.class,
                new Intent(app, SavePhotoActivity.class).putExtra("localId", photo().getAsInteger("_id"))).setup().get();
        ((SwitchRowButton) again.findViewById(R.id.fragment_save_photo_checkbox_ken_burns)).setIsSwitched(false);
        again.onBackPressed();
        OnlineQueue.waitFor(() -> "".equals(sent("PUT", "images/" + photo().getAsString("mongoID")).get("effects")));
        assertEquals(1, card.server().get("items_count").getAsInt());

        // A second photo, its Ken Burns switched off before the picture is picked, is created without it.
        SavePhotoActivity second = Robolectric.buildActivity(SavePhotoActivity.class, new Intent(app, SavePhotoActivity.class)
                .putExtra("albumMongoId", card.mongoId)).setup().get();
        ((SwitchRowButton) second.findViewById(R.id.fragment_save_photo_checkbox_ken_burns)).setIsSwitched(false);
        second.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG").onContextItemSelected(new RoboMenuItem(0x10));
        shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        OnlineQueue.waitFor(() -> card.server().get("items_count").getAsInt() == 2);
        assertEquals("", sent("POST", "images").get("effects"));
    }

    private static ContentValues photo() {
        Cursor c = TogetherApplication.getInstance().getContentResolver().query(Contract.PHOTO_CONTENT_URI, null, null, null, null);
        ContentValues cv = null;
        if (c.moveToFirst()) {
            cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
        }
        c.close();
        return cv;
    }

    private static int status(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}

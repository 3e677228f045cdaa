/*
 * Test that soundtrack and border choices made on an album card reach the album's local row and
 * the server. Each screen is built from the intent the card started, driven by clicks, and its
 * result is handed back to the card with deliver. The test then polls server() and local() until
 * both show the choice.
 */
package ru.cyvavo.together.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.BordersActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.SoundtracksActivity;
import ru.cyvavo.together.views.fragments.BordersFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20 and 21: on an album card, the soundtrack and the border picked in their screens reach
 * the album locally and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumSoundtrackBorderTest {

    @Test
    public void soundtrackAndBorderPickedOnTheCardReachTheServer() throws Exception {
        AppRunner.boot();
        AlbumCard card = AlbumCard.open(OnlineQueue.bind(), "Trip");

        // Job 20: the soundtrack row tapped in the picker (a free catalog track).
        Intent pick = card.press(R.id.album_card_select_track);
        // Building the picker from the intent the card started gives it the card's extras.
        final SoundtracksActivity tracks = Robolectric.buildActivity(SoundtracksActivity.class, pick).setup().get();
        final ListView list = (ListView) tracks.findViewById(android.R.id.list);
        // Rows appear only once the catalog has loaded, and row() searches only the rows currently
        // laid out.
        OnlineQueue.waitFor(() -> row(list, "Morning Walk") != null);
        row(list, "Morning Walk").findViewById(R.id.soundtrack_text_layout).performClick();
        card.deliver(pick, tracks);
        // The instanceof check keeps polling while the server's soundtrack is JSON null or
        // missing, where getAsJsonObject would not yield a usable object.
        OnlineQueue.waitFor(() -> card.server().get("soundtrack") instanceof JsonObject
                && card.local("soundtrackUrl") != null);
        JsonObject soundtrack = card.server().getAsJsonObject("soundtrack");
        assertEquals("Morning Walk", soundtrack.get("title").getAsString());
        assertEquals("st1", soundtrack.get("external_id").getAsString());
        // The local URL is the server's URL for the track.
        assertEquals(soundtrack.get("url").getAsString(), card.local("soundtrackUrl"));

        // Job 21: border 2 chosen and saved with the menu's select item.
        pick = card.press(R.id.album_card_select_border);
        BordersActivity borders = Robolectric.buildActivity(BordersActivity.class, pick).setup().get();
        ((BordersFragment) borders.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG"))
                .onBorderClick(null, 2);
        shadowOf(borders).clickMenuItem(R.id.b_menu_select);
        card.deliver(pick, borders);
        OnlineQueue.waitFor(() -> card.server().get("border").getAsInt() == 2);
        assertEquals(2, card.server().get("border").getAsInt());
        // The local value is compared as the string "2" because column() reads every column as
        // text.
        assertEquals("2", card.local("borderRemoteId"));
    }

    /** The list row showing the title. */
    private static View row(ListView list, String title) {
        // Rows without a soundtrack_name view are skipped; null means no laid-out row shows the
        // title yet, which keeps the wait polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.soundtrack_name);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}

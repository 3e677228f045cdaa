package ru.cyvavo.together.jobs;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.cyvavo.together.AddTransitionEffectActivity;
import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: a transition before an album's first item, chosen on the card and composed. A
 * non-premium user gets the Go Premium dialog and nothing changes; once premium, the transition
 * reaches the album locally and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlbumTransitionTest {

    @Test
    public void transitionIsPremiumOnlyAndReachesTheServer() throws Exception {
        TogetherApplication app = AppRunner.boot();
        TogetherUploadService service = OnlineQueue.bind();
        AlbumCard.uploadedRecord(service, "Beach");
        AlbumCard card = AlbumCard.open(service, "Trip");
        card.addByDate("Beach");
        // The item is below the album's header: scrolled to, as the user does.
        RecyclerView list = (RecyclerView) card.activity.findViewById(R.id.album_list);
        OnlineQueue.waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.scrollToPosition(1);
        OnlineQueue.waitFor(() -> card.activity.findViewById(R.id.album_item_btn_add_transition) != null);

        AddTransitionEffectActivity screen = chooseFade(card);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(0, card.server().getAsJsonArray("effects").size());

        // Premium bought (Play's paid purchase recorded on the server); the app re-reads its user.
        HttpURLConnection buy = (HttpURLConnection) new URL(Model.getInstance().config.serverURL + "google-purchase").openConnection();
        buy.setRequestProperty("Authorization", Model.getInstance().auth.getSessionId());
        buy.setDoOutput(true);
        buy.getOutputStream().write("package_name=ru.cyvavo.together&product_id=ru.cyvavo.2gzr.month&token=t1".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, buy.getResponseCode());
        app.downloadManager.authorize(0, null, Model.getInstance().auth.getSessionId());
        OnlineQueue.waitFor(() -> Model.getInstance().auth.getIsUserPremium());

        screen = chooseFade(card);
        assertTrue(screen.isFinishing());
        card.deliver(card.started(), screen);
        OnlineQueue.waitFor(() -> card.server().getAsJsonArray("effects").size() == 1);
        assertEquals(0, card.server().getAsJsonArray("effects").get(0).getAsJsonObject().get("index").getAsInt());
        assertEquals(1, card.server().getAsJsonArray("effects").get(0).getAsJsonObject().get("transition").getAsInt());
    }

    /** Opens the transition screen from the card, picks Fade and presses Compose. */
    private static AddTransitionEffectActivity chooseFade(AlbumCard card) {
        card.activity.findViewById(R.id.album_item_btn_add_transition).performClick();
        AddTransitionEffectActivity screen = Robolectric.buildActivity(AddTransitionEffectActivity.class,
                shadowOf(card.activity).peekNextStartedActivityForResult().intent).setup().get();
        ListView effects = (ListView) screen.findViewById(R.id.fragment_transitions_listview);
        effects.performItemClick(effects.getChildAt(1), 1, 1);
        shadowOf(screen).clickMenuItem(R.id.st_menu_compose);
        return screen;
    }
}

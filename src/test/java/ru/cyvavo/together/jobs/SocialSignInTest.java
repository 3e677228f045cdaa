package ru.cyvavo.together.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.LoggedInEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the drawer's Google button signs the guest in with the device's Google account; the
 * guest's items move to the new user and LoggedInEvent(3) is posted. Tapping it again signs out,
 * back to a guest.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SocialSignInTest {
    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onLoggedIn(LoggedInEvent event) {
        events.add(event.getAuthType());
    }

    @Test
    public void googleSignInMovesGuestItemsAndSignOutReturnsToGuest() throws Exception {
        TogetherApplication app = AppRunner.boot();
        Model model = Model.getInstance();
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@mail.example", "com.google"));
        int guestId = model.auth.getUserLocalId();
        ContentValues record = new ContentValues();
        record.put("title", "Guest clip");
        record.put("userID", guestId);
        app.getContentResolver().insert(Contract.RECORD_CONTENT_URI, record);
        app.eventBus.register(this);

        MainListCompatActivity main = Robolectric.buildActivity(MainListCompatActivity.class).setup().get();
        main.findViewById(R.id.authWithGoogleBtn).performClick();
        OnlineQueue.waitFor(() -> events.contains(3));

        assertTrue(model.auth.isGoogleUser());
        int googleId = model.auth.getUserLocalId();
        assertNotEquals(guestId, googleId);
        assertEquals(googleId, ownerOf("Guest clip"));

        main.findViewById(R.id.authWithGoogleBtn).performClick();
        OnlineQueue.waitFor(() -> events.lastIndexOf(1) > events.indexOf(3));
        assertTrue(model.auth.isGuestUser());
    }

    private static int ownerOf(String title) {
        Cursor c = TogetherApplication.getInstance().getContentResolver().query(Contract.RECORD_CONTENT_URI,
                new String[]{"userID"}, "title=?", new String[]{title}, null);
        c.moveToFirst();
        int owner = c.getInt(0);
        c.close();
        return owner;
    }
}

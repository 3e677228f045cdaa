package ru.cyvavo.together.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.LoginActivity;
import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.StandInServer;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.LoggedInEvent;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the drawer's Google button signs the guest in with the device's Google account; the
 * guest's items move to the new user and LoggedInEvent(3) is posted. Tapping it again signs out,
 * back to a guest. The Facebook button does the same (LoggedInEvent(2)) through its login screen,
 * and the Twitter button (LoggedInEvent(4)) through Twitter's page in the browser.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SocialSignInTest {
    private final List<Integer> events = new ArrayList<>();
    private int guestId;

    @Subscribe
    public void onLoggedIn(LoggedInEvent event) {
        events.add(event.getAuthType());
    }

    @Test
    public void googleSignInMovesGuestItemsAndSignOutReturnsToGuest() throws Exception {
        ActivityController<MainListCompatActivity> main = guestMainList();
        main.get().findViewById(R.id.authWithGoogleBtn).performClick();
        shadowOf(main.get().getMainLooper()).idle();
        // With no Google account Play services refuse the connection and the app starts their
        // account chooser, where one is added.
        IntentSenderRequest chooser = shadowOf(main.get()).getLastIntentSenderRequest();
        assertNotNull(chooser);
        shadowOf(AccountManager.get(main.get())).addAccount(new Account("ann@mail.example", "com.google"));
        shadowOf(main.get()).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        signInMovesGuestItemsAndSignOutReturnsToGuest(main, R.id.authWithGoogleBtn, 3);
    }

    @Test
    public void facebookSignInMovesGuestItemsAndSignOutReturnsToGuest() throws Exception {
        ActivityController<MainListCompatActivity> main = guestMainList();
        shadowOf(AccountManager.get(main.get())).addAccount(new Account("Bob Smith", "com.facebook.auth.login"));
        main.get().findViewById(R.id.authWithFacebookBtn).performClick();
        // The main list pauses under the login screen and resumes with its result.
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(LoginActivity.class, login).create().get();
        main.pause();
        shadowOf(main.get()).receiveResult(login, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        main.resume();
        signInMovesGuestItemsAndSignOutReturnsToGuest(main, R.id.authWithFacebookBtn, 2);
    }

    @Test
    public void twitterSignInMovesGuestItemsAndSignOutReturnsToGuest() throws Exception {
        ActivityController<MainListCompatActivity> main = guestMainList();
        // The phone's browser, which opens Twitter's authentication page.
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(main.get().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.get().getPackageManager()).addIntentFilterForActivity(browser, http);

        // Turned down: Twitter redirects without a verifier.
        Uri page = openTwitterPage(main);
        backFromBrowser(main, "together-cross-auth://twitter?denied=" + page.getQueryParameter("oauth_token"));
        OnlineQueue.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Model.getInstance().auth.isGuestUser());

        backFromBrowser(main, redirectOf(openTwitterPage(main)));
        signInMovesGuestItemsAndSignOutReturnsToGuest(main, R.id.authWithTwitterBtn, 4);
        String token = Model.getInstance().auth.getTwitterToken();
        assertTrue(StandInServer.start().requests().stream().anyMatch(r ->
                "session/twitter_reverse_auth".equals(r.get("path")) && token.equals(r.get("oauth_token"))));
    }

    /** Taps the Twitter button; the browser comes to the front with the page it is asked to open. */
    private static Uri openTwitterPage(ActivityController<MainListCompatActivity> main) throws Exception {
        main.get().findViewById(R.id.authWithTwitterBtn).performClick();
        OnlineQueue.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        main.pause().stop();
        return shadowOf(main.get()).getNextStartedActivity().getData();
    }

    /** The browser's redirect reaches the singleTask main list, which comes back to the front. */
    private static void backFromBrowser(ActivityController<MainListCompatActivity> main, String redirect) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).restart().resume();
    }

    /** The browser opens the authentication page, which sends it on to the app's callback. */
    private static String redirectOf(Uri page) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private ActivityController<MainListCompatActivity> guestMainList() throws Exception {
        TogetherApplication app = AppRunner.boot();
        guestId = Model.getInstance().auth.getUserLocalId();
        ContentValues record = new ContentValues();
        record.put("title", "Guest clip");
        record.put("userID", guestId);
        app.getContentResolver().insert(Contract.RECORD_CONTENT_URI, record);
        app.eventBus.register(this);
        return Robolectric.buildActivity(MainListCompatActivity.class).setup();
    }

    private void signInMovesGuestItemsAndSignOutReturnsToGuest(ActivityController<MainListCompatActivity> main,
            int button, int authType) throws Exception {
        Model model = Model.getInstance();
        // The event comes from the view before the sign-in's work ends; the clip's move ends it.
        OnlineQueue.waitFor(() -> events.contains(authType) && ownerOf("Guest clip") != guestId);
        assertEquals(authType, model.auth.getAuthType());
        int userId = model.auth.getUserLocalId();
        assertNotEquals(guestId, userId);
        assertEquals(userId, ownerOf("Guest clip"));

        main.get().findViewById(button).performClick();
        OnlineQueue.waitFor(() -> events.lastIndexOf(1) > events.indexOf(authType) && model.auth.isGuestUser());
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

/*
 * Runs through the main list's settings rows in one test: the space label, the save-mode chooser,
 * feedback and About. Results of started screens are fed back by hand: the chooser's own result
 * code and intent go to receiveResult. Each About button's started intent is taken from the queue
 * right after its click, so the links are collected in button order.
 */
package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.cyvavo.together.AboutActivity;
import ru.cyvavo.together.AppRunner;
import ru.cyvavo.together.ChooseSaveModeActivity;
import ru.cyvavo.together.MainListCompatActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.model.Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 41, 43 and 44 in the drawer's settings: the space used against the 10 GB of a free user;
 * the save policy chosen on ChooseSaveModeActivity; feedback zips the logs into an e-mail offered
 * through a chooser; About's four buttons open their links in a browser.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    @Test
    public void settingsRowsDoTheirJobs() throws Exception {
        AppRunner.boot();
        Model model = Model.getInstance();
        MainListCompatActivity main = Robolectric.buildActivity(MainListCompatActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // The space label may be a group of views, so text() joins all its text before the suffix
        // is checked.
        assertTrue(text(main.findViewById(R.id.btn_space_used)).endsWith("of 10 GB"));

        main.findViewById(R.id.addToLibrarySwitcher).performClick();
        Intent choose = shadow.getNextStartedActivity();
        assertEquals(ChooseSaveModeActivity.class.getName(), choose.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(ChooseSaveModeActivity.class, choose).setup().get();
        chooser.findViewById(R.id.saveToPhone).performClick();
        // The chooser's result is delivered to the main list as the answer to the request it
        // started, which is how the chosen mode reaches the config.
        shadow.receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // 2 is the policy value the test expects after tapping saveToPhone.
        assertEquals(2, model.config.getSavePolicy());

        main.findViewById(R.id.btn_feedback).performClick();
        // No intent may have been started yet when the click returns, so the test polls the queue
        // without consuming it.
        OnlineQueue.waitFor(() -> shadow.peekNextStartedActivity() != null);
        // The started intent is a chooser, and the mail intent itself sits in its EXTRA_INTENT
        // extra.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A non-empty file at the stream's path shows the zipped logs were attached to the mail.
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        main.findViewById(R.id.btn_about_app).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadow.getNextStartedActivity()).setup().get();
        assertEquals(about.getString(R.string.action_bar_label_about), ((Toolbar) about.findViewById(R.id.toolbar_together)).getTitle().toString());
        List<String> opened = new ArrayList<>();
        for (int id : new int[]{R.id.btn_go_to_together_website, R.id.btn_followFacebook, R.id.btn_followTwitter, R.id.btn_followGooglePlus}) {
            about.findViewById(id).performClick();
            Intent link = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            opened.add(link.getDataString());
        }
        // List.of keeps order, so the four links must have opened in the same order as the ids
        // clicked.
        assertEquals(List.of(model.config.togetherWebsiteUrl, model.config.togetherFacebookUrl,
                model.config.togetherTwitterUrl, model.config.togetherGooglePlusUrl), opened);
    }

    /**
     * Returns a TextView's text, or for a group the text of all descendant TextViews joined
     * depth-first. Any other view gives an empty string, because the loop condition fails at once.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}

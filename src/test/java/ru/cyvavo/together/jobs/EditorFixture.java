package ru.cyvavo.together.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import ru.cyvavo.together.GoPremiumActivity;
import ru.cyvavo.together.OnlineQueue;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.PurchaseData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.service.TogetherUploadService;
import ru.cyvavo.together.utils.DialogUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the editor jobs' tests share: an editor opened on an imported record the way the record
 * editor opens it, and the premium-gated compose then save.
 */
final class EditorFixture {
    static TogetherUploadService service;
    static int localId;

    private EditorFixture() {
    }

    /** Boots the app, imports a record and opens the editor with its file under sourceKey. */
    static Activity open(Class<? extends Activity> type, String sourceKey, Intent extras) throws Exception {
        service = RecordFixture.boot();
        localId = RecordFixture.importRecord(service, "Clip", false);
        Intent intent = new Intent(TogetherApplication.getInstance(), type).putExtras(extras).putExtra("localId", localId)
                .putExtra(sourceKey, RecordFixture.row(localId).getAsString("localVideoPath")).putExtra("contentDuration", 2000000);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A guest's compose offers Go Premium (dialog 322346); after a paid subscription (svc(16,1), as
     * the purchase flow sends it) compose runs, and save returns the new file's bytes.
     */
    static byte[] composeAsPremium(Activity editor, String resultKey) throws Exception {
        shadowOf(editor).clickMenuItem(R.id.st_menu_compose);
        assertEquals(322346, DialogUtil.currentDialogId);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(GoPremiumActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        service.uploadData(16, 1, new PurchaseData("ru.cyvavo.2gzr.month", "play-token-1"));
        OnlineQueue.waitFor(() -> Model.getInstance().auth.getIsUserPremium());
        shadowOf(editor).clickMenuItem(R.id.st_menu_compose);
        final Fragment screen = ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_TAG");
        OnlineQueue.waitFor(() -> ReflectionHelpers.<Boolean>getField(screen, "canPlay"));
        shadowOf(editor).clickMenuItem(R.id.st_menu_save);
        return result(editor, resultKey);
    }

    /** The file the editor returned under key once it finished with RESULT_OK. */
    static byte[] result(Activity editor, String key) throws Exception {
        OnlineQueue.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return Files.readAllBytes(new File(shadowOf(editor).getResultIntent().getStringExtra(key)).toPath());
    }
}

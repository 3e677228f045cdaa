package ru.cyvavo.together;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cyvavo.together.model.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Model values saved through AppSettings come back into the model on the next load, as at start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRoundTripTest {

    @Test
    public void savedSettingsReturnToTheModel() throws Exception {
        TogetherApplication app = StartedApp.await();
        // A device has an ANDROID_ID, which becomes the stored UID; without one every load would
        // start from defaults again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        app.loadSettings();
        Model model = Model.getInstance();
        model.config.setSavePolicy(1, false);
        model.config.setUseCellular(true, false);
        model.config.setMobileNetworkDialogShown(true, false);
        model.config.setDrawerOnceShown(false, false);
        model.auth.setTwitterToken("token-1", false);
        // A flushing setter saves everything set so far.
        model.album.setLastBordersEtag("etag-7", true);

        model.config.setSavePolicy(3, false);
        model.config.setUseCellular(false, false);
        model.config.setMobileNetworkDialogShown(false, false);
        model.auth.setTwitterToken(null, false);
        model.album.setLastBordersEtag(null, false);

        app.loadSettings();
        app.saveSettingsToModel();

        assertEquals(1, model.config.getSavePolicy());
        assertTrue(model.config.isUseCellular());
        assertTrue(model.config.wasMobileNetworkDialogShown());
        assertFalse(model.config.isDrawerOnceShown());
        assertEquals("token-1", model.auth.getTwitterToken());
        assertEquals("etag-7", model.album.getLastBordersEtag());
    }
}

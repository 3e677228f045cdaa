/*
 * Checks the text getErrorMessage builds from a MediaPlayer error code and extra: each known value
 * as its constant name with the number in brackets, the two joined by ", ", and unknown values as
 * UNKNOWN_ERROR or UNKNOWN_EXTRA with their number.
 */
package ru.cyvavo.together.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.cyvavo.together.utils.MediaPlayerErrorUtil;

public class MediaPlayerErrorUtilTest {

    @Test
    public void namesKnownCodes() {
        assertEquals("MEDIA_ERROR_SERVER_DIED (100), MEDIA_ERROR_IO (-1004)",
                MediaPlayerErrorUtil.getErrorMessage(100, -1004));
        assertEquals("MEDIA_ERROR_UNKNOWN (1), MEDIA_ERROR_TIMED_OUT (-110)",
                MediaPlayerErrorUtil.getErrorMessage(1, -110));
    }

    @Test
    public void keepsUnknownCodesAsNumbers() {
        assertEquals("UNKNOWN_ERROR (7), UNKNOWN_EXTRA (3)", MediaPlayerErrorUtil.getErrorMessage(7, 3));
    }
}

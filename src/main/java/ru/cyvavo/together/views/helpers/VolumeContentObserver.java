package ru.cyvavo.together.views.helpers;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches system settings (the stream volumes among them) and tells its handler with message 1
 * that the volume should be read again.
 */
public class VolumeContentObserver extends ContentObserver {
    private static final int MSG_VOLUME_CHANGED = 1;
    private final Handler handler;

    public VolumeContentObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (handler != null) {
            handler.sendEmptyMessage(MSG_VOLUME_CHANGED);
        }
    }
}

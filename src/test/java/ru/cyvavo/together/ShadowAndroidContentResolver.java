package ru.cyvavo.together;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Change notifications as Android delivers them: a change to a URI also reaches the observers of
 * the URIs below it (ContentResolver.registerContentObserver: "or to one of the URI's ancestors").
 * Robolectric's resolver only reaches observers at or above the changed URI, so a write to
 * content://.../record never reloads a list loaded from .../record/bygeo. For @Config(shadows=).
 */
@Implements(ContentResolver.class)
public class ShadowAndroidContentResolver extends ShadowContentResolver {
    private static final CopyOnWriteArrayList<Map.Entry<Uri, ContentObserver>> observers = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendants, observer);
        observers.add(new AbstractMap.SimpleImmutableEntry<>(uri, observer));
    }

    @Implementation
    @Override
    protected void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        observers.removeIf(entry -> entry.getValue() == observer);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver originator, int flags) {
        super.notifyChange(uri, originator, flags);
        String below = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath() + "/";
        for (Map.Entry<Uri, ContentObserver> entry : observers) {
            Uri observed = entry.getKey();
            if ((observed.getScheme() + "://" + observed.getAuthority() + observed.getPath()).startsWith(below)
                    && entry.getValue() != originator) {
                entry.getValue().dispatchChange(false, uri);
            }
        }
    }
}

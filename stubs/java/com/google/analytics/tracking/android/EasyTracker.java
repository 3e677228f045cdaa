/*
 * Stand-in for the Google Analytics SDK v3 EasyTracker (com.google.analytics.tracking.android),
 * which is not available here. It keeps the hits it is given, each merged with the fields set on
 * the tracker, and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;

    private final Map<String, String> trackerFields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * A started activity becomes the screen name and is sent as an app view.
     */
    public synchronized void activityStart(Activity activity) {
        set("&cd", activity.getClass().getCanonicalName());
        send(MapBuilder.createAppView().build());
    }

    public void activityStop(Activity activity) {
    }

    /**
     * The field goes out with every later hit; a null value removes it.
     */
    public synchronized void set(String key, String value) {
        if (value == null) {
            trackerFields.remove(key);
        } else {
            trackerFields.put(key, value);
        }
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(trackerFields);
        hit.putAll(params);
        hits.add(hit);
    }
}

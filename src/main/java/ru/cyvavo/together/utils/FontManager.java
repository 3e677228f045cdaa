/*
 * Hands out typefaces loaded from assets, caching each one by asset name in a static map of weak
 * references. An unused font can therefore be garbage-collected and is reloaded on the next
 * request. A load failure is printed and returns null without being cached, so the next call tries
 * again.
 */
package ru.cyvavo.together.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FontManager {
    private static FontManager instance;
    private static HashMap<String,WeakReference<Typeface>> typefaces = new HashMap<String, WeakReference<Typeface>>();
    private FontManager(){

    }

    public static FontManager getInstance(){
        if(instance==null){
            instance = new FontManager();
        }
        return instance;
    }

    public Typeface getFont(Context c,  String assetName) {
        Typeface tf = null;
        WeakReference<Typeface> tfReference = typefaces.get(assetName);
        if (tfReference == null || tfReference.get() == null) {
            try {
                tf = Typeface.createFromAsset(c.getResources().getAssets(), assetName);
                typefaces.put(assetName, new WeakReference<Typeface>(tf));

            }catch(Throwable e){
                tf = null;
                e.printStackTrace();
            }
        } else {
            tf = tfReference.get();
        }
        return tf;
    }
}

/*
 * Lists text-overlay fonts for a spinner: a built-in default entry followed by every file name in
 * the fonts/text_overlay assets folder. The closed view and the drop-down rows both render each
 * name in its own typeface, loaded through FontManager, and strip the .ttf/.ttc extension from the
 * label. The adapter keeps its own list and overrides getItem, getCount and getItemId, so
 * ArrayAdapter's internal list stays empty.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import ru.cyvavo.together.utils.FontManager;

public class CustomFontsSpinnerAdapter extends ArrayAdapter{

    private static final String EMPTY_STRING = "";
    private static final String DEFAULT_FONT_NAME = "Roboto";
    private static final String FONT_FORMAT_TTF = ".ttf";
    private static final String FONT_FORMAT_TTC = ".ttc";
    private static final String FONTS_PATH = "fonts/text_overlay";
    private static final String PATH_DIVIDER = "/";

    private ArrayList<String> mFonts = new ArrayList<>();

    public CustomFontsSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loadFontsFromAssets(context);
    }

    private final void loadFontsFromAssets(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            // The default name is added before the assets are listed, so it stays at position 0
            // even when listing throws.
            this.mFonts.add(DEFAULT_FONT_NAME);
            this.mFonts.addAll(Arrays.asList(assetManager.list(FONTS_PATH)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String fontName = getItem(position);
        applyFontToView(view, fontName);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        String fontName = getItem(position);
        applyFontToView(view, fontName);
        return view;
    }

    private final void applyFontToView(View view, String fontName) {
        // The default entry uses the system Typeface.DEFAULT rather than an asset file. Any other
        // name loses its extension, e.g. "Example.ttf" is labelled "Example" and its typeface is
        // read from "fonts/text_overlay/Example.ttf"; replace removes the extension text anywhere
        // in the name, not only at the end.
        if (fontName.equals(DEFAULT_FONT_NAME)) {
            ((TextView) view).setText(fontName);
            ((TextView) view).setTypeface(Typeface.DEFAULT);
        } else {
            ((TextView) view).setText(fontName.replace(FONT_FORMAT_TTC,EMPTY_STRING)
                .replace(FONT_FORMAT_TTF,EMPTY_STRING));
            ((TextView) view).setTypeface(getFont(fontName));
        }
    }

    public final Typeface getFont(final String fileName){
        return FontManager.getInstance().getFont(getContext(), FONTS_PATH + PATH_DIVIDER + fileName);
    }

    /**
     * Compares against the full stored name, extension included, so "Example" does not find
     * "Example.ttf"; null, empty or unknown names give -1, and "Roboto" gives 0.
     */
    public int getFontPosition(final String fontResourceName){
        if (fontResourceName != null && !fontResourceName.isEmpty()) {
            for (int i = 0; i < this.mFonts.size(); i++) {
                if (fontResourceName.equals(this.mFonts.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public String getItem(int position) {
        return this.mFonts.get(position);
    }

    @Override
    public int getCount() {
        return this.mFonts.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

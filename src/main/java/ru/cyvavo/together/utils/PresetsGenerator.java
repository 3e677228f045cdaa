package ru.cyvavo.together.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.tables.TextOverlay;

/**
 * The text presets of TextOverlayFragment: four pages, each a title line and a second line with
 * their own family, style, size and colour. generateOverlayForTranscode joins a page into the one
 * styled text the video effect draws.
 */
public class PresetsGenerator {

    private static final int PRESETS_COUNT = 4;

    /**
     * Two fresh overlays for the page (0..3), so callers may change them. Positions out of range
     * wrap around.
     */
    public static TextOverlay[] getOverLayForPresetPosition(Context context, int position) {
        String title = context.getString(R.string.hint_new_movie);
        String subtitle = context.getString(R.string.hint_enter_text);
        switch (((position % PRESETS_COUNT) + PRESETS_COUNT) % PRESETS_COUNT) {
            case 0:
                return new TextOverlay[]{
                        create(title, "sans-serif", Typeface.BOLD, 60, Color.WHITE),
                        create(subtitle, "sans-serif", Typeface.NORMAL, 36, Color.WHITE)};
            case 1:
                return new TextOverlay[]{
                        create(title, "serif", Typeface.BOLD_ITALIC, 56, Color.YELLOW),
                        create(subtitle, "serif", Typeface.ITALIC, 32, Color.WHITE)};
            case 2:
                return new TextOverlay[]{
                        create(title, "sans-serif-condensed", Typeface.BOLD, 64, Color.rgb(0xFF, 0x57, 0x22)),
                        create(subtitle, "sans-serif-condensed", Typeface.NORMAL, 32, Color.WHITE)};
            default:
                return new TextOverlay[]{
                        create(title, "monospace", Typeface.BOLD, 48, Color.rgb(0x4F, 0xC3, 0xF7)),
                        create(subtitle, "monospace", Typeface.NORMAL, 30, Color.rgb(0xFF, 0xEB, 0x3B))};
        }
    }

    /**
     * One overlay whose joinedText holds the first text, a line break and the second text, each
     * keeping its colour, family and style. textSize is the first line's; the second line is scaled
     * to its own size relative to it (36 under 60 gives 0.6).
     */
    public static TextOverlay generateOverlayForTranscode(TextOverlay[] preset) {
        TextOverlay result = new TextOverlay();
        result.textSize = preset[0].textSize;
        SpannableStringBuilder joined = new SpannableStringBuilder();
        for (int i = 0; i < preset.length; i++) {
            TextOverlay line = preset[i];
            if (i > 0) {
                joined.append("\n");
            }
            int start = joined.length();
            joined.append(line.text != null ? line.text : "");
            int end = joined.length();
            joined.setSpan(new ForegroundColorSpan(line.textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            joined.setSpan(new TypefaceSpan(line.fontFamily), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            joined.setSpan(new StyleSpan(line.fontStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (line.textSize != result.textSize && result.textSize > 0) {
                joined.setSpan(new RelativeSizeSpan((float) line.textSize / result.textSize), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        result.joinedText = joined;
        return result;
    }

    private static TextOverlay create(String text, String family, int style, int textSize, int textColor) {
        TextOverlay overlay = new TextOverlay();
        overlay.text = text;
        overlay.fontFamily = family;
        overlay.fontStyle = style;
        overlay.typeface = Typeface.create(family, style);
        overlay.textSize = textSize;
        overlay.textColor = textColor;
        return overlay;
    }
}

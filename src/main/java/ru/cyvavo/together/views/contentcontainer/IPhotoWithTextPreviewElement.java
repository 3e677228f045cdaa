/*
 * Contract for a photo preview with an editable caption. Callers set its text, size, typeface,
 * text and background colours, horizontal and vertical alignment, premium flag and screen image,
 * and may register a TextWatcher to hear about edits.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.graphics.Typeface;
import android.text.TextWatcher;

import com.intel.inde.mp.effects.text.HorizontalAlign;
import com.intel.inde.mp.effects.text.VerticalAlign;

public interface IPhotoWithTextPreviewElement extends IAlbumContentBase {
    void setText(CharSequence text);

    void setTextChangeCallback(TextWatcher callback);

    void setTextSize(int textSize);

    void setTypeface(Typeface typeface);

    void setTextColor(int color);

    void setBackColor(int color);

    void setHorizontalAlign(HorizontalAlign alignment);

    void setVerticalAlign(VerticalAlign alignment);

    void setPremium(boolean isPremium);

    void setScreen(String remoteUrl, String localUrl);
}

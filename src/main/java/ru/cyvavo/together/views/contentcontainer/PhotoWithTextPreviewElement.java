/*
 * A photo preview with an editable caption laid over the snapshot. Styling calls go straight to
 * the EditText. Alignment calls rewrite its RelativeLayout rules, leaving one horizontal and one
 * vertical placement rule active. Text size is scaled from a 1280-pixel reference to the preview's
 * width. Edits reach the caller through one stored TextWatcher that only receives
 * afterTextChanged. Duration and the preview-click listener are ignored, while enabled state and
 * visibility are applied to the caption.
 */
package ru.cyvavo.together.views.contentcontainer;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.intel.inde.mp.effects.text.HorizontalAlign;
import com.intel.inde.mp.effects.text.VerticalAlign;

import ru.cyvavo.together.R;
import ru.cyvavo.together.utils.cache.StaticResources;
import ru.cyvavo.together.views.snapshot.AlbumSnapshotView;

public class PhotoWithTextPreviewElement extends BasePhotoPreviewElement implements IPhotoWithTextPreviewElement {
    private EditText editableLabel;
    /**
     * Optional outside watcher; when null, edits are not reported, and setting a new one replaces
     * the old one.
     */
    private TextWatcher textChangeCallback;
    private View premiumBent;

    public PhotoWithTextPreviewElement(Context context) {
        super(context);
    }

    public PhotoWithTextPreviewElement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void makeInflate() {
        inflate(getContext(), R.layout.photo_with_text_preview_element, this);
    }

    @Override
    protected void initView() {
        screenView = (AlbumSnapshotView) findViewById(R.id.frame_background_photo);
        editableLabel = (EditText) findViewById(R.id.editable_label_photo);
        // One fixed inner watcher is registered here, so replacing textChangeCallback later needs
        // no add or remove on the EditText.
        editableLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangeCallback != null) {
                    // Only afterTextChanged is passed on; the callback's beforeTextChanged and
                    // onTextChanged are never called.
                    textChangeCallback.afterTextChanged(s);
                }
            }
        });
        premiumBent = findViewById(R.id.premium_bent_photo);
    }

    @Override
    public void setText(CharSequence text) {
        // Setting the text from code also triggers afterTextChanged, so the callback sees these
        // changes too.
        editableLabel.setText(text);
    }

    @Override
    public void setTextChangeCallback(TextWatcher callback) {
        textChangeCallback = callback;
    }

    @Override
    public void setTextSize(int size) {
		/* коэффициент : мы выбрали 1280 px для потолка шрифта;
		 * теперь, когда реальная ширина фрейма в пикселях StaticResources.PHOTO_PREVIEW_BACK_WIDTH,
		 * можно узнать масштаб, который был применен для уменьшения (относительно 1280) */
        int scaledSize = (int) (StaticResources.PHOTO_PREVIEW_BACK_WIDTH * size / 1280.0F);
        // Worked example: a preview width of 640 and size 64 give 640*64/1280 = 32, applied in dp;
        // the int cast truncates, so width 640 and size 3 give 1.5, which becomes 1.
        editableLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledSize);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        editableLabel.setTypeface(typeface);
    }

    @Override
    public void setTextColor(int color) {
        editableLabel.setTextColor(color);
        // The hint uses the same colour, so an empty caption's hint matches the typed text.
        editableLabel.setHintTextColor(color);
    }

    @Override
    public void setBackColor(int color) {
        editableLabel.setBackgroundColor(color);
    }

    @Override
    public void setHorizontalAlign(HorizontalAlign alignment) {
        // Edits the label's existing params in place when there are any, so vertical rules set
        // earlier survive; new WRAP_CONTENT params are made only when none exist. The -1 passed to
        // addRule equals RelativeLayout.TRUE.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editableLabel.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        switch (alignment) {
            case LEFT:
                // Each case adds its own rule and removes the other two, so moving from CENTER to
                // LEFT does not leave CENTER_HORIZONTAL competing; gravity also aligns the text
                // inside the label.
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editableLabel.setGravity(Gravity.LEFT);
                break;
            case CENTER:
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editableLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case RIGHT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                editableLabel.setGravity(Gravity.RIGHT);
                break;
            default:
                break;
        }
        // Assigning the params back makes the parent lay the label out again with the new rules.
        editableLabel.setLayoutParams(lp);
    }

    @Override
    public void setVerticalAlign(VerticalAlign alignment) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editableLabel.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        // Same pattern as horizontal alignment: one vertical rule is added and the other two are
        // removed, while gravity is left unchanged.
        switch (alignment) {
            case TOP:
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                lp.removeRule(RelativeLayout.CENTER_VERTICAL);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case CENTER:
                lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case BOTTOM:
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.removeRule(RelativeLayout.CENTER_VERTICAL);
                break;
            default:
                break;
        }
        editableLabel.setLayoutParams(lp);
    }

    @Override
    public void setPremium(boolean isPremium) {
        // The banner is visible when isPremium is false and hidden when it is true; the null check
        // covers layouts that lack the view.
        if (premiumBent != null) {
            premiumBent.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setDuration(int seconds) {
        // do nothing
    }

    @Override
    public void setOnPreviewClickListener(OnEditActionsClickListener listener) {
        // do nothing
    }

    @Override
    public void setScreen(String remoteUrl, String localUrl) {
        screenView.setScreen(remoteUrl, localUrl);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The caption is toggled together with this view, so a disabled preview also blocks
        // editing.
        super.setEnabled(enabled);
        editableLabel.setEnabled(enabled);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only the caption's visibility changes; super.setVisibility is not called, so this view
        // and its snapshot keep their visibility.
        editableLabel.setVisibility(visibility);
    }
}

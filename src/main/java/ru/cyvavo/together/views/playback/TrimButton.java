/*
 * Trim toggle that is selected and enabled only while the player's range is narrower than the full
 * 0 to 100. A change to either bound re-evaluates it.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.R;

public class TrimButton extends PlaybackButton {

    public TrimButton(Context context) {
        super(context);
    }

    public TrimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setBackgroundSelectors(R.drawable.video_player_icon_trim, R.drawable.video_player_icon_trim_active);
        setSelected(false);
        // Starts disabled, which matches an untrimmed full range.
        setEnabled(false);
    }

    @Override
    public void onMinRangeChanged(int minRange) {
        super.onMinRangeChanged(minRange);
        manageTrimAbility();
    }

    @Override
    public void onMaxRangeChanged(int maxRange) {
        super.onMaxRangeChanged(maxRange);
        manageTrimAbility();
    }

    /**
     * Reads both bounds from the player rather than the callback argument, so each change is
     * judged against the other current end. For example, min 0 and max 100 disable it, and min 10
     * enables it.
     */
    private void manageTrimAbility() {
        if (player != null) {
            if (player.getMinRange() == 0 && player.getMaxRange() == 100) {
                setSelected(false);
                setEnabled(false);
            } else {
                setSelected(true);
                setEnabled(true);
            }
        }
    }
}

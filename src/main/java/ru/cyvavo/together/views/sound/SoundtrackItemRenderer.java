/*
 * A list row that renders as a category header, a local soundtrack or a remote soundtrack,
 * depending on setType. setType clears and rebuilds the icon area and restyles the texts. Taps on
 * the text area call selectLocal or selectRemote on the listener. A remote row's toggle calls play
 * or pause. While the row is attached to a window it is registered on the application's event bus,
 * so time events for its localId refresh the duration text. setIsCurrentlyActive moves the toggle
 * from outside, using a one-shot flag so the listener does not see that programmatic change as a
 * user action.
 */
package ru.cyvavo.together.views.sound;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.eventbus.Subscribe;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.SoundTimeChangeEvent;
import ru.cyvavo.together.utils.TimeUtil;

public class SoundtrackItemRenderer extends RelativeLayout {

    private static final int TYPE_CONTENT_CATEGORY = 0;
    private static final int TYPE_LOCAL_SOUNDTRACK = 1;
    public static final int TYPE_REMOTE_SOUNDTRACK = 2;

    private FrameLayout iconHolder;
    private View textLayout;

    private View lock;
    private ToggleButton playBtn;

    private TextView durationTextView;
    private TextView titleTextView;

    private TextView infoTextView;

    private View separator;

    /**
     * Starts as the category value, but init never calls manageType, so the layout's own styling
     * shows until setType is called.
     */
    private int type = 0;
    /**
     * -1 means no soundtrack id is set, and the toggle then never calls play.
     */
    private int localId = -1;
    private boolean isCurrentlyActive;
    /**
     * Set just before a programmatic setChecked that will change the state; the next
     * checked-change callback clears it instead of notifying the listener.
     */
    private boolean ignoreCheckedListenerAtOnce = false;

    private IPlaySoundtrack listener;

    public SoundtrackItemRenderer(Context context) {
        super(context);
        init();
    }

    public SoundtrackItemRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoundtrackItemRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.soundtrack_list_item, this);

        iconHolder = (FrameLayout) findViewById(R.id.soundtrack_icon_layout);
        lock = findViewById(R.id.soundtrack_lock);
        durationTextView = (TextView) findViewById(R.id.soundtrack_duration);
        titleTextView = (TextView) findViewById(R.id.soundtrack_name);
        infoTextView = (TextView) findViewById(R.id.soundtrack_info);

        separator = findViewById(R.id.soundtrack_separator);
        textLayout = findViewById(R.id.soundtrack_text_layout);
        // Category rows and any unrecognised type ignore taps here.
        textLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (type == TYPE_LOCAL_SOUNDTRACK) {
                        listener.selectLocal();
                    } else if (type == TYPE_REMOTE_SOUNDTRACK) {
                        listener.selectRemote(localId);
                    }
                }
            }
        });
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setType(int type) {
        this.type = type;
        manageType();
    }

    public int getType() {
        return type;
    }

    private void manageType() {
        // Clears the previous type's icon, so calling setType again, for example on a reused row,
        // does not stack icons.
        iconHolder.removeAllViews();
        switch (type) {
            case TYPE_CONTENT_CATEGORY:
                durationTextView.setText("");
                // INVISIBLE keeps the duration's layout space, whereas the info text below is
                // removed from layout with GONE.
                durationTextView.setVisibility(View.INVISIBLE);

                infoTextView.setVisibility(View.GONE);

                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_big));
                titleTextView.setTextColor(getResources().getColor(R.color.button_gray_label));

                separator.setVisibility(View.GONE);
                break;
            case TYPE_LOCAL_SOUNDTRACK:
                addLocalIcon();
                durationTextView.setText("");
                durationTextView.setVisibility(View.INVISIBLE);

                infoTextView.setVisibility(View.GONE);

                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                titleTextView.setTextColor(getResources().getColor(R.color.button_dark_label));

                separator.setVisibility(View.VISIBLE);
                break;
            case TYPE_REMOTE_SOUNDTRACK:
                addRemoteIcon();
                // The text is not reset here; it keeps whatever setDuration or a time event last
                // wrote.
                durationTextView.setVisibility(View.VISIBLE);

                infoTextView.setVisibility(View.VISIBLE);

                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                titleTextView.setTextColor(getResources().getColor(R.color.button_dark_label));

                separator.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void addRemoteIcon() {
        playBtn = new ToggleButton(getContext());
        playBtn.setBackgroundResource(R.drawable.soundtrack_toggle);
        playBtn.setTextOn("");
        playBtn.setTextOff("");

        // 30 dp converted to pixels, for example 60 px at density 2.0.
        int btnSIze = pxFromDp(30);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(btnSIze, btnSIze);
        lp.rightMargin = pxFromDp(10);
        playBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!ignoreCheckedListenerAtOnce) {
                    if (listener != null) {
                        if (isChecked) {
                            // Checking the toggle with no id set does nothing, but unchecking
                            // still calls pause.
                            if (localId != -1)
                                listener.play(localId);
                        } else
                            listener.pause();
                    }
                } else {
                    // The flag is consumed by the single callback it was meant to suppress.
                    ignoreCheckedListenerAtOnce = false;
                }
            }
        });
        iconHolder.addView(playBtn, lp);
    }

    private void addLocalIcon() {
        ImageView img = new ImageView(getContext());
        img.setImageResource(R.drawable.icon_sound_active);

        int btnSIze = pxFromDp(30);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(btnSIze, btnSIze);
        lp.rightMargin = pxFromDp(10);
        iconHolder.addView(img, lp);
    }

    public void setIsCurrentlyActive(boolean isActive) {
        isCurrentlyActive = isActive;
        if (type == TYPE_REMOTE_SOUNDTRACK && playBtn != null) {
            // setChecked fires the callback only when the state actually changes, so the flag is
            // raised only then. If it were raised without a change, it would stay set and swallow
            // the user's next tap.
            if (isCurrentlyActive != playBtn.isChecked())
                ignoreCheckedListenerAtOnce = true;
            playBtn.setChecked(isCurrentlyActive);
        }
    }

    public void setTitle(String title) {
        if (titleTextView != null && title != null)
            titleTextView.setText(title);
    }

    public void setTitle(int titleResId) {
        if (titleTextView != null && titleResId != 0)
            titleTextView.setText(titleResId);
    }

    public void setInfo(String info) {
        if (infoTextView != null && info != null)
            infoTextView.setText(info);
    }

    /**
     * Negative values leave the existing text unchanged.
     */
    public void setDuration(int duration) {
        if (duration >= 0) {
            String time = TimeUtil.secondsToDuration(duration);
            if (durationTextView != null && time != null)
                durationTextView.setText(time);
        }
    }

    @Subscribe
    public void onTimeChange(SoundTimeChangeEvent event) {
        // Every attached row receives every event, so only the row whose localId matches updates.
        // The remaining time is shown as the duration.
        if (event != null && event.localId == localId) {
            int lastDuration = event.timeLast;
            setDuration(lastDuration);
        }
    }

    /**
     * Reads type, so it must be called after setType. Only a paid remote soundtrack shows the
     * lock; every other case hides it while keeping its space.
     */
    public void setPaid(boolean paid) {
        if (lock != null)
            if (type == TYPE_REMOTE_SOUNDTRACK)
                lock.setVisibility(paid == true ? View.VISIBLE : View.INVISIBLE);
            else
                lock.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // playBtn is null until a remote type has been set, and then only the toggle follows the
        // row's enabled state.
        if (playBtn != null)
            playBtn.setEnabled(enabled);
    }

    public void setPlaySoundtrackListner(IPlaySoundtrack soundtrackListener) {
        listener = soundtrackListener;
    }

    /**
     * The fractional part is truncated: 10 dp at density 1.33 gives 13.3, returned as 13.
     */
    protected int pxFromDp(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // An IllegalArgumentException from the bus is swallowed, so attaching to the window
            // still completes.
            TogetherApplication.getInstance().eventBus.register(this);
        } catch (IllegalArgumentException e){
            //already registred
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try{
            // Unregistering on detach stops time events from reaching rows that are off screen,
            // and lets the bus drop its reference to them.
            TogetherApplication.getInstance().eventBus.unregister(this);
        } catch (IllegalArgumentException e){
            //already unregistred
        }
    }
}

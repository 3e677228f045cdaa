/*
 * Keeps each thumb as a fraction from 0 to 1 of the span between the limits, not as a value.
 * Fractions become pixels along a track that is inset by half a thumb width at each end, and they
 * become T again through numberType. Touch events choose a thumb with thumbAt, move it with
 * trackTouch and report the range through notifyListener. The public setters move the thumbs
 * without telling the listener. onDraw paints the whole track, then the active part between the
 * thumbs, then the progress marker while playing, and the thumbs last.
 */
package ru.cyvavo.together.views.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import java.math.BigDecimal;

/**
 * Horizontal bar with two thumbs choosing a range between absoluteMinValue and
 * absoluteMaxValue. The chosen range goes to the OnRangeSeekBarChangeListener, on every move
 * when notifyWhileDragging is set, otherwise when the thumb is let go. While playing, a marker
 * shows the playback progress (in the same units as the range).
 * <p/>
 * Subclasses may replace the limits, images and tracks after the constructor; they must then
 * set absoluteMinValuePrim, absoluteMaxValuePrim and numberType to match.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    /**
     * Sizes in dp become pixels through dp(), which uses the density read in init; for example, 24
     * dp at density 2 gives a 48 px thumb.
     */
    private static final int DEFAULT_THUMB_DP = 24;
    private static final int TRACK_HEIGHT_DP = 4;
    private static final int PROGRESS_WIDTH_DP = 2;
    private static final int DEFAULT_WIDTH_DP = 200;
    /**
     * These colours are the plain fallbacks used when a track drawable is null. The active colour
     * also forms the rim of both generated thumbs and fills the pressed one.
     */
    private static final int COLOR_TRACK = Color.rgb(0x9E, 0x9E, 0x9E);
    private static final int COLOR_TRACK_ACTIVE = Color.rgb(0x80, 0xBF, 0x56);
    private static final int COLOR_PROGRESS = Color.WHITE;
    /** Alpha of the whole bar while disabled. */
    private static final int DISABLED_ALPHA = 0x60;

    /**
     * The limits as given. All arithmetic uses the double copies below, and numberType turns the
     * computed doubles back into T.
     */
    protected T absoluteMinValue, absoluteMaxValue;
    protected NumberType numberType;
    protected double absoluteMinValuePrim, absoluteMaxValuePrim;
    /**
     * thumbImage alone sets the touch reach, the track inset and the marker height;
     * thumbPressedImage only changes what is drawn while a thumb is held.
     */
    protected Bitmap thumbImage;
    protected Bitmap thumbPressedImage;
    /** Track outside the chosen range; drawn with a plain colour when null. */
    protected NinePatchDrawable trackDisabled;
    /** Track between the two thumbs; drawn with a plain colour when null. */
    protected NinePatchDrawable trackActive;

    /** Thumb positions within the range, 0..1. */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /**
     * Set by a down that lands on a thumb and cleared on up or cancel; while it is null, moves
     * change nothing.
     */
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    /**
     * The raw playback position in range units. It becomes a fraction only when drawn, so a value
     * outside the limits pins the marker to an end.
     */
    private double progressValue;
    private boolean isPlaying = false;

    /**
     * Shared by the tracks, the marker and the thumbs. Each draw sets the colour or alpha it needs
     * first, because the previous draw leaves its own.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Rect trackBounds = new Rect();
    /**
     * Set in init before the thumbs are made, since makeThumb sizes them with dp().
     */
    private float density;

    /**
     * The limits start at 0 and 100 (Integer); a subclass built from XML sets its own.
     */
    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The casts are unchecked, so numberType becomes INTEGER whatever T the XML user declares.
        setLimits((T) Integer.valueOf(0), (T) Integer.valueOf(100));
        init();
    }

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) throws IllegalArgumentException {
        super(context);
        // Throws IllegalArgumentException, through NumberType.fromNumber, for an unsupported
        // minimum type; a null minimum fails earlier, on doubleValue.
        setLimits(absoluteMinValue, absoluteMaxValue);
        init();
    }

    private void setLimits(T min, T max) {
        absoluteMinValue = min;
        absoluteMaxValue = max;
        absoluteMinValuePrim = min.doubleValue();
        absoluteMaxValuePrim = max.doubleValue();
        // Only the minimum's class decides the output type, so every reported value comes out as
        // that type.
        numberType = NumberType.fromNumber(min);
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        thumbImage = makeThumb(Color.WHITE);
        thumbPressedImage = makeThumb(COLOR_TRACK_ACTIVE);
    }

    /** A round thumb drawn in code, for bars whose owner gives no image. */
    private Bitmap makeThumb(int fillColor) {
        // At least one pixel, because Bitmap.createBitmap rejects a size of zero.
        int size = Math.max(1, dp(DEFAULT_THUMB_DP));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        p.setColor(COLOR_TRACK_ACTIVE);
        canvas.drawCircle(radius, radius, radius, p);
        p.setColor(fillColor);
        // The inner disc covers 70% of the radius and leaves a ring of the active colour; for a 48
        // px bitmap the ring is 7.2 px wide.
        canvas.drawCircle(radius, radius, radius * 0.7f, p);
        return bitmap;
    }

    private int dp(float value) {
        // Rounds to whole pixels; for example, 2 dp at density 1.5 gives 3.
        return Math.round(value * density);
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Moves the left thumb; a right thumb below it moves along. The listener is not told.
     */
    public void setSelectedMinValue(T value) {
        // A value outside the limits is clamped by valueToNormalized, so the thumb stops at the
        // edge.
        normalizedMinValue = valueToNormalized(value.doubleValue());
        if (normalizedMaxValue < normalizedMinValue) {
            normalizedMaxValue = normalizedMinValue;
        }
        invalidate();
    }

    /**
     * Moves the right thumb; a left thumb above it moves along. The listener is not told.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = valueToNormalized(value.doubleValue());
        if (normalizedMinValue > normalizedMaxValue) {
            normalizedMinValue = normalizedMaxValue;
        }
        invalidate();
    }

    /**
     * Playback position, in the units of the range. It is shown only while playing.
     */
    public void setProgress(int progress) {
        // Stored even while not playing, so the marker appears at the latest position as soon as
        // setIsPlaying shows it.
        progressValue = progress;
        if (isPlaying) {
            invalidate();
        }
    }

    /**
     * Shows (playing) or hides the progress marker; redraw repaints at once.
     */
    public void setIsPlaying(boolean isPlaying, boolean redraw) {
        // Turning playing off with redraw false leaves the marker on screen until something else
        // causes a redraw.
        this.isPlaying = isPlaying;
        if (redraw) {
            invalidate();
        }
    }

    private T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    private T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // A linear map from 0..1 back to the limits: with limits 0 and 100, 0.375 gives 37.5,
        // which INTEGER rounds to 38.
        double value = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
        return (T) numberType.toNumber(value);
    }

    private double valueToNormalized(double value) {
        double span = absoluteMaxValuePrim - absoluteMinValuePrim;
        if (span == 0) {
            // An empty range has nowhere to move; the thumb stays at the start.
            return 0d;
        }
        // Example: with limits 10 and 60, a value of 35 gives (35 - 10) / 50 = 0.5, and a value of
        // 70 gives 1.2, which is clamped to 1.
        return clamp((value - absoluteMinValuePrim) / span);
    }

    private static double clamp(double value) {
        return Math.max(0d, Math.min(1d, value));
    }

    private float thumbHalfWidth() {
        return thumbImage.getWidth() / 2f;
    }

    private float trackLeft() {
        // The half-thumb inset keeps a thumb at 0 or 1 drawn fully inside the padding.
        return getPaddingLeft() + thumbHalfWidth();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbHalfWidth();
    }

    private float normalizedToScreen(double normalized) {
        // With no padding, a 48 px thumb and a width of 248, the track runs from 24 to 224, so 0.5
        // maps to 124.
        return (float) (trackLeft() + normalized * (trackRight() - trackLeft()));
    }

    private double screenToNormalized(float x) {
        float width = trackRight() - trackLeft();
        // A view no wider than its padding plus one thumb has no track, and every touch then maps
        // to 0.
        if (width <= 0) {
            return 0d;
        }
        return clamp((x - trackLeft()) / width);
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no constraint the width is 200 dp; under AT_MOST or EXACTLY the whole offered size
        // is taken.
        int width = dp(DEFAULT_WIDTH_DP);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The height fits the taller thumb image plus vertical padding, and the parent's limit can
        // only shrink it.
        int height = Math.max(thumbImage.getHeight(), thumbPressedImage.getHeight())
                + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A disabled bar is drawn at reduced alpha, and that alpha is applied to the tracks, the
        // marker and the thumbs alike.
        int alpha = isEnabled() ? 0xFF : DISABLED_ALPHA;
        float cy = centerY();
        float left = trackLeft();
        float right = trackRight();
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        // The full track is drawn first and the active span over it, so the part between the
        // thumbs shows in the active colour.
        drawTrack(canvas, trackDisabled, COLOR_TRACK, left, right, cy, alpha);
        drawTrack(canvas, trackActive, COLOR_TRACK_ACTIVE, minX, maxX, cy, alpha);

        if (isPlaying) {
            // The marker is at least one pixel wide, split evenly around x, and as tall as the
            // normal thumb. It is drawn before the thumbs, so they cover it where they overlap.
            float x = normalizedToScreen(valueToNormalized(progressValue));
            float half = Math.max(1, dp(PROGRESS_WIDTH_DP)) / 2f;
            float thumbHalfHeight = thumbImage.getHeight() / 2f;
            paint.setColor(COLOR_PROGRESS);
            paint.setAlpha(alpha);
            rect.set(x - half, cy - thumbHalfHeight, x + half, cy + thumbHalfHeight);
            canvas.drawRect(rect, paint);
        }

        drawThumb(canvas, minX, cy, pressedThumb == Thumb.MIN, alpha);
        drawThumb(canvas, maxX, cy, pressedThumb == Thumb.MAX, alpha);
    }

    private void drawTrack(Canvas canvas, NinePatchDrawable track, int color, float from, float to, float cy, int alpha) {
        // Nothing is drawn for an empty span, such as when both thumbs sit on the same spot.
        if (to <= from) {
            return;
        }
        if (track != null) {
            // A nine-patch with no intrinsic height falls back to the 4 dp height. Its bounds are
            // rounded to whole pixels and centred vertically on cy.
            int height = track.getIntrinsicHeight() > 0 ? track.getIntrinsicHeight() : dp(TRACK_HEIGHT_DP);
            int top = Math.round(cy - height / 2f);
            trackBounds.set(Math.round(from), top, Math.round(to), top + height);
            track.setBounds(trackBounds);
            track.setAlpha(alpha);
            track.draw(canvas);
        } else {
            float half = dp(TRACK_HEIGHT_DP) / 2f;
            paint.setColor(color);
            paint.setAlpha(alpha);
            rect.set(from, cy - half, to, cy + half);
            canvas.drawRect(rect, paint);
        }
    }

    private void drawThumb(Canvas canvas, float x, float cy, boolean pressed, int alpha) {
        Bitmap image = pressed ? thumbPressedImage : thumbImage;
        paint.setAlpha(alpha);
        canvas.drawBitmap(image, x - image.getWidth() / 2f, cy - image.getHeight() / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing, so the gesture stays free for other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == null) {
                    // A down away from both thumbs is left to ImageView's own handling, and later
                    // moves change nothing while pressedThumb is null.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps scrolling parents from taking the drag away once a thumb is held.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the finger at once, so a touch within reach but off centre
                // already moves it.
                trackTouch(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                    invalidate();
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    // Up applies the final position before reporting. Cancel, below, leaves the
                    // thumb where the last move put it and reports nothing.
                    trackTouch(event.getX());
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The thumb whose image covers x, or null. Where both do (thumbs close together), the nearer
     * one wins; when they sit on the same spot, the one that has room to move.
     */
    private Thumb thumbAt(float x) {
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        float reach = thumbHalfWidth();
        float toMin = Math.abs(x - minX);
        float toMax = Math.abs(x - maxX);
        boolean onMin = toMin <= reach;
        boolean onMax = toMax <= reach;
        if (onMin && onMax) {
            if (toMin == toMax) {
                // Equal distances happen when both thumbs share a spot. When the sum is above 1,
                // the left thumb is picked, because it has the room to move left. Example: both at
                // 0.8 gives a sum of 1.6 and MIN; both at 0.5 gives exactly 1 and MAX.
                return normalizedMinValue + normalizedMaxValue > 1d ? Thumb.MIN : Thumb.MAX;
            }
            // Example: with thumbs at 100 and 120 px and a reach of 24, a touch at 108 is 8 from
            // MIN and 12 from MAX, so MIN wins.
            return toMin < toMax ? Thumb.MIN : Thumb.MAX;
        }
        if (onMin) return Thumb.MIN;
        if (onMax) return Thumb.MAX;
        return null;
    }

    /** A dragged thumb stops at the other one. */
    private void trackTouch(float x) {
        double normalized = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            // Dragged past the other thumb, this one waits at that thumb's spot instead of
            // crossing it.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else if (pressedThumb == Thumb.MAX) {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            // The values are computed from the fractions on each call, so an INTEGER bar reports
            // rounded numbers even when a thumb sits between two of them.
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private enum Thumb {
        MIN, MAX
    }

    /**
     * The boxed number type of the limits, so values computed as double go back out as T.
     */
    public enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            // Only these boxed types match instanceof; any other Number, such as BigInteger,
            // reaches the throw.
            if (value instanceof Long) return LONG;
            if (value instanceof Double) return DOUBLE;
            if (value instanceof Integer) return INTEGER;
            if (value instanceof Float) return FLOAT;
            if (value instanceof Short) return SHORT;
            if (value instanceof Byte) return BYTE;
            if (value instanceof BigDecimal) return BIG_DECIMAL;
            throw new IllegalArgumentException("Number class '" + (value == null ? null : value.getClass().getName()) + "' is not supported");
        }

        /** Whole-number types round to the nearest value. */
        Number toNumber(double value) {
            switch (this) {
                case LONG:
                    // Math.round rounds halves upward: 2.5 becomes 3, and -2.5 becomes -2.
                    return Long.valueOf(Math.round(value));
                case DOUBLE:
                    return Double.valueOf(value);
                case INTEGER:
                    return Integer.valueOf((int) Math.round(value));
                case FLOAT:
                    return Float.valueOf((float) value);
                case SHORT:
                    return Short.valueOf((short) Math.round(value));
                case BYTE:
                    // The narrowing casts wrap results that are out of range; for example, a
                    // rounded 200 as a byte becomes -56.
                    return Byte.valueOf((byte) Math.round(value));
                case BIG_DECIMAL:
                    // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 stays
                    // 0.1 rather than its exact binary value.
                    return BigDecimal.valueOf(value);
            }
            // Reached only if a constant is added to the enum without a matching case here.
            throw new IllegalStateException("Unknown number type " + this);
        }
    }

    /**
     * Told the chosen range, in the bar's own number type.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * The sending bar is passed along, so one listener can tell several bars apart.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}

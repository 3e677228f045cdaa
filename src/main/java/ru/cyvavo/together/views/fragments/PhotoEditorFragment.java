/*
 * Lets the user pan, pinch-zoom and rotate a photo behind a fixed crop frame, then saves the
 * framed area as a bitmap and returns the resulting local url to the calling activity. The intent
 * supplies the image path and id; onViewCreated loads the image, applies its EXIF rotation and a
 * minimum scale that covers the frame, and onResume clamps the position once layout has sized the
 * frame. Touch events feed three gesture detectors whose listeners update the shared scale,
 * rotation and focus fields, and onTouch rebuilds the image matrix from them. Saving renders the
 * image into a frame-sized bitmap, uploads it through the service and finishes only when a
 * matching event-bus event arrives.
 */
package ru.cyvavo.together.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.google.common.eventbus.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.PhotoEditorActivity;
import ru.cyvavo.together.R;
import ru.cyvavo.together.commands.data.PhotoData;
import ru.cyvavo.together.events.manager.upload.photo.CreateOrUpdatePhotoEvent;
import ru.cyvavo.together.utils.DialogUtil;
import ru.cyvavo.together.utils.bimap.BitmapUtils;
import ru.cyvavo.together.views.snapshot.DrawingImageView;
import ru.cyvavo.together.views.snapshot.EditorImageGrid;

/**
 * Registered as the touch listener of its own image view, so every gesture rebuilds the image
 * matrix from the fields below.
 */
public class PhotoEditorFragment extends BaseActivityFragment implements View.OnTouchListener {

    /**
     * Crop frame; once laid out, its position and size limit where the image may move and set the
     * size of the saved bitmap.
     */
    private EditorImageGrid bound;

    private ImageView image;
    private String imageUrl;
    /**
     * -1 means the id is not known yet; saving is skipped until onSnapshotChanged fills it in.
     */
    private int imageId = -1;

    private Matrix mMatrix = new Matrix();
    /**
     * Upper scale limit; onViewCreated replaces it with twice the minimum scale once the drawable
     * is known.
     */
    private float MAX_ZOOM = 4.f;
    /**
     * Current uniform scale; the 0.4 defaults stay in force only if the image view has no
     * drawable.
     */
    private float mScaleFactor = .4f;
    private float mMinScaleFactor = .4f;
    /**
     * Accumulated rotation, never wrapped to 0..360, so it can pass a full turn or go negative.
     */
    private float mRotationDegrees = 0.f;
    /**
     * Screen point where the matrix places the center of the scaled image.
     */
    private float mFocusX = 0.f;
    private float mFocusY = 0.f;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * When the minimum scale is computed, the frame height is taken as display width times this
     * ratio.
     */
    private float boundKoef = 0.7216667f;
    /**
     * Set once the initial matrix is built and cleared after the delayed bounds correction in
     * onResume.
     */
    private boolean needCheckBoundsOnce = false;

    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;
    private MoveGestureDetector mMoveDetector;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // readIntent must run first: it sets imageUrl, which the image loading and the EXIF lookup
        // below depend on.
        readIntent();
        createInitialFocusPoint();

        bound = (EditorImageGrid) getView().findViewById(R.id.photo_editor_border);
        image = (ImageView) getView().findViewById(R.id.photo_editor_image);

        image.setImageURI(Uri.parse(imageUrl));
        image.setOnTouchListener(this);

        // rotation
        int rotation = BitmapUtils.getFileExifOrientation(imageUrl);
        // Any other EXIF orientation, flips included, leaves the rotation at zero.
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                mRotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mRotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mRotationDegrees = 270;
                break;
            default:
                break;

        }

        // scale factor
        Drawable d = image.getDrawable();
        if (d != null) {
            mImageHeight = d.getIntrinsicHeight();
            mImageWidth = d.getIntrinsicWidth();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The minimum scale makes the image cover both the display width and the frame height.
            // Example: 1080 px display, 2000x1500 image: kWidth = 0.54, kHeight =
            // floor(779.4)/1500 ≈ 0.519, so the scale is 0.54 and MAX_ZOOM 1.08.
            float kWidth = (float) display.getWidth() / (float) mImageWidth;
            float kHeight = (float) Math.floor((display.getWidth() * boundKoef)) / (float) mImageHeight;
            mScaleFactor = Math.max(kWidth, kHeight);
            mMinScaleFactor = mScaleFactor;
            MAX_ZOOM = mMinScaleFactor * 2;
            TLog.d(this, "Min scale factor ", mScaleFactor, " Max ZOOM: ", MAX_ZOOM);
        }

        // initial matrix
        float centerX = mImageWidth * mScaleFactor / 2;
        float centerY = mImageHeight * mScaleFactor / 2;
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, centerX, centerY);
        mMatrix.postTranslate(mFocusX - centerX, mFocusY - centerY);
        image.setImageMatrix(mMatrix);
        // The focus is not clamped to the frame yet, because the frame has no size before layout;
        // onResume completes this.
        needCheckBoundsOnce = true;


        // Setup Gesture Detectors
        mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        mRotateDetector = new RotateGestureDetector(getActivity(), new RotateListener());
        mMoveDetector = new MoveGestureDetector(getActivity(), new MoveListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // bound stays null if onViewCreated has not run.
        if (bound != null && needCheckBoundsOnce) {
            // bounds are only known after layout, so correct the position a bit later
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            makeBoundsCorrection();

                            TLog.d(this, "Bounce corrected mFocusY=", mFocusY);
                            float centerX = mImageWidth * mScaleFactor / 2;
                            float centerY = mImageHeight * mScaleFactor / 2;
                            // Same matrix construction as in onViewCreated, now with the corrected
                            // focus.
                            mMatrix.reset();
                            mMatrix.postScale(mScaleFactor, mScaleFactor);
                            mMatrix.postRotate(mRotationDegrees, centerX, centerY);
                            mMatrix.postTranslate(mFocusX - centerX, mFocusY - centerY);
                            image.setImageMatrix(mMatrix);
                            needCheckBoundsOnce = false;
                        }
                    });
                }
            }, 500);
        }
    }

    // --------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------
    private void createInitialFocusPoint() {
        // Centers the image horizontally and within the screen height minus the action bar; 100 px
        // is used when the theme gives no bar size. Example: 1080x1920 display with a 168 px bar
        // gives focus (540, 876).
        int actionBarSize = 100;
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getAppResources().getDisplayMetrics());
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        mFocusX = display.getWidth() / 2f;
        mFocusY = (display.getHeight() - actionBarSize)/ 2f;
    }
    /**
     * An id of -1 subscribes to the event bus so the id can arrive later through
     * onSnapshotChanged.
     */
    private void readIntent() {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            imageId = intent.getIntExtra("localImageId", -1);
            if (imageId == -1) {
                subscribe();
            }
            imageUrl = intent.getStringExtra("localImagePath");
            // Paths not under /mnt/ are treated as relative to external storage and prefixed with
            // it; a null or empty path is left unchanged.
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.startsWith("/mnt/")) {
                imageUrl = Environment.getExternalStorageDirectory()+imageUrl;
            }
        }
    }

    /**
     * Restores the minimum scale and the default focus while keeping the current rotation, then
     * clamps the focus to the frame before the final translation.
     */
    private void refresh() {
        createInitialFocusPoint();
        mScaleFactor = mMinScaleFactor;
        float centerX = mImageWidth * mScaleFactor / 2;
        float centerY = mImageHeight * mScaleFactor / 2;
        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, centerX, centerY);
        image.setImageMatrix(mMatrix);

        makeBoundsCorrection();


        mMatrix.postTranslate(mFocusX - centerX, mFocusY - centerY);
        image.setImageMatrix(mMatrix);
    }

    // --------------------------------------------------------------------
    // OnTouchListener
    // --------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Handle touch events here...
        mMoveDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);

        // Listeners only change the fields; the matrix is rebuilt from scratch after every event,
        // so the three gestures always combine in the same order.
        float centerX = mImageWidth * mScaleFactor / 2;
        float centerY = mImageHeight * mScaleFactor / 2;
        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, centerX, centerY);
        mMatrix.postTranslate(mFocusX - centerX, mFocusY - centerY);
        ImageView view = (ImageView) v;
        view.setImageMatrix(mMatrix);

        // Returning true consumes the event, so the image keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Raises the scale after a rotation so the rotated picture can still cover the frame; it never
     * lowers the scale.
     */
    private void makeScaleCorrection() {

        float radians = (float)(mRotationDegrees*Math.PI/180);
        String log = "radians:"+radians;
        // k counts half turns. For |k| >= 2 an even multiple of pi is removed, leaving the angle
        // in [0, 2pi); smaller k leave it in [-pi, 2pi). Sine and cosine come from the unreduced
        // angle, which gives the same values.
        int k = (int)Math.floor(radians/Math.PI);
        float s = (float)Math.sin(radians);
        float c = (float)Math.cos(radians);
        if(k!=0 && Math.abs(k)>=2){
            if(k%2==0){
                radians=(float)(radians-k*Math.PI);
            }else{
                radians=(float)(radians-(k-1)*Math.PI);
            }
            log+=" simple:"+radians;
        }
        // The cosine is negative in these ranges, so c becomes its absolute value.
        if((radians<3*Math.PI/2 && radians>Math.PI/2)||(radians>-3*Math.PI/2 && radians<-Math.PI/2)){
            c=-c;
        }
        // Example: frame 1080x779 (ratio ≈ 1.386), rotation 30 degrees: s = 0.5, c ≈ 0.866, 0.693
        // + 0.866 - 1 ≈ 0.559, so the factor is about 1.559.
        float newScaleFactor = 1+Math.abs((float)bound.getWidth()/bound.getHeight()*s+c-1);


        if(radians>2*Math.PI && radians < -3*Math.PI/2){
            log+=" from -2pi to -3pi/2";
        }else
        if(radians>-3*Math.PI/2 && radians < -Math.PI){
            log+=" from -3pi/2 to -pi";
        }else
        if(radians>-Math.PI && radians < -Math.PI/2){
            log+=" from -pi to -pi/2";
            // Only this range and the 3pi/2 to 2pi range subtract one from the factor; the other
            // branches only extend the log text.
            newScaleFactor--;
        }else
        if(radians>-Math.PI/2 && radians < 0){
            log+=" from -pi/2 to 0";
        }else
        if(radians>0 && radians < Math.PI/2){
            log+=" from 0 to pi/2";
        }else
        if(radians>Math.PI/2 && radians < Math.PI){
            log+=" from pi/2 to pi";
        }else
        if(radians>Math.PI && radians < 3*Math.PI/2){
            log+=" from pi to 3pi/2";
        }else
        if(radians>3*Math.PI/2 && radians < 2*Math.PI){
            log+=" from 3pi/2 to 2pi";
            newScaleFactor--;
        }else{
            log+=" undefined";
        }

        log=log+" k:"+k+" sin:"+s+" cos:"+c+" rotateScale:"+newScaleFactor;
        // Don't let the object get too small or too large.
        if(newScaleFactor > mScaleFactor/mMinScaleFactor){
            mScaleFactor = mMinScaleFactor* newScaleFactor;
            log+=" scale:"+mScaleFactor;
            mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, MAX_ZOOM));
        }
        log+=" resultScale:"+mScaleFactor;
    }

    /**
     * Moves the focus so the image edges reach at least the frame edges on every side.
     */
    private void makeBoundsCorrection() {
        float currentImageWidth = mImageWidth * mScaleFactor;
        float currentImageHeight = mImageHeight * mScaleFactor;

        float centerX = currentImageWidth / 2;
        float centerY = currentImageHeight / 2;

        // Approximates the rotated half-extents: at 0 degrees they equal the scaled half-width and
        // half-height, at 90 or 270 degrees they swap, and in between they blend by |sin|.
        float sin = Math.abs((float) Math.sin(mRotationDegrees * Math.PI / 180));
        float widthDelta = sin * (centerY - centerX);
        float heightDelta = sin * (centerX - centerY);

        // If the left edge lies inside the frame, the image is pulled left. The right-edge check
        // runs after it, so an image narrower than the frame gets its right edge aligned. Example:
        // 1080 px wide image at 0 degrees, frame at x 0 with width 1080: the focus ends at 540.
        if (mFocusX - centerX - widthDelta > bound.getX()) {
            mFocusX = bound.getX() + centerX + widthDelta;
        }
        if (mFocusX + centerX + widthDelta < bound.getX() + bound.getWidth()) {
            mFocusX = bound.getX() + bound.getWidth() - centerX - widthDelta;
        }
        // Same two checks vertically; heightDelta is the negation of widthDelta.
        if (mFocusY - centerY - heightDelta > bound.getY()) {
            mFocusY = bound.getY() + centerY + heightDelta;
        }
        if (mFocusY + centerY + heightDelta < bound.getY() + bound.getHeight()) {
            mFocusY = bound.getY() + bound.getHeight() - centerY - heightDelta;
        }

    }
    // --------------------------------------------------------------------
    // Private class: Simple multi touch gesture listener
    // --------------------------------------------------------------------
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous scale event, so multiplying
            // accumulates the pinch.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, MAX_ZOOM));

            return true;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // The detector's delta is applied with its sign inverted, then the scale is raised if
            // the new angle needs it.
            mRotationDegrees -= detector.getRotationDegreesDelta();
            makeScaleCorrection();
            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // The delta is the movement since the previous event, and the focus is clamped after
            // each step so the frame stays covered during the drag.
            PointF d = detector.getFocusDelta();
            mFocusX += d.x;
            mFocusY += d.y;

            makeBoundsCorrection();

            return true;
        }
    }

    // --------------------------------------------------------------------
    // EditorOptionButtons
    // --------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo_editor_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home and the back key both cancel without saving.
            case android.R.id.home:
                backWithCancel();
                break;
            case R.id.pe_menu_refresh:
                refresh();
                break;
            case R.id.pe_menu_save:
                modifyBitmap();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Nothing happens while the id is still -1.
     */
    private void modifyBitmap() {
        if (imageId != -1) {
            openDialog(DialogUtil.DIALOG_WAIT);
            TLog.d(this, "Modify Bitmap");
            try {
                Bitmap map = Bitmap.createBitmap(bound.getWidth(), bound.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(map);
                ((DrawingImageView)image).setBounds(new PointF(bound.getX(),bound.getY()));
                image.draw(c);
                if (map != null && getService() != null) {
                    // Subscribes before uploading so the completion event reaches
                    // onSnapshotChanged.
                    subscribe();
                    getService().uploadData(12, 1, new PhotoData(imageId, true, imageUrl, map));
                }
            } catch (Exception e) {
                TLog.e(this, TLog.getStackTraceString(e));
            }
        }
    }

    // --------------------------------------------------------------------
    // Event Bus
    // --------------------------------------------------------------------

    @Subscribe
    public void onSnapshotChanged(CreateOrUpdatePhotoEvent event) {
        TLog.d(this, "On photo create/update complete");
        PhotoData photoData = (PhotoData) event.getInternalData();
        if (photoData != null) {
            // While the id is unknown, an event whose local url is contained in imageUrl supplies
            // the id and the subscription stays. Once the id is known, the event with that id ends
            // the subscription and either shows the error dialog or returns the new local url.
            // Events for other images are ignored.
            if (imageId == -1 && imageUrl != null && imageUrl.contains(photoData.getLocalImageUrl())) {
                imageId = photoData.getImageId();
            }else if (imageId == photoData.getImageId()) {
                unsubscribe();
                if (event.getIsFault()) {
                    openDialog(DialogUtil.DIALOG_IMAGE_CREATION_ERROR);
                }else {
                    imageUrl = photoData.getLocalImageUrl();
                    backWithSuccess();
                }
            }
        }
    }

    /**
     * The result carries the url under "localImageUrl", a different key from the "localImagePath"
     * read in readIntent.
     */
    private void backWithSuccess() {
        unsubscribe();
        closeDialog();
        Intent intent = new Intent();
        intent.putExtra("localImageUrl", imageUrl);

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
    /**
     * Cancel returns an intent with no extras.
     */
    private void backWithCancel() {
        unsubscribe();
        closeDialog();
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    @Override
    public void onBackPressed() {
        backWithCancel();
    }

    /**
     * Only the image creation error dialog is built here; every other id goes to the base class.
     */
    @Override
    protected MaterialDialog createDialog(int dialogId) {
        MaterialDialog dialog;
        switch (dialogId) {
            case DialogUtil.DIALOG_IMAGE_CREATION_ERROR: {
                dialog = DialogUtil.dialog(getActivity(), getDialogTheme(dialogId), dialogId);
                break;
            }
            default: {
                dialog = super.createDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * The error dialog uses the light error theme; every other id gets the base class theme.
     */
    @Override
    protected String getDialogTheme(int dialogId) {
        String theme;
        switch (dialogId) {
            case DialogUtil.DIALOG_IMAGE_CREATION_ERROR: {
                theme = "DialogLightError";
                break;
            }
            default: {
                theme = super.getDialogTheme(dialogId);
                break;
            }
        }
        return theme;
    }

    /**
     * Null when the fragment is detached or hosted by another activity.
     */
    @Override
    public PhotoEditorActivity getFragmentActivity() {
        return getActivity() != null && getActivity() instanceof PhotoEditorActivity ? (PhotoEditorActivity) getActivity() : null;
    }

}

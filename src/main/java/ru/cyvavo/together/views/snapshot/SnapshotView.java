/*
 * ImageView that loads a snapshot through the application's shared image loader. Constructors read
 * an optional stub image attribute, then build display options that delay loading, show the
 * bitmap, and fade and shrink the view in on its first image. setScreen chooses the local file if
 * it exists, otherwise the remote url, and loads only when that source changes. release clears the
 * state and cancels the pending load. Subclasses hook in through loadingListener, getOptions and
 * initImageLoader.
 */
package ru.cyvavo.together.views.snapshot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.cache.StaticResources;

public class SnapshotView extends ImageView {

    /**
     * Milliseconds, used both as the loading delay and as the length of each animation.
     */
    private static final int DURATION = 300;
    /**
     * Stored as the view tag to mark that the intro animation has already run.
     */
    private static final int DELAY = 700;
    private static final String PROPERTY_ALPHA = "alpha";
    private static final String PROPERTY_SCALE_X = "scaleX";
    private static final String PROPERTY_SCALE_Y = "scaleY";
    private static final float FROM_ALPHA = 0.3f;
    private static final float TO_ALPHA = 1.0f;
    private static final float FROM_SCALE = 1.3f;
    private static final float TO_SCALE = 1.0f;
    /**
     * Passed to StaticResources.getAlbumViewOptions when building options; it is 0 when neither
     * the attribute nor the setter provides one.
     */
    protected int stubResourceId;
    //Image Loader Data
    protected ImageLoader imageLoader;
    /**
     * Null unless a subclass sets it; when set, every displayImage call passes it along.
     */
    protected ImageLoadingListener loadingListener;
    protected DisplayImageOptions defaultOptions;
    /**
     * Source last requested from the loader, either a local path or a remote url; compared to skip
     * repeated loads.
     */
    protected String url;
    protected String localUrl;
    protected String remoteUrl;



    public SnapshotView(Context context) {
        super(context);
        // Set before initDrawElements because initOptions reads it; the attribute constructors
        // overwrite it from XML first.
        stubResourceId = 0;
        initDrawElements();
    }

    public SnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stubResourceId = 0;
        readAttributes(context, attrs);
        initDrawElements();
    }

    public SnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        stubResourceId = 0;
        readAttributes(context, attrs);
        initDrawElements();
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        // Only attributes actually present are visited, so stubResourceId stays 0 when the
        // attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SnapshotView);

        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.SnapshotView_stubImageResourceId:
                    stubResourceId = a.getResourceId(attr, 0);
                    break;
            }
        }
        // Returns the TypedArray to the framework; it must not be used after this.
        a.recycle();
    }

    private void initDrawElements() {
        //Init ImageLoader
        initImageLoader();
    }

    protected void initImageLoader() {
        if (imageLoader == null)
            imageLoader = TogetherApplication.getInstance().imageLoader;
        if (defaultOptions == null)
            initOptions();
    }

    protected void initOptions() {
        // Starts from the shared album options for the stub, then adds the loading delay and a
        // custom displayer.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cloneFrom(StaticResources.getAlbumViewOptions(stubResourceId));
        builder.delayBeforeLoading(DURATION);
        builder.displayer(new BitmapDisplayer() {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                imageAware.setImageBitmap(bitmap);
                // Animate only the first time the view gets an image
                if (imageAware.getWrappedView().getTag() == null) {
                    imageAware.getWrappedView().setTag(DELAY);
                    // The view fades from 0.3 to full alpha while both scales shrink from 1.3 to
                    // 1.0, all over 300 ms together.
                    ObjectAnimator oA = ObjectAnimator.ofFloat(imageAware.getWrappedView(), PROPERTY_ALPHA, new float[]{FROM_ALPHA, TO_ALPHA});
                    oA.setDuration(DURATION);
                    ObjectAnimator sA = ObjectAnimator.ofFloat(imageAware.getWrappedView(), PROPERTY_SCALE_X, new float[]{FROM_SCALE, TO_SCALE});
                    sA.setDuration(DURATION);
                    ObjectAnimator sA2 = ObjectAnimator.ofFloat(imageAware.getWrappedView(), PROPERTY_SCALE_Y, new float[]{FROM_SCALE, TO_SCALE});
                    sA2.setDuration(DURATION);
                    AnimatorSet aS = new AnimatorSet();
                    aS.playTogether(oA, sA, sA2);
                    aS.start();
                }
            }
        });
        defaultOptions = builder.build();
    }

    public void setStubImageResource(int stubId) {
        stubResourceId = stubId;
        StaticResources.clearViewOptions();
        initOptions();
    }

    public void setScreen(String url, String localUrl) {
        String urlnew=null;
        this.localUrl = localUrl;
        this.remoteUrl = url;
        // The remote url is the default choice.
        if (url!=null){
            urlnew = url;
        }
        if (localUrl != null && !localUrl.isEmpty()) {
            File file = null;
            // Paths under /mnt/ are taken as absolute. Anything else is appended to the external
            // storage directory, so "/DCIM/a.jpg" resolves under it.
            if (localUrl.startsWith("/mnt/")){
                file = new File(localUrl);
            }else {
                file = new File(Environment.getExternalStorageDirectory() + localUrl);
            }
            // Prefer the local copy when it exists
            if (file != null && file.exists()) {
                // The local copy wins only if the file exists at the moment of the check.
                urlnew = localUrl;
            }
        }
        if (urlnew!=null){
            // A source equal to the last one starts no new load, so repeated binds of the same
            // image do not restart loading.
            if (!urlnew.equals(this.url) ) {
                this.url = urlnew;
                if (loadingListener == null)
                    imageLoader.displayImage(this.url, this, getOptions());
                else
                    imageLoader.displayImage(this.url, this, getOptions(), loadingListener);
            }
        }else {
            // With no source, displayImage is always called with null, even if url was already
            // null, leaving the empty-uri case to the loader's options.
            this.url = urlnew;
            if (loadingListener == null)
                imageLoader.displayImage(this.url, this, getOptions());
            else
                imageLoader.displayImage(this.url, this, getOptions(), loadingListener);
        }


    }

    /**
     * Overridable: setScreen and AlbumSnapshotView's loader setup both read options through this
     * method.
     */
    protected DisplayImageOptions getOptions() {
        return defaultOptions;
    }

    /**
     * Clears all sources so the next setScreen with any url loads again. It also drops the
     * listener, cancels this view's pending loader task and empties the image.
     */
    public void release() {
        this.url = null;
        this.localUrl = null;
        this.remoteUrl = null;
        // After this, a SnapshotEffectView no longer gets loading callbacks, so later loads do not
        // trigger its effect.
        this.loadingListener = null;

        imageLoader.cancelDisplayTask(this);
        setImageBitmap(null);
    }


}

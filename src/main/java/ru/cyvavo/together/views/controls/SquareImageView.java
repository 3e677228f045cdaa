/*
 * An ImageView that loads its picture from a uri through the application's shared image loader,
 * using the square-view display options. It measures itself as a square whose height equals its
 * width. It also carries a video id for callers to read back.
 */
package ru.cyvavo.together.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.utils.cache.StaticResources;

public class SquareImageView extends ImageView {
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String videoUri;
    
    /**
     * Stored and returned only; it does not affect loading or display.
     */
    private Integer videoId;

    public SquareImageView(Context context) {
        super(context);
        initImageLoader();
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageLoader();
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageLoader();
    }
    
    private void initImageLoader(){
    	imageLoader = TogetherApplication.getInstance().imageLoader;
        // options is always null on this path, because init runs from a constructor, so the
        // options are fetched for each instance.
        if(options == null)
        	options = StaticResources.getSquareViewOptions();
    }

    public void setSource(String videoUri){
    	// Loads only when the uri differs from the last one, so binding the same uri again does
    	// not restart the load; the first call always loads.
    	if((this.videoUri == null) || (!this.videoUri.equals(videoUri))){
    		this.videoUri = videoUri;
    		imageLoader.displayImage(videoUri, this, options);
    	}
    }

    public Integer getVideoId() {
		return videoId;
	}

	public void setVideoId(Integer videoId) {
		this.videoId = videoId;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// When the measured width is 0, the superclass size is kept instead of collapsing to 0 by
		// 0.
		if (getMeasuredWidth() != 0) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		}
	}
}

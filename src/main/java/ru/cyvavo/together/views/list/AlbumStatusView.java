/*
 * Shows an album's status as a tappable row with an icon and text, an expandable explanation panel
 * and a download progress bar. Every change, whether a new status, an expand or a collapse, goes
 * through manageStatus. That method picks the texts, a spinning or a check icon, and whether the
 * progress bar shows. Status 6 registers the view on the application event bus, so download
 * progress events for its album id update the bar. Any other status, or detaching from the window,
 * unregisters it.
 */
package ru.cyvavo.together.views.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.nineoldandroids.animation.ObjectAnimator;

import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.events.hls.DownloadAlbumProgressEvent;
import ru.cyvavo.together.utils.Utils;
import ru.cyvavo.together.views.contentcontainer.ProgressInfoView;

public class AlbumStatusView extends LinearLayout {

	public AlbumStatusView(Context context) {
		super(context);
		init();
	}

	public AlbumStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlbumStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * -1 means no status has been set yet. manageStatus treats -1 and 0 alike by hiding the status
	 * row.
	 */
	private int lastStatus = -1;
	private ImageView statusIcon;
	private View collapseIcon;
	private View statusGroup;
	private View expandable;
	private TextView statusText;
	private TextView explanationText;
	private ProgressInfoView progressView;

	private boolean isExpanded = false;
	/**
	 * Length of the arrow rotation, in milliseconds.
	 */
	private final static int DURATION = 300;
	/**
	 * Stays -1 until setAlbumId is called; progress events are matched against this value.
	 */
	private int albumId = -1;

	private AlbumListHeader.IAlbumHeaderGroup listener;

	@SuppressLint("InlinedApi")
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.album_status, this);
		setOrientation(VERTICAL);

		statusGroup = findViewById(R.id.header_status_group);
		
		Utils.applyLollipopRipple(statusGroup);

		statusIcon = (ImageView) findViewById(R.id.header_status_icon);
		statusText = (TextView) findViewById(R.id.header_status_text);
		expandable = findViewById(R.id.header_expandable);
		
		Utils.applyLollipopRipple(expandable);

		explanationText = (TextView) findViewById(R.id.header_explanation);
		progressView = (ProgressInfoView) findViewById(R.id.header_progress);
		progressView.setProgressType(2);
		collapseIcon = findViewById(R.id.album_status_arrow);
		
		// init state
		ObjectAnimator anim = ObjectAnimator.ofFloat(collapseIcon, "rotation",
				new float[] { 90 });
		// A zero-duration animator sets the arrow to 90 degrees at once, which is the angle
		// rotateArrow uses for the collapsed state.
		anim.setDuration(0);
		anim.start();

		// Tapping either the status row or the panel toggles the panel. The choice depends on the
		// panel's actual visibility, which expand and collapse keep in step with isExpanded.
		View.OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expandable.getVisibility() == View.GONE)
					expand();
				else
					collapse();
			}
		};

		statusGroup.setOnClickListener(listener);

		expandable.setOnClickListener(listener);
		
		// lastStatus is still -1 here, so this first pass hides the status row and the progress
		// bar.
		manageStatus();

	}

	/**
	 * Animates from the current angle to 270 degrees when expanded or 90 degrees when collapsed,
	 * so the flag must be set before this call.
	 */
	private final void rotateArrow() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(
				collapseIcon,
				"rotation",
				new float[] { isExpanded ? 270 : 90 });
		anim.setDuration(DURATION);
		anim.start();
	}
	
	/**
	 * Any value other than -1 or 0 makes the status row visible.
	 */
	public void setStatus(int status){
		lastStatus = status;
		manageStatus();
	}
	
	protected void collapse() {
		isExpanded = false;
		rotateArrow();
		expandable.setVisibility(View.GONE);
		manageStatus();
	}

	protected void expand() {
		isExpanded = true;
		rotateArrow();
		expandable.setVisibility(View.VISIBLE);
		manageStatus();
	}
	
	public boolean getIsExpanded(){
		return isExpanded;
	}

	// statuses: 1 local, 2 queued, 3 uploading, 4 processing, 5 ready, 6 downloading
	private void manageStatus() {
		// Example traces: status 3 shows the row with uploading texts, starts the spinner and
		// hides the progress bar. Status 6 stops the spinner and shows the bar with a bus
		// subscription. Statuses 1 and 5 stop the spinner and hide the bar.
		if (lastStatus == -1 || lastStatus == 0) {
			stopAnimation();
			statusGroup.setVisibility(View.GONE);
			disableProcess();
		} else {
			statusGroup.setVisibility(View.VISIBLE);
			statusText.setText(geTextResourceByStatus());
			explanationText.setText(getExplanationTextResource());
			if(lastStatus == 5){
				stopAnimation();
				disableProcess();
			}
			else if(lastStatus == 1){
				stopAnimation();
				disableProcess();
			}
			else if(lastStatus == 6){
				stopAnimation();
				enableProcess();
			}
			else{
				startAnimation();
				disableProcess();				
			}
		}
	}

	/**
	 * The Guava event bus throws IllegalArgumentException when it unregisters an object that is
	 * not registered, and the catch lets this method run repeatedly. The progress reset to 0
	 * happens only when unregister succeeds, because the exception skips it.
	 */
	private void disableProcess(){
		progressView.setVisibility(View.GONE);
		try{
			TogetherApplication.getInstance().eventBus.unregister(this);
			progressView.setProgress(0);
		}catch(IllegalArgumentException e){}
	}

	/**
	 * Called on every manageStatus pass with status 6 and on every attach with that status. The
	 * catch absorbs a failed registration.
	 */
	private void enableProcess(){
		progressView.setVisibility(View.VISIBLE);
		try{
			TogetherApplication.getInstance().eventBus.register(this);
		}catch(IllegalArgumentException e){}
	}

	public void setAlbumId(int id){
		albumId = id;
	}

	@Subscribe
    public void onProgress(DownloadAlbumProgressEvent event){
        // Events for other albums are ignored. A download state of 0 carries a progress value; any
        // other state goes to the bar as a state instead.
        if(albumId == event.getAlbumId()){
        	if(event.getDownloadState() == 0){
        		progressView.setProgress(event.getProgress());
        	}
        	else{
        		progressView.setProgressState(event.getDownloadState());
        	}
        }
    }
	
	/**
	 * Unregistering on detach stops updates, and the bus no longer holds a reference to this view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		disableProcess();
	}

	/**
	 * Pairs with the unregister on detach, so a view that is re-attached while downloading resumes
	 * receiving progress.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (lastStatus == 6)
			enableProcess();
	}

	/**
	 * Both lookups return 0 for any status outside 1 to 6. manageStatus calls them only when the
	 * status is neither -1 nor 0.
	 */
	private int getExplanationTextResource(){
		switch (lastStatus) {
		case 6:
			return R.string.movie_status_is_downloading_explanation;
		case 1:
			return R.string.movie_status_is_local_explanation;
		case 4:
			return R.string.movie_status_is_processing_explanation;
		case 2:
			return R.string.movie_status_is_queued_explanation;
		case 5:
			return R.string.movie_status_is_ready_explanation;
		case 3:
			return R.string.movie_status_is_uploading_explanation;
		default:
			return 0;
		}
	}
	
	private int geTextResourceByStatus(){
		switch (lastStatus) {
		case 6:
			return R.string.movie_status_is_downloading;
		case 1:
			return R.string.movie_status_is_local;
		case 4:
			return R.string.movie_status_is_processing;
		case 2:
			return R.string.movie_status_is_queued;
		case 5:
			return R.string.movie_status_is_ready;
		case 3:
			return R.string.movie_status_is_uploading;
		default:
			return 0;
		}
	}

	private void startAnimation() {
		// A non-null animation means something is already running, so repeated calls do not
		// restart the spinner. One full turn around the icon's centre takes 500 ms and repeats
		// without end.
		if (statusIcon != null && statusIcon.getAnimation() == null) {
			statusIcon.setImageResource(R.drawable.ic_action_refresh_gray);
			statusIcon.setVisibility(View.VISIBLE);
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setRepeatMode(Animation.RESTART);

			rotateAnimation.setDuration(500);

			statusIcon.startAnimation(rotateAnimation);
		}
	}

	/**
	 * If an animation is running, it is replaced by a 500 ms fade, after which the icon is cleared
	 * and set to the check image. Otherwise the check image is set at once. While the fade runs,
	 * getAnimation is non-null, so startAnimation does nothing in that window.
	 */
	private void stopAnimation() {
		if (statusIcon != null) {
			if (statusIcon.getAnimation() != null) {
				AlphaAnimation fade = new AlphaAnimation(1.0f, .0f);
				fade.setDuration(500);
				fade.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						statusIcon.setAnimation(null);
						statusIcon
								.setImageResource(R.drawable.ic_action_accept);
					}
				});

				statusIcon.startAnimation(fade);
			} else
				statusIcon.setImageResource(R.drawable.ic_action_accept);
		}
	}
	
	/**
	 * Returns -1 until a status has been set.
	 */
	public final int getStatus(){
		return lastStatus;
	}

	public void setAlbumHeaderListener(AlbumListHeader.IAlbumHeaderGroup listener) {
		this.listener = listener;
	}
	
}

/*
 * Inflates a horizontal row with a video button and a photo button, and sends each tap to one
 * registered callback. The callback can be set or replaced at any time. A tap while no callback is
 * set does nothing. A visibility change is applied to both buttons as well as to the row itself.
 */
package ru.cyvavo.together.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.controls.TogetherButton;

public class AddToAlbumToolGroup extends LinearLayout{

	public AddToAlbumToolGroup(Context context) {
		super(context);
		init();
	}
	
	public AddToAlbumToolGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private TogetherButton addVideoBtn;
	private TogetherButton addPhotoBtn;
	
	private IAddToolGroup mCallBack;
	
	public static interface IAddToolGroup{
		public void onAddVideo();
		public void onAddPhoto();
	}
	
	public void setToolGroupListener(IAddToolGroup l){
		mCallBack = l;
	}
	
	private void init(){
		LayoutInflater.from(getContext())
			.inflate(R.layout.add_to_album_group, this);
		
		setOrientation(HORIZONTAL);
		// AbsListView layout params are the type a list view expects of its child views, so this
		// row can be placed straight into a list with full width and content height.
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		setBaselineAligned(false);
		
		addVideoBtn = (TogetherButton) findViewById(R.id.add_tools_video);
		addPhotoBtn = (TogetherButton) findViewById(R.id.add_tools_photo);
		
		addVideoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The field is read at tap time, so a listener set after construction still
				// receives the taps.
				if(mCallBack!=null)
					mCallBack.onAddVideo();
			}
		});
		
		addPhotoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mCallBack!=null)
					mCallBack.onAddPhoto();
			}
		});
	}


	/**
	 * The button fields are null until init has found them, and the guards cover any call made
	 * before then. Setting the row GONE or VISIBLE also sets the same value on each button.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(addVideoBtn!=null)
			addVideoBtn.setVisibility(visibility);
		if(addPhotoBtn!=null)
			addPhotoBtn.setVisibility(visibility);
		super.setVisibility(visibility);
	}
	
}

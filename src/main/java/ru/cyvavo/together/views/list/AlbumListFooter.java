/*
 * Inflates a vertical list footer that holds an add-tools row and a delete button, and shows or
 * hides both together for edit mode. One listener gets the delete tap. Because that listener is
 * also an add-tools callback, it is passed on to the nested row, so the video, photo and delete
 * taps all reach the same object. If the layout lacks either view, the features that depend on it
 * stay inactive.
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

public class AlbumListFooter extends LinearLayout {

	private AddToAlbumToolGroup addByTools;
	private TogetherButton deleteBtn;
	
	public AlbumListFooter(Context context) {
		super(context);
		init();
	}
	
	public AlbumListFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public static interface IAlbumFooterGroup extends AddToAlbumToolGroup.IAddToolGroup{
		public void onDeleteAlbum();
	}
	
	private IAlbumFooterGroup listener;
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.list_footer_for_album, this);
		
		setOrientation(VERTICAL);
		setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 
				AbsListView.LayoutParams.MATCH_PARENT));
		
		// These padding values are raw pixels, not density-independent units.
		setPadding(10, 10, 10, 10);
		
		addByTools = (AddToAlbumToolGroup) findViewById(R.id.add_by_footer_tool_group);
		deleteBtn = (TogetherButton) findViewById(R.id.footer_delete_btn);
		
		// The delete tap reads the listener field when it fires, so the listener may be set after
		// init.
		if(deleteBtn != null){
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener  != null){
						listener.onDeleteAlbum();
					}
				}
			});
		}
	}
	
	/**
	 * Does nothing unless both views were found. A layout missing either one therefore leaves
	 * visibility unchanged. True shows both views; false sets both GONE.
	 */
	public void setEditMode(boolean value){
		if(addByTools!=null && deleteBtn != null){
			if(value){
				addByTools.setVisibility(View.VISIBLE);
				deleteBtn.setVisibility(View.VISIBLE);
			}
			else{
				addByTools.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The same object serves the delete tap and the add-tools row, so replacing it here replaces
	 * both. Passing null silences all three actions.
	 */
	public void setAlbumFooterListener(IAlbumFooterGroup l){
		listener = l;
		if(addByTools!=null)
			addByTools.setToolGroupListener(listener);
	}
	
}

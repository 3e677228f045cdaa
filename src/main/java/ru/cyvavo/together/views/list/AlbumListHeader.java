/*
 * Builds the album list header from one layout: an add-tools row, soundtrack and border controls,
 * and a status view. Each control's clean and change taps map to a delete callback and a change
 * callback on one header listener. That listener is also forwarded to the add-tools row and the
 * status view. Edit mode switches the controls' own edit state and swaps the add row with the
 * status view, so only one of them shows. The remaining setters pass the title, border, status and
 * album id through to the child views.
 */
package ru.cyvavo.together.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import ru.cyvavo.together.R;
import ru.cyvavo.together.views.controls.BorderInfoGroup;
import ru.cyvavo.together.views.controls.IEditTogetherBtnListener;
import ru.cyvavo.together.views.controls.SoundtrackInfoGroup;

public class AlbumListHeader extends LinearLayout {

	public AlbumListHeader(Context context) {
		super(context);
		init();
	}
	
	public AlbumListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Extends the add-tools callback, so a single object can handle this header's add row as well
	 * as the soundtrack, border and movie actions.
	 */
	public static interface IAlbumHeaderGroup extends AddToAlbumToolGroup.IAddToolGroup{
		public void onChangeSoundtrack();
		public void onDeleteSoundtrack();
		
		public void onChangeBorder();
		public void onDeleteBorder();
		
		public void onExportMovie();
		public void onShareMovie();
	}
	
	private AddToAlbumToolGroup addByTools;
	private SoundtrackInfoGroup soundtrackBtn;
	private BorderInfoGroup borderBtn;
	
	private AlbumStatusView statusView;
	
	private IAlbumHeaderGroup listener;
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.list_header_for_album, this);
		
		setOrientation(VERTICAL);
		setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 
				AbsListView.LayoutParams.MATCH_PARENT));
		
		setPadding(10, 10, 10, 10);
		
		addByTools = (AddToAlbumToolGroup) findViewById(R.id.add_by_header_tool_group);
		soundtrackBtn = (SoundtrackInfoGroup) findViewById(R.id.header_soundtrack_btn);
		borderBtn = (BorderInfoGroup) findViewById(R.id.header_border_btn);
		
		statusView = (AlbumStatusView) findViewById(R.id.header_status);
		
		// The anonymous listeners read the listener field when tapped, so a header listener set
		// after init still receives these events. A null listener makes the taps do nothing.
		if(soundtrackBtn!=null)
			soundtrackBtn.setEditButtonListener(new IEditTogetherBtnListener() {
				@Override
				public void onCleanBtnClick(View v) {
					if(listener!=null)
						listener.onDeleteSoundtrack();
				}
				@Override
				public void onChangeClick(View v) {
					if(listener!=null)
						listener.onChangeSoundtrack();
				}
			});
		
		if(borderBtn!=null)
			borderBtn.setEditButtonListener(new IEditTogetherBtnListener() {
				@Override
				public void onCleanBtnClick(View v) {
					if(listener!=null)
						listener.onDeleteBorder();
				}
				@Override
				public void onChangeClick(View v) {
					if(listener!=null)
						listener.onChangeBorder();
				}
			});
	}
	
	/**
	 * Runs only when all four child views were found; if any lookup failed, the whole call is
	 * skipped. With true, both controls enter edit mode, the add row shows and the status view is
	 * GONE. With false, the reverse happens.
	 */
	public void setEditMode(boolean value){
		if(addByTools!=null && soundtrackBtn != null && statusView != null 
				&& borderBtn != null){
			borderBtn.setEditMode(value);
			soundtrackBtn.setEditMode(value);
			if(value){
				addByTools.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.GONE);
			}
			else{
				addByTools.setVisibility(View.GONE);
				statusView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Works independently of edit mode. For example, calling it with false outside edit mode shows
	 * the add row next to the visible status view.
	 */
	public void hideAddButtons(boolean value){
		if(addByTools!=null){
			addByTools.setVisibility(value?View.GONE:View.VISIBLE);
		}
	}
	
	/**
	 * The same listener goes to the add row and the status view, so a later call replaces it
	 * everywhere at once.
	 */
	public void setAlbumHeaderListener(IAlbumHeaderGroup l){
		listener = l;
		if(addByTools!=null)
			addByTools.setToolGroupListener(listener);
		if(statusView != null)
			statusView.setAlbumHeaderListener(listener);
	}
	
	public void setSoundtrackTitle(String title){
		if(soundtrackBtn != null){
			soundtrackBtn.setSoundtrackTitle(title);
		}
	}
	
	/**
	 * Requires the border control to have been found in the layout.
	 */
	public void setSelectedBorder(String url){
		borderBtn.setSelectedBorder(url);
	}
	
	public void setStatus(int status){
		if(statusView != null)
			statusView.setStatus(status);
	}
	
	/**
	 * The status view compares this id with the album id of each download progress event.
	 */
	public void setAlbumId(int id){
		if(statusView != null)
			statusView.setAlbumId(id);
	}
}

/*
 * A button drawn as a square that holds an integer content id, which callers set and read.
 */
package ru.cyvavo.together.views.list;

import android.content.Context;
import android.util.AttributeSet;

import ru.cyvavo.together.views.controls.TogetherButton;

public class RemoveConnectionButton extends TogetherButton {

	public RemoveConnectionButton(Context context) {
		super(context);
	}
	
	public RemoveConnectionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RemoveConnectionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Runs the base setup first and then forces the square shape.
	 */
	@Override
	protected void init() {
		super.init();
		setSquare(true);
	}
	
	/**
	 * Remains 0 until setContentId is called.
	 */
	private int localContentId;
	
	public void setContentId(int contentId){
		localContentId = contentId;
	}
	
	public int getContentId(){
		return localContentId;
	}
	
}

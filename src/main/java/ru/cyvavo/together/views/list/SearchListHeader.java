/*
 * Inflates a header with an upper text field, a lower caption and an icon. Setters ignore a zero
 * resource id and any view the layout lacks. When the upper field is empty, getUpText falls back
 * to the prompt set as its hint, so callers get either the typed text or the prompt.
 */
package ru.cyvavo.together.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class SearchListHeader extends LinearLayout{

	public SearchListHeader(Context context) {
		super(context);
		init();
	}

	public SearchListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private TextView upTF;
	private TextView downTF;
	private ImageView icon;
	
	private int upPromptRes;
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.search_tag_grid_item, this);
		
		upTF = (TextView) findViewById(R.id.search_tag_name);
		downTF = (TextView) findViewById(R.id.search_tag_amongh);
		icon = (ImageView) findViewById(R.id.search_tag_icon);
	}
	
	public void setDownPromptResource(int prompt){
		if(prompt != 0 && downTF!=null){
			downTF.setText(prompt);
		}
	}
	
	public void setUpPromptResource(int prompt){
		// Stored even when zero, so getUpText knows whether a fallback prompt exists.
		upPromptRes = prompt;
		if(upPromptRes != 0 && upTF != null){
			upTF.setHint(upPromptRes);
		}
	}
	
	public void setUpText(String text){
		if(upTF != null){
			upTF.setText(text);
		}
	}
	
	/**
	 * Returns null only when the upper field was not found. An empty field with a prompt set
	 * returns the prompt's string. An empty field with no prompt returns an empty string.
	 */
	public String getUpText(){
		if(upTF == null)
			return null;
		else{
			String value = upTF.getText().toString();
			if((value == null || value.isEmpty()) && upPromptRes != 0)
				value = getResources().getString(upPromptRes);
			return value;
		}
	}
	
	public void setIcon(int resId){
		if(icon!=null && resId != 0)
			icon.setImageResource(resId);
	}
	
}

/*
 * Shows the network state in a list header as a message and a cloud icon chosen by an integer
 * code. The header starts in the active state (2) and is redrawn on each setNetworkStatus call.
 */
package ru.cyvavo.together.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cyvavo.together.R;

public class DownloadsListHeader extends FrameLayout {

	public DownloadsListHeader(Context context) {
		super(context);
		init();
	}
	
	public DownloadsListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DownloadsListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	// 0 offline, 1 cellular, 2 active
	private int lastNetworkStatus = 2;
	private ImageView statusIcon;
	private TextView statusText;
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.download_list_header, this);
		
		statusIcon = (ImageView) findViewById(R.id.header_status_icon);
		statusText = (TextView) findViewById(R.id.header_status_text);
		// Runs during construction, so the header already shows the active state before any status
		// arrives.
		manageStatus();
	}
	
	public void setNetworkStatus(int status){
		lastNetworkStatus = status;
		manageStatus();
	}
	
	/**
	 * Only 0, 1 and 2 are handled. Any other code is stored but leaves the previous text and icon
	 * in place. For example, 1 shows the cellular message with the stroked gray cloud.
	 */
	private void manageStatus(){
		switch (lastNetworkStatus) {
		case 2:
			statusText.setText(R.string.message_network_status_active);
			statusIcon.setImageResource(R.drawable.icon_cloud_active);
			break;
		case 1:
			statusText.setText(R.string.message_network_status_cellular);
			statusIcon.setImageResource(R.drawable.icon_cloud_gray_with_stroke);
			break;
		case 0:
			statusText.setText(R.string.message_network_status_offline);
			statusIcon.setImageResource(R.drawable.icon_cloud_gray);
			break;
		}
	}
	
}

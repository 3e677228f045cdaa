package ru.cyvavo.together.model;

import ru.cyvavo.together.model.vo.PlayListData;

/**
 * Keeps information about play list to be shown to user.
 */
public class VideoPlayerModel {

	/**
	 * List of records that user wants to see in a sequence.
	 */
	public PlayListData playListData;
	
}

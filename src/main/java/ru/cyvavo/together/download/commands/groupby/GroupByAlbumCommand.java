/*
 * Runs the inherited group-by download with method "albums", which also marks the collection as
 * album-based.
 */
package ru.cyvavo.together.download.commands.groupby;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GroupByAlbumCommand extends GroupByBaseCommand{

	public GroupByAlbumCommand(DataDownloadManager.BaseGroupData groupData) {
		super("albums", groupData);
	}

}

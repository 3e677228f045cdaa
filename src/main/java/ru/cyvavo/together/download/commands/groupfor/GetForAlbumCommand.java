/*
 * Fetches items of one album from "albums/" plus the key; groupData must be a GroupForData, or the
 * cast fails.
 */
package ru.cyvavo.together.download.commands.groupfor;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GetForAlbumCommand extends GetForGroupBaseCommand
{
	public GetForAlbumCommand(DataDownloadManager.BaseGroupData groupData) {
		super("albums/"+((DataDownloadManager.GroupForData)groupData).key, groupData);
	}
}

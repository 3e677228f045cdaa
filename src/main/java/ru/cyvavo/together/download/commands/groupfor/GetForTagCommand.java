/*
 * Fetches items of one tag from "tags/" plus the key; groupData must be a GroupForData.
 */
package ru.cyvavo.together.download.commands.groupfor;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GetForTagCommand extends GetForGroupBaseCommand
{
	public GetForTagCommand(DataDownloadManager.BaseGroupData groupData) {
		super("tags/"+((DataDownloadManager.GroupForData)groupData).key, groupData);
	}
}

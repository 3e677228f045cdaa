/*
 * Fetches items of one date group from "dates/" plus the key; groupData must be a GroupForData.
 */
package ru.cyvavo.together.download.commands.groupfor;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GetForDateCommand extends GetForGroupBaseCommand
{
	public GetForDateCommand(DataDownloadManager.BaseGroupData groupData) {
		super("dates/"+((DataDownloadManager.GroupForData)groupData).key, groupData);
	}
}

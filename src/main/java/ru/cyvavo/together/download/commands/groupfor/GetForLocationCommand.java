/*
 * Fetches items of one locality from "localities/" plus the key; groupData must be a GroupForData.
 */
package ru.cyvavo.together.download.commands.groupfor;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GetForLocationCommand extends GetForGroupBaseCommand
{
	public GetForLocationCommand(DataDownloadManager.BaseGroupData groupData) {
		super("localities/"+((DataDownloadManager.GroupForData)groupData).key, groupData);
	}
}

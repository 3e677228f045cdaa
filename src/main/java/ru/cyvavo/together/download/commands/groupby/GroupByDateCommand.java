/*
 * Runs the inherited group-by download with method "dates"; the collection is flagged as not
 * album-based.
 */
package ru.cyvavo.together.download.commands.groupby;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GroupByDateCommand extends GroupByBaseCommand{

	public GroupByDateCommand(DataDownloadManager.BaseGroupData groupData) {
		super("dates", groupData);
	}

}

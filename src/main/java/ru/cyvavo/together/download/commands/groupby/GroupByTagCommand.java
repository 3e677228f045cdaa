/*
 * Runs the inherited group-by download with method "tags"; the collection is flagged as not
 * album-based.
 */
package ru.cyvavo.together.download.commands.groupby;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GroupByTagCommand extends GroupByBaseCommand {

	public GroupByTagCommand(DataDownloadManager.BaseGroupData groupData) {
		super("tags", groupData);
	}

}

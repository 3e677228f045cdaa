/*
 * Runs the inherited group-by download with method "localities"; the collection is flagged as not
 * album-based.
 */
package ru.cyvavo.together.download.commands.groupby;

import ru.cyvavo.together.manager.DataDownloadManager;

public class GroupByLocationCommand extends GroupByBaseCommand {

	public GroupByLocationCommand(DataDownloadManager.BaseGroupData groupData) {
		super("localities", groupData);
	}
}

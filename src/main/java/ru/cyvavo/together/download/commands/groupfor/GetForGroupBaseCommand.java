/*
 * Downloads the items of one group, parses them as GroupForResponse, and writes them to the local
 * database. Subclasses build the method as a group path plus the key, and the constructor copies
 * key and localId from GroupForData. parseJSON keeps the item list. manageRemoteData wraps that
 * list, adding localId for album paths, runs the storing command by calling run() directly, and
 * records the URL as a successful query.
 */
package ru.cyvavo.together.download.commands.groupfor;

import java.util.List;

import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.data.JsonCollectionBasedData;
import ru.cyvavo.together.download.commands.BaseGroupCommand;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.database.tables.User;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.ItemBaseResponse;
import ru.cyvavo.together.model.gson.group.BaseGroupResponse;
import ru.cyvavo.together.model.gson.group.GroupForResponse;

public class GetForGroupBaseCommand extends BaseGroupCommand
{
	protected List<ItemBaseResponse> items;

	protected User owner;

	/**
	 * Stays -1 unless groupData is a GroupForData; it is only forwarded for album paths.
	 */
	protected int localId = -1;

	protected String key;

	public GetForGroupBaseCommand(String method, DataDownloadManager.BaseGroupData groupData) {
		super(method, groupData);
		// A null or other BaseGroupData leaves key null and localId at -1 rather than failing
		// here.
		if (groupData != null) {
			if (groupData instanceof DataDownloadManager.GroupForData) {
				this.key = ((DataDownloadManager.GroupForData)groupData).key;
				localId = ((DataDownloadManager.GroupForData)groupData).localId;
			}
		}
	}

	@Override
	protected Class<? extends BaseResponse> getGsonMap() {
		return GroupForResponse.class;
	}

	@Override
	protected void parseJSON(BaseGroupResponse response) {
		super.parseJSON(response);
		try {
			// The super call runs first; a response that is not a GroupForResponse throws
			// ClassCastException, which goes to onFault.
			if (((GroupForResponse)response).items != null)
			{
				items = ((GroupForResponse)response).items;
			}
		} catch (Exception e) {
			onFault(e);
		}
	}


	@Override
	protected void manageRemoteData() {
		super.manageRemoteData();
		JsonCollectionBasedData managedata;
		// With no items nothing is stored, but the query is still marked successful below.
		if (items != null) {
			// Only album paths attach localId, so "albums/x" stores items tied to that local album
			// while "tags/x" does not.
			if (method.startsWith("albums")) {
				managedata = new JsonCollectionBasedData(items, localId);
			} else {
				managedata = new JsonCollectionBasedData(items);
			}
			// помещение данных в локальную базу
			IUploadCommand cmd = CommandsFactory.getInstance().getCommand(
					7,
					1,
					managedata,
					null    // так как аплоад происходит синхронным способом, нам колбек больше не нужен
			);
			// выполняем комманду upload_collection синхронно
			cmd.run();
		}
		// Reached on both branches, after the storing command has returned.
		app.downloadManager.addSuccessfulQuery(generateUrl());
	}

}

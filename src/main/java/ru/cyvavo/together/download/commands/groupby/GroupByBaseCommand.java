/*
 * Fetches a grouped listing from the server, maps it to GroupByResponse, and stores the groups and
 * albums it holds locally. parseJSON keeps the groups and albums lists only when the response
 * carries them. manageRemoteData then runs a group-collection command by calling run() directly,
 * passes albums to the bound service, and records the URL as a successful query. The shared
 * groupCallback clears isRunning when the group command faults or is cancelled.
 */
package ru.cyvavo.together.download.commands.groupby;

import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.JsonCollectionBasedData;
import ru.cyvavo.together.commands.jsoncollectionbased.ManageCollectionOfGroups;
import ru.cyvavo.together.download.commands.BaseGroupCommand;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.album.AlbumResponse;
import ru.cyvavo.together.model.gson.group.BaseGroupResponse;
import ru.cyvavo.together.model.gson.group.GroupByResponse;
import ru.cyvavo.together.model.gson.group.GroupResponse;

public class GroupByBaseCommand extends BaseGroupCommand
{
	/**
	 * Stays null when the response has no groups, and manageRemoteData then skips the group step.
	 */
	protected List<GroupResponse> json_groups = null;

	protected List<AlbumResponse> json_albums = null;

	/**
	 * Only fault and cancel matter here: both stop this command. Ready and progress are ignored.
	 */
	private UploadCommandStatusCallback groupCallback = new UploadCommandStatusCallback ()
	{

		@Override
		public void onReady(IUploadCommand cmd) {}

		@Override
		public void onProgress(IUploadCommand cmd) {}

		@Override
		public void onFault(IUploadCommand cmd) {
			isRunning = false;
		}

		@Override
		public void onCancel(IUploadCommand cmd) {
			isRunning = false;
		}
	};

	public GroupByBaseCommand(String method, DataDownloadManager.BaseGroupData groupData) {
		super(method, groupData);
	}

	@Override
	protected Class<? extends BaseResponse> getGsonMap() {
		return GroupByResponse.class;
	}

	@Override
	protected void parseJSON(BaseGroupResponse response) {
		// The super call runs first so shared group fields are parsed before the subclass lists
		// are read. A wrong response type throws ClassCastException, which is routed to onFault.
		super.parseJSON(response);
		try {
			if (((GroupByResponse)response).groups != null)
			{
				json_groups = ((GroupByResponse)response).groups;
			}
			if (((GroupByResponse)response).albums != null)
			{
				json_albums = ((GroupByResponse)response).albums;
			}
		} catch (Exception e) {
			onFault(e);
		}
	}

	@Override
	protected void manageRemoteData() {
		super.manageRemoteData();
		if (json_groups != null)
		{
			// The boolean is true only for the "albums" subclass; the date, location and tag
			// subclasses pass false.
			ManageCollectionOfGroups cmd = (ManageCollectionOfGroups )
					CommandsFactory.getInstance().getCommand(
							7,
							2,
							new JsonCollectionBasedData(json_groups, method.equals("albums")),
							groupCallback
					);
			// Called directly on this thread, so albums are handled only after run() returns.
			cmd.run();
		}
		if (json_albums != null)
		{
			executeAlbums();
		}
		// Recorded after both steps, whether or not either list was present.
		app.downloadManager.addSuccessfulQuery(generateUrl());
	}

	private void executeAlbums()
	{
		// Albums are uploaded only while the service is bound; otherwise they are logged and
		// dropped for this run.
		if (app.getBound()) {
			app.acquireBinding().uploadData(7,
					3,
					new JsonCollectionBasedData(json_albums));
			// Paired with acquireBinding above so each upload holds the binding only for its own
			// call.
			app.releaseBinding();
		} else {
			TLog.e(this, "Together Service is inavailable. Can't execute albums");
		}
	}
}

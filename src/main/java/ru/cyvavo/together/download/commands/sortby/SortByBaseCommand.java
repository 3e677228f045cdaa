/*
 * Requests a page of the current user's records from the records endpoint, with sort options, and
 * hands the returned records on to a further command. The constructor reads sortBy from the group
 * data, which must be a DataDownloadManager.GetRecordsData or the cast fails. parseJSON keeps the
 * parsed records list. manageRemoteData later passes it, wrapped in JsonCollectionBasedData, to
 * the command that CommandsFactory returns for codes 7 and 1.
 */
package ru.cyvavo.together.download.commands.sortby;

import java.util.List;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.data.JsonCollectionBasedData;
import ru.cyvavo.together.download.commands.BaseGroupCommand;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.group.BaseGroupResponse;
import ru.cyvavo.together.model.gson.group.SortByResponse;
import ru.cyvavo.together.model.gson.record.RecordResponse;

/**
 * Loads the owner's records sorted by the requested field
 */
public class SortByBaseCommand extends BaseGroupCommand {
	protected List<RecordResponse> items;
	protected String sortBy;
	/**
	 * Descending order is sent with every request unless a subclass changes it.
	 */
	protected String sortOrder = "desc";

	public SortByBaseCommand(DataDownloadManager.BaseGroupData groupData) {
		super("records", groupData);
		sortBy = ((DataDownloadManager.GetRecordsData) groupData).sortBy;
	}
	
	@Override
	protected Class<? extends BaseResponse> getGsonMap(){
		return SortByResponse.class;
	}

	@Override
	protected void parseJSON(BaseGroupResponse response){
		super.parseJSON(response);
		try{
			// A null records list leaves items unchanged, so manageRemoteData skips the hand-off
			// when nothing was parsed.
			if (((SortByResponse)response).records != null){
				items = ((SortByResponse)response).records;
			}
		}catch (Exception e) {
			onFault(e);
		}
	}
	

	@Override
	protected void manageRemoteData() {
		super.manageRemoteData();
		if (items != null){
			IUploadCommand cmd = CommandsFactory.getInstance().
					getCommand(7,
							1,
							new JsonCollectionBasedData(items),
							null);
			cmd.run();
		}
	}
	
	@Override
	public String generateUrl() {
	  String url = model.config.serverURL + this.method;
	  url += "?limit=" + this.limit + "&offset=" + this.offset;
	  String owner = model.auth.getUserRemoteId();
	  url += "&owner_id=" + owner;
	  if (this.sortBy != null && !this.sortBy.isEmpty())
	    url += "&sort_by=" + this.sortBy;
	  if (this.sortOrder != null && !this.sortOrder.isEmpty())
	    url += "&sort_order=" + this.sortOrder;
	  // Spaces are encoded after all parts are joined, e.g. a sortBy of "created at" becomes
	  // created%20at.
	  url = url.replace(" ", "%20");
	  TLog.d(this, "URL: " + url);
	  return url;
	}

}

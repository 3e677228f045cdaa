/*
 * Fetches one record from "records/<mongo id>" and passes the record JSON to a factory command,
 * which runs synchronously. An unchanged response or a missing record does nothing beyond logging.
 * Exceptions are printed and logged rather than passed to onFault. The connection manager is shut
 * down in every case where a request was made.
 */
package ru.cyvavo.together.download.commands.getdata;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.data.JsonBasedData;
import ru.cyvavo.together.download.commands.BaseGetRunnable;
import ru.cyvavo.together.model.gson.record.CreateRecordResponse;

public class GetRecordDataRemoteRunnable  extends BaseGetRunnable {
	
	private String mongoId;
	/**
	 * Field of this class, set to "records" in the constructor and joined with the server URL and
	 * mongo id by generateUrl.
	 */
	private String method;
	
	public GetRecordDataRemoteRunnable(String mongoID) {
		this.method = "records";
		this.mongoId = mongoID;
	}

	@Override
	public void run() {
		// A null id returns before any client is created.
		if (mongoId == null) {
			return;
		}
		String url = generateUrl();
		HttpClient httpClient = getHttpClient();
		HttpGet httpGet = createHttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (checkNonModified(url, response)) {
				TLog.d(this, "Non-modified. Skiping remote operation");
				return;
			}
			CreateRecordResponse result = (CreateRecordResponse) getMappedResponse(response, CreateRecordResponse.class);
		
			IUploadCommand cmd = null;	
			if (result != null) {
				// A record in the result takes precedence; the message is only logged when record
				// is null, and nothing is logged when both are null.
				if (result.record != null) {
					cmd = CommandsFactory.getInstance().getCommand(
							6, 2, 
							new JsonBasedData(result.record), null);
					cmd.run();	
				} else if (result.message != null) {
					TLog.d(this, "Error while getting record data: " + result.message);
				}
			}
			
		} catch (Exception e) {
			// Failures end here with a stack trace and log entry only; no fault handler is called.
			e.printStackTrace();
			TLog.e(this, "Error: ", e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return;
	}
	

	@Override
	public String generateUrl() {
		{
			// Example: with mongoId "abc" the URL is the server URL followed by "records/abc".
			String url = model.config.serverURL + method + "/" + mongoId;
			
			return url;
		}
		
	}

}

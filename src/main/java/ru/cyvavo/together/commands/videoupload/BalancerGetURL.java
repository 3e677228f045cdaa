/*
 * Chooses how to get an upload host. After a chunk-send error, the current host is marked failed
 * and cleared. If no URL is marked failed, a fresh host is requested. If that fails, or a failed
 * URL exists, an alternative is requested when valid URLs are known; otherwise
 * BALANCER_RESET_ERROR is set.
 */
package ru.cyvavo.together.commands.videoupload;

import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.model.Model;

public class BalancerGetURL extends BaseUploadVideoCommand {

	protected Model model = Model.getInstance();
	
	public BalancerGetURL(UploadRecordData uploadData) {
		super(uploadData);
	}
	
	@Override
	public void run() {
		if (!getUploadData().getErrorCode().equals("NONE")) {
			if (getUploadData().getErrorCode().equals("SEND_CHUNK_ERROR") &&
					getUploadData().hlsStreamURL != null) {
				model.streaming.setFailedUrl(getUploadData().hlsStreamURL);
				getUploadData().hlsStreamURL = null;
			}
		}

		// если список невалидных урлов пуст то пробуем предложить ссылку на закачку
		if (model.streaming.allUrlsAreOK()) {
			// The error code is reset first so the check after the request reflects only that
			// request.
			getUploadData().setErrorCode("NONE");
			// If hlsStreamURL is still set because the error was not SEND_CHUNK_ERROR, this
			// request is skipped and the existing host is kept.
			new BalancerGetUploadURL(getUploadData()).run();

			if (getUploadData().getErrorCode().equals("NONE")) {
				return;
			}
		}

		if (model.streaming.hasValidUrls()) {
			new BalancerGetAlternativeURL(getUploadData()).run();
		}
		else {
			getUploadData().setErrorCode("BALANCER_RESET_ERROR");
		}
	}
}

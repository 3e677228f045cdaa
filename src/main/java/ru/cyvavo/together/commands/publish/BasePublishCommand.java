/*
 * Shared base for the publish commands. It keeps the InternalData cast to PublishData and exposes
 * its mongo id, one-time code and content type, each returned as null when no data is held. It
 * also maps the content type to the first URL path segment, which subclasses extend.
 */
package ru.cyvavo.together.commands.publish;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.PublishData;
import ru.cyvavo.together.enums.SharingContentTypes;

public abstract class BasePublishCommand extends BaseUploadCommand {
	protected static final String API_KEY_ONE_TIME_CODE = "code";
	protected static final String API_KEY_PLATFORM = "platform";
	
	/**
	 * Only the two-argument constructor sets this field; after the no-argument constructor it
	 * stays null, so every getter returns null.
	 */
	protected PublishData publishData;
	/**
	 * Subclasses set this from a response's rc when the server returns a message.
	 */
	protected int errorCode;
	
	
	public BasePublishCommand() {
		
	}
	public BasePublishCommand(InternalData data, UploadCommandStatusCallback statuscallback) {
		super(data, statuscallback);
		
		// The cast throws ClassCastException when the data passed in is not a PublishData.
		publishData = (PublishData)data;
	}

	@Override
	public void run() {
		// Subclasses that call super.run start with canBeDelayed set to false.
		canBeDelayed = false;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	protected String getMongoId() {
		return publishData == null ? null : publishData.getMongoId();
	}
	
	protected String getOneTimeCode() {
		return publishData == null ? null : publishData.getOneTimeCode();
	}
	
	protected SharingContentTypes getContentType() {
		return publishData == null ? null : publishData.getContentType();
	}

	@Override
	protected String getMethod() {
		// SINGLE_ALBUM maps to "albums" and SINGLE_RECORD to "records"; a null content type or any
		// other type gives null.
		String urlModifcation = null;
		
		if (getContentType() != null) {
			switch (getContentType()) {
				case SINGLE_ALBUM:
					urlModifcation = "albums";
					break;
					
				case SINGLE_RECORD:
					urlModifcation = "records";
					
					break;

				default:
					break;
			}
		}
		
		return urlModifcation;
	}

	@Override
	public int getCommandDataType() {
		return 8;
	}
	
}

/*
 * Turns upload commands into the matching upload events and gives each event a numeric state
 * derived from a message status. getEventForCommand tests the command against each known command
 * class. On a match it builds the matching event from the command's internal data and the state
 * returned by getEventStateForMessageStatus. It then copies the command id and the can-be-delayed
 * flag onto that event. Commands of any other class give null, so callers must handle a null
 * event.
 */
package ru.cyvavo.together.utils.dataupload;

import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.album.ChangeTitleCommand;
import ru.cyvavo.together.commands.album.ConfirmRemoveItemCommand;
import ru.cyvavo.together.commands.album.CreateOrUpdateAlbumCommand;
import ru.cyvavo.together.commands.album.transition.DeleteTransitionCommand;
import ru.cyvavo.together.commands.groupbased.DeleteGroupCommand;
import ru.cyvavo.together.commands.imprt.DetectItemsToImport;
import ru.cyvavo.together.commands.photo.CreateOrUpdatePhotoCommand;
import ru.cyvavo.together.commands.photo.DeletePhotoCommand;
import ru.cyvavo.together.commands.publish.MarkSharingItemPublished;
import ru.cyvavo.together.commands.record.CreateOrUpdateRecordCommand;
import ru.cyvavo.together.commands.record.DeleteRecordCommand;
import ru.cyvavo.together.commands.record.UploadPreviewCommand;
import ru.cyvavo.together.commands.record.download.StartDownloadMP4VideoCommand;
import ru.cyvavo.together.commands.report.SendLogsComand;
import ru.cyvavo.together.commands.videoupload.UploadVideoCommand;
import ru.cyvavo.together.events.manager.upload.MarkSharingItemPublishedEvent;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;
import ru.cyvavo.together.events.manager.upload.album.ChangeAlbumTitleEvent;
import ru.cyvavo.together.events.manager.upload.album.ConfirmRemoveItemEvent;
import ru.cyvavo.together.events.manager.upload.album.CreateAlbumEvent;
import ru.cyvavo.together.events.manager.upload.album.TransitionRemovedEvent;
import ru.cyvavo.together.events.manager.upload.group.DeleteGroupEvent;
import ru.cyvavo.together.events.manager.upload.imprt.DetectImportItemsEvent;
import ru.cyvavo.together.events.manager.upload.photo.CreateOrUpdatePhotoEvent;
import ru.cyvavo.together.events.manager.upload.photo.DeletePhotoEvent;
import ru.cyvavo.together.events.manager.upload.record.CreateOrUpdateRecordEvent;
import ru.cyvavo.together.events.manager.upload.record.DeleteRecordEvent;
import ru.cyvavo.together.events.manager.upload.record.UploadPreviewEvent;
import ru.cyvavo.together.events.manager.upload.report.SendLogsEvent;
import ru.cyvavo.together.events.manager.upload.video.UploadVideoEvent;

public class DataUploadUtil {
	//maps IUploadCommand to UploadDataEvent
	public static UploadDataEvent getEventForCommand(IUploadCommand cmd, int messageStatus) {
		// Stays null unless one of the checks below matches; the null check after the checks
		// relies on this.
		UploadDataEvent event = null;

		// These are separate ifs rather than an else-if chain, so every check runs. If a command
		// were an instance of more than one listed class, the last matching check would decide the
		// event.
		if(cmd instanceof CreateOrUpdateRecordCommand){
			event = new CreateOrUpdateRecordEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if(cmd instanceof DeleteRecordCommand){
			event = new DeleteRecordEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if(cmd instanceof UploadPreviewCommand){
			event = new UploadPreviewEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if(cmd instanceof CreateOrUpdateAlbumCommand){
			event = new CreateAlbumEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if(cmd instanceof ChangeTitleCommand){
			event = new ChangeAlbumTitleEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		// Video upload and MP4 download commands both produce an UploadVideoEvent, so a listener
		// cannot tell them apart by event class.
		if(cmd instanceof UploadVideoCommand || cmd instanceof StartDownloadMP4VideoCommand){
			event = new UploadVideoEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if(cmd instanceof DeleteGroupCommand){
			event = new DeleteGroupEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if(cmd instanceof SendLogsComand){
			event = new SendLogsEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if(cmd instanceof MarkSharingItemPublished){
			event = new MarkSharingItemPublishedEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if (cmd instanceof CreateOrUpdatePhotoCommand) {
			event = new CreateOrUpdatePhotoEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if (cmd instanceof DeletePhotoCommand) {
			event = new DeletePhotoEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if (cmd instanceof DetectItemsToImport) {
			event = new DetectImportItemsEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if (cmd instanceof ConfirmRemoveItemCommand) {
			event = new ConfirmRemoveItemEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}
		if (cmd instanceof DeleteTransitionCommand) {
			event = new TransitionRemovedEvent(getEventStateForMessageStatus(messageStatus), cmd.getInternalData());
		}

		// The command id and delay flag are read only once an event exists, so these getters are
		// never called on an unmatched command.
		if (event != null) {
			event.setCommandId(cmd.getCommandId());
			event.setCanBeDelayed(cmd.getCanBeDelayed());
		}
		return event;
	}

	/**
	 * Passes statuses 1, 2 and 3 through unchanged and maps every other value to the initial 0.
	 * For example, status 5 or -1 gives state 0.
	 */
	protected static int getEventStateForMessageStatus(int messageStatus){
		int eventState = 0;

		switch (messageStatus) {
		case 1:
			eventState =  1;
			break;
		case 2:
			eventState =  2;
			break;
		case 3:
			eventState =  3;
			break;
		default:
			break;
		}
		return eventState;
	}
}

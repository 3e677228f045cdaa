/*
 * Maps a pair of integer codes, a data type and an action type, to a new command object that wraps
 * the given InternalData and status callback. getCommand uses the first code to pick a helper for
 * that data type. Each helper then uses the second code to pick a concrete command class, and
 * returns null when nothing matches. Some helpers also record their (dataType, actionType) pair in
 * a list held by the one shared factory instance, which callers read back through
 * getPeriodicalCommandTypes. Every non-null command gets an id taken from the clock before it
 * leaves the factory.
 */
package ru.cyvavo.together.commands;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.cyvavo.together.commands.album.AddRecordsCommand;
import ru.cyvavo.together.commands.album.ChangeBorderCommand;
import ru.cyvavo.together.commands.album.ChangeOriginalSoundCommand;
import ru.cyvavo.together.commands.album.ChangeSoundtrackCommand;
import ru.cyvavo.together.commands.album.ChangeTitleCommand;
import ru.cyvavo.together.commands.album.ComposeAlbumCommand;
import ru.cyvavo.together.commands.album.ConfirmRemoveItemCommand;
import ru.cyvavo.together.commands.album.CreateOrUpdateAlbumCommand;
import ru.cyvavo.together.commands.album.DeleteAlbumCommand;
import ru.cyvavo.together.commands.album.ReorderItemsCommand;
import ru.cyvavo.together.commands.album.TemporaryRemoveItemCommand;
import ru.cyvavo.together.commands.album.UndoRemoveItemCommand;
import ru.cyvavo.together.commands.album.UpdateAlbumLinksCommand;
import ru.cyvavo.together.commands.album.download.StartDownloadMP4AlbumCommand;
import ru.cyvavo.together.commands.album.transition.CreateOrUpdateTransitionCommand;
import ru.cyvavo.together.commands.album.transition.DeleteTransitionCommand;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.UploadRecordData;
import ru.cyvavo.together.commands.data.UploadRecordDataV2;
import ru.cyvavo.together.commands.groupbased.CreateAlbumFromGroup;
import ru.cyvavo.together.commands.groupbased.DeleteGroupCommand;
import ru.cyvavo.together.commands.imprt.AutoSplitToAlbumsCommand;
import ru.cyvavo.together.commands.imprt.DetectItemsToImport;
import ru.cyvavo.together.commands.imprt.ImportFromStorageCommand;
import ru.cyvavo.together.commands.jsonbased.CreateGroupCommand;
import ru.cyvavo.together.commands.jsonbased.ParseAndSaveRecordCommand;
import ru.cyvavo.together.commands.jsoncollectionbased.ManageCollectionOfAlbums;
import ru.cyvavo.together.commands.jsoncollectionbased.ManageCollectionOfGroups;
import ru.cyvavo.together.commands.jsoncollectionbased.ManageCollectionOfRecords;
import ru.cyvavo.together.commands.photo.CreateOrUpdatePhotoCommand;
import ru.cyvavo.together.commands.photo.DeletePhotoCommand;
import ru.cyvavo.together.commands.publish.AddToYouTubeQueue;
import ru.cyvavo.together.commands.publish.DeleteYouTubeTokens;
import ru.cyvavo.together.commands.publish.MarkSharingItemPublished;
import ru.cyvavo.together.commands.publish.SendYouTubeOneTimeCode;
import ru.cyvavo.together.commands.purchase.GetUserPurchasesCommand;
import ru.cyvavo.together.commands.purchase.MakePurchaseCommand;
import ru.cyvavo.together.commands.purchase.PremiumTrackingCommand;
import ru.cyvavo.together.commands.record.CreateOrUpdateRecordCommand;
import ru.cyvavo.together.commands.record.DeleteRecordCommand;
import ru.cyvavo.together.commands.record.UploadPreviewCommand;
import ru.cyvavo.together.commands.record.download.StartDownloadMP4VideoCommand;
import ru.cyvavo.together.commands.report.InvalidateGcmCommand;
import ru.cyvavo.together.commands.report.SendDeviceStatistics;
import ru.cyvavo.together.commands.report.SendHTTPErrorCommand;
import ru.cyvavo.together.commands.report.SendLogsComand;
import ru.cyvavo.together.commands.tags.DeleteTagCommand;
import ru.cyvavo.together.commands.tags.UpdateTagsCommand;
import ru.cyvavo.together.commands.text.CreateOrUpdateTextCommand;
import ru.cyvavo.together.commands.text.DeleteLastTextFromContentCommand;
import ru.cyvavo.together.commands.videodownload.DownloadFileCommand;
import ru.cyvavo.together.commands.videoupload.UploadVideoCommand;
import ru.cyvavo.together.commands.videoupload.v2.V2UploadVideoCommand;

public class CommandsFactory {

    /**
     * Created eagerly when the class loads, so getInstance never returns null. Every caller that
     * goes through getInstance shares this instance and therefore the same periodical list.
     */
    protected static final CommandsFactory currInstance = new CommandsFactory();

    public static CommandsFactory getInstance() {
        return currInstance;
    }

    /**
     * Each pair is stored as a Point, with x holding the data type and y the action type. The list
     * stays null until the first command of a recorded kind is built. It only grows: nothing in
     * this class removes entries.
     */
    protected List<Point> periodicalCommandTypes;

    /**
     * Returns a fresh command for the code pair, or null when the data type has no case here or
     * its helper does not know the action type. The internalData and callback are passed on to the
     * command constructor; only the two upload helpers narrow internalData to a subclass first.
     */
    public IUploadCommand getCommand( int dataType, int actionType, InternalData internalData,
                                     UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        // Data types 2 and 13 share the album helper, while 5 and 15 go to separate upload
        // helpers. For example, getCommand(2, 3, data, cb) reaches getAlbumActionCommand, which
        // builds a DeleteAlbumCommand. Data type 3, and any code not listed, falls to default and
        // yields null.
        switch (dataType) {

            case 1:
                res = getRecordActionCommand(actionType, internalData, callback);
                break;
            case 2:
            case 13:
                res = getAlbumActionCommand(actionType, internalData, callback);
                break;
            case 5:
                res = getUploadRecordCommand(actionType, internalData, callback);
                break;
            case 15:
                res = getUploadRecordCommandV2(actionType, internalData, callback);
                break;
            case 4:
                res = getTagActionCommand(actionType, internalData, callback);
                break;
            case 6:
                res = getJsonBasedCommand(actionType, internalData, callback);
                break;
            case 7:
                res = getJsonCollectionBasedCommand(actionType, internalData, callback);
                break;
            case 8:
                res = getPublishActionCommand(actionType, internalData, callback);
                break;
            case 9:
                res = getGroupBasedCommand(actionType, internalData, callback);
                break;
            case 10:
                res = getImportCommand(actionType, internalData, callback);
                break;
            case 11:
                res = getReportCommand(actionType, internalData, callback);
                break;
            case 12:
                res = getPhotoActionCommand(actionType, internalData, callback);
                break;
            case 14:
                res = getDownloadFileCommand(actionType, internalData, callback);
                break;
            case 16:
                res = getPurchaseCommand(actionType, internalData, callback);
                break;
            case 17:
                res = getTextCommand(actionType, internalData, callback);
                break;
            default:
                break;
        }
        // The id is set only on a built command, so a null result is returned untouched.
        if (res != null) {
            // The id is the current wall-clock time in milliseconds since the epoch, read at the
            // moment the command is created.
            long commandId = new Date().getTime();
            res.setCommandId(commandId);
        }

        return res;
    }

    /**
     * Action 1 builds CreateOrUpdateTextCommand and action 2 builds
     * DeleteLastTextFromContentCommand; any other action leaves res null.
     */
    private IUploadCommand getTextCommand(int actionType, InternalData internalData, UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new CreateOrUpdateTextCommand(internalData, callback);
                break;
            case 2:
                res = new DeleteLastTextFromContentCommand(internalData, callback);
                break;
        }

        return res;
    }

    /**
     * Actions 1 to 3 map to make-purchase, get-purchases and premium-tracking commands; any other
     * action yields null.
     */
    private IUploadCommand getPurchaseCommand(int actionType, InternalData internalData, UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new MakePurchaseCommand(internalData, callback);
                break;
            case 2:
                res = new GetUserPurchasesCommand(internalData, callback);
                break;
            case 3:
                res = new PremiumTrackingCommand(internalData, callback);
                break;

        }

        return res;
    }

    /**
     * Only action 1 is known here. Building it also records the pair (14, 1), hardcoded rather
     * than passed in.
     */
    private IUploadCommand getDownloadFileCommand(int actionType, InternalData internalData, UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new DownloadFileCommand(internalData, callback);
                // This runs each time such a command is built, but addPeriodicalCommadType keeps
                // one copy of the pair, so the list holds (14, 1) at most once.
                addPeriodicalCommadType(14, actionType);
                break;

        }

        return res;
    }

    /**
     * Action 1 creates or updates a photo and action 2 deletes one; other codes return null.
     */
    private IUploadCommand getPhotoActionCommand(int actionType, InternalData internalData, UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new CreateOrUpdatePhotoCommand(internalData, callback);
                break;
            case 2:
                res = new DeletePhotoCommand(internalData, callback);
                break;

        }

        return res;
    }

    /**
     * Known codes here start at 2, so action 1, like anything above 5, yields null.
     */
    private IUploadCommand getReportCommand(int actionType, InternalData internalData, UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {
            case 2:
                res = new SendLogsComand(internalData, callback);
                break;
            case 3:
                res = new SendHTTPErrorCommand(internalData, callback);
                break;
            case 4:
                res = new SendDeviceStatistics(internalData, callback);
                break;
            case 5:
                res = new InvalidateGcmCommand(internalData, callback);
                break;
        }

        return res;
    }

    /**
     * Actions 1 to 3 map to the storage import, detection and auto-split commands; other codes
     * return null.
     */
    private IUploadCommand getImportCommand(int actionType, InternalData internalData, UploadCommandStatusCallback callback) {

        IUploadCommand res = null;
        switch (actionType) {
            case 1:
                res = new ImportFromStorageCommand(internalData, callback);
                break;
            case 2:
                res = new DetectItemsToImport(internalData, callback);
                break;
            case 3:
                res = new AutoSplitToAlbumsCommand(internalData, callback);
                break;
        }

        return res;
    }

    /**
     * Actions 1 to 4 map to the publishing commands; other codes return null.
     */
    private IUploadCommand getPublishActionCommand( int actionType, InternalData internalData,
                                                   UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new MarkSharingItemPublished(internalData, callback);
                break;
            case 2:
                res = new SendYouTubeOneTimeCode(internalData, callback);
                break;
            case 3:
                res = new AddToYouTubeQueue(internalData, callback);
                break;
            case 4:
                res = new DeleteYouTubeTokens(internalData, callback);
                break;
        }

        return res;

    }

    /**
     * Action 1 builds an album from a group and action 2 deletes a group; other codes return null.
     */
    private IUploadCommand getGroupBasedCommand( int actionType, InternalData internalData,
                                                UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new CreateAlbumFromGroup(internalData, callback);
                break;
            case 2:
                res = new DeleteGroupCommand(internalData, callback);
                break;

        }

        return res;

    }

    /**
     * Actions 1, 2 and 3 pick the records, groups and albums collection commands respectively.
     */
    private IUploadCommand getJsonCollectionBasedCommand( int actionType, InternalData internalData,
                                                         UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new ManageCollectionOfRecords(internalData, callback);
                break;
            case 2:
                res = new ManageCollectionOfGroups(internalData, callback);
                break;
            case 3:
                res = new ManageCollectionOfAlbums(internalData, callback);
                break;

        }

        return res;
    }

    /**
     * Only actions 2 and 3 are known here, so action 1 yields null.
     */
    private IUploadCommand getJsonBasedCommand( int actionType, InternalData internalData,
                                               UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 3:
                res = new CreateGroupCommand(internalData, callback);
                break;
            case 2:
                res = new ParseAndSaveRecordCommand(internalData, callback);
                break;

        }

        return res;
    }

    /**
     * For action 1 the cast needs internalData to be an UploadRecordData; any other InternalData
     * makes the cast throw ClassCastException at this point. Other actions return null without
     * casting.
     */
    private IUploadCommand getUploadRecordCommand( int actionType, InternalData internalData,
                                                  UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new UploadVideoCommand((UploadRecordData) internalData, callback);
                break;

        }

        return res;
    }

    private IUploadCommand getUploadRecordCommandV2( int actionType, InternalData internalData,
                                                    UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                // The instanceof check means data of the wrong class gives null rather than an
                // exception. The pair (15, 1) is recorded only when a command is actually built.
                if(internalData instanceof UploadRecordDataV2){
                    res = new V2UploadVideoCommand((UploadRecordDataV2) internalData, callback);
                    addPeriodicalCommadType(15, actionType);
                }
                break;

        }

        return res;
    }

    /**
     * The known album actions are 1, 3, 4, 5 and 7 through 18; codes 2 and 6, and anything else,
     * yield null. Both data type 2 and data type 13 arrive here with the same action table.
     */
    private IUploadCommand getAlbumActionCommand( int actionType, InternalData internalData,
                                                 UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new CreateOrUpdateAlbumCommand(internalData, callback);
                break;
            case 8:
                res = new ComposeAlbumCommand(internalData, callback);
                break;
            case 9:
                res = new TemporaryRemoveItemCommand(internalData, callback);
                break;
            case 10:
                res = new ConfirmRemoveItemCommand(internalData, callback);
                break;
            case 11:
                res = new UndoRemoveItemCommand(internalData, callback);
                break;
            case 12:
                res = new ReorderItemsCommand(internalData, callback);
                break;
            case 13:
                res = new ChangeBorderCommand(internalData, callback);
                break;
            case 14:
                res = new ChangeTitleCommand(internalData, callback);
                break;
            case 15:
                res = new AddRecordsCommand(internalData, callback);
                break;
            case 16:
                res = new ChangeOriginalSoundCommand(internalData, callback);
                break;
            case 5:
                res = new ChangeSoundtrackCommand(internalData, callback);
                break;
            case 4:
                res = new UpdateAlbumLinksCommand(internalData, callback);
                break;
            case 3:
                res = new DeleteAlbumCommand(internalData, callback);
                break;
            case 18:
                res = new CreateOrUpdateTransitionCommand(internalData, callback);
                break;
            case 17:
                res = new DeleteTransitionCommand(internalData, callback);
                break;
            case 7:
                res = new StartDownloadMP4AlbumCommand(internalData, callback);
                // The recorded pair is always (2, 7), whatever data type led here, so a request
                // made with data type 13 is listed under data type 2.
                addPeriodicalCommadType(2, actionType);
                break;
        }

        return res;
    }

    /**
     * Protected, as is getTagActionCommand, so a subclass of the factory may override it. The
     * known actions are 3, 4, 6 and 7.
     */
    protected IUploadCommand getRecordActionCommand( int actionType, InternalData internalData,
                                                    UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 3:
                res = new CreateOrUpdateRecordCommand(internalData, callback);
                break;
            case 4:
                res = new DeleteRecordCommand(internalData, callback);
                break;
            case 6:
                res = new UploadPreviewCommand(internalData, callback);
                break;
            case 7:
                res = new StartDownloadMP4VideoCommand(internalData, callback);
                // Records (1, 7) each time a StartDownloadMP4VideoCommand is built; the list keeps
                // that pair only once.
                addPeriodicalCommadType(1, actionType);
                break;
        }

        return res;
    }

    /**
     * Action 1 updates tags and action 2 deletes a tag; other codes return null.
     */
    protected IUploadCommand getTagActionCommand( int actionType, InternalData internalData,
                                                 UploadCommandStatusCallback callback) {

        IUploadCommand res = null;

        switch (actionType) {

            case 1:
                res = new UpdateTagsCommand(internalData, callback);
                break;
            case 2:
                res = new DeleteTagCommand(internalData, callback);
                break;
        }

        return res;
    }

    // Stores each (dataType, actionType) pair only once
    private void addPeriodicalCommadType(int dataType, int actionType) {

        // The list is created on first use, which is why getPeriodicalCommandTypes returns null
        // until this method has run once.
        if (periodicalCommandTypes == null)
            periodicalCommandTypes = new ArrayList<>();

        boolean contained = false;

        // Linear scan comparing x with dataType and y with actionType. For example, after
        // DownloadFileCommand is built twice, the scan finds Point(14, 1) the second time and
        // nothing is added.
        if (periodicalCommandTypes.size() != 0)
            for (Point command : periodicalCommandTypes)
                if (command.x == dataType && command.y == actionType) {
                    contained = true;
                    break;
                }

        // New pairs are appended in first-seen order. Building StartDownloadMP4VideoCommand and
        // then DownloadFileCommand gives [(1, 7), (14, 1)].
        if (!contained)
            periodicalCommandTypes.add(new Point(dataType, actionType));
    }

    /**
     * Returns the field itself, not a copy, so a caller sees pairs added later and any change it
     * makes shows in the factory. The result is null if no recorded kind of command has been built
     * yet.
     */
    public List<Point> getPeriodicalCommandTypes(){

        return periodicalCommandTypes;
    }

}

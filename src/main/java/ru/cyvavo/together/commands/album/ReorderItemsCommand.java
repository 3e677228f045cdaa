/*
 * Moves one album item from position orderFrom to position orderTo. prepare reads the album's
 * items through getAlbumItems, finds the moved item and a neighbour at its target position, and
 * stores an insert-only change set placing the item next to that neighbour. reorderLocally then
 * rewrites order_in_album for every row between the two positions and applies all updates in one
 * batch. Both methods treat cursor positions as the same indexes as orderFrom and orderTo. run
 * re-transcodes after the local batch and before the remote call, and it skips both when prepare
 * or the local update fails.
 */
package ru.cyvavo.together.commands.album;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;

import java.util.ArrayList;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.recordchanges.AlbumRecordChangesInsertOnly;
import ru.cyvavo.together.model.gson.album.recordchanges.ChangeAtom;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChanges;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesAfter;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesBefore;
import ru.cyvavo.together.model.gson.album.recordchanges.ItemsChangesBeforeWithNull;
import ru.cyvavo.together.presenters.albumhelper.AlbumEditUtil;

public class ReorderItemsCommand extends BaseAlbumContentChangeCommand {

    public ReorderItemsCommand(){}

    public ReorderItemsCommand(InternalData internalData, UploadCommandStatusCallback callback){
        super(internalData, callback);
    }

    @Override
    public void run() {
        boolean localSuccess = false;
        if(prepare()) {
            localSuccess = reorderLocally();
        }
        if(!localSuccess){
            completeExecution(false, false);
            return;
        }
        retranscode();
        boolean remoteSuccess = remoteOperation();
        completeExecution(localSuccess, remoteSuccess);
    }

    private boolean prepare(){
        boolean result = false;
        // -1 marks an unset album id or position.
        if(getAlbumLocalId() == -1 || getOrderFrom() == -1 || getOrderTo() == -1){
            return result;
        }
        ItemsChanges itemsChanges = null;
        Cursor c = getAlbumItems();
        if(c == null){
            return result;
        }
        // The moved item's type and local id are taken from its current row and stored, so the
        // change atom below and later steps use them.
        if(c.moveToPosition(getOrderFrom())){
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            setItemType(AlbumEditUtil.getContentType(cv));
            setItemLocalId(AlbumEditUtil.getContentLocalId(cv, getItemType()));
        }
        ChangeAtom itemToAdd = AlbumEditUtil.getChangeAtom(getItemType(), getItemLocalId(), null, false, null);
        // Moving up: a target of 0 uses the null-anchored "before" form. Otherwise the item is
        // placed after the row now at orderTo-1. For example, moving from 5 to 2 anchors after the
        // item at index 1.
        if(getOrderFrom() > getOrderTo()) {
            if (getOrderTo() == 0) {
                itemsChanges = new ItemsChangesBeforeWithNull(null);
                itemsChanges.addItem(itemToAdd);
            }else{
                if(c.moveToPosition(getOrderTo() - 1)){
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    String type = AlbumEditUtil.getContentType(cv);
                    int localId = AlbumEditUtil.getContentLocalId(cv, type);
                    ChangeAtom after = AlbumEditUtil.getChangeAtom(type, localId, null, false, null);
                    itemsChanges = new ItemsChangesAfter(null, after);
                    itemsChanges.addItem(itemToAdd);
                }
            }
        }else if(getOrderFrom() < getOrderTo()){
            int count = c.getCount();
            if(getOrderTo() == count - 1) {
                itemsChanges = new ItemsChanges(null);
                itemsChanges.addItem(itemToAdd);
            }else{
                if(c.moveToPosition(getOrderTo() + 1)){
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    String type = AlbumEditUtil.getContentType(cv);
                    int localId = AlbumEditUtil.getContentLocalId(cv, type);
                    ChangeAtom before = AlbumEditUtil.getChangeAtom(type, localId, null, false, null);
                    itemsChanges = new ItemsChangesBefore(null, before);
                    itemsChanges.addItem(itemToAdd);
                }
            }
        }
        c.close();
        // When orderFrom equals orderTo, neither branch runs and itemsChanges stays null. prepare
        // then returns false, and run reports failure without changing anything.
        if(itemsChanges != null){
            AlbumRecordChangesInsertOnly insertChanges = new AlbumRecordChangesInsertOnly();
            insertChanges.addInsertItem(itemsChanges);
            setRecordsChanges(insertChanges);
            result = true;
        }
        return result;
    }

    private boolean reorderLocally(){
        boolean result = false;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Cursor c = getAlbumItems();
        if(c != null){
            ContentProviderOperation operation = null;
            // Moving down: the rows from orderFrom+1 to orderTo each move up one place. For
            // example, moving from 1 to 3, the rows at 2 and 3 become 1 and 2.
            if(getOrderFrom() < getOrderTo()){
                for(int index = getOrderFrom() + 1; index <= getOrderTo(); index ++){
                    operation = getOperationByIndex(c, index, false, false, 0);
                    if(operation != null){
                        operations.add(operation);
                    }
                }
            }else if(getOrderFrom() > getOrderTo()){
                for(int index = getOrderTo(); index < getOrderFrom(); index ++){
                    operation = getOperationByIndex(c, index, true, false, 0);
                    if(operation != null){
                        operations.add(operation);
                    }
                }
            }
            // The moved row is still read at orderFrom because the cursor holds the order from
            // before the batch. It is given orderTo directly instead of a ±1 shift.
            operation = getOperationByIndex(c, getOrderFrom(), false, true, getOrderTo());
            if(operation != null){
                operations.add(operation);
            }
            c.close();
        }
        // No operations (a null cursor, or no row with an item id) counts as failure. Provider
        // errors from applyBatch are logged and also leave the result false.
        if(operations.size() != 0) {
            try {
                getContentResolver().applyBatch("ru.cyvavo.together", operations); //Коммитим в базу
                result = true;
            } catch (RemoteException e) {
                TLog.e(this, "On drop Exception: ", e.getMessage());
            } catch (OperationApplicationException e) {
                TLog.e(this, "On drop OperationApplicationException: ", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Builds an update for the record or photo link row of the item at index, matched by item id
     * and album id. record_id is checked before photo_id. firstCommand picks +1 over -1 from the
     * row's current order, while firstCursorPosition keeps reorderedItemOrder as given. The method
     * returns null for a closed cursor, an out-of-range index, or a row with neither id, and the
     * caller skips those.
     */
    private ContentProviderOperation getOperationByIndex(Cursor c, int index, boolean firstCommand, boolean firstCursorPosition, int reorderedItemOrder){
        ContentProviderOperation result = null;
        if(c == null || c.isClosed()){
            return result;
        }
        ContentValues cv = null;
        if(c.moveToPosition(index)) {
            cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
        }
        if(cv != null) {
            if (cv.get("record_id") != null) {
                int oldIndex = cv.getAsInteger("order_in_album");
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Contract.RECORD_ALBUM_CONTENT_URI)
                        .withSelection("recordID=? and albumID=?",  new String[]{cv.getAsString("record_id"), cv.getAsString("album_id")});
                if(!firstCursorPosition){
                    if(firstCommand){
                        reorderedItemOrder = oldIndex + 1;
                    }else{
                        reorderedItemOrder = oldIndex - 1;
                    }
                }
                builder.withValue("order_in_album", reorderedItemOrder);
                result = builder.build();
            } else if (cv.get("photo_id") != null) {
                int oldIndex = cv.getAsInteger("order_in_album");
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Contract.PHOTO_ALBUM_CONTENT_URI)
                        .withSelection("photoID=? and albumID=?",  new String[]{cv.getAsString("photo_id"), cv.getAsString("album_id")});
                if(!firstCursorPosition){
                    if(firstCommand){
                        reorderedItemOrder = oldIndex + 1;
                    }else{
                        reorderedItemOrder = oldIndex - 1;
                    }
                }
                builder.withValue("order_in_album", reorderedItemOrder);
                result = builder.build();
            }
        }
        return result;
    }
    @Override
    public int getCommandActionType() {
        return 12;
    }
}

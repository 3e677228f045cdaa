/*
 * Shared base for the import commands: it keeps the command's data as an ImportData and gives
 * subclasses null-safe access to its album title, records, counts and flags. The two-argument
 * constructor casts the given InternalData and marks the command as not delayable. The no-argument
 * constructor leaves importData null; every getter then returns null or false and every setter
 * does nothing.
 */
package ru.cyvavo.together.commands.imprt;

import java.util.ArrayList;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.ImportData;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.model.vo.ItemToImport;

public abstract class BaseImportCommand extends BaseUploadCommand {
	
	protected static final String KEEP_DATA_KEY_ALBUM = "albumName";
	protected static final String KEEP_DATA_KEY_RECORDS = "importRecords";
	
	protected ImportData importData;
	
	public BaseImportCommand() {}
	public BaseImportCommand(InternalData internalData, UploadCommandStatusCallback callback) {
		super(internalData, callback);
		// A non-null InternalData of any other type makes this cast throw ClassCastException, so
		// callers must pass an ImportData.
		importData = (ImportData)internalData;
		// Set after super so that this value wins over anything the parent constructor assigns.
		canBeDelayed = false;
	}

	@Override
	public int getCommandDataType() {
		return 10;
	}
	protected String getAlbumTitle() {
		return importData==null? null : importData.getAlbumTitle();
	}
	protected void setAlbumTitle(String name) {
		if (importData!=null) importData.setAlbumTitle(name);
	}
	protected ArrayList<ItemToImport> getImportRecords() {
		return importData == null? null : importData.getImportRecords();
	}
	protected void setImportRecords(ArrayList<ItemToImport> records) {
		if (importData!=null) importData.setImportRecords(records);
	}
	
	protected void setNumVideosToImport(int number) {
		if (importData!=null) importData.setNumVideosToImport(number);
	}
	
	protected void setNumPhotosToImport(int number) {
		if (importData!=null) importData.setNumPhotosToImport(number);
	}
	
	/**
	 * Returns false when there is no importData, so a command without data is treated as not
	 * manual.
	 */
	protected boolean getIsManualImport() {
		return importData != null && importData.isManualImport();
	}
        
        protected boolean isUploadPrevented() {
            return importData != null && importData.isUploadPrevented();
        }
}

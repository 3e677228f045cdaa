package ru.cyvavo.together.events.manager.upload.imprt;

import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.events.manager.upload.UploadDataEvent;

/**
 * UploadDataEvent subtype with no extra members; unlike the group, photo and record bases, it can
 * also be built from a state alone, which leaves InternalData null.
 */
public class DetectImportItemsEvent extends UploadDataEvent
{
	public DetectImportItemsEvent (int state, InternalData data) {
        super(state, data);
    }
	public DetectImportItemsEvent (int state) {
        super(state);
    }
}

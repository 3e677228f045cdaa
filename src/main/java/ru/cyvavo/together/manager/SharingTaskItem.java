/*
 * Holds one item queued for sharing in plain public fields. The constructor fills content type,
 * id, mongoId and title; type and localPath stay null until the caller assigns them.
 */
package ru.cyvavo.together.manager;

import ru.cyvavo.together.enums.SharingContentTypes;
import ru.cyvavo.together.enums.SharingTypes;

public class SharingTaskItem {

    public SharingTaskItem(SharingContentTypes pContentType, Integer pId, String pMongoId, String pTitle) {
        this.contentType = pContentType;
        this.id = pId;
        this.mongoId = pMongoId;
        this.title = pTitle;
    }

    public SharingTypes type;
    public Integer id;
    public String mongoId;
    public String title;
    public String localPath;
    public SharingContentTypes contentType;
}

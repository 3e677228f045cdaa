package ru.cyvavo.together.events.app;

import ru.cyvavo.together.manager.DataDownloadManager;

/**
 * Immutable event pairing a DataDownloadManager group-data object with a method string, both
 * exposed as public final fields.
 */
public class NotModifiedEvent {

    public final DataDownloadManager.BaseGroupData groupData;
    public final String method;
    public NotModifiedEvent(DataDownloadManager.BaseGroupData groupData, String method) {
        this.groupData = groupData;
        this.method = method;
    }
}

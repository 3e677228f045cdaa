/*
 * Base for MP4 download commands. It views the command's InternalData as DownloadMP4Data and
 * exposes its fields through null-tolerant accessors that subclasses use.
 */
package ru.cyvavo.together.commands.videodownload;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.DownloadMP4Data;
import ru.cyvavo.together.commands.data.InternalData;

public abstract class BaseDownloadMp4Command extends BaseUploadCommand{

    protected DownloadMP4Data downloadData;

    /**
     * Leaves downloadData null, so the getters return -1, null or 0 and the setters do nothing.
     */
    public BaseDownloadMp4Command(){
        super();
    }


    public BaseDownloadMp4Command(InternalData internalDataData, UploadCommandStatusCallback statusCallback) {
        super(internalDataData, statusCallback);
        // A null argument stays null; data of any type other than DownloadMP4Data throws
        // ClassCastException.
        downloadData = (DownloadMP4Data) internalDataData;
    }


    protected int getLocalId() {
        return downloadData == null ? -1 : downloadData.getLocalId();
    }

    protected void setLocalId(int id) {
        if(downloadData != null){
            downloadData.setLocalId(id);
        }
    }

    protected String getDownloadUrl() {
        return downloadData == null ? null : downloadData.getDownloadUrl();
    }

    protected void setDownloadUrl(String downloadUrl) {
        if(downloadData != null){
            downloadData.setDownloadUrl(downloadUrl);
        }
    }

    protected double getProcessedTime() {
        return downloadData == null ? 0 : downloadData.getProcessedTime();
    }

    protected int getContentType(){
        return downloadData == null ? 0 : downloadData.getContentType();
    }

    @Override
    public int getCommandDataType() {
        // Every subclass reports data type 14 unless it overrides this.
        return 14;
    }

}

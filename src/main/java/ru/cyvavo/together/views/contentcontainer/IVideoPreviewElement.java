/*
 * Contract for a video preview: record and screen URLs in remote and local form, plus trim, play,
 * original-sound and integer record-status settings.
 */
package ru.cyvavo.together.views.contentcontainer;

public interface IVideoPreviewElement extends IAlbumContentBase {
    void setRecordUrl(String remoteUrl, String localUrl);

    void setTrimable(boolean isTrimmable);

    void setPlayable(boolean isPlayable);

    void setOriginalSound(boolean isOriginalSound);

    void setRecordStatus(int status);

    void setScreen(String remoteUrl, String localUrl);
}

/*
 * Contract for a photo preview with a screen image and an overlay image loaded from a remote URL.
 */
package ru.cyvavo.together.views.contentcontainer;

public interface IPhotoWithImageOverlayPreviewElement extends IAlbumContentBase {
    void setOverlay(String remoteUrl);

    void setScreen(String remoteUrl, String localUrl);
}

/*
 * Contract for a photo preview that takes a remote and local screen image and a trim toggle.
 */
package ru.cyvavo.together.views.contentcontainer;

public interface IPhotoPreviewElement extends IAlbumContentBase {
    void setScreen(String remoteUrl, String localUrl);

    void setTrimable(boolean isTrimmable);
}

/*
 * Aggregates the preview elements for photo, video, text, effect and image-overlay content with a
 * record-info element, and carries a settable view type plus a free-form type string.
 */
package ru.cyvavo.together.views.contentcontainer;

import ru.cyvavo.together.enums.ContentContainerViewTypes;

public interface IContentContainer extends IAlbumContentBase {
    IPhotoPreviewElement getPhotoPreview();

    IVideoPreviewElement getVideoPreview();

    IPhotoWithTextPreviewElement getTextPreview();

    IPhotoWithEffectPreviewElement getEffectPreview();

    IPhotoWithImageOverlayPreviewElement getImageOverlayPreview();

    ContentContainerViewTypes getViewType();

    IRecordInfoElement getRecordInfo();

    void setViewType(final ContentContainerViewTypes viewType);

    void setType(String type);

    String getType();
}

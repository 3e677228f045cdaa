/*
 * Callback for a StickerView tap, carrying the tapped view and its sticker remote id.
 */
package ru.cyvavo.together.views.snapshot;

public interface IStickerClickListener {
    void onStickerClick(StickerView clickedView, int remoteId);
}

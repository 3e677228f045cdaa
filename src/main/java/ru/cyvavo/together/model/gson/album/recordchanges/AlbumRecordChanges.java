/*
 * Empty common base type for the insert-only, delete-only and combined album change bodies.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

public class AlbumRecordChanges {
}

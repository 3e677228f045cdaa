/*
 * Base of one changed item, holding a local integer id shared by the image, record and text atoms.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

public class ChangeAtom {
    public int localId;
}

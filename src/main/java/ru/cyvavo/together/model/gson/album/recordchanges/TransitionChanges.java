/*
 * Collects transition atoms in an effects list created with the object, so addTransition appends
 * without a null check.
 */
package ru.cyvavo.together.model.gson.album.recordchanges;

import java.util.ArrayList;
import java.util.List;

public class TransitionChanges {
    public List<TransitionChangeAtom> effects = new ArrayList<TransitionChangeAtom>();

    public final void addTransition(TransitionChangeAtom atom) {
        effects.add(atom);
    }
}

/*
 * Callbacks a soundtrack row uses to request playback or selection.
 */
package ru.cyvavo.together.views.sound;

public interface IPlaySoundtrack {
    void play(int localId);
    void pause();
    void selectLocal();
    void selectRemote(int localId);
}

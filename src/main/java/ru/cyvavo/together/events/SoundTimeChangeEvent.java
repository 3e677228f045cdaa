package ru.cyvavo.together.events;

/**
 * Mutable event with public fields giving a sound's local id, remaining time and progress.
 */
public class SoundTimeChangeEvent {
    /**
     * The -1 default is always overwritten by the constructor.
     */
    public int localId = -1;
    public int timeLast = 0;//Осталось
    public int progress = 0;
    public SoundTimeChangeEvent(int localId, int timeLast, int progress) {
        this.localId = localId;
        this.timeLast = timeLast;
        this.progress = progress;
    }
}

package ru.cyvavo.together.events.app;

/**
 * Immutable event carrying the new value of the use-cellular setting as one boolean.
 */
public class UseCellularSettingChangedEvent {

    private final boolean useCellular;

    public UseCellularSettingChangedEvent (boolean useCellular) {
        this.useCellular = useCellular;
    }

    public boolean getUseCellular () {
        return useCellular;
    }
}

package ru.cyvavo.together.events;

/**
 * Event carrying one integer auth type, set at construction and read back unchanged.
 */
public class LoggedInEvent {

    /**
     * The 5 is always replaced, since the only constructor assigns this field.
     */
    private int authType = 5;

    public LoggedInEvent (int authType) {
        this.authType = authType;
    }

    public int getAuthType () {
        return authType;
    }
}

package ru.cyvavo.together.events.manager.upload;

import ru.cyvavo.together.commands.data.InternalData;

/**
 * Base result event for upload operations: a state code, optional InternalData, and a command id
 * and delay flag that callers set after construction. The getIs helpers compare the state with the
 * three STATE_ constants.
 */
public class UploadDataEvent {

    public static final int STATE_COMPLETE = 1;
    public static final int STATE_CANCELED = 2;
    public static final int STATE_FAULT = 3;

    /**
     * Any int is accepted; for example, state 0 makes all three getIs helpers return false.
     */
    protected int state;
    /**
     * Stays 0 until setCommandId is called.
     */
    private long commandId;
    protected boolean canBeDelayed;
    protected InternalData internalData;

    /**
     * State-only form leaves internalData null.
     */
    public UploadDataEvent (int state) {
        this.state = state;
    }

    public UploadDataEvent (int state, InternalData data) {
        this.state = state;
        this.internalData = data;
    }

    public int getState () {
        return this.state;
    }

    /**
     * Boxes a primitive comparison, so the result is never null.
     */
    public Boolean getIsCompleted () {
        return this.state == STATE_COMPLETE;
    }

    public Boolean getIsCanceled () {
        return this.state == STATE_CANCELED;
    }

    public Boolean getIsFault () {
        return this.state == STATE_FAULT;
    }

    public long getCommandId () {
        return this.commandId;
    }

    public void setCommandId (long value) {
        this.commandId = value;
    }

    public boolean getCanBeDelayed () {
        return this.canBeDelayed;
    }

    public void setCanBeDelayed (boolean value) {
        this.canBeDelayed = value;
    }

    public InternalData getInternalData () {
        return internalData;
    }
}

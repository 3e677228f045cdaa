package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

/**
 * Base of all command data. Every subclass carries the session id under sessionId.
 */
public class InternalData {
    /*
        internalData can contain any data that should be saved
        depends on description of the command
     */
    @SerializedName("sessionId")
    public String keptSessionId;

}

/*
 * Gson model of a command; only commandType differs from its key, cmdType, and internalData is
 * parsed as an InternalData object.
 */
package ru.cyvavo.together.model.gson;

import com.google.gson.annotations.SerializedName;

import ru.cyvavo.together.commands.data.InternalData;

public class CommandStructure {
    @SerializedName("commandId")
    public long commandId;
    @SerializedName("cmdType")
    public int commandType;
    @SerializedName("actionType")
    public int actionType;
    @SerializedName("internalData")
    public InternalData internalData;
    @SerializedName("priority")
    public int priority;

}
